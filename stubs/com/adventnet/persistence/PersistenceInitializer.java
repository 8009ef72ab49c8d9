// Stand-in for the Mickey PersistenceInitializer: the persistence configuration and database parameters of the
// home, and creating the tables of its data dictionaries and the data of its conf-files.xml that the database lacks
// (the tables it creates are recorded in OpmPostInvocationUtil.createdTables, as the product's data-dictionary change
// listener does).
package com.adventnet.persistence;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.operations.util.OpmPostInvocationUtil;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.opm.util.DBParamsParser;

public class PersistenceInitializer
{
    private static final Logger LOGGER = Logger.getLogger(PersistenceInitializer.class.getName());
    private static final Properties CONFIGURATIONS = new Properties();

    /** Reads the configuration elements of conf/Persistence/persistence-configurations.xml; db.home is the bundled server's folder. */
    public static void loadPersistenceConfigurations() throws Exception
    {
        System.setProperty("db.home", PureUtils.rootDir + "pgsql");
        File file = new File(FileConstants.CONF_ACTUALDIR + "Persistence" + File.separator + "persistence-configurations.xml");
        NodeList configurations = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getElementsByTagName("configuration");
        for (int i = 0; i < configurations.getLength(); i++)
        {
            Element configuration = (Element) configurations.item(i);
            CONFIGURATIONS.setProperty(configuration.getAttribute("name"), configuration.getAttribute("value"));
        }
    }

    public static String getConfigurationValue(String name)
    {
        return CONFIGURATIONS.getProperty(name);
    }

    /** Checks that conf/database_params.conf names a database. */
    public static void loadDBParams() throws Exception
    {
        if (DBParamsParser.getInstance(new File(FileConstants.DBPARAMS_CONF)).getURL() == null)
        {
            throw new Exception("No url in " + FileConstants.DBPARAMS_CONF);
        }
    }

    /**
     * Connects to the database, creates every table of the home's data dictionaries that it lacks, and populates
     * the data files that conf/OpManager/conf-files.xml lists (ConfFile url) and the ConfFile table does not.
     */
    public static void initialize() throws Exception
    {
        loadPersistenceConfigurations();
        loadDBParams();
        try (Connection connection = RelationalAPI.getInstance().getConnection())
        {
            for (DataDictionary dd : MetaDataUtil.getDataDictionaries())
            {
                for (TableDefinition td : dd.getTableDefinitions())
                {
                    try (ResultSet rs = connection.getMetaData().getTables(null, null, td.getTableName().toLowerCase(), null))
                    {
                        if (!rs.next())
                        {
                            try
                            {
                                RelationalAPI.getInstance().execute(connection, td.getCreateSQL());
                            }
                            catch (Exception e)
                            {
                                throw new Exception("Table with name " + td.getTableName() + " could not be created: " + e.getMessage(), e);
                            }
                            LOGGER.info("Created table " + td.getTableName() + " of " + dd.getName());
                            OpmPostInvocationUtil.createdTables.add(td.getTableName());
                        }
                    }
                }
            }
        }
        File confFiles = new File(FileConstants.CONF_FILES_XML);
        if (confFiles.exists())
        {
            NodeList urls = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(confFiles).getElementsByTagName("ConfFile");
            for (int i = 0; i < urls.getLength(); i++)
            {
                String url = ((Element) urls.item(i)).getAttribute("url");
                if (DataAccess.get("ConfFile", new Criteria(new Column("ConfFile", "URL"), url, QueryConstants.EQUAL)).isEmpty())
                {
                    populate(url);
                }
            }
        }
    }

    /** Adds the rows of a data file (relative to conf/OpManager) and records it in the ConfFile table. */
    public static void populate(String url) throws Exception
    {
        DataObject rows = Xml2DoConverter.transform(FileConstants.CONF_DIR + url);
        Row confFile = new Row("ConfFile");
        confFile.set("URL", url);
        rows.addRow(confFile);
        DataAccess.add(rows);
        LOGGER.info("Populated " + url);
    }

    /** The product's bundled database is not started by this tooling (StartDBServer false): nothing runs to stop. */
    public static void stopDB()
    {
        LOGGER.info("Persistence stopped");
    }
}
