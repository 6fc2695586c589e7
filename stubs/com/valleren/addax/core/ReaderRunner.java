package com.valleren.addax.core;

import com.valleren.addax.common.element.Column;
import com.valleren.addax.common.element.Record;
import com.valleren.addax.common.plugin.RecordSender;
import com.valleren.addax.common.spi.Reader;
import com.valleren.addax.common.util.Configuration;
import com.valleren.addax.plugin.reader.influxdb2reader.InfluxDB2Reader;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host engine: runs the reader's lifecycle over every slice of one job file and
 * prints each record as one tab-separated line.
 */
public final class ReaderRunner
{
    private ReaderRunner()
    {
    }

    public static void main(String[] args)
            throws Exception
    {
        String json = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        run(Configuration.from(json), record -> System.out.println(toLine(record)));
    }

    public static void run(Configuration readerConf, RecordSender recordSender)
    {
        Reader.Job job = new InfluxDB2Reader.Job();
        job.setPluginJobConf(readerConf);
        job.init();
        job.prepare();
        for (Configuration slice : job.split(1)) {
            Reader.Task task = new InfluxDB2Reader.Task();
            task.setPluginJobConf(slice);
            task.init();
            task.startRead(recordSender);
            task.post();
            task.destroy();
        }
        job.post();
        job.destroy();
    }

    /**
     * The record's values separated by a tab, a null as an empty field.
     */
    public static String toLine(Record record)
    {
        List<String> fields = new ArrayList<>();
        for (Column column : record.getColumns()) {
            fields.add(column.getRawData() == null ? "" : column.getRawData().toString());
        }
        return String.join("\t", fields);
    }
}
