/*
 * Reads rows from an InfluxDB server through InfluxQL and turns them into Addax records. In
 * prepare, the job validates the connection and time settings, asks the server for the first
 * table's field and tag keys to fix each output column's name and type, and builds a SELECT
 * statement. Then split cuts the begin–end range into windows of splitInterval and gives each
 * window its own clone of the configuration, with a time filter appended to querySql. Each task
 * runs its slice's query, finds result columns by name, and converts values by the recorded type.
 * The job's originalConfig is the state shared by these steps, so prepare must run before split.
 */
package com.valleren.addax.plugin.reader.influxdb2reader;

import com.valleren.addax.common.element.DoubleColumn;
import com.valleren.addax.common.element.LongColumn;
import com.valleren.addax.common.element.Record;
import com.valleren.addax.common.element.StringColumn;
import com.valleren.addax.common.element.TimestampColumn;
import com.valleren.addax.common.exception.AddaxException;
import com.valleren.addax.common.plugin.RecordSender;
import com.valleren.addax.common.spi.Reader;
import com.valleren.addax.common.util.Configuration;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;

import org.apache.commons.lang3.StringUtils;
import org.influxdb.InfluxDB;
import org.influxdb.InfluxDBException;
import org.influxdb.InfluxDBFactory;
import org.influxdb.dto.Query;
import org.influxdb.dto.QueryResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.valleren.addax.plugin.reader.influxdb2reader.InfluxDB2Key.BEGIN_DATETIME;
import static com.valleren.addax.plugin.reader.influxdb2reader.InfluxDB2Key.BUCKET;
import static com.valleren.addax.plugin.reader.influxdb2reader.InfluxDB2Key.END_DATETIME;
import static com.valleren.addax.plugin.reader.influxdb2reader.InfluxDB2Key.ENDPOINT;
import static com.valleren.addax.plugin.reader.influxdb2reader.InfluxDB2Key.INTERVAL;
import static com.valleren.addax.plugin.reader.influxdb2reader.InfluxDB2Key.SPLIT_INTERVAL;
import static com.valleren.addax.plugin.reader.influxdb2reader.InfluxDB2ReaderErrorCode.ILLEGAL_VALUE;
import static com.valleren.addax.plugin.reader.influxdb2reader.InfluxDB2ReaderErrorCode.REQUIRED_VALUE;

public class InfluxDB2Reader
        extends Reader
{

    /**
     * Durations in milliseconds, used by parseSplitInterval; day works out to 86,400,000.
     */
    private final static long second = 1000L;
    private final static long minute = 60 * second;
    private final static long hour = 60 * minute;

    private final static long day = 24 * hour;

    public static class Job
            extends Reader.Job
    {
        /**
         * Shared by the job's steps: prepare writes querySql, column and the three time keys into
         * it, and split clones it once per slice, so split relies on prepare having run.
         */
        private Configuration originalConfig = null;
        private String endpoint;
        private List<String> tables;
        private String org;
        private String bucket;
        private String token;
        private String username;
        private String password;
        private List<String> columns;
        private List<String> range;

        /**
         * Timestamp unit, "ns" by default; only "ns" scales the millisecond bounds to nanoseconds,
         * and any other value keeps them in milliseconds.
         */
        private String interval;

        @Override
        public void init()
        {
            this.originalConfig = super.getPluginJobConf();
        }

        @Override
        public void prepare()
        {
            //connection 是 json 数组，只需要取第 1 个元素
            Configuration connConf = Configuration.from(originalConfig.getList("connection", Object.class).get(0).toString());
            this.username = connConf.getNecessaryValue("username", REQUIRED_VALUE);
            this.password = connConf.getNecessaryValue("password", REQUIRED_VALUE);
            this.endpoint = connConf.getNecessaryValue(ENDPOINT, REQUIRED_VALUE);
            this.bucket = connConf.getNecessaryValue(BUCKET, REQUIRED_VALUE);
            // Only the first table is described and queried, both by dealColumns and by
            // generateQueryQL.
            this.tables = connConf.getList("table", String.class);
            this.columns = originalConfig.getList("column", String.class);
            this.interval = originalConfig.getString(INTERVAL, "ns");
            // dealColumns needs the username, password, endpoint, bucket, tables and columns read
            // above; it contacts the server and returns this same originalConfig with querySql and
            // column added.
            this.originalConfig = dealColumns(); // 对 column 进行处理

            // 从 conf 中获取查询的开始和结束的时间戳
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); // 包含 小时 分钟 秒
            // Both bounds hold epoch milliseconds, parsed in the JVM default time zone, until the
            // nanosecond scaling below.
            long start, end;
            String beginDatetime = originalConfig.getString(BEGIN_DATETIME);
            if (StringUtils.isBlank(beginDatetime)) {
                throw AddaxException.asAddaxException(REQUIRED_VALUE, "The parameter [" + BEGIN_DATETIME + "] is not set.");
            }
            try {
                start = format.parse(beginDatetime).getTime();
            }
            catch (ParseException e) {
                throw AddaxException.asAddaxException(ILLEGAL_VALUE, "The parameter [" + BEGIN_DATETIME + "] needs to conform to the [yyyy-MM-dd HH:mm:ss] format.");
            }

            String endDatetime = originalConfig.getString(END_DATETIME);
            if (StringUtils.isBlank(endDatetime)) {
                throw AddaxException.asAddaxException(REQUIRED_VALUE, "The parameter [" + END_DATETIME + "] is not set.");
            }
            try {
                end = format.parse(endDatetime).getTime();
            }
            catch (ParseException e) {
                throw AddaxException.asAddaxException(ILLEGAL_VALUE, "The parameter [" + END_DATETIME + "] needs to conform to the [yyyy-MM-dd HH:mm:ss] format.");
            }

            // Equal bounds are rejected too, since the loop in split would then create no slice at
            // all.
            if (start >= end) {
                throw AddaxException.asAddaxException(ILLEGAL_VALUE, "The parameter [" + BEGIN_DATETIME + "] should be less than the parameter [" + END_DATETIME + "].");
            }

            String splitInterval = originalConfig.getString(SPLIT_INTERVAL);
            if (StringUtils.isBlank(splitInterval)) {
                throw AddaxException.asAddaxException(REQUIRED_VALUE, "The parameter [" + SPLIT_INTERVAL + "] is not set.");
            }
            // 格式将以这些种组合出现：1d,12h,30h,5m,50m,1500s,15000s
            Long split;
            try {
                // Returns milliseconds; any failure there, including a number too long for a long,
                // is reported as ILLEGAL_VALUE with the underlying message.
                split = parseSplitInterval(splitInterval);
            }
            catch (Exception e) {
                throw AddaxException.asAddaxException(ILLEGAL_VALUE, "The parameter [" + SPLIT_INTERVAL + "] should be like: \"123d|h|m|s\", error: "+ e.getMessage());
            }

            // Example: a start of 1,000 ms becomes 1,000,000,000 ns, and a 5m split of 300,000 ms
            // becomes 300,000,000,000 ns.
            if ("ns".equals(interval)) {
                start *= 1000000L;
                end *= 1000000L;
                split = split * 1000000L;
            }
            // 时间单位为纳秒时，上面获得的毫秒值需要再乘以 1000000
            originalConfig.set(BEGIN_DATETIME, start);
            originalConfig.set(END_DATETIME, end);
            originalConfig.set(SPLIT_INTERVAL, split);
        }

        /**
         * Resolves the output columns against the server's schema for the first table and stores
         * them under column as maps with name and type keys, keeping the user's order when columns
         * are listed. Field keys keep the type the server reports, tag keys are typed string, and
         * time is added as timestamp.
         */
        public Configuration dealColumns()
        {
            Configuration conf = this.originalConfig;
            // A lone "*" becomes an empty list, which generateQueryQL and the loop below both read
            // as all columns; clearing it first makes the query select *.
            if (this.columns.size() == 1 && "*".equals(this.columns.get(0))) {
                this.columns.clear();
            }

            if (this.tables.isEmpty()) {
                throw AddaxException.asAddaxException(REQUIRED_VALUE, "No table specified");
            }

            // generate query QL
            conf.set("querySql", generateQueryQL());

            // The bucket is used as the database name; the finally block closes the client on
            // every path, including the early returns and a thrown MISSING_COLUMN.
            InfluxDB influxDBClient = InfluxDBFactory.connect(this.endpoint, this.username, this.password);
            try {
                influxDBClient.setDatabase(this.bucket);
                // 查一下 field
                List<QueryResult.Result> fieldResults = influxDBClient.query(new Query("SHOW FIELD KEYS FROM " + this.tables.get(0))).getResults();
                // With no field keys returned, column is left exactly as configured and only
                // querySql has been set.
                if (fieldResults.isEmpty()) {
                    // no field found, return
                    return conf;
                }
                if (fieldResults.get(0).getSeries() == null || fieldResults.get(0).getSeries().isEmpty()) {
                    return conf;
                }
                // 查一下 tag
                List<QueryResult.Result> tagResults = influxDBClient.query(new Query("SHOW TAG KEYS FROM " + this.tables.get(0))).getResults();

                List<Map<String, String>> specifiedColumns = new ArrayList<>();
                List<List<Object>> values = fieldResults.get(0).getSeries().get(0).getValues();
                Map<String, String> allColumns = new HashMap<>();
                for (List<Object> value : values) {
                    // Each SHOW FIELD KEYS row is read as [field name, field type].
                    allColumns.put((String) value.get(0), (String) value.get(1));
                }
                if (tagResults != null && tagResults.get(0).getSeries() != null) {
                    values = tagResults.get(0).getSeries().get(0).getValues();
                    for (List<Object> value : values) {
                        // Tags are recorded as string and replace a field entry of the same name.
                        allColumns.put((String) value.get(0), "string");
                    }
                }
                // time is added so it can be selected and read as a timestamp column.
                allColumns.put("time", "timestamp");

                // Listing every known column follows HashMap iteration order, which need not match
                // the order the server returned.
                if (this.columns.isEmpty()) {
                    for (Map.Entry<String, String> entry : allColumns.entrySet()) {
                        specifiedColumns.add(new HashMap<String, String>()
                        {{put("name", entry.getKey()); put("type", entry.getValue());}});
                    }
                }
                else {
                    for (String col : columns) {
                        if (allColumns.containsKey(col)) {
                            specifiedColumns.add(new HashMap<String, String>()
                            {{put("name", col); put("type", allColumns.get(col));}});
                        }
                        else {
                            // Names must match exactly; when one is missing, the job fails before
                            // any column list is written.
                            throw AddaxException.asAddaxException(InfluxDB2ReaderErrorCode.MISSING_COLUMN, "The column '" + col + "' you specified doest not exists");
                        }
                    }
                }
                conf.set("column", specifiedColumns);

                return conf;
            }
            finally {
                influxDBClient.close();
            }
        }

        /**
         * Example: columns usage and host on table cpu give "SELECT usage,host FROM cpu", and an
         * empty list gives "SELECT * FROM cpu"; names are joined as given, without quoting.
         */
        private String generateQueryQL()
        {
            StringBuilder queryBuilder = new StringBuilder();
            String columnStr;
            if (!this.columns.isEmpty()) {
                columnStr = String.join(",", this.columns);
            }
            else {
                columnStr = "*";
            }
            queryBuilder.append("SELECT ").append(columnStr).append(" FROM ").append(tables.get(0));
            return queryBuilder.toString();
        }

        @Override
        public List<Configuration> split(int adviceNumber)
        {
            // 按时间区间切分，每个区间作为一个 reader 的处理单元
            List<Configuration> configurations = new ArrayList<>();
            List<Configuration> connections = originalConfig.getListConfiguration("connection");
            // prepare and every task read only the first connection entry, so more than one is
            // rejected.
            if (1 < connections.size()) {
                throw new AddaxException(ILLEGAL_VALUE, "InfluxDB2Reader only support one connection");
            }
            Long start = originalConfig.getLong(BEGIN_DATETIME);
            Long end = originalConfig.getLong(END_DATETIME);
            Long split = originalConfig.getLong(SPLIT_INTERVAL);
            // One slice per window of split units starting at start, e.g. start 0, end 2500, split
            // 1000 gives [0,1000), [1000,2000) and [2000,2500]. The slice count depends only on
            // the time range, never on adviceNumber.
            // A bare integer is read by InfluxQL as nanoseconds, so millisecond bounds carry
            // the "ms" unit.
            String unit = "ns".equals(interval) ? "" : "ms";
            // Each pass covers one window; the last window is cut short by Math.min so no slice
            // runs past end.
            for (Long ts = start; ts < end; ts = ts + split) {
                Configuration clonedConfig = originalConfig.clone();
                // Slices carry their own bounds, so the interval is no longer needed.
                clonedConfig.remove(SPLIT_INTERVAL);
                clonedConfig.set(BEGIN_DATETIME, ts);
                clonedConfig.set(END_DATETIME, Math.min(ts + split, end));
                StringBuilder sb = new StringBuilder();
                sb.append(" where ");
                sb.append(String.format("%s%s <= time and time ", clonedConfig.getString(BEGIN_DATETIME), unit));
                // Only the slice that reaches end uses <=, so end itself is read. Inner boundaries
                // are exclusive, so in the example a point at 1000 is read once, by the second
                // slice.
                if (clonedConfig.getLong(END_DATETIME).equals(end)) {
                    sb.append("<= ");
                }
                else {
                    sb.append("< ");
                }
                sb.append(clonedConfig.getString(END_DATETIME)).append(unit);
                // trim drops the leading space before "where"; one space is added back when
                // joining.
                String sql = sb.toString().trim();
                // Appends the time filter to the query built in dealColumns, e.g. "SELECT * FROM
                // cpu where 0 <= time and time < 1000", or "0ms <= time and time < 1000ms" for
                // an interval other than "ns".
                sql = clonedConfig.getString("querySql") + " " + sql;
                clonedConfig.set("querySql", sql);
                configurations.add(clonedConfig);
            }
            return configurations;
        }

        @Override
        public void post()
        {

        }

        @Override
        public void destroy()
        {
        }
    }

    public static class Task
            extends Reader.Task
    {
        private static final Logger LOG = LoggerFactory.getLogger(Task.class);
        private String endpoint;
        private String token;
        private String org;
        private String bucket;
        private String queryQL;
        private String username;
        private String password;
        /**
         * Name/type maps written by dealColumns; their order fixes the column order of every
         * record.
         */
        private List<Map> columns;

        @Override
        public void init()
        {
            Configuration readerSliceConfig = super.getPluginJobConf();
            //connection 是 json 数组，只需要取第 1 个元素
            Configuration connConf = Configuration.from(readerSliceConfig.getList("connection", Object.class).get(0).toString());

            // Each slice clone still carries the full connection list, so the task reads the same
            // first entry as the job.
            this.endpoint = connConf.getString(ENDPOINT);
            this.bucket = connConf.getString(BUCKET);
            this.columns = readerSliceConfig.getList("column", Map.class);
            this.queryQL = readerSliceConfig.getString("querySql");
            this.username = connConf.getString("username");
            this.password = connConf.getString("password");
            LOG.info("username {}", this.username);
            LOG.info("query sql: \n{}", this.queryQL);
        }

        @Override
        public void startRead(RecordSender recordSender)
        {
            //查询的网络超时设置为 30s
            OkHttpClient.Builder builder = new OkHttpClient.Builder().connectTimeout(Duration.ofSeconds(30));
            // Only a connect timeout is set on the HTTP client; the finally block closes the
            // client whether the read ends, returns early or throws.
            InfluxDB influxDBClient = InfluxDBFactory.connect(this.endpoint, this.username, this.password, builder);
            try {
                influxDBClient.setDatabase(this.bucket);
                List<QueryResult.Result> results = influxDBClient.query(new Query(this.queryQL)).getResults();
                if (results.isEmpty()) {
                    return;
                }

                for (QueryResult.Result result : results) {
                    List<QueryResult.Series> series = result.getSeries();
                    // A failed statement, such as one on an unknown database, fails the read instead
                    // of reading as an empty result.
                    if (result.getError() != null) {
                        throw new InfluxDBException(result.getError());
                    }
                    if (series == null) {
                        // A result without series ends the whole read, skipping any later results.
                        return;
                    }
                    Map<String, Integer> columnIndexMap = new HashMap<>(); // query 的结果中，可能个 record 的列可能不一样，因此需要记录每列的信息
                    if (!series.isEmpty()) {
                        // Indexes come from the first series only and are reused for every series
                        // in this result, so all series are read with that one column layout.
                        List<String> columnNames = series.get(0).getColumns();
                        for (int i = 0; i < columnNames.size(); i++) {
                            columnIndexMap.put(columnNames.get(i), i);
                        }
                    }

                    for (QueryResult.Series resultSeries : series) {
                        // One record is sent per row of every series.
                        for (List<Object> values : resultSeries.getValues()) {
                            Record record = recordSender.createRecord();
                            // Each record gets exactly one column per configured column, in the
                            // same order, whatever the row holds.
                            for (Map column : this.columns) {
                                String columnName = (String) column.get("name");
                                if (columnIndexMap.containsKey(columnName)) { // 如果这一条记录中有该字段的记录，则使用；没有则添加空值
                                    int index = columnIndexMap.get(columnName);
                                    Object v = values.get(index);
                                    if (v == null) // 值为 null，判断为空值时，都作为 string 输出
                                    {
                                        record.addColumn(new StringColumn());
                                        continue;
                                    }
                                    String type = (String) column.get("type");  // 类型以 columns 中指定的为准
                                    switch (type) {
                                        case "long":
                                        case "integer":
                                            // longValue truncates, e.g. 42.0 gives 42 and 2.9
                                            // gives 2.
                                            if (v instanceof Double) {
                                                record.addColumn(new LongColumn(((Double) v).longValue())); // 整型值可能被解析为 double，这里转换为 long
                                            } 
                                            else {
                                                // Any value that is not a Double is cast to Long
                                                // directly.
                                                record.addColumn(new LongColumn((Long) v));
                                            }
                                            break;
                                        case "double":
                                        case "float":
                                            // The value is cast to Double, with no conversion from
                                            // other numeric types.
                                            record.addColumn(new DoubleColumn((Double) v));
                                            break;
                                        case "timestamp":
                                            // 通过 Instant 解析并设置纳秒，保留纳秒精度
                                            Instant instant = Instant.parse((CharSequence) v);
                                            // Example: epoch second 5 and nano-of-second 123 give
                                            // a Timestamp of 5,000 ms whose nanos are then set to
                                            // 123, so digits finer than milliseconds are kept.
                                            Timestamp sqlTimestamp = new Timestamp(TimeUnit.SECONDS.toMillis(instant.getEpochSecond()));
                                            sqlTimestamp.setNanos(instant.getNano());
                                            record.addColumn(new TimestampColumn(sqlTimestamp));
                                            break;
                                        case "string":
                                        default:
                                            // Every other type name, including ones not listed
                                            // here, is written as text through toString.
                                            record.addColumn(new StringColumn(v.toString()));
                                    }
                                }
                                else {
                                    // A configured column missing from this result gets an empty
                                    // string column, which keeps the later columns in their
                                    // positions.
                                    record.addColumn(new StringColumn());
                                }
                            }
                            recordSender.sendToWriter(record);
                        }
                    }
                }
            }
            finally {
                influxDBClient.close();
            }
        }

        @Override
        public void post()
        {
        }

        @Override
        public void destroy()
        {

        }
    }

    // parseSplitInterval 将以这些种组合出现：1d,12h,30h,5m,50m,1500s,15000s
    private static Long parseSplitInterval(String splitInterval) throws Exception
    {
        // The whole string must be digits followed by one unit letter, so "1.5h", "10 m" and "2w"
        // all fail, and a negative value cannot match.
        Pattern pattern = Pattern.compile("^(\\d+)([dhms])$");
        Matcher matcher = pattern.matcher(splitInterval);
        if (matcher.find()) {
            long value = Long.parseLong(matcher.group(1));
            // A zero interval would never advance the slicing loop in split.
            if (value == 0) {
                throw new Exception("invalid splitInterval: 0");
            }
            // Example: "12h" gives 12 × 3,600,000 = 43,200,000 ms, and "1500s" gives 1,500,000 ms.
            switch (matcher.group(2).charAt(0)) {
                case 's':
                    return value * second;
                case 'm':
                    return value * minute;
                case 'd':
                    return value * day;
                case 'h':
                default:
                    return value * hour;
            }
        }
        else {
            throw new Exception("invalid splitInterval: " + splitInterval);
        }
    }
}
