// Stand-in for the Mickey Row: the column values of one row of a table, column names in any case.
package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Row implements java.io.Serializable
{
    private final String tableName;
    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public Row(String tableName)
    {
        this.tableName = tableName;
    }

    public String getTableName()
    {
        return tableName;
    }

    public void set(String columnName, Object value)
    {
        values.put(columnName, value);
    }

    public Object get(String columnName)
    {
        return values.get(columnName);
    }

    public List<String> getColumns()
    {
        return new ArrayList<>(values.keySet());
    }

    public String toString()
    {
        return tableName + values;
    }
}
