package com.valleren.addax.common.element;

/**
 * Stand-in for the host engine's string column; one made with no value holds null.
 */
public class StringColumn
        extends Column
{
    public StringColumn()
    {
        super(null);
    }

    public StringColumn(String value)
    {
        super(value);
    }
}
