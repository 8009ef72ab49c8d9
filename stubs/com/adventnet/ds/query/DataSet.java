// Stand-in for the Mickey DataSet: the rows of a query's result, read one at a time.
package com.adventnet.ds.query;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DataSet
{
    private final Statement statement;
    private final ResultSet resultSet;

    public DataSet(Statement statement, ResultSet resultSet)
    {
        this.statement = statement;
        this.resultSet = resultSet;
    }

    public boolean next() throws SQLException
    {
        return resultSet.next();
    }

    public String getString(String columnName) throws SQLException
    {
        return resultSet.getString(columnName);
    }

    public Long getAsLong(String columnName) throws SQLException
    {
        long value = resultSet.getLong(columnName);
        return resultSet.wasNull() ? null : value;
    }

    public BigDecimal getAsDecimal(String columnName) throws SQLException
    {
        return resultSet.getBigDecimal(columnName);
    }

    public void close() throws SQLException
    {
        statement.close();
    }
}
