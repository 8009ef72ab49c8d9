// Stand-in for the OpManager DBParamsParser: the connection settings of a database_params.conf.
package com.adventnet.opm.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Properties;

public class DBParamsParser
{
    private final Properties props = new Properties();

    private DBParamsParser(File file) throws IOException
    {
        try (InputStream in = new FileInputStream(file))
        {
            props.load(in);
        }
    }

    public static DBParamsParser getInstance(File file) throws IOException
    {
        return new DBParamsParser(file);
    }

    public String getURL()
    {
        return props.getProperty("url");
    }

    public String getDriverName()
    {
        return props.getProperty("drivername");
    }

    public String getUserName()
    {
        return props.getProperty("username");
    }

    public String getPassword()
    {
        return props.getProperty("password", "");
    }

    /** The database server type, from the URL: postgresql, mysql or mssql. */
    public String getDatabaseName()
    {
        String url = String.valueOf(getURL());
        return url.startsWith("jdbc:sqlserver") ? "mssql" : url.startsWith("jdbc:mysql") ? "mysql" : "postgresql";
    }

    /** The product's database: the path of the URL, or its databaseName part for SQL Server. */
    public String getProductDBName()
    {
        String url = String.valueOf(getURL());
        if (url.contains("databaseName="))
        {
            return url.substring(url.indexOf("databaseName=") + 13).split(";")[0];
        }
        String path = location().getPath();
        return path == null ? null : path.replaceFirst("^/", "");
    }

    public String getDbHost()
    {
        return location().getHost();
    }

    public int getPort()
    {
        return location().getPort();
    }

    private URI location()
    {
        String url = String.valueOf(getURL()).replaceFirst("^jdbc:", "").split(";")[0];
        return URI.create(url.split("\\?")[0]);
    }
}
