// Stand-in for the Web NMS ConnectionPool: hands out connections to the product database.
package com.adventnet.management.transaction;

import java.sql.Connection;

import com.adventnet.db.api.RelationalAPI;

public class ConnectionPool
{
    private static final ConnectionPool INSTANCE = new ConnectionPool();

    public static ConnectionPool getInstance()
    {
        return INSTANCE;
    }

    public Connection getConnection() throws Exception
    {
        return RelationalAPI.getInstance().getConnection();
    }
}
