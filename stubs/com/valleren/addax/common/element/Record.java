package com.valleren.addax.common.element;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host engine's record: the columns of one row, in order.
 */
public class Record
{
    private final List<Column> columns = new ArrayList<>();

    public void addColumn(Column column)
    {
        this.columns.add(column);
    }

    public List<Column> getColumns()
    {
        return this.columns;
    }
}
