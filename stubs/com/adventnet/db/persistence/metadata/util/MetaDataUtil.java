// Stand-in for the Mickey MetaDataUtil: the tables of every data dictionary of the product home (conf/<module>/).
package com.adventnet.db.persistence.metadata.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.parser.DataDictionaryParser;
import com.adventnet.nms.util.PureUtils;

public class MetaDataUtil
{
    private static final Logger LOGGER = Logger.getLogger(MetaDataUtil.class.getName());

    private static final java.util.Map<String, Object[]> CACHE = new java.util.HashMap<>();

    /** The data dictionaries of the home, read again when a file changes. */
    public static List<DataDictionary> getDataDictionaries()
    {
        List<DataDictionary> dictionaries = new ArrayList<>();
        File[] modules = new File(PureUtils.rootDir, "conf").listFiles(File::isDirectory);
        if (modules == null)
        {
            return dictionaries;
        }
        java.util.Arrays.sort(modules);
        for (File module : modules)
        {
            File file = new File(module, "data-dictionary.xml");
            if (file.isFile())
            {
                try
                {
                    Object[] cached = CACHE.get(file.getAbsolutePath());
                    if (cached == null || (Long) cached[0] != file.lastModified())
                    {
                        cached = new Object[] {file.lastModified(), DataDictionaryParser.getDataDictionary(file.toURI().toURL())};
                        CACHE.put(file.getAbsolutePath(), cached);
                    }
                    dictionaries.add((DataDictionary) cached[1]);
                }
                catch (Exception e)
                {
                    LOGGER.log(Level.WARNING, "Unreadable data dictionary " + file, e);
                }
            }
        }
        return dictionaries;
    }

    public static TableDefinition getTableDefinitionByName(String tableName)
    {
        for (DataDictionary dd : getDataDictionaries())
        {
            for (TableDefinition td : dd.getTableDefinitions())
            {
                if (td.getTableName().equalsIgnoreCase(tableName))
                {
                    return td;
                }
            }
        }
        return null;
    }

    public static String getModuleNameOfTable(String tableName)
    {
        for (DataDictionary dd : getDataDictionaries())
        {
            for (TableDefinition td : dd.getTableDefinitions())
            {
                if (td.getTableName().equalsIgnoreCase(tableName))
                {
                    return dd.getName();
                }
            }
        }
        return null;
    }
}
