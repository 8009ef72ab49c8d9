/*
 * Keeps one shared JDBC connection for the configuration upgrade tools and reads database settings
 * through DBParamsParser. The single instance opens a connection from the default params file when
 * it is first created. getDBConnection then closes that connection and replaces it with one built
 * from a given params file. getStatement works on whichever connection is current, so callers that
 * want the node's database must call getDBConnection first. getDatabaseConnection, getDatabaseType
 * and getDatabaseName always read the default params file, and getDatabaseConnection returns its
 * own connection without storing it.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.nms.tools.confchanges.ConfNode;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.opm.util.DBParamsParser;

import java.io.File;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import jdbc.CreateWebNmsDB;

public class DBConnection{

	/**
	 * The connection that getStatement uses. The constructor sets it, and each successful
	 * getDBConnection call replaces it.
	 */
	private Connection conn = null;
	private static DBConnection dbConnection = null;
	private CreateWebNmsDB nmsDB = null;

	private DBConnection(){
		conn = getDatabaseConnection();
	}

    /**
     * The instance is created on the first call, and later calls return that same instance with
     * its current connection.
     */
    public static DBConnection getInstance(){
		if(dbConnection == null){
			dbConnection = new DBConnection();
		}
		return dbConnection;
    }

    public Connection getDBConnection(String path, String fileName) throws Exception{
		System.out.println("DBConnection");
		try{
			DBParamsParser parser = initDBParams(path + File.separator +fileName);
			if(parser == null ){
				return null;
			}

			String url = parser.getURL();
			String driverName = parser.getDriverName();
			String userName = parser.getUserName();
			String passWord = parser.getPassword();
			Properties p = new Properties();
			p.setProperty("user",userName);
			// Properties stores its values in a Hashtable, which rejects null, so a missing
			// password becomes an empty string.
			if(passWord == null){
				passWord=	"";
			}
			p.setProperty("password",passWord);
			// Closing the previous connection before assigning the new one keeps only one
			// connection from this instance open at a time.
			if(conn != null){
				conn.close();
			}
			conn = ((Driver )Class.forName(driverName).newInstance()).connect(url,p);
			return conn;

		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The params file is read from the node's path attribute joined with the node's name by the
	 * platform file separator.
	 */
	public Connection getDBConnection(ConfNode node){
		try{
			String path = node.getAttribute("path");
			String fileName = node.getName();
			return getDBConnection(path, fileName);
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
	public String getDatabaseType(){
		try
		{

			DBParamsParser dbParser = DBParamsParser.getInstance(new File(FileConstants.DBPARAMS_CONF));
			String dbType = dbParser.getDatabaseName();
			return dbType;
		}
		catch(Exception ec)
		{
			System.out.println("Unable to find the database type");
			ec.printStackTrace();
			return null;

		}
	}

	/**
	 * Opens a new auto-commit connection from the default params file. On failure it closes any
	 * connection already opened and returns null.
	 */
	public Connection getDatabaseConnection() {

		Connection dbCon =null;
		try {
			DBParamsParser dbParser = DBParamsParser.getInstance(new File(FileConstants.DBPARAMS_CONF));
			String url = dbParser.getURL();
			Class.forName(dbParser.getDriverName());
			dbCon = DriverManager.getConnection(url, dbParser.getUserName(), dbParser.getPassword());
			dbCon.setAutoCommit(true);
			return dbCon;
		} catch (Exception e) {
			System.err.println("Error while trying to obtain the connection "+e.getMessage());
			e.printStackTrace();
			try {
				if( dbCon != null) {
					dbCon.close();
				}
				return null;
			} catch (SQLException sqe) {
				System.err.println("Error has occurred while closing the database connecion ");
				return dbCon;
			}
		}
	}

	public void stopMysql(){

		CreateWebNmsDB.stopMysqld();

	}

	private DBParamsParser initDBParams(String fileName)
	{
		try
		{
			return DBParamsParser.getInstance(new File(fileName));
		}
		catch(Exception e)
		{
			System.out.println("Error in connecting database"+e.getMessage());
			e.printStackTrace();

		}
		return null;
	}

	/**
	 * Throws if neither the constructor nor a later getDBConnection call produced a connection,
	 * because conn is then null.
	 */
	public Statement getStatement()
		throws SQLException{
		return conn.createStatement();
	}
	public String getDatabaseName(){
		// Stays empty if the params file can't be read or the URL has fewer than four
		// slash-separated parts.
		String dbName = "";
		try {
			DBParamsParser parser = DBParamsParser.getInstance(new File(FileConstants.DBPARAMS_CONF));
			// the database name is the path part of the JDBC URL, cut before any parameters
			dbName = parser.getURL().split("/")[3];
			// Turning ? into _ and splitting on _ keeps mydb. A name that itself contains an
			// underscore is also cut at that underscore.
			dbName = dbName.replace("?", "_").split("_")[0];
		}
		catch ( Exception e){
			e.printStackTrace();
		}
		return dbName;
	}

}
