// Stand-in for the Mickey SortColumn: a column to order by.
package com.adventnet.ds.query;

public class SortColumn
{
    private final Column column;
    private final boolean ascending;

    public SortColumn(String tableName, String columnName, boolean ascending)
    {
        this(new Column(tableName, columnName), ascending);
    }

    public SortColumn(Column column, boolean ascending)
    {
        this.column = column;
        this.ascending = ascending;
    }

    public String toSQL()
    {
        return column.getTableAlias() + "." + column.getColumnName() + (ascending ? " ASC" : " DESC");
    }
}
