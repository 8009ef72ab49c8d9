// Stand-in for the Mickey RelationalAPI: connections to the product database and plain SQL over them.
package com.adventnet.db.api;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.opm.util.DBParamsParser;

public class RelationalAPI
{
    private static final RelationalAPI INSTANCE = new RelationalAPI();

    public static RelationalAPI getInstance()
    {
        return INSTANCE;
    }

    /** A new connection with the settings of the home's conf/database_params.conf; the caller closes it. */
    public Connection getConnection() throws Exception
    {
        DBParamsParser params = DBParamsParser.getInstance(new File(FileConstants.DBPARAMS_CONF));
        return DriverManager.getConnection(params.getURL(), params.getUserName(), params.getPassword());
    }

    public void execute(String sql) throws Exception
    {
        try (Connection connection = getConnection())
        {
            execute(connection, sql);
        }
    }

    public void execute(Connection connection, String sql) throws Exception
    {
        try (Statement statement = connection.createStatement())
        {
            statement.execute(sql);
        }
    }

    public DataSet executeQuery(String sql, Connection connection) throws Exception
    {
        Statement statement = connection.createStatement();
        return new DataSet(statement, statement.executeQuery(sql));
    }

    public DBAdapter getDBAdapter()
    {
        return new DBAdapter();
    }

    public static class DBAdapter
    {
        public SQLGenerator getSQLGenerator()
        {
            return new SQLGenerator();
        }
    }

    public static class SQLGenerator
    {
        public String getSQLForUpdate(String tableName, Map<String, Object> updateColumns, Criteria criteria)
        {
            List<String> sets = new ArrayList<>();
            updateColumns.forEach((column, value) -> sets.add(column + " = " + Criteria.literal(value)));
            return "UPDATE " + tableName + " SET " + String.join(", ", sets) + (criteria == null ? "" : " WHERE " + criteria.toSQL());
        }
    }
}
