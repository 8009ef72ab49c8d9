// Stand-in for the Mickey TableDefinition: a table of a data dictionary, its columns, types and primary key.
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableDefinition
{
    private final String tableName;
    private final Map<String, String> columnTypes = new LinkedHashMap<>();
    private final List<String> generatedColumns = new ArrayList<>();
    private final List<String> primaryKey = new ArrayList<>();

    public TableDefinition(String tableName)
    {
        this.tableName = tableName;
    }

    public String getTableName()
    {
        return tableName;
    }

    /** Adds a column with its data-dictionary type, its max-size (or null) and whether its values are generated. */
    public void addColumn(String name, String dataType, String maxSize, boolean generated)
    {
        String type;
        switch (dataType.toUpperCase())
        {
            case "BIGINT":
                type = generated ? "BIGSERIAL" : "BIGINT";
                break;
            case "INTEGER":
            case "INT":
                type = generated ? "SERIAL" : "INTEGER";
                break;
            case "TINYINT":
                type = "SMALLINT";
                break;
            case "BOOLEAN":
                type = "BOOLEAN";
                break;
            case "TIMESTAMP":
            case "DATETIME":
                type = "TIMESTAMP";
                break;
            case "DATE":
                type = "DATE";
                break;
            case "DOUBLE":
            case "FLOAT":
            case "DECIMAL":
                type = "DOUBLE PRECISION";
                break;
            case "BLOB":
                type = "BYTEA";
                break;
            default:
                type = maxSize == null || "-1".equals(maxSize) ? "TEXT" : "VARCHAR(" + maxSize + ")";
        }
        columnTypes.put(name, type);
        if (generated)
        {
            generatedColumns.add(name);
        }
    }

    public void addPrimaryKeyColumn(String name)
    {
        primaryKey.add(name);
    }

    public List<String> getPrimaryKey()
    {
        return primaryKey;
    }

    /** The column of this table with the given name in any case, in the case the dictionary writes it. */
    public String getColumnName(String name)
    {
        for (String column : columnTypes.keySet())
        {
            if (column.equalsIgnoreCase(name))
            {
                return column;
            }
        }
        return name;
    }

    public String getCreateSQL()
    {
        List<String> columns = new ArrayList<>();
        columnTypes.forEach((name, type) -> columns.add(name + " " + type));
        if (!primaryKey.isEmpty())
        {
            columns.add("PRIMARY KEY (" + String.join(", ", primaryKey) + ")");
        }
        return "CREATE TABLE IF NOT EXISTS " + tableName + " (" + String.join(", ", columns) + ")";
    }
}
