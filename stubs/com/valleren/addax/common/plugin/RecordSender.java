package com.valleren.addax.common.plugin;

import com.valleren.addax.common.element.Record;

/**
 * Stand-in for the host engine's channel from a reader task to the writer.
 */
public interface RecordSender
{
    default Record createRecord()
    {
        return new Record();
    }

    void sendToWriter(Record record);
}
