/*
 * Supports a patch or upgrade step: it reads the database parameters file, inspects SQL Server
 * state (transaction log use, collation, reachability), copies and deletes files, compares build
 * numbers, and probes whether a primary or standby server is running. The probe path is
 * isServerRunning, then getConnection, then the reflective getTables and getAlias lookups against
 * BEFailOver, then checkForRunning. checkForRunning wraps a payload with serializeData, frames it
 * with sendPdu, and unwraps the reply through receiveDataFromServer and deSerializeData. The
 * static serverRoleStr is set by setServerRole, which runs in the constructor and before each
 * probe. isServerRunning rewrites serverRunningStr, which getErrorMessage returns.
 */
package com.adventnet.me.opmanager.operations.util;

import com.adventnet.me.opmanager.tools.confchanges.DBConnection;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.opm.util.DBParamsParser;
import com.microsoft.sqlserver.jdbc.SQLServerDriver;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLClassLoader;
import java.nio.channels.FileChannel;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import jdbc.CreateWebNmsDB;

public class PostInvocationUtil {
	/**
	 * Single instance, created on the first getInstance call and reused after that.
	 */
	private static PostInvocationUtil handle = null;
	/**
	 * Loader through which getTables, getAlias, getGenID and getConnection resolve classes by
	 * name; any failure there is caught and becomes null or -1.
	 */
	URLClassLoader classLoader = null;

	/**
	 * Action codes compared in allowDBChanges.
	 */
	public static final int APPLY_PPM = 1;
	public static final int REVERT_PPM = 0;
	/**
	 * Role prefix with a trailing space, because isServerRunning appends "Server" or "Standby
	 * Server" to it directly; setServerRole replaces it only for the two recognised role classes.
	 */
	public static String serverRoleStr = "OpManager ";
	/**
	 * Default text for getErrorMessage until isServerRunning finds an answering server and
	 * rewrites it as the role prefix plus the server kind.
	 */
	public static String serverRunningStr = "Server";

	public static List<String> removedPathList = new ArrayList<String>();

	/**
	 * Resolves the role prefix once, when the singleton is built.
	 */
	private PostInvocationUtil() {
		setServerRole();
	}

	public static PostInvocationUtil getInstance() {
		if (handle == null) {
			handle = new PostInvocationUtil();
		}
		return handle;
	}

	/**
	 * Reads the URL and database name from the parameters file and runs CreateWebNmsDB.main with
	 * NMS_HOME set to PureUtils.rootDir. It returns without doing anything if the parser is null
	 * or the database is mssql. Failures while parsing or launching are printed and rethrown to
	 * the caller.
	 */
	public void startDBConnection(String rootDirectory) throws Exception {
		String database_params = FileConstants.DBPARAMS_CONF;
		String url = "";
		String dbName = "mysql";


		try {
			DBParamsParser parser = DBParamsParser.getInstance(new File(database_params));
			if (parser == null) {
				System.err.println("DBParamsParser is null.");
				return;
			}
			url = parser.getURL();
			// A null URL becomes empty, so the argument array below never holds null.
			if (url == null) {
				url = "";
			}
			dbName = parser.getDatabaseName();
			if (dbName == null) {
				dbName = "";
			}
		}catch(Exception dbexc){
			System.out.println("problem in loading the class== DBParamsParser");
			dbexc.printStackTrace();		
			throw dbexc;
		}
		
		// The comparison ignores case, so "MSSQL" also skips the startup step.
		if (dbName.equalsIgnoreCase("mssql")){
			return;
		}
		
		try
		{
		Class cwdClass = Class.forName("jdbc.CreateWebNmsDB");
		// Arguments are passed as name/value pairs: NMS_HOME, URL and EXIT, with EXIT set to
		// false.
		String[] args = { "NMS_HOME", PureUtils.rootDir, "URL", url, "EXIT", "false" };
		CreateWebNmsDB cwd = (CreateWebNmsDB) cwdClass.newInstance();
		CreateWebNmsDB.main(args);
		}
		catch(Exception dbexc){
			System.out.println("problem in loading the class== CreateWebNmsDB");
			dbexc.printStackTrace();		
			throw dbexc;
		}
	}

	/**
	 * Reads the "Percent Log Used" performance counter for the instance named databaseName. It
	 * returns the first row's value, or -1 when there is no row or the query fails. Only the
	 * statement and result set are closed; the connection stays owned by the caller.
	 */
	public int getLogSize(Connection conn, String databaseName) {
		String transLogQry = "SELECT cntr_value AS UsedPercentage FROM MASTER.dbo.sysperfinfo WHERE counter_name ='Percent Log Used' AND  instance_name=?  GROUP BY cntr_value";
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int logPercent = -1;
		try {
			stmt = conn.prepareStatement(transLogQry);
			stmt.setString(1, databaseName);
			rs = stmt.executeQuery();
			if (rs.next()) {
				logPercent = rs.getInt(1);
			}
		} catch (Exception exc) {
			exc.printStackTrace();
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {

			}
		}
		return logPercent;
	}

	/**
	 * Returns true only when the master collation differs from the database collation but matches
	 * the collation of the PolledData.NAME column. For example, master "A", database "B", column
	 * "A" gives true; master "A", database "A" gives false. Any empty value or any exception gives
	 * false.
	 */
	public boolean isDatabaseCollationChanged(Connection conn, String databaseName) {
		String masterQry = "SELECT DATABASEPROPERTYEX('master', 'Collation') SQLCollation";
		String opmDbQry = "SELECT DATABASEPROPERTYEX(?, 'Collation') SQLCollation";
		String opmTableQry = "SELECT collation_name FROM sys.columns" + " WHERE OBJECT_ID IN " + " ( SELECT OBJECT_ID " + "  FROM sys.objects " + " WHERE type = 'U' " + " AND name = 'PolledData') " + " AND name = 'NAME'";
		Statement stmt = null;
		PreparedStatement dbStmt = null;
		ResultSet rs = null;
		ResultSet rs1 = null;
		ResultSet rs2 = null;
		String masterTableCollation = "";
		String opmDbCollation = "";
		String opmTableCollation = "";
		try {
			stmt = conn.createStatement();
			rs = stmt.executeQuery(masterQry);
			if (rs.next()) {
				masterTableCollation = rs.getString(1);
			}
			dbStmt = conn.prepareStatement(opmDbQry);
			dbStmt.setString(1, databaseName);
			rs1 = dbStmt.executeQuery();
			if (rs1.next()) {
				opmDbCollation = rs1.getString(1);
			}
			// Running a new query on stmt closes rs under JDBC rules; rs was already read, so only
			// its saved value is used.
			rs2 = stmt.executeQuery(opmTableQry);
			if (rs2.next()) {
				opmTableCollation = rs2.getString(1);
			}
			if (masterTableCollation.equals("") || opmDbCollation.equals("") || opmTableCollation.equals("")) {
				return false;
			}
			if (!masterTableCollation.equals(opmDbCollation)) {
				if (masterTableCollation.equals(opmTableCollation)) {
					System.err.println("masterTable Collation == " + masterTableCollation + " OpManager Db Collation == " + opmDbCollation + " OpManager Table Collation == " + opmTableCollation);
					return true;
				}
			}
		} catch (Exception exc) {
			System.err.println("masterTable Collation == " + masterTableCollation + " OpManager Db Collation == " + opmDbCollation + " OpManager Table Collation == " + opmTableCollation);
			exc.printStackTrace();
			return false;
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (rs1 != null) {
					rs1.close();
				}
				if (rs2 != null) {
					rs2.close();
				}
				if (dbStmt != null) {
					dbStmt.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
			}
		}
		return false;
	}

	/**
	 * Tries to connect through the SQL Server driver. On success the live connection is stored
	 * under "connection", and the caller must close it. On failure it walks the cause chain to the
	 * first SQLException and records its code and message; a failure with no SQLException in its
	 * chain returns empty Properties.
	 */
	public Properties isDBinRunningState(String url, String userName, String password) {
		Properties connectionProps = new Properties();
		Connection conn = null;
		try {
			Properties p = new Properties();
			p.setProperty("user", userName);
			p.setProperty("password", password);
			conn = new SQLServerDriver().connect(url, p);
			connectionProps.put("connection", conn);
		} catch (Exception sqlexcp) {
			System.err.println("Unable to connect to MSSQL Database");
			Throwable cause = sqlexcp;
			while (cause != null) {
				if (cause instanceof SQLException) {
					int sqlErrorCode = ((SQLException) cause).getErrorCode();
					String sqlErrorMsg = ((SQLException) cause).getMessage();
					// put is used because the value is an Integer; getProperty returns null for
					// non-String values, so callers must read it with get.
					connectionProps.put("sqlErrorCode", sqlErrorCode);
					connectionProps.setProperty("sqlErrorMsg", sqlErrorMsg);
					break;
				}
				cause = cause.getCause();
			}
			sqlexcp.printStackTrace();
			return connectionProps;
		}
		return connectionProps;
	}

	public Properties getDBConnectionProps(String filePath) {
		// Delegates with a null className.
		return getDBConnectionProps(filePath, null);
	}

	/**
	 * Fills url, dbName, databaseName, user and password from the parameters file; user and
	 * password are skipped when null. An exception partway through leaves only the keys set before
	 * it.
	 */
	public Properties getDBConnectionProps(String filePath, String className) {
		String url = "";
		String databaseName = "";
		Properties p = new Properties();
		try {
			DBParamsParser dbParser = DBParamsParser.getInstance(new File(FileConstants.DBPARAMS_CONF));
			url = dbParser.getURL();
			p.setProperty("url", url);
			p.setProperty("dbName", dbParser.getDatabaseName());
			// getting only the database name in url
			databaseName = url.substring(url.lastIndexOf("/") + 1, url.indexOf(";") > -1 ? url.indexOf(";") : url.length());
			databaseName = databaseName.trim();
			p.setProperty("databaseName", databaseName);
			if (dbParser.getUserName() != null) {
				p.setProperty("user", dbParser.getUserName());
			}
			if (dbParser.getPassword() != null) {
				p.setProperty("password", dbParser.getPassword());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return p;
	}

	public void copyFile(String src, String des) {
		// Overwrites an existing destination by default.
		copyFile(src, des, true);
	}

	/**
	 * Copies text line by line. println rewrites line endings to the platform separator and adds a
	 * final newline. Null paths, or a source that is missing, not a file or unreadable, copy
	 * nothing; with override false an existing destination is left untouched. Read or write errors
	 * are printed and may leave a partial destination.
	 */
	public void copyFile(String src, String des, boolean override) {
		if (src == null || des == null) {
			return;
		}
		File source = new File(src);
		File dest = new File(des);
		if (!override && dest.exists()) {
			return;
		}
		if (source.exists() && source.isFile() && source.canRead()) {
			BufferedReader bufferedreader = null;
			PrintWriter printwriter = null;
			try {
				bufferedreader = new BufferedReader(new FileReader(source));
				printwriter = new PrintWriter(new BufferedWriter(new FileWriter(dest)));
				String line;
				while ((line = bufferedreader.readLine()) != null) {
					printwriter.println(line);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (bufferedreader != null) {
					try {
						bufferedreader.close();
					} catch (Exception e) {
					}
				}
				if (printwriter != null) {
					printwriter.flush();
					printwriter.close();
				}
			}
		}
	}

	/**
	 * Copies bytes unchanged through file channels, from position 0 for the full source size.
	 * Closing each channel also closes its stream; an unreadable or missing source copies nothing.
	 */
	public void copyBinaryFile(String src, String des) {
		File source = new File(src);
		FileChannel srcChannel = null, dstChannel = null;
		if (source.exists() && source.isFile() && source.canRead()) {
			try {
				srcChannel = new FileInputStream(src).getChannel();
				dstChannel = new FileOutputStream(des).getChannel();
				dstChannel.transferFrom(srcChannel, 0, srcChannel.size());
			} catch (IOException ie) {
				System.err.println("Error while copying files " + ie.getMessage());
			} finally {
				if (srcChannel != null) {
					try {
						srcChannel.close();
					} catch (IOException e) {
					}
				}
				if (dstChannel != null) {
					try {
						dstChannel.close();
					} catch (IOException e) {
					}
				}
			}
		}
	}

	

	/**
	 * Deletes depth-first, because File.delete fails on a non-empty directory, so children go
	 * before their parent. A plain file path also works: list returns null and the file itself is
	 * deleted. Failed deletes are ignored silently.
	 */
	public void deleteDirectory(String path) {

		File delDirec = new File(path);

		if (delDirec.exists()) {

			String[] listOfFiles = delDirec.list();

			if (listOfFiles != null) {

				int length = listOfFiles.length;

				for (int i = 0; i < length; i++) {

					String innerFilePath = path + File.separator + listOfFiles[i];

					File innerFile = new File(innerFilePath);

					if (innerFile.isDirectory()) {

						deleteDirectory(innerFilePath);
					}
					innerFile.delete();
				}
			}
			delDirec.delete();
		}
	}

	/**
	 * Calls the static MetaDataInfo.getTables(conn) by reflection; any failure prints the message
	 * and returns null.
	 */
	private Vector getTables(Connection conn) {
		try {
			Class metaDataClass = classLoader.loadClass("com.adventnet.nms.store.relational.MetaDataInfo");
			if (metaDataClass == null) {
				System.out.println(" Failed loading the class MetaDataInfo");
				return null;
			}
			Method method = metaDataClass.getMethod("getTables", new Class[] { Connection.class });
			return (Vector) method.invoke(null, new Object[] { conn });
		} catch (Exception e) {
			System.err.println(e.getMessage());
			return null;
		}
	}

	/**
	 * Calls the static RelationalUtil.getAlias reflectively to map a field name to its column
	 * name; null on failure.
	 */
	private String getAlias(String fieldN) {
		try {
			Class utilClass = classLoader.loadClass("com.adventnet.nms.store.relational.RelationalUtil");
			if (utilClass == null) {
				System.out.println(" Failed loading the class RelationalUtil");
				return null;
			}
			Method method = utilClass.getMethod("getAlias", new Class[] { String.class });
			return (String) method.invoke(null, new Object[] { fieldN });
		} catch (Exception e) {
			System.err.println(e.getMessage());
			return null;
		}
	}

	/**
	 * Reads the static int field SERVER_TYPE by reflection; -1 marks failure, and checkForRunning
	 * stops on it.
	 */
	private int getGenID() {
		try {
			Class constantsClass = classLoader.loadClass("com.adventnet.nms.startnms.GenericConstants");
			if (constantsClass == null) {
				System.out.println(" Failed loading the class GenericConstants");
				return -1;
			}
			return constantsClass.getField("SERVER_TYPE").getInt(null);
		} catch (Exception e) {
			System.err.println(e.getMessage());
			return -1;
		}
	}

	/**
	 * Returns true once a server listed in BEFailOver answers the handshake. The primary is tried
	 * first, and the standby only when the primary does not answer. It returns false if there is
	 * no connection, the table list is null or lacks "befailover", there is no primary row, or
	 * neither server answers.
	 */
	public boolean isServerRunning(String rootDir) {

		Connection conn = null;
		try {
			conn = getConnection(rootDir);
		} catch (Exception ex) {
			System.out.println("error message===>" + ex.getMessage());
			ex.printStackTrace();
		}
		if (conn == null) {
			return false;
		}
		// Get the primary and standby servers details from the database;
		Vector tables = getTables(conn);
		if (tables != null) {
			// contains is an exact String match, so the table list must hold the name in
			// lowercase.
			if (!tables.contains("befailover")) {
				return false;
			}
			String svrRole = "SERVERROLE";
			// Falls back to the plain field name when no alias can be resolved.
			String aliasN = getAlias(svrRole);
			if (aliasN == null) {
				aliasN = svrRole;
			}
			// The column name is joined into the SQL text; only the role value is a literal.
			String queryForPrimary = "select HOSTADDRESS,NMSBEPORT from BEFailOver where " + aliasN + " = 'PRIMARY'";
			PreparedStatement ps = null;
			ResultSet rs = null;
			String priServerHostName = null;
			int priServerBEPort = 0;
			try {
				ps = conn.prepareStatement(queryForPrimary);
				rs = ps.executeQuery();
				if (rs.next()) {
					priServerHostName = rs.getString(1);
					priServerBEPort = rs.getInt(2);
				}
			} catch (SQLException e) {
				System.err.println(e.getMessage());
			} finally {
				try {
					if (ps != null) {
						ps.close();
					}
					if (rs != null) {
						rs.close();
					}
				} catch (Exception e) {

				}
			}
			// Without a primary row the standby is never checked.
			if (priServerHostName == null) {
				return false;
			}
			if (checkForRunning(priServerHostName, priServerBEPort)) {
				serverRunningStr = serverRoleStr + "Server";
				return true;
			}
			String queryForStandBy = "select HOSTADDRESS,NMSBEPORT from BEFailOver where " + aliasN + " = 'STANDBY'";
			String staServerHostName = null;
			int staServerBEPort = 0;
			try {
				ps = conn.prepareStatement(queryForStandBy);
				rs = ps.executeQuery();
				if (rs.next()) {
					staServerHostName = rs.getString(1);
					staServerBEPort = rs.getInt(2);
				}
			} catch (SQLException e) {
				System.err.println(e.getMessage());
			} finally {
				try {
					if (ps != null) {
						ps.close();
					}
					if (rs != null) {
						rs.close();
					}
				} catch (Exception e) {

				}
			}
			// A standby that answers sets the message to the role prefix plus "Standby Server".
			if (checkForRunning(staServerHostName, staServerBEPort)) {
				serverRunningStr = serverRoleStr + "Standby Server";
				return true;
			}
		}
		return false;
	}

	/**
	 * Maps the "serverRole" entry of the interfaces list to a prefix. Any other value keeps the
	 * current static prefix, and errors are printed and ignored.
	 */
	private void setServerRole() {
		try {
		    String roleImpl = NmsUtil.loadInterfacesList().getProperty("serverRole", "");
			if (roleImpl.equals("com.me.opmanager.extranet.remote.operations.server.noc.InitializeCentral")) {
				serverRoleStr = "OpManagerCentral ";
			} else if (roleImpl.equals("com.me.opmanager.extranet.remote.operations.probe.InitializeProbe")) {
				serverRoleStr = "OpManagerProbe ";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getServerRoleStr() {
		return serverRoleStr;
	}

	/**
	 * Sends the 4-byte genID wrapped as GENERIC_ID/"1" and returns true only if the reply string
	 * is exactly "BE". Connection errors, the 30-second read timeout and malformed replies all
	 * yield false. The role is re-read before each probe.
	 */
	private boolean checkForRunning(String hostName, int port) {
		setServerRole();
		boolean toRet = false;
		Socket sock = null;
		ByteArrayOutputStream bArr = null;
		DataOutputStream dStream = null;
		try {
			bArr = new ByteArrayOutputStream();
			dStream = new DataOutputStream(bArr);
			int genID = getGenID();
			if (genID == -1) {
				System.err.println("Unable to get genID");
				return false;
			}
			dStream.writeInt(genID);
			byte[] toSend = serializeData("GENERIC_ID", "1", bArr.toByteArray());
			sock = new Socket(hostName, port);
			sock.setSoTimeout(30000);
			sendPdu(sock, toSend);
			toRet = receiveDataFromServer(sock).equals("BE");
		} catch (Exception e) {
			System.out.println(" Error in receiving data " + e.getMessage());
		} finally {
			try {
				if (sock != null) {
					sock.close();
				}
				if (bArr != null) {
					bArr.close();
				}
				if (dStream != null) {
					dStream.close();
				}
			} catch (Exception e) {

			}
		}
		return toRet;
	}

	/**
	 * A frame is a 4-byte big-endian length followed by the bytes; an empty array sends nothing.
	 * The stream is left open because closing it would close the socket.
	 */
	private void sendPdu(Socket sock, byte[] bArr) throws Exception {
		DataOutputStream dos = new DataOutputStream(sock.getOutputStream());
		int len = bArr.length;
		if (len > 0) {
			dos.writeInt(len);
			dos.write(bArr, 0, len);
			dos.flush();
		}
	}

	/**
	 * Reads one length-prefixed frame, strips the envelope, skips the echoed int, and returns the
	 * modified-UTF reply string.
	 */
	private String receiveDataFromServer(Socket sock) throws Exception {
		DataInputStream dis = new DataInputStream(sock.getInputStream());
		int len = dis.readInt(); // blocks until the server answers, at most the socket's timeout
		byte[] bArr = new byte[len];
		dis.readFully(bArr);
		byte[] data = deSerializeData(bArr);
		DataInputStream dispdu = new DataInputStream(new ByteArrayInputStream(data));
		dispdu.readInt(); // genID;
		return dispdu.readUTF();
	}

	/**
	 * Loads the configured driver class by name and calls its connect method reflectively; user
	 * and password are added only when non-null. Any failure returns null.
	 */
	public Connection getConnection(String rootDir) {
		try {
			DBParamsParser dbParser = DBParamsParser.getInstance(new File(FileConstants.DBPARAMS_CONF));
			String url = dbParser.getURL();
			String driverName = dbParser.getDriverName();
			String userName = dbParser.getUserName();
			String password = dbParser.getPassword();

			Class driverClass = classLoader.loadClass(driverName);
			Properties p = new Properties();
			if (userName != null) {
				p.setProperty("user", userName);
			}
			if (password != null) {
				p.setProperty("password", password);
			}
			return (Connection) driverClass.getMethod("connect", new Class[] { String.class, Properties.class }).invoke(driverClass.newInstance(), new Object[] { url, p });
		} catch (InvocationTargetException e) {
			return null;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The layout is writeUTF(id), writeUTF(uniqueID), a 4-byte data length, then the data. For
	 * "GENERIC_ID", "1" and 4 data bytes that is 2+10 + 2+1 + 4 + 4 = 23 bytes. The computed 19 is
	 * only an initial capacity, and the buffer grows as needed.
	 */
	private byte[] serializeData(String id, String uniqueID, byte[] data) throws Exception {
		int length = id.length();
		length += uniqueID.length();
		length += data.length + 4;
		ByteArrayOutputStream baos = new ByteArrayOutputStream(length);
		DataOutputStream dos = new DataOutputStream(baos);
		dos.writeUTF(id);
		dos.writeUTF(uniqueID);
		int dataLength = data.length;
		dos.writeInt(dataLength);
		dos.write(data, 0, dataLength);
		byte[] barr = baos.toByteArray();
		baos.reset();
		baos.close();
		return barr;
	}

	/**
	 * Reverses serializeData: both ids are read and discarded, and only the payload is returned.
	 */
	private byte[] deSerializeData(byte[] b) throws Exception {
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(b));
		dis.readUTF(); // id
		dis.readUTF(); // uniqueID
		int length = dis.readInt();
		byte[] data = new byte[length];
		dis.readFully(data, 0, length);
		return data;
	}

	public String getErrorMessage() {
		return serverRunningStr;
	}

	/*
	 * Method to check for DB change based on action and build number
	 * action = 1 : APPLY_PPM
	 * action = 0 : REVERT_PPM
	 * return true if DB can be changed else return false 
	 */
	public boolean allowDBChanges(int action, int currentBuild, Properties p) {
		// Reads the build from the first BuildDetails row. For example, with DB 120 and current
		// 110, apply returns false; with DB 110 and current 110, revert returns false. No row, a
		// query error or any other action value leaves the result true.
		boolean flag = true;
		ResultSet rs = null;
		Statement stmt = null;
		String sql = "Select CURRENT_BUILD_VERSION from BuildDetails";
		try
		{
			// The statement comes from the shared DBConnection; only the statement and result set
			// are closed here.
			stmt = DBConnection.getInstance().getStatement();
			rs = stmt.executeQuery(sql);
			if(rs.next())
			{
				int build = rs.getInt(1);
				System.out.println("Build number in DB:"+ build);
				if(action == APPLY_PPM && build > currentBuild)
					flag = false;
				else if(action == REVERT_PPM && build <= currentBuild)
					flag = false;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if(rs != null)
					rs.close();
				if(stmt != null)
					stmt.close();
			}
			catch(Exception e)
			{
				
			}
		}
		return flag;
	}
	
	
	/*
	 * current Build Number of opmanager
	 */
	public int getCurrentBuildNumber() {

		// Returns BUILD_NUMBER from html/About.properties under PureUtils.rootDir, or 0 if the
		// file is missing, the key is absent or the value is not numeric.
		int buildNumber = 0;
		String fileName = PureUtils.rootDir + File.separator + "html" + File.separator + "About.properties";
		Properties prop = new Properties();

		try {
			try (FileInputStream fistream = new FileInputStream(new File(fileName));) {
				prop.load(fistream);
				String buildNo = prop.getProperty("BUILD_NUMBER");
				buildNumber = Integer.parseInt(buildNo);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return buildNumber;

	}
	
	
	/*
	 * While applying service packs
	 * to get the build number of the service pack present in patch folder
	 * context - the context folder inside the patch version folder
	 * patchVersion - version of the service pack
	 */
	public int getPreviousBuildNumber(String context, String patchVersion) {
		// The path is relative to the working directory:
		// Patch/<patchVersion>/<context>/html/About.properties. A read failure leaves "0", but
		// parsing happens outside the try, so an absent key or non-numeric value throws
		// NumberFormatException to the caller.
		String buildNo = "0";
		String fileName = "." + File.separator + "Patch" + File.separator + patchVersion + File.separator + context + File.separator + "html" + File.separator + "About.properties";
		Properties prop = new Properties();

		try {

			try (FileInputStream fistream = new FileInputStream(new File(fileName));) {
				prop.load(fistream);
				 buildNo = prop.getProperty("BUILD_NUMBER");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return Integer.parseInt(buildNo);
	}
	
	/*
	 * This method is used to check whether the given port on localhost is available or not
	 * return true if it is occupied otherwise return false
	 */
	public boolean isDBPortOccupied(String host,String port){
		// Only a host that trims to exactly "localhost" is tested; any other host returns false.
		// If binding a ServerSocket on the port succeeds, the port is free; any failure, including
		// a non-numeric port, counts as occupied.
		if(host != null && host.trim().equals("localhost")){
			ServerSocket sock = null;
			try{
			sock = new ServerSocket(Integer.parseInt(port));
			return false;
			}
			catch(Exception ex){
				ex.printStackTrace();
				return true;
			}
			finally{
				if(sock != null){
					try{
						sock.close();
					}catch(Exception ex){
						ex.printStackTrace();
					}
				}
			}
		
		}
		else {
			return false;
		}
	}

}
