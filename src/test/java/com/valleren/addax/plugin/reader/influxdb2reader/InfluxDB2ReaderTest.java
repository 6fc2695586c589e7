/*
 * Reads from a live InfluxDB at ENDPOINT through ReaderRunner, so the server must be up first.
 * writePoints empties and refills the database once with four cpu points, and job() builds
 * baseline settings for 00:00 to 03:00 in 1h slices. Each test either checks the records read or
 * uses assertFails to edit one setting of a fresh job and expect an error code. The 05:00 point
 * lies past the end, so every full read gives three rows.
 */
package com.valleren.addax.plugin.reader.influxdb2reader;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.valleren.addax.common.element.Column;
import com.valleren.addax.common.element.Record;
import com.valleren.addax.common.exception.AddaxException;
import com.valleren.addax.common.exception.ErrorCode;
import com.valleren.addax.common.util.Configuration;
import com.valleren.addax.core.ReaderRunner;
import org.influxdb.InfluxDB;
import org.influxdb.InfluxDBException;
import org.influxdb.InfluxDBFactory;
import org.influxdb.dto.Query;
import org.junit.BeforeClass;
import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import static com.valleren.addax.plugin.reader.influxdb2reader.InfluxDB2ReaderErrorCode.ILLEGAL_VALUE;
import static com.valleren.addax.plugin.reader.influxdb2reader.InfluxDB2ReaderErrorCode.MISSING_COLUMN;
import static com.valleren.addax.plugin.reader.influxdb2reader.InfluxDB2ReaderErrorCode.REQUIRED_VALUE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * Runs the reader through the runner against the InfluxDB that scripts/influxdb.sh starts.
 */
public class InfluxDB2ReaderTest
{
    private static final String ENDPOINT = "http://127.0.0.1:8086";
    private static final String DATABASE = "reader_test";

    @BeforeClass
    public static void writePoints()
            throws Exception
    {
        // Times in nanoseconds from 2024-01-01 00:00:00 in the JVM's default time zone, as prepare() parses it
        long begin = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-01-01 00:00:00").getTime() * 1000000L;
        // One minute in nanoseconds: 60 s × 1,000,000,000 ns/s = 60,000,000,000.
        long minute = 60000000000L;
        InfluxDB influxDB = InfluxDBFactory.connect(ENDPOINT, "admin", "admin");
        // Dropping and recreating leaves only the four points below, so row counts don't grow
        // across runs.
        influxDB.query(new Query("DROP DATABASE " + DATABASE));
        influxDB.query(new Query("CREATE DATABASE " + DATABASE));
        // In line protocol host is a tag, the i suffix makes count an integer field (read as
        // LongColumn) and usage is a float (DoubleColumn); the third point has no note, and the
        // first carries a nanosecond fraction.
        influxDB.write(DATABASE, "autogen", InfluxDB.ConsistencyLevel.ONE, TimeUnit.NANOSECONDS, Arrays.asList(
                "cpu,host=a usage=1.5,count=3i,note=\"x\" " + (begin + 30 * minute + 123456789L),
                "cpu,host=b usage=2.5,count=4i,note=\"y\" " + (begin + 60 * minute),
                "cpu,host=a usage=3.5,count=5i " + (begin + 150 * minute),
                "cpu,host=b usage=4.5,count=6i,note=\"z\" " + (begin + 300 * minute)));
        influxDB.close();
    }

    /**
     * The baseline every test starts from; bucket holds the database name, and the range leaves
     * out the 05:00 point.
     */
    private static JSONObject job(String... columns)
    {
        JSONObject connection = JSONObject.of("endpoint", ENDPOINT, "bucket", DATABASE, "table", JSONArray.of("cpu"),
                "username", "admin", "password", "admin");
        // The cast passes the names as the array's elements, one per column; job() with no names
        // gives an empty column list.
        return JSONObject.of("connection", JSONArray.of(connection), "column", JSONArray.of((Object[]) columns),
                "beginDateTime", "2024-01-01 00:00:00", "endDateTime", "2024-01-01 03:00:00", "splitInterval", "1h");
    }

    private static List<Record> read(JSONObject job)
    {
        List<Record> records = new ArrayList<>();
        // records::add fits RecordSender, whose only abstract method is sendToWriter, so records
        // collect in the order the slices send them.
        ReaderRunner.run(Configuration.from(job.toJSONString()), records::add);
        return records;
    }

    private static String typed(Column column)
    {
        // A count of 3 gives LongColumn:3, and a null value gives StringColumn:null through string
        // concatenation, so type and value are checked together.
        return column.getClass().getSimpleName() + ":" + column.getRawData();
    }

    @Test
    public void readsEveryColumnOverTheRange()
    {
        // Unlike read(), this keeps conf after the run, because the column list is read back from
        // it.
        Configuration conf = Configuration.from(job("*").toJSONString());
        List<Record> records = new ArrayList<>();
        ReaderRunner.run(conf, records::add);
        // "*" takes the columns in the order that prepare() wrote back into the job's settings
        List<Map> columns = conf.getList("column", Map.class);
        List<String> rows = new ArrayList<>();
        for (Record record : records) {
            // A TreeMap orders each row by column name, so the expected strings hold whatever
            // order prepare() chose.
            Map<String, String> row = new TreeMap<>();
            for (int i = 0; i < columns.size(); i++) {
                // Pairs the i-th column setting with the i-th value, so every record needs at
                // least as many columns as the settings list.
                row.put((String) columns.get(i).get("name"), typed(record.getColumns().get(i)));
            }
            rows.add(row.toString());
        }
        // Timestamp.toString prints the first point's fraction as .123456789 and a whole second as
        // .0.
        assertEquals(Arrays.asList(
                "{count=LongColumn:3, host=StringColumn:a, note=StringColumn:x, time=TimestampColumn:2024-01-01 00:30:00.123456789, usage=DoubleColumn:1.5}",
                "{count=LongColumn:4, host=StringColumn:b, note=StringColumn:y, time=TimestampColumn:2024-01-01 01:00:00.0, usage=DoubleColumn:2.5}",
                "{count=LongColumn:5, host=StringColumn:a, note=StringColumn:null, time=TimestampColumn:2024-01-01 02:30:00.0, usage=DoubleColumn:3.5}"),
                rows);
    }

    @Test
    public void readsChosenColumnsInTheirOrder()
    {
        List<Record> records = read(job("time", "usage", "host"));
        assertEquals(3, records.size());
        List<String> first = new ArrayList<>();
        for (Column column : records.get(0).getColumns()) {
            first.add(typed(column));
        }
        assertEquals(Arrays.asList("TimestampColumn:2024-01-01 00:30:00.123456789", "DoubleColumn:1.5", "StringColumn:a"), first);
        // Runs on a fresh job; a name the measurement lacks fails with MISSING_COLUMN.
        assertFails(MISSING_COLUMN, "column", JSONArray.of("time", "nope"));
    }

    @Test
    public void rejectsMissingOrIllegalSettings()
    {
        for (String key : new String[] {"username", "password", "endpoint", "bucket"}) {
            assertFails(REQUIRED_VALUE, "connection." + key, null);
        }
        assertFails(REQUIRED_VALUE, "connection.table", JSONArray.of());
        // A blank value counts as missing, while a value in the wrong format is illegal.
        assertFails(REQUIRED_VALUE, "beginDateTime", " ");
        assertFails(ILLEGAL_VALUE, "beginDateTime", "2024/01/01");
        assertFails(REQUIRED_VALUE, "endDateTime", null);
        assertFails(ILLEGAL_VALUE, "endDateTime", "tomorrow");
        // An end equal to the begin is illegal, so the range must not be empty.
        assertFails(ILLEGAL_VALUE, "endDateTime", "2024-01-01 00:00:00");
        assertFails(REQUIRED_VALUE, "splitInterval", null);
        assertFails(ILLEGAL_VALUE, "splitInterval", "12x");
        assertFails(ILLEGAL_VALUE, "splitInterval", "0h");
        // job() with no columns only supplies a valid connection; listing it twice must be
        // rejected.
        JSONObject connection = job().getJSONArray("connection").getJSONObject(0);
        assertFails(ILLEGAL_VALUE, "connection", JSONArray.of(connection, connection));
        // A statement error from the server fails the read instead of reading as no points
        JSONObject unknownDatabase = job("*");
        // The read must raise the client's InfluxDBException, not an AddaxException, with the
        // server's text as its message.
        unknownDatabase.getJSONArray("connection").getJSONObject(0).put("bucket", "no_such_database");
        try {
            read(unknownDatabase);
            fail("an unknown database read as empty");
        }
        catch (InfluxDBException e) {
            assertEquals("database not found: no_such_database", e.getMessage());
        }
    }

    @Test
    public void readsTheSameRangeInMilliseconds()
    {
        JSONObject job = job("*");
        List<String> nanoseconds = new ArrayList<>();
        read(job).forEach(record -> nanoseconds.add(ReaderRunner.toLine(record)));
        job.put("interval", "ms");
        List<String> milliseconds = new ArrayList<>();
        read(job).forEach(record -> milliseconds.add(ReaderRunner.toLine(record)));
        // Checking the count keeps two empty reads from passing as equal.
        assertEquals(3, nanoseconds.size());
        // The lines must match exactly, including the first point's .123456789 fraction.
        assertEquals(nanoseconds, milliseconds);
    }

    /**
     * Sets key (in the connection for "connection.key"; removed for a null value) and expects the job to fail with code.
     */
    private static void assertFails(ErrorCode code, String key, Object value)
    {
        JSONObject job = job("*");
        // Only keys starting with "connection." go into the first connection; the bare key
        // connection, as in the duplicate test, targets the job itself.
        JSONObject target = key.startsWith("connection.") ? job.getJSONArray("connection").getJSONObject(0) : job;
        // For a key with no dot, indexOf gives -1 and substring(0) keeps it whole:
        // connection.table gives table, and beginDateTime stays beginDateTime.
        String name = key.substring(key.indexOf('.') + 1);
        // A null value removes the key, so missing settings are tested by absence rather than by a
        // JSON null.
        if (value == null) {
            target.remove(name);
        }
        else {
            target.put(name, value);
        }
        try {
            read(job);
            // fail throws an AssertionError, which the AddaxException catch below doesn't swallow.
            fail(key + " = " + value + " did not fail");
        }
        catch (AddaxException e) {
            // The message names the key and value, so a failure inside a loop shows which setting
            // broke.
            assertEquals(key + " = " + value, code, e.getErrorCode());
        }
    }
}
