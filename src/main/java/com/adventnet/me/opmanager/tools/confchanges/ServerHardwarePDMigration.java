/*
 * Adds hardware-monitoring polled-data rows for devices whose vendor is Cisco or Juniper, and
 * removes them on revert. executeUpdate finds the next free poll ID across PolledData,
 * PollIDToKeyMap and COMMONPOLLEDDATAID, then builds a temporary table whose generated IDs start
 * there. That table is filled from a join of ManagedObject, TopoObject, SnmpNode, OpManagerObject
 * and VENDORDETAILS, copied into PolledData and dropped. The DDL and insert text are picked by the
 * database type DBConnection reports, and an exception in any step is printed and skips the
 * remaining steps.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServerHardwarePDMigration implements DBMigrationIfc{

	/**
	 * MySQL form; it ends with "AUTO_INCREMENT=" so the caller appends the first ID, e.g. maxID
	 * 5001 makes the first inserted row get ID 5001. The later copy into PolledData uses select *,
	 * which matches columns by position, so the column order here must line up with PolledData's.
	 */
	public static final String CTPD_MYSQL="create table TempPolledData( NAME varchar(170) NOT NULL "+
		",ID BIGINT NOT NULL AUTO_INCREMENT "+        																					 // NO I18N
		",AGENT varchar(50) NOT NULL "+
		",COMMUNITY varchar(100) NOT NULL "+
		",PERIOD INTEGER NOT NULL"+
		",ACTIVE varchar(10)"+
		",OID varchar(250) NOT NULL "+
		",LOGDIRECTLY varchar(10)"+
		",LOGFILE varchar(100)"+
		",SSAVE varchar(10)"+
		",THRESHOLD varchar(10)"+
		",ISMULTIPLEPOLLEDDATA varchar(10)"+
		",PREVIOUSSEVERITY INTEGER"+
		",NUMERICTYPE INTEGER"+
		",SAVEABSOLUTES varchar(10)"+
		",TIMEAVG varchar(10)"+
		",PORT INTEGER"+
		",WEBNMS varchar(100)"+
		",GROUPNAME varchar(100)"+
		",LASTCOUNTERVALUE BIGINT "+
		",LASTTIMEVALUE BIGINT "+
		",TIMEVAL BIGINT NOT NULL "+
		",POLICYNAME varchar(100)"+
		",THRESHOLDLIST varchar(255)"+
		",DNSNAME varchar(100)"+
		",SUFFIX varchar(20)"+
		",STATSDATATABLENAME varchar(100)"+
		",POLLERNAME varchar(255)"+
		",FAILURECOUNT INTEGER"+
		",FAILURETHRESHOLD INTEGER"+
		",OWNERNAME varchar(25) NOT NULL"+
		",PARENTOBJ varchar(100)"+
		",PROTOCOL varchar(50)"+
		",SAVEPOLLCOUNT INTEGER"+
		",CURRENTSAVECOUNT INTEGER"+
		",SAVEONTHRESHOLD varchar(10)"+
		",SNMPVERSION varchar(10)"+
		",USERNAME varchar(30)"+
		",CONTEXTNAME varchar(30)"+
		",SNMPTIMEOUT INTEGER"+
		",SNMPRETRIES INTEGER"+
		",PRIMARY KEY (ID)) AUTO_INCREMENT=";	

	/**
	 * PostgreSQL form; BIGSERIAL takes no start value in the DDL, so insertHardwarePDs moves the
	 * sequence with setval after creating the table.
	 */
	public static final String CTPD_PGSQL="create table TempPolledData( NAME varchar(170) NOT NULL "+
		",ID BIGSERIAL NOT NULL "+        																					 // NO I18N
		",AGENT varchar(50) NOT NULL "+
		",COMMUNITY varchar(100) NOT NULL "+
		",PERIOD INTEGER NOT NULL"+
		",ACTIVE varchar(10)"+
		",OID varchar(250) NOT NULL "+
		",LOGDIRECTLY varchar(10)"+
		",LOGFILE varchar(100)"+
		",SSAVE varchar(10)"+
		",THRESHOLD varchar(10)"+
		",ISMULTIPLEPOLLEDDATA varchar(10)"+
		",PREVIOUSSEVERITY INTEGER"+
		",NUMERICTYPE INTEGER"+
		",SAVEABSOLUTES varchar(10)"+
		",TIMEAVG varchar(10)"+
		",PORT INTEGER"+
		",WEBNMS varchar(100)"+
		",GROUPNAME varchar(100)"+
		",LASTCOUNTERVALUE BIGINT "+
		",LASTTIMEVALUE BIGINT "+
		",TIMEVAL BIGINT NOT NULL "+
		",POLICYNAME varchar(100)"+
		",THRESHOLDLIST varchar(255)"+
		",DNSNAME varchar(100)"+
		",SUFFIX varchar(20)"+
		",STATSDATATABLENAME varchar(100)"+
		",POLLERNAME varchar(255)"+
		",FAILURECOUNT INTEGER"+
		",FAILURETHRESHOLD INTEGER"+
		",OWNERNAME varchar(25) NOT NULL"+
		",PARENTOBJ varchar(100)"+
		",PROTOCOL varchar(50)"+
		",SAVEPOLLCOUNT INTEGER"+
		",CURRENTSAVECOUNT INTEGER"+
		",SAVEONTHRESHOLD varchar(10)"+
		",SNMPVERSION varchar(10)"+
		",USERNAME varchar(30)"+
		",CONTEXTNAME varchar(30)"+
		",SNMPTIMEOUT INTEGER"+
		",SNMPRETRIES INTEGER"+
		",PRIMARY KEY (ID))";	

	/**
	 * SQL Server form; $maxid is replaced with the start ID, giving identity(seed, step 1).
	 */
	public static final String CTPD_MSSQL="create table TempPolledData( NAME varchar(170) NOT NULL "+
		",ID BIGINT NOT NULL identity($maxid,1) "+        																					 // NO I18N
		",AGENT varchar(50) NOT NULL "+
		",COMMUNITY varchar(100) NOT NULL "+
		",PERIOD INTEGER NOT NULL"+
		",ACTIVE varchar(10)"+
		",OID varchar(250) NOT NULL "+
		",LOGDIRECTLY varchar(10)"+
		",LOGFILE varchar(100)"+
		",SSAVE varchar(10)"+
		",THRESHOLD varchar(10)"+
		",ISMULTIPLEPOLLEDDATA varchar(10)"+
		",PREVIOUSSEVERITY INTEGER"+
		",NUMERICTYPE INTEGER"+
		",SAVEABSOLUTES varchar(10)"+
		",TIMEAVG varchar(10)"+
		",PORT INTEGER"+
		",WEBNMS varchar(100)"+
		",GROUPNAME varchar(100)"+
		",LASTCOUNTERVALUE BIGINT "+
		",LASTTIMEVALUE BIGINT "+
		",TIMEVAL BIGINT NOT NULL "+
		",POLICYNAME varchar(100)"+
		",THRESHOLDLIST varchar(255)"+
		",DNSNAME varchar(100)"+
		",SUFFIX varchar(20)"+
		",STATSDATATABLENAME varchar(100)"+
		",POLLERNAME varchar(255)"+
		",FAILURECOUNT INTEGER"+
		",FAILURETHRESHOLD INTEGER"+
		",OWNERNAME varchar(25) NOT NULL"+
		",PARENTOBJ varchar(100)"+
		",PROTOCOL varchar(50)"+
		",SAVEPOLLCOUNT INTEGER"+
		",CURRENTSAVECOUNT INTEGER"+
		",SAVEONTHRESHOLD varchar(10)"+
		",SNMPVERSION varchar(10)"+
		",USERNAME varchar(30)"+
		",CONTEXTNAME varchar(30)"+
		",SNMPTIMEOUT INTEGER"+
		",SNMPRETRIES INTEGER"+
		",PRIMARY KEY (ID))";	

	/**
	 * getMaxPollID returns 0 both when its query fails and when the three ID sources hold no rows
	 * (max over nothing is NULL, read as 0), and either case skips the insert.
	 */
	public void executeUpdate(Hashtable args){
		long maxID = getMaxPollID ();

		if (maxID != 0) {
			insertHardwarePDs (maxID);
		}	
	}

	/**
	 * Deletes every PolledData row whose PROTOCOL is HWMON, the value the update writes for each
	 * row it adds; errors are printed and the statement is still closed.
	 */
	public void executeRevert(Hashtable args){
		String query = null;
		Statement stmt = null;
		try {
			stmt = DBConnection.getInstance().getStatement();

			query = "delete from PolledData where PROTOCOL='HWMON'";	 
			stmt.execute(query);

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			closeResultSetAndStmt (null, stmt);
		}
	}

	private void insertHardwarePDs (long maxID) {
		String  query  = null;	
        String dbType = DBConnection.getInstance().getDatabaseType();	
		Statement stmt = null;
		try {

			stmt = DBConnection.getInstance().getStatement();
			// MYSQL and MSSQL are matched case-sensitively, POSTGRESQL case-insensitively; any
			// other type leaves query null.
			if (dbType.equals ("MYSQL")) {
				query = CTPD_MYSQL + maxID;	
			} else if (dbType.equals ("MSSQL")) {
				query = replaceString (CTPD_MSSQL, "\\$maxid", String.valueOf(maxID));	
			} else if (dbType.equalsIgnoreCase ("POSTGRESQL")) {
				query = CTPD_PGSQL ;
			}
			stmt.execute(query);

			if (dbType.equalsIgnoreCase ("POSTGRESQL")) {
				// setval makes the sequence's last value maxID - 1, so the first nextval yields
				// maxID, e.g. 5001 gives 5000 and the first row gets 5001. The column is named
				// 'id' in lowercase because PostgreSQL folds unquoted identifiers to lowercase.
				long startid = maxID - 1;
				String startValQuery = "select setval(pg_get_serial_sequence('TempPolledData', 'id'), "+startid+"); ";// NO I18N
				stmt.execute(startValQuery);
			}	
				// ID is left out of the column list so the generated value fills it; each branch's
				// select must give its expressions in this same order.
				String insertQuery = "insert into TempPolledData (NAME,AGENT,COMMUNITY,PERIOD,ACTIVE,OID,LOGDIRECTLY,LOGFILE,SSAVE,THRESHOLD,ISMULTIPLEPOLLEDDATA,PREVIOUSSEVERITY,NUMERICTYPE,SAVEABSOLUTES,TIMEAVG,PORT,WEBNMS,GROUPNAME,LASTCOUNTERVALUE,LASTTIMEVALUE, TIMEVAL,POLICYNAME,THRESHOLDLIST, DNSNAME,SUFFIX,STATSDATATABLENAME,POLLERNAME,FAILURECOUNT,FAILURETHRESHOLD,OWNERNAME,PARENTOBJ,PROTOCOL,SAVEPOLLCOUNT,CURRENTSAVECOUNT,SAVEONTHRESHOLD,SNMPVERSION,USERNAME, CONTEXTNAME,SNMPTIMEOUT,SNMPRETRIES)";
			if(dbType.equals("MYSQL")){
				// One row per managed object that has topology, SNMP node and OpManager records
				// and a Cisco or Juniper vendor, named e.g. HardwareMonitoring_Cisco_Device, with
				// a 900 period, PROTOCOL HWMON and PARENTOBJ from SnmpNode. TIMEVAL is the current
				// epoch time in milliseconds plus 120000, two minutes ahead.
				query = insertQuery +"(select CONCAT('HardwareMonitoring_',vd.NAME,'_Device'),"+
										"mo.NAME,topo.COMMUNITY,'900',mo.MANAGED,'HealthMonitoring','false',"+
										"'','false','false',"+
										"'false','5','-1','false','false',topo.SNMPPORT,'NULL','default',"+
										"0,0,unix_timestamp(now())*1000+120000,'','',topo.IPADDRESS,'','STATSDATA%','',"+
										"0,1,topo.OWNERNAME,sn.NAME,'HWMON',1,0,'false',topo.VERSION,topo.USERNAME,"+
										"topo.CONTEXTNAME,topo.SNMPTIMEOUT,topo.SNMPRETRIES from ManagedObject mo INNER JOIN TopoObject topo ON mo.NAME = topo.NAME "+
										"INNER JOIN SnmpNode sn ON mo.NAME = sn.NAME INNER JOIN OpManagerObject opm ON mo.NAME = opm.NAME "+
										"INNER JOIN VENDORDETAILS vd ON vd.VENDORID=opm.VENDORID and (vd.NAME='Cisco' OR vd.NAME='Juniper'))";
			}else if(dbType.equalsIgnoreCase("POSTGRESQL")){
				// The timestamp is computed in Java here instead of in SQL: current milliseconds
				// plus 2*60*1000 = 120000, the same offset the other branches use, inserted as a
				// quoted literal.
				long currTime = System.currentTimeMillis();
				currTime = currTime + (2*60*1000);
				query = insertQuery +"(select CONCAT('HardwareMonitoring_',vd.NAME,'_Device'),"+
										"mo.NAME,topo.COMMUNITY,'900',mo.MANAGED,'HealthMonitoring','false',"+
										"'','false','false',"+
										"'false','5','-1','false','false',topo.SNMPPORT,'NULL','default',"+
										"0,0,'"+currTime+"','','',topo.IPADDRESS,'','STATSDATA%','',"+
										"0,1,topo.OWNERNAME,sn.NAME,'HWMON',1,0,'false',topo.VERSION,topo.USERNAME,"+
										"topo.CONTEXTNAME,topo.SNMPTIMEOUT,topo.SNMPRETRIES from ManagedObject mo INNER JOIN TopoObject topo ON mo.NAME = topo.NAME "+
										"INNER JOIN SnmpNode sn ON mo.NAME = sn.NAME INNER JOIN OpManagerObject opm ON mo.NAME = opm.NAME "+
										"INNER JOIN VENDORDETAILS vd ON vd.VENDORID=opm.VENDORID and (vd.NAME='Cisco' OR vd.NAME='Juniper'))";
			} 
			else if(dbType.equals("MSSQL")){
				
				// SQL Server concatenates with + and gets epoch seconds from DATEDIFF against
				// 1970-01-01 in UTC; converting to bigint before multiplying by 1000 keeps the
				// millisecond value out of int range.
				query = insertQuery +"(select 'HardwareMonitoring_'+vd.NAME+'_Device',"+
										"mo.NAME,topo.COMMUNITY,'900',mo.MANAGED,'HealthMonitoring','false',"+
										"'','false','false',"+
										"'false','5','-1','false','false',topo.SNMPPORT,'NULL','default',"+
										"0,0,convert(bigint,DATEDIFF(S,'1970-01-01 00:00:00',GETUTCDATE()))*1000+120000,'','',topo.IPADDRESS,'','STATSDATA%','',"+
										"0,1,topo.OWNERNAME,sn.NAME,'HWMON',1,0,'false',topo.VERSION,topo.USERNAME,"+
										"topo.CONTEXTNAME,topo.SNMPTIMEOUT,topo.SNMPRETRIES from ManagedObject mo INNER JOIN TopoObject topo ON mo.NAME = topo.NAME "+
										"INNER JOIN SnmpNode sn ON mo.NAME = sn.NAME INNER JOIN OpManagerObject opm ON mo.NAME = opm.NAME "+
										"INNER JOIN VENDORDETAILS vd ON vd.VENDORID=opm.VENDORID and (vd.NAME='Cisco' OR vd.NAME='Juniper'))";
			}
				stmt.execute(query);

	 	   // Copies by column position, so both tables must share column order and count.
	 	   query = "insert into PolledData select * from TempPolledData";

			stmt.execute(query);

         	// Reached only when every earlier step succeeded; an exception before this leaves
         	// TempPolledData in place.
         	query = "drop table TempPolledData";
			stmt.execute(query);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			closeResultSetAndStmt (null, stmt);
		}
	} 

	/**
	 * find is compiled as a regular expression, which is why the caller escapes $ as \\$; replace
	 * is used as a replacement string where $ and backslash have meaning, and the ID passed in is
	 * digits only.
	 */
	private String replaceString (String query, String find, String replace) {
		Pattern pr = Pattern.compile (find);
        Matcher m = pr.matcher(query);
		return m.replaceAll(replace);
	}	

	private long getMaxPollID () {
		long maxID = 0;
		Statement stmt = null;
		ResultSet rs = null;
                // Takes one past the largest ID among polled data, poll-ID mappings and common
                // poll IDs so new rows clash with none of them, e.g. a highest ID of 5000 gives
                // 5001.
                String maxQuery ="select max(ID)+1 as maxID from  ((select id from PolledData) union all (select id from PollIDToKeyMap) union all (select COMMONPOLLID from COMMONPOLLEDDATAID)) as test";// NO I18N
		try {
			stmt = DBConnection.getInstance().getStatement ();
			rs = stmt.executeQuery (maxQuery);	
			if (rs.next()) { 
				maxID = rs.getLong(1);                       
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeResultSetAndStmt (rs, stmt);
		}
		return maxID;	
	}

	/**
	 * Each close has its own try so a failure closing the result set still lets the statement
	 * close; null arguments are skipped.
	 */
	private void closeResultSetAndStmt (ResultSet rs, Statement stmt) {
		try {
			if (rs != null) {
				rs.close ();			
			}	
		} catch (Exception e) {
			e.printStackTrace ();
		}
		try {
			if (stmt != null) {
				stmt.close ();
			}	
		} catch (Exception ex) {
			ex.printStackTrace ();
		}
	}


}
