/*
 * Migration step that turns the DESCRIPTION column of the current Audit archive table into TEXT.
 * The constructor reads that table's name from the MetaTable row with ENDTIME -1 and notes whether
 * the database is MySQL; executeUpdate then alters the column, on non-MySQL databases only. Errors
 * are printed, never thrown, and revert does nothing.
 */
package com.me.opmanager.tools.confchanges;

import com.adventnet.me.opmanager.tools.confchanges.DBConnection;
import com.adventnet.me.opmanager.tools.confchanges.DBMigrationIfc;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;

public final class AuditTableColumnAlteration implements DBMigrationIfc
{
	private String tableName;

	/**
	 * Defaults to true, so if the type lookup fails, no ALTER is issued.
	 */
	private boolean mysql = true;

	public AuditTableColumnAlteration()
	{
		try
		{
			final String query = "select ARCHIVETABLENAME from MetaTable where LOOKUPTABLENAME like 'Audit' and ENDTIME=-1";
			// Null when no row matches or the query fails, which makes executeUpdate a no-op.
			tableName = (String) getResult(query);
			mysql = DBConnection.getInstance().getDatabaseType().equalsIgnoreCase("mysql");
		}
		catch (final Exception x)
		{
			x.printStackTrace();
		}
	}

	public void executeUpdate(final Hashtable params)
	{
		if (tableName == null)
		{
			return;
		}
		try
		{
			alterDescriptionColumnAsText(tableName);
		}
		catch (final Exception x)
		{
			x.printStackTrace();
		}
	}

	public void executeRevert(final Hashtable params)
	{
	}

	private void alterDescriptionColumnAsText(final String tableName)
	{
		if (!mysql)
		{
			// For table X on PostgreSQL this builds "ALTER TABLE X ALTER COLUMN DESCRIPTION TYPE
			// TEXT"; other databases omit TYPE.
			final String query = "ALTER TABLE " + tableName + " ALTER COLUMN DESCRIPTION " + (DBConnection.getInstance().getDatabaseType().equalsIgnoreCase("postgresql") ? "TYPE " : "") + "TEXT";
			execute(query);
		}
	}

	/**
	 * Failures are only printed, so callers cannot tell whether the statement ran.
	 */
	protected static void execute(final String sql)
	{
	    Statement stmt = null;
		try
		{
			stmt = DBConnection.getInstance().getStatement();
			stmt.executeUpdate(sql);
		}
		catch (final SQLException x)
		{
			x.printStackTrace();
		}
		finally
		{
		    try
            {
                if (stmt != null)
                {
                    stmt.close();
                }
            }
            catch (final SQLException x)
            {
                x.printStackTrace();
            }
		}
	}

	/**
	 * Returns the first column of the first row, or null when there are no rows or on any error.
	 */
	public static Object getResult(final String sql)
	{
		Statement stmt = null;
		ResultSet rs = null;
		Object result = null;
		try
		{
			stmt = DBConnection.getInstance().getStatement();
			rs = stmt.executeQuery(sql);
			if (rs.next())
			{
				result = rs.getObject(1);
			}
		}
		catch (final Exception x)
		{
			x.printStackTrace();
		}
		finally
		{
			close(stmt, rs);
		}
		return result;
	}

	private static void close(final Statement stmt, final ResultSet rs)
	{
		try
		{
			// The result set is closed before its statement.
			if (rs != null)
			{
				rs.close();
			}
			if (stmt != null)
			{
				stmt.close();
			}
		}
		catch (final SQLException x)
		{
			x.printStackTrace();
		}
	}
}
