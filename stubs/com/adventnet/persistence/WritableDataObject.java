// Stand-in for the Mickey WritableDataObject.
package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Criteria;

public class WritableDataObject implements DataObject
{
    private final Map<String, List<Row>> tables = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final List<Row> added = new ArrayList<>();
    private final Set<Row> updated = new LinkedHashSet<>();
    private final List<Row> deleted = new ArrayList<>();

    public void addRow(Row row)
    {
        rowsOf(row.getTableName()).add(row);
        added.add(row);
    }

    /** Holds a row read from the database, with no change to write. */
    void holdRow(Row row)
    {
        for (Row held : rowsOf(row.getTableName()))
        {
            if (held.toString().equals(row.toString()))
            {
                return;
            }
        }
        rowsOf(row.getTableName()).add(row);
    }

    public void updateRow(Row row)
    {
        if (!added.contains(row))
        {
            updated.add(row);
        }
        if (!rowsOf(row.getTableName()).contains(row))
        {
            rowsOf(row.getTableName()).add(row);
        }
    }

    public Row getRow(String tableName)
    {
        return getFirstRow(tableName);
    }

    public Row getRow(String tableName, Criteria criteria)
    {
        Iterator<Row> rows = getRows(tableName, criteria);
        return rows.hasNext() ? rows.next() : null;
    }

    public Row getFirstRow(String tableName)
    {
        List<Row> rows = tables.get(tableName);
        return rows == null || rows.isEmpty() ? null : rows.get(0);
    }

    public Object getFirstValue(String tableName, String columnName)
    {
        Row row = getFirstRow(tableName);
        return row == null ? null : row.get(columnName);
    }

    public Iterator<Row> getRows(String tableName)
    {
        return getRows(tableName, null);
    }

    public Iterator<Row> getRows(String tableName, Criteria criteria)
    {
        List<Row> result = new ArrayList<>();
        for (Row row : tables.getOrDefault(tableName, List.of()))
        {
            if (criteria == null || criteria.matches(row))
            {
                result.add(row);
            }
        }
        return result.iterator();
    }

    public int size(String tableName)
    {
        return tables.getOrDefault(tableName, List.of()).size();
    }

    public boolean isEmpty()
    {
        for (List<Row> rows : tables.values())
        {
            if (!rows.isEmpty())
            {
                return false;
            }
        }
        return true;
    }

    public boolean containsTable(String tableName)
    {
        return size(tableName) > 0;
    }

    public List<String> getTableNames()
    {
        return new ArrayList<>(tables.keySet());
    }

    public DataObject diff(DataObject other) throws DataAccessException
    {
        WritableDataObject changes = new WritableDataObject();
        Set<String> tableNames = new LinkedHashSet<>(getTableNames());
        tableNames.addAll(other.getTableNames());
        for (String tableName : tableNames)
        {
            List<Row> mine = new ArrayList<>(tables.getOrDefault(tableName, List.of()));
            for (Iterator<Row> theirs = other.getRows(tableName); theirs.hasNext();)
            {
                Row row = theirs.next();
                Row match = null;
                for (Row candidate : mine)
                {
                    if (key(candidate).equals(key(row)))
                    {
                        match = candidate;
                        break;
                    }
                }
                if (match == null)
                {
                    changes.addRow(row);
                }
                else
                {
                    mine.remove(match);
                    if (!values(match, row.getColumns()).equals(values(row, row.getColumns())))
                    {
                        changes.updateRow(row);
                    }
                }
            }
            for (Row gone : mine)
            {
                changes.deleted.add(gone);
            }
        }
        return changes;
    }

    /** The primary key values of a row, or all its values where the table has no known key. */
    private static List<String> key(Row row)
    {
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(row.getTableName());
        List<String> columns = td == null || td.getPrimaryKey().isEmpty() ? row.getColumns() : td.getPrimaryKey();
        return values(row, columns);
    }

    private static List<String> values(Row row, List<String> columns)
    {
        List<String> values = new ArrayList<>();
        for (String column : columns)
        {
            values.add(Objects.toString(row.get(column), null));
        }
        return values;
    }

    private List<Row> rowsOf(String tableName)
    {
        return tables.computeIfAbsent(tableName, t -> new ArrayList<>());
    }

    public List<Row> getAddedRows()
    {
        return new ArrayList<>(added);
    }

    public List<Row> getUpdatedRows()
    {
        return new ArrayList<>(updated);
    }

    public List<Row> getDeletedRows()
    {
        return new ArrayList<>(deleted);
    }

    public void clearChanges()
    {
        added.clear();
        updated.clear();
        deleted.clear();
    }

    public String toString()
    {
        return "DataObject" + tables + (added.isEmpty() && updated.isEmpty() && deleted.isEmpty() ? ""
                : " added " + added + " updated " + updated + " deleted " + deleted);
    }
}
