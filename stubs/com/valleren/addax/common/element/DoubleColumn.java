package com.valleren.addax.common.element;

/**
 * Stand-in for the host engine's double column.
 */
public class DoubleColumn
        extends Column
{
    public DoubleColumn(double value)
    {
        super(value);
    }
}
