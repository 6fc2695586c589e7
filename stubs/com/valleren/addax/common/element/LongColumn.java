package com.valleren.addax.common.element;

/**
 * Stand-in for the host engine's long column.
 */
public class LongColumn
        extends Column
{
    public LongColumn(long value)
    {
        super(value);
    }
}
