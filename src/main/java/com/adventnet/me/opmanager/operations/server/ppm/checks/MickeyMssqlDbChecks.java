/*
 * Runs two SQL Server checks before a patch is applied, and skips both when the handler reports
 * PostgreSQL: free space on the drive that holds the primary data file, then headroom inside that
 * data file. invoke calls the drive check first because it stores its result in
 * driveSpaceAvailable, and the data-file check reads that field to size growth on non-Express
 * editions. Each check opens and closes its own connection through RelationalAPI and runs only
 * when the isAllowDBChanges system property is true. When a check fails it leaves text in
 * errorMessage, which invoke passes to setExitInfo.
 */
package com.adventnet.me.opmanager.operations.server.ppm.checks;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

public class MickeyMssqlDbChecks extends PPMPreChecks {

    private static final Logger LOGGER = Logger.getLogger(MickeyMssqlDbChecks.class.getName());

    /**
     * Set by the check that returns false, just before it returns, so invoke reads that check's
     * text right after the failure.
     */
    private String errorMessage = null;
    /**
     * Free space in GB on the data drive, filled in by the drive check. It stays -1 when that
     * check was skipped, returned early or read no row. checkFreeMDFSize reads it later, so the
     * call order in invoke matters.
     */
    private double driveSpaceAvailable = -1;

    @Override
    protected String getProgressMsg() {
        return "Checking database server requirements";
    }

    @Override
    protected void preInvoke() {
    }

    @Override
    protected void invoke() throws Exception {
        // On PostgreSQL this class returns without setting any exit info.
        if (preCheckHandler.isPgsql()) {
            LOGGER.log(Level.INFO, "Skipping Mssql DB Checks..");
            return;
        }
        // The drive check must run first so that driveSpaceAvailable is filled. Each failing check
        // ends invoke, so the data-file check never runs after a drive failure.
        if (!isSqlServerHasFreeDiskSpace()) {
            setExitInfo(errorMessage, true);
            return;
        }
        if (!checkFreeMDFSize()) {
            setExitInfo(errorMessage, true);
            return;
        }
    }

    /**
     * Returns false only when space is known to be too low or a full-filegroup SQL error occurs.
     * No connection, an unknown version or no result row each return true. The required space
     * comes from the patch property disk.mssqlfreespace and defaults to 2.0 GB.
     */
    private boolean isSqlServerHasFreeDiskSpace() {
        RelationalAPI relapi = RelationalAPI.getInstance();
        Connection conn = null;
        DataSet ds = null;
        DataSet versionDs = null;
        DataSet procedureExistsDS = null;
        double requiredSpace = 0;
        LOGGER.log(Level.INFO, "##### MSSQL Version : #######");

        // Boolean.getBoolean reads a system property, so an unset property counts as false and the
        // whole check passes without running.
        boolean isAllowDBChanges = Boolean.getBoolean("isAllowDBChanges");

        if (!isAllowDBChanges) {
            LOGGER.log(Level.INFO, "Skipping Mssql DB server disk space check..");
            return true;
        }

        try {

            // Parsed inside the try, so a malformed value lands in the generic catch while
            // requiredSpace is still 0, and that 0 is what the prompt then shows.
            requiredSpace = Double.parseDouble(preCheckHandler.getPatchProps().getProperty("disk.mssqlfreespace", "2.0"));
            conn = relapi.getConnection();
            if (conn == null) {
                return true;
            }
            
            // Integer division by 0x01000000 (2^24) keeps only the top byte of @@MICROSOFTVERSION,
            // which holds the major version, e.g. 11 for SQL Server 2012.
            String versionQuery = "SELECT @@MICROSOFTVERSION / 0x01000000 as VersionNumber";
            versionDs = relapi.executeQuery(versionQuery, conn);

            long versionNumber = -1;
            if (versionDs.next()) {
                versionNumber = versionDs.getAsLong("VersionNumber");
            }
            // Published as a system property so that other code can read the detected major
            // version; it is set even when the value is -1.
            System.setProperty("SQL_VERSION", versionNumber+"");
           
            LOGGER.log(Level.INFO, "Found MSSQL Version : " + versionNumber);

            // No version row means the server could not be identified, and the check passes
            // without measuring space.
            if (versionNumber == -1) {
                return true;
            }
            // Below major version 11, space is read through a stored procedure built on
            // xp_fixeddrives. The procedure is created on first use; on later runs the existence
            // check finds it and it is reused.
            if (versionNumber < 11) {//Before SQL Server 2012

                //check if procedure already exists
                StringBuilder checkProcedureIfExists = new StringBuilder();
                checkProcedureIfExists.append("SELECT object_id FROM sys.objects WHERE type = 'P' AND name = 'sp_getSQLServerDriveFreeSpace'");
                procedureExistsDS = relapi.executeQuery(checkProcedureIfExists.toString(), conn);
                if (procedureExistsDS.next()) {
                    //procedure exists ..run
                    LOGGER.log(Level.INFO, "MickeyMssqlDbChecks.isSqlServerHasFreeDiskSpace() :: Procedure already exists.");
                } else {
                    //procedure does not exist...create and run
                    StringBuilder sqlDiskSpaceQuery = new StringBuilder();
                    sqlDiskSpaceQuery.append("CREATE PROCEDURE sp_getSQLServerDriveFreeSpace AS ");
                    sqlDiskSpaceQuery.append("BEGIN ");
                    sqlDiskSpaceQuery.append("DECLARE @DrivePath nvarchar(50) ");
                    sqlDiskSpaceQuery.append("DECLARE @ColonPosition int ");
                    sqlDiskSpaceQuery.append("DECLARE @DriveName nvarchar(50) ");
                    // xp_fixeddrives returns one row per fixed drive with its free megabytes. The
                    // procedure keeps only the drive letter of the online primary data file and
                    // divides by 1024.0: D:\data\db.mdf gives colon position 2 and drive D, and
                    // 5120 MB comes back as 5.0 GB.
                    sqlDiskSpaceQuery.append("CREATE TABLE #SH_SQLServerDrives (DRIVE char, [FREE] bigint); ");
                    sqlDiskSpaceQuery.append("INSERT INTO #SH_SQLServerDrives EXEC xp_fixeddrives ");
                    sqlDiskSpaceQuery.append("SET @DrivePath = (SELECT PHYSICAL_NAME FROM SYS.DATABASE_FILES WHERE TYPE=0 AND STATE=0) ");
                    sqlDiskSpaceQuery.append("SET @ColonPosition = (SELECT CHARINDEX(':', @DrivePath) AS MatchPosition) ");
                    sqlDiskSpaceQuery.append("SET @DriveName = (SELECT SUBSTRING(@DrivePath, 1, (@ColonPosition - 1))) ");
                    sqlDiskSpaceQuery.append("SELECT FREE/1024.0 as mssqlfreespace FROM  #SH_SQLServerDrives WHERE DRIVE=@DriveName ");
                    sqlDiskSpaceQuery.append("DROP TABLE #SH_SQLServerDrives ");
                    sqlDiskSpaceQuery.append("END ");
                    // Creating the procedure needs rights to create objects. An error here lands
                    // in the SQLException handler, which prompts the user unless the error code is
                    // 1101 or 1105.
                    relapi.execute(conn, sqlDiskSpaceQuery.toString());
                    LOGGER.log(Level.INFO, "MickeyMssqlDbChecks.isSqlServerHasFreeDiskSpace() :: New procedure created");

                }

                ds = relapi.executeQuery("exec sp_getSQLServerDriveFreeSpace", conn);
                if (ds.next()) {
                    // If the drive letter matched no row, nothing is returned, driveSpaceAvailable
                    // stays -1 and the check passes below.
                    driveSpaceAvailable = ds.getAsDecimal("mssqlfreespace").doubleValue();
                }

            } else {

                // Single quotes in the database name are doubled so the name stays inside one
                // string literal, and type = 0 keeps only data files. available_bytes / 1048576.0
                // gives MB, truncated to INT, which is divided by 1024 below: 5368709120 bytes
                // gives 5120 MB, then 5.0 GB. Only the first row is read.
                String query = "SELECT CONVERT(INT,dovs.available_bytes/1048576.0) AS FreeSpaceInMB FROM sys.master_files mf CROSS APPLY sys.dm_os_volume_stats(mf.database_id, mf.FILE_ID) dovs where DB_NAME(dovs.database_id)='" + String.valueOf(preCheckHandler.getDatabaseName()).replace("'", "''") + "' AND type = 0; ";
                LOGGER.log(Level.INFO, "MickeyMssqlDbChecks.isSqlServerHasFreeDiskSpace() :: Query - " + query);
                ds = relapi.executeQuery(query, conn);
                if (ds.next()) {
                    driveSpaceAvailable = ds.getAsDecimal("FreeSpaceInMB").doubleValue() / 1024d;
                }
            }
            
            LOGGER.log(Level.INFO, "MickeyMssqlDbChecks.isSqlServerHasFreeDiskSpace() :: Available Space in Drive - " + driveSpaceAvailable + "\nDrive Space Required - " + requiredSpace);

            DecimalFormat df = new DecimalFormat("##0.0#");
            // -1 covers every case where no space was read, including newer versions whose query
            // returned no row, and in all of them the check passes.
            if(driveSpaceAvailable == -1){
                LOGGER.log(Level.INFO, "MSSQL Free Space Check cannot be done due to older version installed.");
                return true;
            }else if (driveSpaceAvailable <= requiredSpace) {
                errorMessage = "This PPM needs "+requiredSpace+" GB in MSSQL Server, but you have only "+df.format(driveSpaceAvailable)+" GB available. Please increase your storage space and apply PPM.";
                return false;

            } else {
                LOGGER.log(Level.INFO, "MSSQL Free Space Check Done!! Space available is "+df.format(driveSpaceAvailable)+" GB.");
                return true;
            }

        } catch (SQLException sqlex) {

            sqlex.printStackTrace();
            LOGGER.log(Level.INFO, "MickeyMssqlDbChecks.isSqlServerHasFreeDiskSpace() :: Unable to create/execute Free Space Check Procedure");
            int sqlErrorCode = sqlex.getErrorCode();
            LOGGER.log(Level.INFO, "MickeyMssqlDbChecks.isSqlServerHasFreeDiskSpace() :: Sql Error code - " + sqlErrorCode);
            // SQL Server uses 1101 and 1105 for a filegroup that cannot allocate more space, so
            // these codes stop the check at once instead of prompting.
            if (sqlErrorCode == 1101 || sqlErrorCode == 1105) {
                errorMessage = "Insufficient disk space in SQL Server. PRIMARY filegroup space of the Database is almost full, upgrade stopped.\nPlease contact helpdesk@vendor.example and provide your 'logs' folder";
                return false;
            }

            // Any other SQL failure means space could not be measured, so the user is asked to
            // confirm. That call either returns true or ends the process.
            return getMSSQLDiskSpaceConfirmation(requiredSpace);

        } catch (Exception e) {

            e.printStackTrace();

            return getMSSQLDiskSpaceConfirmation(requiredSpace);

        } finally {
            // The result sets and the connection are each closed in their own try, so one failed
            // close does not skip the rest. Handles that were never assigned are still null and
            // are skipped.
            if (ds != null) {
                try {
                    ds.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (versionDs != null) {
                try {
                    versionDs.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (procedureExistsDS != null) {
                try {
                    procedureExistsDS.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Checks that the primary data file can still grow by the required amount. Express editions
     * are measured against their size cap; other editions are measured against the file's max size
     * or, when growth is unlimited, the drive space found earlier. Unlike the drive check, any
     * exception fails this check outright instead of prompting.
     */
    private boolean checkFreeMDFSize() {

        boolean isAllowDBChanges = Boolean.getBoolean("isAllowDBChanges");

        if (!isAllowDBChanges) {
            LOGGER.log(Level.INFO, "Skipping Mssql MDF space check..");
            return true;
        }

        RelationalAPI relapi = RelationalAPI.getInstance();
        Connection conn = null;
        DataSet editionDS = null;
        DataSet spaceDs = null;
        boolean isExpressEdition = false;
        // Required headroom is 5 GB when build.type is "Service Pack" and 2 GB otherwise,
        // including when the property is unset; mssql.mdffreespacerequired overrides either value.
        double mdfRequiredSpace = System.getProperty("build.type", "Hotfix").equals("Service Pack") ? 5 : 2;
        mdfRequiredSpace = Double.parseDouble(System.getProperty("mssql.mdffreespacerequired", String.valueOf(mdfRequiredSpace)));

        // Stays 0 when the size query returns no row, which makes the comparison below fail for
        // any positive requirement.
        double mdfSizeAvailable = 0;
        double maxSizeAvailable = -1; //default value, means no limit
        double sizeUsed = 0;

        try {
            conn = relapi.getConnection();
            if (conn == null) {
                return true;
            }
            //Query to check if MSSQL edition used is 'Express Edition' or not
            String editionQuery = "SELECT SERVERPROPERTY('Edition') AS Edition";
            editionDS = relapi.executeQuery(editionQuery, conn);
            if (editionDS.next()) {
                String editionValue = editionDS.getString("Edition");
                // Uses contains rather than equals because the edition string carries a suffix,
                // such as "Express Edition (64-bit)".
                isExpressEdition = editionValue.contains("Express Edition"); //Is MSSQL Express Edition used
                LOGGER.log(Level.INFO, "MickeyMssqlDbChecks.checkFreeMDFSize() :: "
                        + "MSSQL Edition Used - " + editionValue
                        + " :: isExpressEdition - " + isExpressEdition);
            }

            //Query to find Maximum MDF file size available, and the amount of MDF file space already used 
            String sizeQuery = "SELECT  CONVERT(DECIMAL(12,2),ROUND(MAX_SIZE/128.000,2)) AS [MAX_FILE_SIZE_MB], CONVERT(DECIMAL(12,2),ROUND(FILEPROPERTY(NAME,'SPACEUSED')/128.000,2)) AS [SPACE_USED_MB] FROM SYS.DATABASE_FILES WHERE TYPE = 0 AND STATE=0";
            // MAX_SIZE and FILEPROPERTY SPACEUSED count 8 KB pages, so dividing by 128 gives MB. A
            // MAX_SIZE of -1 marks unlimited growth; it becomes -0.01 MB after rounding and is
            // negative in GB, which the tests below rely on. Only the first online data-file row
            // is read.
            spaceDs = relapi.executeQuery(sizeQuery, conn);
            if (spaceDs.next()) {
                maxSizeAvailable = spaceDs.getAsDecimal("MAX_FILE_SIZE_MB").doubleValue() / 1024d; //Convert from MB to GB
                sizeUsed = spaceDs.getAsDecimal("SPACE_USED_MB").doubleValue() / 1024d; //Convert from MB to GB
                LOGGER.log(Level.INFO, "MickeyMssqlDbChecks.checkFreeMDFSize() :: "
                        + "Meta Data File Size used : " + sizeUsed
                        + " :: Meta Data File Size Required : " + mdfRequiredSpace
                        + " :: Maximum Meta Data File Size Available : " + maxSizeAvailable
                        + " :: driveSpaceAvailable : "+driveSpaceAvailable);

                if (isExpressEdition) {//For MSSQL Express Edition
                    
                    if (maxSizeAvailable < 0d) { //No limit to data file growth
                        maxSizeAvailable = 10d; //The max limit applied for 'Express Edition' is 10 GB, MSSQL fails to recognize and report the correct max size available
                        LOGGER.log(Level.INFO, "MickeyMssqlDbChecks.checkFreeMDFSize() :: ExpressEdition with unlimited auto-growth");
                    }

                    // A 10 GB cap with 7.5 GB used leaves 2.5 GB, which passes the 2 GB default
                    // but fails the 5 GB Service Pack requirement.
                    mdfSizeAvailable = maxSizeAvailable - sizeUsed; //Maximum space available in MDF file for data storage
                } else {//For MSSQL Standard, Enterprise, Developer, Web Editions
                    if (maxSizeAvailable < 0d) { //No limit to data file growth
                        // driveSpaceAvailable is -1 when the drive check was skipped or read
                        // nothing, so those cases also skip the data-file check.
                        if (driveSpaceAvailable > 0d) { //Drive space known...continue
                            LOGGER.log(Level.INFO, "MickeyMssqlDbChecks.checkFreeMDFSize() :: Licensed Edition with unlimited auto-growth");
                            mdfSizeAvailable =  driveSpaceAvailable;

                        } else { //Drive space unknown, Proceed without any check
                            LOGGER.log(Level.INFO, "MickeyMssqlDbChecks.checkFreeMDFSize() :: Skipping MDF Space Check");
                            return true;
                        }
                    } else {// Limit to data file growth
                        LOGGER.log(Level.INFO, "MickeyMssqlDbChecks.checkFreeMDFSize() :: Licensed Edition with limited auto-growth");
                        mdfSizeAvailable = maxSizeAvailable - sizeUsed; //Maximum space available in MDF file for data storage
                    }

                }
            }
            LOGGER.log(Level.INFO, "MickeyMssqlDbChecks.checkFreeMDFSize() :: Maximum Meta Data File Size Available : " + maxSizeAvailable
                    + " :: Meta Data File Size used : " + sizeUsed
                    + " :: MDF Size Available : " + mdfSizeAvailable);

            // Only strictly less fails, so headroom equal to the requirement passes here, unlike
            // the drive check, where equality fails.
            if (mdfSizeAvailable < mdfRequiredSpace) {
                errorMessage = "Insufficient Meta Data File space is available for the Database '" + preCheckHandler.getDatabaseName() + "' .\nPlease contact helpdesk@vendor.example and provide your 'logs' folder.";
                LOGGER.log(Level.INFO, "MssqlDBChecks.checkFreeMDFSize() :: " + errorMessage);
                return false;
            } else {//Sufficient space available
                return true;
            }
        } catch (Exception ex) {
            // Any exception from the queries or from reading their columns stops the upgrade with
            // a generic message.
            ex.printStackTrace();
            errorMessage = "Failed to verify database's MetaDataFile size, upgrade stopped.\nPlease contact helpdesk@vendor.example and provide your 'logs' folder";
            LOGGER.log(Level.INFO, "MickeyMssqlDbChecks.checkFreeMDFSize() :: " + errorMessage);
            return false;
        } finally {
            if (editionDS != null) {
                try {
                    editionDS.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (spaceDs != null) {
                try {
                    spaceDs.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    @Override
    public void preExit() {
    }

    /**
     * Shows a Yes/No warning only when the mode system property is true; otherwise chosenOption
     * stays 0 and the check passes without asking.
     */
    private boolean getMSSQLDiskSpaceConfirmation(double spaceRequired) {
        String popUpMessage= "Please ensure that the drive in which the SQL Server is installed has at least " + spaceRequired + "GB of free space.\n"
                + "<html><font color=#ff0000> Warning: Insufficient space in the drive can cause the upgrade to fail.</font></html>\n\n"
                + "Select Yes if free space is available.\n"
                + "Select No if you wish to abort and allocate space.\n\n";
        int chosenOption = 0;
        Object[] options = {"Yes", "No"};
        if (Boolean.getBoolean("mode")) {
            chosenOption = JOptionPane.showOptionDialog(null, popUpMessage , "Warning", JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0]);
        }
        LOGGER.log(Level.INFO, "MickeyMssqlDbChecks.isSqlServerHasFreeDiskSpace() :: MSSQL Server space option chosen by user :: " + chosenOption);
        // Yes is index 0. No returns 1 and closing the dialog returns JOptionPane.CLOSED_OPTION
        // (-1), and both end the JVM with status 1, so this method never returns false.
        if (chosenOption != 0) {
            System.exit(1);
        }
        return true;//Returns true unless the user chose to abort, which exits the process
    }
}
