/*
 * Points the application's configuration at a chosen database back end, driven by positional
 * command-line arguments. For MYSQL it only copies the MYSQL configuration folder over the conf
 * folder. For MSSQL it validates the arguments, optionally copies the bcp tool files, and checks
 * the login against the server's master database. It then tries to create the target database or
 * inspect an existing one, and copies the MicrosoftSQL configuration and rewrites
 * database_params.conf only when that step returns 0 or 18. For MSSQLEXPRESS it copies the MSSQL
 * configuration and rewrites the parameters without any connection test, and the resulting numeric
 * code becomes the process exit status.
 */
package com.adventnet.me.opmanager.util;

import com.adventnet.me.opmanager.server.util.OpmCommonUtil;
import com.adventnet.netflow.dbutils.ChangeDBServer;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/** 
 * Helper program to set up Microsoft SQL database as back end
 *
 */
@SuppressWarnings("deprecation")
public class saveDBConnection {

    /**
     * Calls the testConnection and storeDBConnection methods
     * @param arg
     */
    public static void main(String arg[]) {
        System.setProperty("server.home", PureUtils.rootDir);
        // arg[0] selects the back end; a value other than MYSQL, MSSQL or MSSQLEXPRESS matches no
        // branch, so main returns without copying or calling System.exit.
        String db = arg[0];
        saveDBConnection obj = new saveDBConnection();
        if (db.equals("MYSQL")) {
            String src = FileConstants.CONF_DIR+"MYSQL";
            String dest = FileConstants.CONF_DIR;
            // Override is true, so files already in the conf folder with the same relative path
            // are replaced; this branch tests no connection and does not call System.exit.
            obj.copyDirectory(src, dest, true);
        } else if (db.equals("MSSQL")) {
            // MSSQL arguments are positional: host, port, database name, user and password at 1 to
            // 5, the bcp flag at 6, then either the bcp.exe path at 7 and an optional domain at 8,
            // or just an optional domain at 7.
            String dbHost = arg[1];
            String dbPort = arg[2];
            String dbName = arg[3];
            String uname = arg[4];
            String pswd = arg[5];
            String domainName = null;
            int success = 2;
            String bcp = arg[6];
            try{
            	// Exit code 11 is used for every validation failure. For example, port "70000" or
            	// "abc" fails, "OpmDB" passes as a name, and "db-1" or "Opm1" fails because the
            	// pattern admits only letters and @ _ $ #.
            	Long dbportvalue = Long.parseLong(dbPort);
            	if(dbName==null || dbName.equals("") || !dbName.matches("^[a-zA-Z@_$#]*$") || dbportvalue < 0 || dbportvalue > 65535){
            		System.exit(11);
            	}
            }catch(NumberFormatException e){
            	System.exit(11);
            }catch(NullPointerException e){
            	System.exit(11);
            }

            // The comparison is exact and case-sensitive, so any value other than "true" takes the
            // branch that copies no bcp files.
            if("true".equals(bcp)) {
                String bcpexe = arg[7];
                if (arg.length > 8) {
                    domainName = arg[8];
                }
                success = obj.storeDBConnection(dbHost, dbPort, dbName, uname, pswd, bcpexe, domainName);
                // The exit status is the storeDBConnection result: 13 when the bcp copy fails,
                // otherwise the code from testConnection.
                System.exit(success);
            } else {
                if (arg.length > 7) {
                    domainName = arg[7];
                }
                success = obj.storeDBConnection(dbHost, dbPort, dbName, uname, pswd, domainName);
                System.exit( success);
            }
        } else if (db.equals("MSSQLEXPRESS")) {
            String dbHost = arg[1];
            String dbPort = arg[2];
            String dbName = arg[3];
            String uname = arg[4];
            String pswd = arg[5];
            // Only a server whose serverRole property equals the central-server class name passes
            // a bcp path, read from arg[7]; arg[6] is not read in this branch.
            Properties p = NmsUtil.loadInterfacesList();
            String serverRole = (String) p.get("serverRole");
            if (serverRole != null && serverRole.equals("com.me.opmanager.extranet.remote.operations.server.noc.InitializeCentral")) {
                String bcpexe = arg[7];
                obj.storeMSSQLEXPRESSDBConnection(dbHost, dbPort, dbName, uname, pswd, bcpexe);
                // The exit status is 0 in both branches because storeMSSQLEXPRESSDBConnection
                // reports no result.
                System.exit(0);
            } else {
                obj.storeMSSQLEXPRESSDBConnection(dbHost, dbPort, dbName, uname, pswd, null);
                System.exit(0);
            }
        }
    }

    /**
     * To test the connection establishment with Microsoft SQL Server
     * @param hostName
     * @param portNo
     * @param userName
     * @param passWord
     * @param qry query to execute, or the database name to create when compatability is true
     * @param compatability
     * @param domainName
     * @return a result code indicating success (0) or the reason of
     * failure of connection establishment
     */
    public int testConnection(String hostName, String portNo, String userName, String passWord, String qry, boolean compatability, String domainName) {
        // Returns a numeric code instead of throwing. With compatability false it runs qry as a
        // statement on master and returns 0 on success. With true it treats qry as a database
        // name, creates that database, or inspects it if it already exists. Connection failures
        // are mapped to codes 2, 3, 4, 6, 7 and 10.
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;

        try {
            // A driver that cannot be loaded returns 1 before any connection is attempted.
            Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver").newInstance();

        }
        catch (Exception e) {
            System.out.println("Unable to load the Driver Class");
            e.printStackTrace();
            return 1;       //FAILED TO LOAD THE DRIVER CLASS
        }
        // sp_helpfile reports master's files; column 2 holds the physical file path, which is used
        // below to place the new database's files in the same folder.
        String masterQry = "exec sp_helpfile 'master'";
        String createQry = "";
        try {
            // Every call connects to master first. A non-blank domain appends NTLM
            // integrated-security options, and the user name and password are still passed to
            // getConnection.
            String url = "jdbc:sqlserver://" + hostName + ":" + portNo + ";databaseName=master";
            if (domainName != null && !domainName.trim().equals("")) {
                url = url + ";Domain="+ domainName + ";integratedSecurity=true;authenticationScheme=NTLM;";
            }
            con = DriverManager.getConnection(url, userName, passWord);
            stmt = con.createStatement();
            if (compatability) {
                try {
                	rs = stmt.executeQuery(masterQry);
                    if (rs.next()) {
                        String fileName = rs.getString(2);
                        // Example: if column 2 is D:\sql\master.mdf and qry is OpmDB, filePath is
                        // D:\sql\ and the files become D:\sql\OpmDB.mdf and D:\sql\OpmDB.ldf, with
                        // the log capped at 2 GB.
                        int fIndex = fileName.indexOf("master.mdf");
                        String filePath = fileName.substring(0, fIndex);
                        createQry = "CREATE DATABASE " + qry + " ON ( NAME = " + qry + "_dat, FILENAME = '" + filePath + qry + ".mdf')  LOG ON ( NAME = " + qry + "_log, FILENAME = '" + filePath + qry + ".ldf',MAXSIZE = 2 GB)";
                    } else {
                        // When sp_helpfile returns no row, the database is created with the
                        // server's default file locations.
                        createQry = "CREATE DATABASE " + qry;
                    }
                    stmt.execute(createQry);
                    // Simple recovery is set only after the create statement has succeeded; a
                    // failure here also goes to the error mapping below.
                    stmt.execute("ALTER DATABASE " + qry + " SET RECOVERY SIMPLE");
                    return 0;       //SUCCESS
                } catch (SQLException rec) {
                    // Error mapping runs in this order: a permission-denied message gives 11, code
                    // 1801 (already exists) inspects the existing database, code 1802 gives 9, and
                    // anything else gives 12.
                    int errorCode = rec.getErrorCode();
                    String errorMsg = rec.getMessage();
                    System.out.println("DB ERROR CODE = > " + errorCode);
                    System.out.println("DB ERROR MESSAGE => " + errorMsg);
                    //if db doesn't have create database permission
                    if (errorMsg.indexOf("CREATE DATABASE permission denied") != -1) {
                        System.out.println("CREATE DATABASE permission denied");
                        rec.printStackTrace();
                        return 11;   //CREATE DATABASE PERMISSION DENIED
                    }
                    if (errorCode == 1801) {
                        //database already exists
                        System.out.println("OpManagerDB database already exists. Drop the database and connect again");
                        rec.printStackTrace();
                        try {
                            con.close();
                            // The connection is reopened with every "master" in the URL replaced
                            // by the database name, so the checks below run inside the existing
                            // database.
                            con = DriverManager.getConnection(url.replace("master", qry), userName, passWord);
                            stmt = con.createStatement();
                            // An existing database with no tables is treated like a newly created
                            // one and returns 0.
                            if (isFreshDB(con, qry)) {
                            	return 0;
                            }
                            // Only the row with the highest ID is checked; a status other than
                            // SUCCESS gives 16, and an empty table skips this check.
                            rs = stmt.executeQuery("SELECT STATUS FROM InstalledPatchDetails ORDER BY ID DESC");
                            if (rs.next() && !"SUCCESS".equalsIgnoreCase(rs.getString("STATUS"))) {
                            	return 16;
                            }
                            // The build number in the database is compared with BUILD_NUMBER from
                            // the about properties. A mismatch, including a null value from
                            // getBuildNumber against a non-null database value, gives 17.
                            rs = stmt.executeQuery("SELECT CURRENT_BUILD_VERSION FROM BuildDetails");
                            if (rs.next()) {
                                String buildNumberinDB = rs.getString(1);
                                String buildNumberInFile = getBuildNumber();
                                if(buildNumberinDB != null && !buildNumberinDB.equals(buildNumberInFile)) {
                                    return 17;
                                }
                            }
                            // A missing is_ColdStart_Success row, or a value other than "true" in
                            // any case, gives 15.
                            rs = stmt.executeQuery("SELECT PROPVAL FROM SystemSettings WHERE PROPNAME = 'is_ColdStart_Success'");
                            if (!rs.next()) {
                                return 15;
                            }
                            String val = rs.getString("PROPVAL");
                            if (!"true".equalsIgnoreCase(val)) {
                            	return 15;
                            }
                            // Code 18 means the existing database passed every check;
                            // storeDBConnection treats it like 0 and writes the configuration.
                            return 18;
                        } catch (SQLException e) {
                            e.printStackTrace();
                            // Any SQL error during the inspection, such as one of the queried
                            // tables not existing, gives 5.
                            return 5;
                        }
                    } else if (errorCode == 1802) {
                        System.out.println("Unable to create the Database. Kindly check the SQL Server or proceed the installation MYSQL database ");
                        rec.printStackTrace();
                        return 9;
                    }
                    rec.printStackTrace();
                    return 12;       //UNKNOWN DATABASE ERROR OCCURRED
                } catch (Exception excp) {
                    excp.printStackTrace();
                    return 12; //UNKNOWN ERROR OCCURRED DURING DB OPERATION
                } finally {
                    // Only the result set is closed here; the statement and connection are closed
                    // by the outer finally, which also runs after each return above.
                    if(rs!=null) {
                        rs.close();
                    }
                }
            } else {
                // storeDBConnection passes sp_databases here, so this call only proves that the
                // login works and can run a statement on master.
                stmt.execute(qry);
            }
            System.out.println("Database Connection Successfull.................");
            return 0;       //SUCCESS
        } catch (SQLException e) {
            int errCode = e.getErrorCode();
            String msg = e.getMessage();
            System.out.println("ERROR CODE ====== " + errCode);
            System.out.println("ERROR MESSAGE ==== " + msg);
            if (msg.indexOf("Network error IOException: Connection refused") != -1) {
                System.out.println("Given Host Name or Port Number is incorrect");
                e.printStackTrace();
                return 2;       //HOST NAME OR PORT NUMBER IS WRONG
            } else if (msg.indexOf("Network error IOException: Connection timed out") != -1) {
                System.out.println("Given HostName or Port Number is incorrect");
                e.printStackTrace();
                return 2;    //HOST NAME OR PORT NUMBER IS WRONG
            } else if (msg.indexOf("Unknown server host name") != -1) {
                System.out.println("Given Host Name is Invalid or Not reachable");
                e.printStackTrace();
                return 3;     //HOSTNAME IS INVALID OR NOT REACHABLE
            } else {
                int err = e.getErrorCode();
                // Codes 18456 and 18452 both report a rejected login as 4.
                if (err == 18456 || err == 18452) {
                    System.out.println("Login Failed. Verify the UserName and Password");
                    e.printStackTrace();
                    return 4;      //WRONG USER NAME  OR PASSWORD
                } else if (err == 17142) {
                    System.out.println("SQL Server has been Paused. Unable to connect to Database");
                    return 6;        //SQL SERVER HAS BEEN PAUSED
                } else if (err == 18470) {
                    System.out.println("Login failed for the user.  Reason - The account is disabled");
                    return 10;    // The account is disabled

                } else {
                    System.out.println("Error in database connection. Verify the error code == " + e.getErrorCode());
                    e.printStackTrace();
                    return 7;       //UNKNOWN ERROR IN DATABASE CONNECTION
                }
            }
        } finally {
            // Errors while closing are only printed and do not change the code already returned.
            try {
                if (stmt != null) {
                    stmt.close();
                }
                if (con != null) {
                    con.close();
                }
            } catch (Exception se) {
                se.printStackTrace();
            }
        }
    }

    /**
     * Reads the about properties file as whitespace-separated key and value lines rather than
     * through java.util.Properties. The last BUILD_NUMBER line wins, and the method returns null
     * when the key is absent or the file cannot be read.
     */
    private String getBuildNumber() {
        String buildNumber = null;
        String file = FileConstants.ABOUT_PROPERTIES;
        try {
            File txtfile = new File(file);
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(txtfile)));
            String line = null;
            while ((line = reader.readLine()) != null) {
                // Lines starting with # and blank lines are skipped. The key ends at the first
                // space, or at the first tab if there is no space, and lines with neither are
                // ignored.
                if (!line.startsWith("#") && !line.trim().equals("")) {
                    int space = line.indexOf(" ");
                    if (space == -1) {
                        space = line.indexOf("\t");
                    }
                    if (space == -1) {
                        continue;
                    }
                    String parameter = line.substring(0, space);
                    // Example: "BUILD_NUMBER   123400" gives parameter BUILD_NUMBER and value
                    // 123400 once the surrounding whitespace is trimmed.
                    String value = line.substring(space).trim();
                    // A value of "NULL" in any case is ignored, just like an empty one.
                    if (value != null && !value.equalsIgnoreCase("") && !value.equalsIgnoreCase("NULL")) {
                        if (parameter.equalsIgnoreCase("BUILD_NUMBER")) {
                            buildNumber = value;
                        }
                    }
                }
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return buildNumber;
    }

    /**
     * Check whether database has any user tables or not.
     * @param connection DB connection
     * @param database database name
     * @return <ul>
     * 	<li>true - if database does not have any user tables</li>
     * 	<li>false - if database has user tables/ exception occurs</li>
     * </ul>
     */
    private boolean isFreshDB(Connection connection, String database) {
    	// The result starts as false, so an exception or an empty result reports the database as
    	// not fresh and sends testConnection on to its remaining checks.
    	boolean isFreshDB = false;
    	Statement stmt = null;
    	ResultSet rs = null;
    	try {
	    	String qry = "SELECT COUNT(TABLE_NAME) FROM INFORMATION_SCHEMA.TABLES";//INFORMATION_SCHEMA.TABLES contains the user tables and it is ANSI SQL standard.
	    	// setCatalog switches the shared connection to the named database; only the statement
	    	// and result set created here are closed, and the connection stays open for the
	    	// caller.
	    	connection.setCatalog(database);
	    	stmt = connection.createStatement();
	    	rs = stmt.executeQuery(qry);
	    	if (rs.next()) {
				int tablesCount = rs.getInt(1);
				isFreshDB = (tablesCount == 0);
			}
    	} catch (Exception ex) {
    		ex.printStackTrace();
    	} finally {
  			try {
  				if(rs != null) {
					rs.close();
  				}
  				if(stmt != null) {
					stmt.close();
  				}
  			} catch (Exception ex) {
  				ex.printStackTrace();
  			}
		}
    	return isFreshDB;
    }
    /**
     * Copies the files from conf/MicrosoftSQL/
     * to conf/, database_params.conf file
     * is stored in $SERVER_HOME/conf/.
     * @param hostName
     * @param portNumber
     * @param databaseName
     * @param userName
     * @param passWord
     * @param domainName
     */
    public int storeDBConnection(String hostName, String portNumber, String databaseName, String userName, String passWord, String domainName) {
    	// Passing a null bcp location makes the full overload skip the bcp copy.
    	return storeDBConnection(hostName, portNumber, databaseName, userName, passWord, null, domainName);
    }

    /**
     * Runs the steps in order: bcp copy (13 on failure), login test on master, then create or
     * inspect the target database. The configuration is written only when the last step returns 0
     * or 18, and that step's code is returned.
     */
    public int storeDBConnection(String hostName, String portNumber, String databaseName, String userName, String passWord, String bcpLocation, String domainName) {
        String src = FileConstants.CONF_DIR+"MicrosoftSQL";
        String dest = FileConstants.CONF_DIR;
        if (bcpLocation != null) {
            boolean fileCopyFlag = copybcp(bcpLocation);
            if (!fileCopyFlag) {
                return 13; // FAILED TO COPY bcp files
            }
        }
        /** check whether the Database can create database or not **/
        int connectionResult = testConnection(hostName, portNumber, userName, passWord, "sp_databases", false, domainName);
        if (connectionResult == 0) {
            int createResult = testConnection(hostName, portNumber, userName, passWord, databaseName, true, domainName);
            /* To Force overwrite the file, if it exists */
            if (createResult == 0 || createResult == 18) {
                // Copies everything except the top-level database_params.conf from the
                // MicrosoftSQL folder, overwriting the existing files.
                copyDBDirectory(src, dest, true);
                // editDBParams writes the same destination from the same template, so this plain
                // copy remains only if the rewrite returns before opening its output.
                copyFile(src + File.separator + "database_params.conf", PureUtils.rootDir + "conf" + File.separator + "database_params.conf", true);
                editDBParams(src + File.separator + "database_params.conf", PureUtils.rootDir + "conf" + File.separator + "database_params.conf", hostName, portNumber, databaseName, userName, passWord, domainName);
            }
            return createResult; 	//RETURN THE BACK FROM TEST CONNECTION
        } else {
            return connectionResult; 	//RETURN THE BACK FROM TEST CONNECTION
        }
    }

    /**
     * Tests no connection and ignores the result of the bcp copy. qry is used as the database
     * name, and the seven-argument editDBParams writes no domain options.
     */
    public void storeMSSQLEXPRESSDBConnection(String hostName, String portNumber, String qry, String userName, String passWord, String bcpLocation) {
        String src = FileConstants.CONF_DIR+"MSSQL";
        String dest = PureUtils.rootDir + "conf";
        if (bcpLocation != null) {
            copybcp(bcpLocation);
        }
        copyDBDirectory(src, dest, true);
        editDBParams(src + File.separator + "database_params.conf", dest + File.separator + "database_params.conf", hostName, portNumber, qry, userName, passWord);
    }

    /**
     * Edits the database_params.conf file given the correct
     * host name,port number,database name,user name and password
     * @param src
     * @param des
     * @param hostname
     * @param port
     * @param dbName
     * @param username
     * @param passwd
     */
    public void editDBParams(String src, String des, String hostname, String port, String dbName, String username, String passwd) {
    	// Delegates with a null domain, so the URL gets no NTLM options.
    	editDBParams(src, des, hostname, port, dbName, username, passwd, null);
    }
    
    public void editDBParams(String src, String des, String hostname, String port, String dbName, String username, String passwd, String domainName) {
    	// Delegates with no master key and isMigrateDB false, so the persistence update runs using
    	// the password.
    	editDBParams(src, des, hostname, port, dbName, username, passwd, domainName, null, false);
    }
    public void editDBParams(String src, String des, String hostname, String port, String dbName, String username, String passwd,
                             String domainName, String masterKey, boolean isMigrateDB) {
        // A null path makes the method return without touching the file or the persistence
        // setting.
        if (src == null || des == null) {
            return;
        }
        BufferedReader bufferedreader = null;
        PrintWriter printwriter = null;
        try {
            File source = new File(src);
            File dest = new File(des);
            // The template must exist, be a regular file, and be readable and writable; otherwise
            // the method returns before setting persistence or writing the output.
            if (!source.exists() || !source.isFile() || !source.canRead() ||
                !source.canWrite()) {
                return;
            }
            // Persistence is set before the file is rewritten and is skipped when migrating. A
            // master key takes precedence over the password; either is encrypted first, and with
            // neither the single-argument form is used.
            ChangeDBServer changeDBServer = new ChangeDBServer(); //To Set Persistence
            if (!isMigrateDB) {
                if (masterKey != null) {
                    changeDBServer.setPersistence("mssql", OpmCommonUtil.encryptPassword(masterKey));
                } else if (passwd != null) {
                    changeDBServer.setPersistence("mssql", OpmCommonUtil.encryptPassword(passwd));
                } else {
                    changeDBServer.setPersistence("mssql");
                }
            }
            bufferedreader = new BufferedReader(new FileReader(source));
            // FileWriter truncates the destination, so it is rebuilt line by line from the
            // template.
            printwriter = new PrintWriter(new BufferedWriter(new FileWriter(dest)));
            String line;
            while ((line = bufferedreader.readLine()) != null) {
                //writing the url
                if (line.trim().indexOf("url") != -1 && line.trim().indexOf("#") == -1) {
                    String url = "url=jdbc:sqlserver://" + hostname + ":" + port + ";databaseName=" + dbName + ";";
                    if (domainName != null && !domainName.trim().equals("")) {
                        url = url + "Domain=" + domainName + ";integratedSecurity=true;authenticationScheme=NTLM;";
                    }
                    printwriter.println(url);
                } else if (line.trim().indexOf("AppModules") != -1 && line.trim().indexOf("#") == -1) {
                    printwriter.println("AppModules TopoDB-MapDB-EventDB-AlertDB-PollDB-PolicyDB-USERSTORAGEDB");
                } else if (line.trim().indexOf("#") == -1 && line.trim().indexOf("drivername") != -1) {
                    printwriter.println("drivername=com.microsoft.sqlserver.jdbc.SQLServerDriver");
                } else if (line.trim().indexOf("#") == -1 && line.trim().indexOf("username") != -1) {
                    printwriter.println("username=" + username);
                }
                //writing the password at the appropriate place    
                else if (line.trim().indexOf("#") == -1 && line.trim().indexOf("password") != -1) {
                    // A blank or whitespace-only password writes a commented placeholder, so no
                    // active password key is written.
                    if(passwd.trim().length() == 0) {
                    	printwriter.println("#password=dbpasswd");
                    	continue;
                    }
                    // The password is stored in encrypted form, never as the plain text passed in.
                    String password = OpmCommonUtil.encryptPassword(passwd);
                    printwriter.println("password=" + password);
                } else {
                    printwriter.println(line);
                }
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
            // Flushing and closing in finally keeps whatever was written before an exception.
            if (printwriter != null) {
                printwriter.flush();
                printwriter.close();
            }
        }
    }

    /**
     * Copies the directory and its contents recursively
     * from source directory to destination directory,
     * skipping database_params.conf at the top level
     * @param srcDir
     * @param dstDir
     */
    public void copyDBDirectory(String srcDir, String dstDir, boolean override) {
        // mkdir creates only the last directory level, so the parent of dstDir must already exist.
        File destFile = new File(dstDir);
        File srcFile = new File(srcDir);
        if (!destFile.exists())
            destFile.mkdir();
        try {
            String srcRootDir = srcDir + File.separator;
            String destRootDir = dstDir + File.separator;
            // If the source folder is missing, list() returns null; the resulting exception is
            // caught and printed, so nothing is copied and the caller is not told.
            String listOfFiles[] = srcFile.list();
            for (int j = 0; j < listOfFiles.length; j++) {

            	// Only the top-level database_params.conf is skipped; subfolders are copied in
            	// full through copyDirectory.
            	if("database_params.conf".equals(listOfFiles[j]))
            	{
                	continue;
                }

                File f = new File(srcRootDir + listOfFiles[j]);

                if (f.isDirectory()) {
                    copyDirectory(srcRootDir + listOfFiles[j],destRootDir + listOfFiles[j],override);
                } else if (f.isFile()) {
                    copyFile(srcRootDir + listOfFiles[j],destRootDir + listOfFiles[j],override);
                }

            }
            // The message is printed even if copyFile skipped individual files, because copyFile
            // reports nothing.
            System.out.println("Files Copied successfully..............");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the directory and its contents recursively
     * from source directory to destination directory
     * @param srcDir
     * @param dstDir
     */
    public void copyDirectory(String srcDir, String dstDir, boolean override) {
        File destFile = new File(dstDir);
        File srcFile = new File(srcDir);
        if (!destFile.exists())
            destFile.mkdir();
        try {
            String srcRootDir = srcDir + File.separator;
            String destRootDir = dstDir + File.separator;
            // Recurses through subfolders with the same override flag; errors are only printed.
            String listOfFiles[] = srcFile.list();
            for (int j = 0; j < listOfFiles.length; j++) {
                File f = new File(srcRootDir + listOfFiles[j]);
                if (f.isDirectory()) {
                    copyDirectory(srcRootDir + listOfFiles[j],destRootDir + listOfFiles[j],override);
                } else if (f.isFile()) {
                    copyFile(srcRootDir + listOfFiles[j],destRootDir + listOfFiles[j],override);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the contents of the source
     * file to the destination file
     * @param src
     * @param des
     */
    public void copyFile(String src, String des, boolean override) {
        // Copies as text line by line: line endings become the platform separator, and a final
        // line ending is always written.
        if (src == null || des == null) {
            return;
        }
        File source = new File(src);
        File dest = new File(des);
        
        // With override false an existing destination is kept as it is.
        if(!override && dest.exists())return;
        
        // The source must also be writable; otherwise it is skipped silently, exactly like a
        // missing source.
        if (!source.exists() || !source.isFile() || !source.canRead() ||
            !source.canWrite()) {
            return;
        }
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

    /**
     * Returns true at once when both bcp.exe and bcp.rll are already in place, without comparing
     * their contents.
     */
    private boolean copybcp(String bcpexe) {
        String dest = FileConstants.BCP_EXE;
        String dest1 = FileConstants.BCP_RLL;
        if (new File(dest).exists() && new File(dest1).exists()) {
            return true; //FILE ALREADY EXISTS
        } else {
            try {
                copyBinaryFile(bcpexe, dest);
                // The folder is the path up to "bcp.exe"; a path without that text makes substring
                // throw, which returns false. Example: X:\tools\bcp.exe tries X:\tools\bcp.rll,
                // then X:\tools\Resources\1033\bcp.rll.
                String src1 = bcpexe.substring(0, bcpexe.indexOf("bcp.exe"));
                if (new File(src1 + "bcp.rll").exists()) {
                    copyBinaryFile(src1 + "bcp.rll", dest1);
                } else {
                    src1 = src1 + "Resources" + File.separator + "1033" + File.separator + "bcp.rll";
                    copyBinaryFile(src1, dest1);
                }
            } catch (Exception ee) {
                ee.printStackTrace();
                return false; //FAILED TO COPY FILE
            }
            // Success is judged by whether both destination files exist, because copyBinaryFile
            // reports failures only by printing them.
            if (new File(dest).exists() && new File(dest1).exists()) {
                return true; //FILES COPIED SUCCESSFULLY
            } else {
                return false; //FAILED TO COPY FILE
            }
        }
    }

    /**
     * Copies raw bytes through a 1 KB buffer, so binary files such as bcp.exe stay intact, unlike
     * with the line-based copyFile.
     */
    private void copyBinaryFile(String src, String dest) {
        System.out.println("in copy binary file");
        System.out.println("src = " + src);
        System.out.println("dest = " + dest);
        File srcFile = new File(src);
        File destFile = new File(dest);

        // A missing source is reported on standard error and leaves the destination untouched.
        if (!srcFile.exists()) {
            System.err.println(src + " does not exists");
            return;
        }

        // Identical paths return early, because opening the output stream would truncate the
        // source before it is read.
        if (srcFile.getAbsolutePath().equals(destFile.getAbsolutePath())) {
            return;
        }

        FileInputStream fis = null;
        FileOutputStream fos = null;

        try {
            if (!destFile.exists()) {
                if (!destFile.createNewFile()) {
                    System.err.println("Cannot create file : " + destFile);
                    return;
                }
            }
            fis = new FileInputStream(srcFile);
            fos = new FileOutputStream(destFile);

            int count = 0;
            byte[] buf = new byte[1024];
            while ((count = fis.read(buf)) != -1) {
                fos.write(buf, 0, count);
            }
        } catch (Exception ee) {
            ee.printStackTrace();
            // A failed copy deletes the destination, so copybcp's existence check then reports the
            // failure.
            destFile.delete();
        } finally {
            try {
                fis.close();
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
