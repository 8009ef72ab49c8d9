// Stand-in for the Mickey query Column: a column of a table, "*" for all of them.
package com.adventnet.ds.query;

public class Column
{
    private final String tableName;
    private final String columnName;

    public Column(String tableName, String columnName)
    {
        this.tableName = tableName;
        this.columnName = columnName;
    }

    public String getTableAlias()
    {
        return tableName;
    }

    public String getColumnName()
    {
        return columnName;
    }

    public String toString()
    {
        return tableName + "." + columnName;
    }
}
