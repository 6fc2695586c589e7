package com.valleren.addax.common.element;

/**
 * Stand-in for the host engine's timestamp column.
 */
public class TimestampColumn
        extends Column
{
    public TimestampColumn(java.sql.Timestamp value)
    {
        super(value);
    }
}
