package com.valleren.addax.common.element;

/**
 * Stand-in for the host engine's column: one typed value of a record, null when there is none.
 */
public abstract class Column
{
    private final Object rawData;

    protected Column(Object rawData)
    {
        this.rawData = rawData;
    }

    public Object getRawData()
    {
        return this.rawData;
    }
}
