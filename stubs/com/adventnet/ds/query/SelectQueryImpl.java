// Stand-in for the Mickey SelectQueryImpl: a select over a base table, its joins, criteria and order.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SelectQueryImpl implements SelectQuery
{
    private final Table baseTable;
    private final List<Column> selectColumns = new ArrayList<>();
    private final List<SortColumn> sortColumns = new ArrayList<>();
    private final List<Join> joins = new ArrayList<>();
    private Criteria criteria;

    public SelectQueryImpl(Table baseTable)
    {
        this.baseTable = baseTable;
    }

    public void addSelectColumn(Column column)
    {
        selectColumns.add(column);
    }

    public void addSortColumn(SortColumn sortColumn)
    {
        sortColumns.add(sortColumn);
    }

    public void addJoin(Join join)
    {
        joins.add(join);
    }

    public void setCriteria(Criteria criteria)
    {
        this.criteria = criteria;
    }

    public Criteria getCriteria()
    {
        return criteria;
    }

    public List<String> getTableNames()
    {
        List<String> tables = new ArrayList<>();
        tables.add(baseTable.getTableName());
        for (Column column : selectColumns)
        {
            if (!tables.contains(column.getTableAlias()))
            {
                tables.add(column.getTableAlias());
            }
        }
        return tables;
    }

    public String toSQL(Map<String, List<String>> columnsOfTable)
    {
        List<String> columns = new ArrayList<>();
        for (Column column : selectColumns)
        {
            List<String> names = "*".equals(column.getColumnName())
                    ? columnsOfTable.get(column.getTableAlias()) : List.of(column.getColumnName());
            for (String name : names)
            {
                String item = column.getTableAlias() + "." + name + " AS " + column.getTableAlias() + "__" + name;
                if (!columns.contains(item))
                {
                    columns.add(item);
                }
            }
        }
        StringBuilder sql = new StringBuilder("SELECT ").append(String.join(", ", columns))
            .append(" FROM ").append(baseTable.getTableName());
        for (Join join : joins)
        {
            sql.append(join.toSQL());
        }
        if (criteria != null)
        {
            sql.append(" WHERE ").append(criteria.toSQL());
        }
        List<String> order = new ArrayList<>();
        for (SortColumn sortColumn : sortColumns)
        {
            order.add(sortColumn.toSQL());
        }
        if (!order.isEmpty())
        {
            sql.append(" ORDER BY ").append(String.join(", ", order));
        }
        return sql.toString();
    }
}
