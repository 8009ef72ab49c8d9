// Stand-in for the Mickey DataDictionary: the named set of table definitions of one module.
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class DataDictionary
{
    private final String name;
    private final List<TableDefinition> tableDefinitions = new ArrayList<>();

    public DataDictionary(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public List<TableDefinition> getTableDefinitions()
    {
        return tableDefinitions;
    }
}
