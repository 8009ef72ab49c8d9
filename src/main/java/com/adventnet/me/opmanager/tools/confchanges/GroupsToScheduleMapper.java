/*
 * Fills GroupToScheduleMap with one row for each maintenance task whose unmanage schedule targets
 * a group. executeUpdate picks a SELECT for the database type, pulls the group name out of
 * CS_REPEAT_FREQUENCY, joins it to LOGICALGROUP to get the ID, and inserts each scheduleID and
 * groupID pair. executeRevert does nothing.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Hashtable;

public class GroupsToScheduleMapper implements DBMigrationIfc {


	private String query = null;
	private String insertQuery = "INSERT INTO GroupToScheduleMap VALUES(?,?)";
	private ResultSet rs  = null;
	private PreparedStatement selectPStmt = null;
	private PreparedStatement insertPStmt = null;

	@Override
	public void executeUpdate(Hashtable hash) {
		String dbType =DBConnection.getInstance().getDatabaseType();

		try {
			if(dbType.equalsIgnoreCase("MSSQL")) {
				// The value is split into segments by slashes. For X/GROUP/Servers the first slash
				// is at position 2, so the five characters from position 3 are GROUP. The name
				// starts at 2+7=9 and has length 15-(2+6)=7, which gives Servers.
				query = "SELECT mt.MS_INSTANCEID as scheduleID, TEMPGROUP.groupID as groupID "+
				"FROM MaintenanceTask mt "+
				"LEFT JOIN CalendarSchedule cs ON mt.MS_UNMANAGE_SCHEDULEID = cs.CS_SCHEDULEID "+
				"LEFT JOIN (SELECT NAME, GROUPID FROM LOGICALGROUP) as TEMPGROUP ON TEMPGROUP.name=SUBSTRING(cs.CS_REPEAT_FREQUENCY,charindex('/',cs.CS_REPEAT_FREQUENCY)+7,(LEN(cs.CS_REPEAT_FREQUENCY)-(charindex('/',cs.CS_REPEAT_FREQUENCY)+6))) "+
				"WHERE SUBSTRING(cs.CS_REPEAT_FREQUENCY,charindex('/',cs.CS_REPEAT_FREQUENCY)+1,5) = 'GROUP'";
			} else if(dbType.equalsIgnoreCase("postgresql")) {
				// split_part returns the same segments directly, and upper makes the GROUP test
				// ignore case.
				query = "SELECT mt.MS_INSTANCEID as scheduleID, TEMPGROUP.groupID as groupID "+
				"FROM MaintenanceTask mt "+
				"LEFT JOIN CalendarSchedule cs ON mt.MS_UNMANAGE_SCHEDULEID = cs.CS_SCHEDULEID "+
				"LEFT JOIN (SELECT NAME, GROUPID FROM LOGICALGROUP) as TEMPGROUP ON TEMPGROUP.name=split_part(cs.CS_REPEAT_FREQUENCY,'/',3) "+
				"WHERE upper(split_part(cs.CS_REPEAT_FREQUENCY,'/',2)) = 'GROUP'";
			}

			// Each getDatabaseConnection call opens a new connection, so these two statements do
			// not use the shared connection that DBMigration sets.
			selectPStmt =  DBConnection.getInstance().getDatabaseConnection().prepareStatement(query);
			insertPStmt = DBConnection.getInstance().getDatabaseConnection().prepareStatement(insertQuery);

			rs = selectPStmt.executeQuery();

			while(rs.next()) {
				int scheduleID = rs.getInt("scheduleID");
				int groupID = rs.getInt("groupID");
				// wasNull refers to the last column read, so it must come right after the groupID
				// read.
				if (rs.wasNull()) {
					continue; // the schedule names a group that no longer exists
				}

				insertPStmt.setInt(1, scheduleID);
				insertPStmt.setInt(2, groupID);
				insertPStmt.executeUpdate();
			}

		} catch(Exception ex) {
			// Errors are printed and not rethrown, so DBMigration carries on as if this step had
			// succeeded.
			ex.printStackTrace();
		} finally {
			// Each close helper skips null and prints its own errors, so all three resources are
			// attempted however the loop ended.
			closeResultSet(rs);
			closePreparedStatement(selectPStmt);
			closePreparedStatement(insertPStmt);
		}
	}

	@Override
	public void executeRevert(Hashtable hash) {
	}
	
	private void closePreparedStatement(PreparedStatement preStmt) {
		try {
			if(preStmt != null) {
				preStmt.close();
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	private void closeResultSet(ResultSet rs) {
		try {
			if(rs != null) {
				rs.close();
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
}
