/*
 * Runs the PostgreSQL part of the pre-upgrade checks. When the handler reports a PostgreSQL setup,
 * invoke runs a fixed chain: connectivity, then version, then port occupancy, then recovery mode.
 * It stops at the first failure and passes on the message that check left in errorMessage. Each
 * check's branch depends on isStartDBServer, which preInvoke reads from the StartDBServer
 * configuration, so preInvoke must run before invoke. isPgSqlOccupied records the port and
 * recovery state in fields that checkForRecoveryMode reads afterwards. For the server under
 * server.dir, the checks may start and stop it through the startPgSQL and stopPgSQL scripts with
 * retries, polling each minute while the database reports recovery.
 */
package com.adventnet.me.opmanager.operations.server.ppm.checks;

import com.adventnet.me.opmanager.dbmanager.ITOMPostgresDBAdapter;
import com.adventnet.me.opmanager.operations.util.PostInvocationUtil;
import com.adventnet.me.opmanager.server.util.ExePpmCommonUtil;
import com.adventnet.me.opmanager.server.util.OpmCommonUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.opm.util.DBParamsParser;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.tools.update.installer.ConsoleOut;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

/**
 * Instance state is filled in by preInvoke and then by the checks in invoke order. Nothing here
 * resets it, so each instance holds the state of a single run of the checks.
 */
public class PgsqlConnectionChecks extends PPMPreChecks {
    
        private static final Logger LOGGER = Logger.getLogger(PgsqlConnectionChecks.class.getName());
        
	/**
	 * Message handed to setExitInfo when a check fails; every check that returns a failing result
	 * assigns it first. getConsentForRemotePGVersion writes it through this. because a local
	 * variable of the same name shadows it there.
	 */
	private String errorMessage = null;
        /**
         * True only when the StartDBServer configuration reads "true". Boolean.valueOf gives false
         * for null or any other text, so a missing setting sends every check down the
         * remote-database path. Stays false whenever isPgsql() is false, because it is assigned
         * only inside that branch.
         */
        private boolean isStartDBServer = false;

        /**
         * Connection parameters from the handler, set only in the PostgreSQL branch of preInvoke;
         * invoke returns before any use when that branch was skipped.
         */
        private DBParamsParser dbParams = null;    
        
        /**
         * Fetched only for PostgreSQL setups, like dbParams; every use sits behind the isPgsql()
         * guard in invoke.
         */
        private ExePpmCommonUtil exePpmUtil = null;
        
        /**
         * Set by isPgSqlOccupied and read later by checkForRecoveryMode to choose between waiting
         * on the already running server and probing or starting one.
         */
        private boolean isDBPortOccupied = false;
        /**
         * Set only when the port is occupied and isPgReady returns RECOVERY_MODE. The occupancy
         * check then passes, and the actual wait happens in checkForRecoveryMode.
         */
        private boolean inRecoveryMode = false;
        
        /**
         * With 10 attempts and a 2-second pause after every failed attempt but the last, a script
         * that keeps failing costs about 18 seconds of sleeping before the method gives up.
         */
        private int pbRetryCount = 10;   // Number of retries on IOException while starting or stopping the DB server
        /**
         * isPgReady result meaning the server is in recovery. The code treats 0 as ready, and
         * isPgSqlOccupied treats any other non-zero value as an occupied port.
         */
        private static final int RECOVERY_MODE = 1;
        
	@Override
	protected String getProgressMsg() {
		return "Checking database connection availability";
	}
	
	@Override
	protected void preInvoke() {
                // Only PostgreSQL setups load the utility, the StartDBServer flag and the DB
                // parameters; for other databases these stay null or false.
                if(preCheckHandler.isPgsql()) {
                        exePpmUtil = ExePpmCommonUtil.getInstance();
                        
                        isStartDBServer = Boolean.valueOf(
                        PersistenceInitializer.getConfigurationValue("StartDBServer"));
                        LOGGER.log(Level.INFO, "PgsqlConnectionChecks. isStartDBServer : "+isStartDBServer);
                        
                        dbParams = preCheckHandler.getDBParams();
                        
                        if(isStartDBServer) {
                                // When the server is started locally, the utility checks the data
                                // directory permissions up front; the returned value is not used
                                // here.
                                exePpmUtil.hasPermissionForDataDir(preCheckHandler.isWindows(), preCheckHandler.getHomeDir(), true);
                        }
                    }
                    // Both properties are set even for non-PostgreSQL setups, where
                    // isStartDBServer is still false, so anything reading them later gets a
                    // defined value.
                    System.setProperty("isPgsql", String.valueOf(preCheckHandler.isPgsql()));
                    System.setProperty("isStartDBServer", String.valueOf(isStartDBServer));
	}

	@Override
	protected void invoke() throws Exception {
    
        // Non-PostgreSQL setups pass this check with no exit info set.
        if(!preCheckHandler.isPgsql()) {
                LOGGER.log(Level.INFO, "Skipping Pgsql DB Checks..");
                return;
        }

        // Order matters here. Each check returns early with the message it left in errorMessage.
        // isPgSqlOccupied must run before checkForRecoveryMode because it sets isDBPortOccupied
        // and inRecoveryMode.
        if(!isRemotePgsqlRunning()) {
                setExitInfo(errorMessage, true);
                return;
        }

        if (!isCompatibleRemotePGVersion()){
                setExitInfo(errorMessage, true);
                return;
        }

        if (isPgSqlOccupied()){
                setExitInfo(errorMessage, true);
                return;
        }			

        // Reached only when nothing blocked the upgrade. This step never sets exit info; it may
        // only wait, or start and stop the server.
        checkForRecoveryMode();
    }
		
		/**
		 * Probes the configured database by opening a JDBC connection and closing it at once. Any
		 * exception, including a bad URL or bad credentials, counts as unreachable and sets the
		 * connection message. When the server is started locally, the probe is skipped and
		 * reported as reachable.
		 */
		private boolean isRemotePgsqlRunning() {
                        
                if(isStartDBServer) {
                        LOGGER.log(Level.INFO, "Skipping Remote Pgsql DB Checks..");
                        return true;
                }
                            
			Connection con = null;
			try {
                                con = DriverManager.getConnection(
                                                dbParams.getURL(), 
                                                dbParams.getUserName(), dbParams.getPassword());
                                LOGGER.log(Level.INFO, "PgsqlConnectionChecks. Able to connect to Remote Pgsql DB");
                                
                                return true;
                            }
                            catch(Exception e) {
                                LOGGER.log(Level.SEVERE, "PgsqlConnectionChecks. RemoteDB connectivity error : ", e);
                                errorMessage = "Unable to connect the remote PostgreSQL database.";
                                return false;
                            }
                            finally {
                                // A failure while closing is only logged and does not change the
                                // result already chosen in the try or catch block.
                                if(con != null) {
                                        try {
                                                con.close();
                                        }
                        catch(Exception e) {
                                LOGGER.log(Level.SEVERE, "PgsqlConnectionChecks. connection close error : ", e);
                                        }
				}
			}
		}
    
		/**
		 * Returns true only when the port is held by something the upgrade cannot use, and sets
		 * errorMessage in exactly those cases. Traced: port busy and isPgReady gives 1 →
		 * inRecoveryMode is set and the result is false. Port busy and isPgReady gives any other
		 * non-zero value → port message, true. Ready (0) and whichPgsql gives 2 → another-instance
		 * message, true. A free port → false.
		 */
		private boolean isPgSqlOccupied() {
                    
			isDBPortOccupied = PostInvocationUtil.getInstance().isDBPortOccupied(dbParams.getDbHost(), String.valueOf(dbParams.getPort()));
                        LOGGER.log(Level.INFO, "PgsqlConnectionChecks. isLocaPgSql port occupied :: "+isDBPortOccupied);
                        
			if(isDBPortOccupied) {
                                
                                int pgReady = exePpmUtil.isPgReady(dbParams.getDbHost(), dbParams.getPort(), dbParams.getUserName(), preCheckHandler.isWindows());
                                LOGGER.log(Level.INFO, "PgsqlConnectionChecks. pgReady :: "+pgReady);
                                
                                // 0: server is ready to accept connections
                                if(pgReady != 0) {
                                    
                                                // Recovery is not a failure here. The wait is left
                                                // to checkForRecoveryMode, which reads
                                                // inRecoveryMode.
                                                if(pgReady == RECOVERY_MODE) {
                                                        inRecoveryMode = true;
                                                        return false;
                                                }
                                                
                                                errorMessage ="The PostgresSQL database server port is occupied. Kindly ensure that the port "+dbParams.getPort()+ " is available before applying the PPM.";
                                                return true;
                                        }
                                        else {
                                               
                                                // A server that accepts connections is classified to
                                                // decide whether it can be stopped here, must be
                                                // stopped by the user, or blocks the port.
                                                int whichPgsql = ExePpmCommonUtil.getInstance().whichPgsql(true, preCheckHandler.isWindows(), dbParams);
                                                LOGGER.log(Level.INFO, "PgsqlConnectionChecks. whichPgsql :: "+whichPgsql);
                                                
                                                // 1: bundled pgsql, 2: another pgsql instance, 3: other application, 5: error, 4: not known
                                                if(whichPgsql == 1){
                                                         LOGGER.log(Level.INFO, "isBundledPgSqlRunning -  bundled pgsql is running separately.");
                                                         // The version comparison inside may stop the server;
                                                         // the check passes either way.
                                                         stopRunningPgsqlIfNotMigrated();
                                                         return false;
                                                }   
                                                else if(whichPgsql == 2){
                                                    errorMessage = "Another instance of PostgreSQL might be running. Please stop the PostgreSQL database server and try again";
                                                    return true;
                                                }
                                                else if(whichPgsql == 3){
                                                    LOGGER.log(Level.INFO, "isBundledPgSqlRunning - Some other application is running the pgsql port.");
                                                    // killPgsqlProcess is attempted, but the check still
                                                    // fails so the port is confirmed free before a
                                                    // retry.
                                                    killPgsqlProcess();
                                                    errorMessage ="The PostgresSQL database server port is occupied. Kindly ensure that the port "+dbParams.getPort()+ " is available before applying the PPM.";
                                                    return true;
                                                }
                                                else if(whichPgsql == 5){
                                                    LOGGER.log(Level.INFO, "isBundledPgSqlRunning - result ERROR ");
                                                    // An error from the classification also triggers
                                                    // killPgsqlProcess, yet unlike code 3 the check
                                                    // passes.
                                                    killPgsqlProcess();
                                                    return false;
                                                }
                                                else if(whichPgsql == 4){
                                                    LOGGER.log(Level.INFO, "isBundledPgSqlRunning - result NOT_KNOWN ");
                                                    return false;
                                                }
                                        }
			}			
			
                        // Reached when the port is free or whichPgsql returns a code outside 1 to
                        // 5; both cases pass.
                        return false;
		}
    
		/**
		 * Uses the state left by isPgSqlOccupied to decide where to look for recovery mode. An
		 * occupied port is waited on only if it was seen in recovery. A free port with a remote
		 * database is probed once. A free port with the local server means starting it, probing
		 * and waiting if needed, then calling stopDBServer.
		 */
		private void checkForRecoveryMode() {
                        LOGGER.log(Level.INFO, "PgsqlConnectionChecks.checkForRecoveryMode() isDBPortOccupied :: "+isDBPortOccupied+" :: inRecoveryMode :: "+inRecoveryMode);
                        
                        if(isDBPortOccupied) {
                               if(inRecoveryMode) {
                                       waitAndShowRecoveryProgress(); 
                               }
                        }
                        else {  
                                
                                if(!isStartDBServer) {
                                        int pgReady = exePpmUtil.isPgReady(dbParams.getDbHost(), dbParams.getPort(), dbParams.getUserName(), preCheckHandler.isWindows());
                                        LOGGER.log(Level.INFO, "PgsqlConnectionChecks.checkForRecoveryMode() Remote pgsql :: pgReady :: "+pgReady);
                                        // Any value other than RECOVERY_MODE, including failure
                                        // codes, lets the check finish without waiting.
                                        if(pgReady == RECOVERY_MODE) {
                                                waitAndShowRecoveryProgress(); 
                                        }
                                }
                                else {
                                        // If the start returns false, nothing is probed or
                                        // stopped.
                                        boolean started = startDBServer();
                                        LOGGER.log(Level.INFO, "PgsqlConnectionChecks.checkForRecoveryMode() :: Bundled pgsql started ? : "+started);
                                        if(started) {
                                                int pgReady = exePpmUtil.isPgReady(dbParams.getDbHost(), dbParams.getPort(), dbParams.getUserName(), preCheckHandler.isWindows());
                                                LOGGER.log(Level.INFO, "PgsqlConnectionChecks.checkForRecoveryMode() Bundled pgsql :: pgReady :: "+pgReady);
                                                if(pgReady == RECOVERY_MODE) {
                                                        waitAndShowRecoveryProgress(); 
                                                }
                                                
                                                // The stop comes after the wait, so it runs only
                                                // once the probe has stopped reporting recovery or
                                                // the wait was interrupted. The probe after it is
                                                // only logged and does not affect the outcome.
                                                stopDBServer();
                                                int pgReadyAfterStop = exePpmUtil.isPgReady(dbParams.getDbHost(), dbParams.getPort(), dbParams.getUserName(), preCheckHandler.isWindows());
                                                LOGGER.log(Level.INFO, "PgsqlConnectionChecks.checkForRecoveryMode() Bundled pgsql :: pgReady after stop :: "+pgReadyAfterStop);
                                        }
                                }
                        } 
		}
		
		/**
		 * Blocks until isPgReady stops returning RECOVERY_MODE, sleeping one minute between
		 * probes; the loop has no attempt limit. An interrupt during the sleep ends the wait early
		 * and the caller carries on.
		 */
		private void waitAndShowRecoveryProgress() {
			int perc = 5;
                        
                        while(true) {
                            
                                // The bar value climbs 5 per minute: 5, 10, ..., 95. After the
                                // nineteenth showing perc becomes 100 and is reset here before
                                // display, so the twentieth showing is 5 again and 100 is never
                                // shown.
                                if(perc == 100) {
                                    perc = 5;
                                }
                                preCheckHandler.showProgress("PostgreSQL database is in recovery mode.",
							 "This may take some time based on size of the database. Please wait..",
							 perc);
                                
                             
					try {
						LOGGER
								.log(
										Level.INFO,
										"PgsqlConnectionChecks.waitAndShowRecoveryProgress() :: Going to wait for 60 seconds to recovery mode to complete.");
						// 1 * 60 * 1000 = 60000 ms, one probe per minute. Progress is shown before
						// the sleep, so the first update appears at once.
						Thread.sleep(1 * 60 * 1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
						LOGGER
								.log(
										Level.INFO,
										"PgsqlConnectionChecks.waitAndShowRecoveryProgress() : Unable to wait for pgsql recovery mode to complete");
						// Returning here lets the caller continue exactly as if recovery had
						// finished.
						return;
					}
                                        
                                        int pgReady = exePpmUtil.isPgReady(dbParams.getDbHost(), dbParams.getPort(), dbParams.getUserName(), preCheckHandler.isWindows());
                                        LOGGER.log(Level.INFO, "PgsqlConnectionChecks.waitAndShowRecoveryProgress() :: pgReady :: "+pgReady);
                                        
                                        // Any other result, including error codes, ends the wait;
                                        // only RECOVERY_MODE keeps the loop going.
                                        if(pgReady != RECOVERY_MODE) {
                                                LOGGER.log(Level.INFO, "PgsqlConnectionChecks.waitAndShowRecoveryProgress() :: Recovery mode has been completed");
                                                return;
                                        }
					
                                        perc = perc + 5;
                        }
                }
    
		/**
		 * Runs bin/startPgSQL (.sh or .bat) under server.dir with the pgsql directory and the port
		 * as arguments. Returns true as soon as one executeCommand call completes without an
		 * exception; the output is logged but not checked. IOExceptions are retried up to
		 * pbRetryCount times. The last IOException, or any other exception, is caught below and
		 * yields false.
		 */
		private boolean startDBServer() {
                        try{    
                                // Requires the server.dir system property. If it is unset, new
                                // File(null) throws NullPointerException, which the outer catch
                                // turns into false.
                                File serverHome = new File(System.getProperty("server.dir"));

                                File pgHome = new File( serverHome.getAbsolutePath()+File.separator+"pgsql");

                                LOGGER.log(Level.INFO, "PgsqlConnectionChecks.startDBServer() Starting the postgres DB server of {0} in {1}",new Object[]{pgHome.getAbsolutePath(),dbParams.getPort()});
                                
                                String startPgsqlPath = serverHome.getAbsolutePath()+File.separator+"bin"+File.separator+"startPgSQL"+(preCheckHandler.isWindows() ? ".bat" : ".sh");
                                
                                List<String> commandList = new ArrayList<String>();
                                String quote ="";
                                // On Windows the script runs through cmd /c, and the pieces are
                                // quoted so paths with spaces stay single arguments.
                                if (!preCheckHandler.isWindows()) {
                                        commandList.add("sh");
                                } else {
                                        commandList.add(FileConstants.WIN_SYS_ROOT+"cmd");
                                        commandList.add("/c");
                                        quote ="\"";
                                }
                                // The doubled leading quote pairs with the quote after the port.
                                // For a port P the joined line reads ""...startPgSQL.bat"
                                // "...pgsql" P", and cmd /c strips that outer pair, leaving each
                                // path quoted on its own. With sh, quote is empty and the
                                // arguments are passed bare.
                                commandList.add(quote + quote + startPgsqlPath + quote);
                                commandList.add(quote + pgHome.getAbsolutePath() + quote);
                                commandList.add(String.valueOf(dbParams.getPort())+quote);
                                String[] cmdArr = new String[commandList.size()];
                                cmdArr = commandList.toArray(cmdArr);
                                PureServerUtils.getDatabaseParams();
                                for (int i=1;i<=pbRetryCount;i++) {
                                
                                        try{
                                        LOGGER.log(Level.INFO, "PgsqlConnectionChecks.startDBServer() : process attempt :: "+i+" / "+pbRetryCount);
                                            Properties result = OpmCommonUtil.getInstance().executeCommand(cmdArr);
                                        LOGGER.log(Level.INFO,"PgsqlConnectionChecks.startDBServer() result ::: {0}",result.getProperty("output"));
                                            return true;
                                        }
                                        catch(IOException e) {
                                                // Only the final IOException leaves the loop; the
                                                // outer catch receives it, so callers see false
                                                // rather than an exception.
                                                if(i == pbRetryCount) {
                                                        LOGGER.log(Level.SEVERE, "PgsqlConnectionChecks.startDBServer() : IOException occured on final attempt. Hence going to throw exception");
                                                        throw e;
                                                }
                                                else {
                                                        LOGGER.log(Level.SEVERE, "PgsqlConnectionChecks.startDBServer() : IOException occured while processing. Going to retry after 2 seconds...");
                                                        e.printStackTrace();
                                                        LOGGER.log(Level.INFO, "PgsqlConnectionChecks.startDBServer() : Waiting for 2 seconds...");
                                                        try {
                                                                // An interrupt during the pause is printed, and the
                                                                // next attempt starts at once.
                                                                Thread.sleep(2000);
                                                        } catch (InterruptedException e1) {
                                                                e1.printStackTrace();
                                                        }
                                                }
                                        }
                                }
                            }
                            catch(Exception e) {
                                e.printStackTrace();
                                    LOGGER.log(Level.SEVERE, "PgsqlConnectionChecks.startDBServer() : Error occurred returning false hence");
                                return false;
                            }
                        return false;
		}
		
		/**
		 * Mirrors startDBServer with bin/stopPgSQL and only the pgsql directory as argument. A
		 * successful call ends the loop with break. Every failure, including the last IOException
		 * rethrown below, is logged in the outer catch and never reported to the caller.
		 */
		private void stopDBServer() {
                        try {
                                File serverHome = new File(System.getProperty("server.dir"));

                                File pgHome = new File( serverHome.getAbsolutePath()+File.separator+"pgsql");
                                LOGGER.log(Level.INFO, "PgsqlConnectionChecks.stopDBServer() :: Stopping the postgres DB server of {0}", pgHome.getAbsolutePath());

                                String stopPgsqlPath = serverHome.getAbsolutePath()+File.separator+"bin"+File.separator+"stopPgSQL"+(preCheckHandler.isWindows() ? ".bat" : ".sh");

                                List<String> commandList = new ArrayList<String>();
                                String quote ="";
                                if (!preCheckHandler.isWindows()) {
                                        commandList.add("sh");
                                } else {
                                        commandList.add(FileConstants.WIN_SYS_ROOT+"cmd");
                                        commandList.add("/c");
                                        quote ="\"";
                                }
                                commandList.add(quote + quote + stopPgsqlPath + quote);
                                // Here the closing outer quote sits after the pgsql path because
                                // it is the last argument. The joined line reads
                                // ""...stopPgSQL.bat" "...pgsql"", which cmd /c unwraps the same
                                // way as in startDBServer.
                                commandList.add(quote + pgHome.getAbsolutePath() + quote+ quote);
                                String[] cmdArr = new String[commandList.size()];
                                cmdArr = commandList.toArray(cmdArr);
                                PureServerUtils.getDatabaseParams();
                                for (int i=1;i<=pbRetryCount;i++) {
                                        try{
                                                LOGGER.log(Level.INFO, "PgsqlConnectionChecks.stopDBServer() : process attempt :: "+i+" / "+pbRetryCount);
                                            Properties result = OpmCommonUtil.getInstance().executeCommand(cmdArr);
                                            LOGGER.log(Level.INFO,"PgsqlConnectionChecks.stopDBServer() result ::: {0}",result.getProperty("output"));
                                                break;
                                                }
                                                catch(IOException e) {
                                                        if(i == pbRetryCount) {
                                                                LOGGER.log(Level.INFO, "PgsqlConnectionChecks.stopDBServer() : IOException occured on final attempt. Hence going to throw exception");
                                                                throw e;
                                                        }
                                                        else {
                                                                LOGGER.log(Level.INFO, "PgsqlConnectionChecks.stopDBServer() : IOException occured while processing. Going to retry after 2 seconds...");
                                                                e.printStackTrace();
                                                                LOGGER.log(Level.INFO, "PgsqlConnectionChecks.stopDBServer() : Waiting for 2 seconds...");
                                                                try {
                                                                        Thread.sleep(2000);
                                                                } catch (InterruptedException e1) {
                                                                        e1.printStackTrace();
                                                                }
                                                        }
                                                }
                            }
                            }
                            catch(Exception e) {
                                e.printStackTrace();
                                LOGGER.log(Level.SEVERE, "PgsqlConnectionChecks.stopDBServer() : Error occurred while stopping DB.");
                            }
		}
	
		/**
		 * Builds the path of a process-identifier script inside the patch's PreInstall tree and
		 * hands it to the utility's stopDBServer. The path appends "PreInstall" directly, so
		 * getPatchDir() must already end with a separator.
		 */
		private void killPgsqlProcess() {
                        String postgresProcessIdentifier = preCheckHandler.getPatchDir()+"PreInstall"+File.separator+"conf"+File.separator+"OpManager"+File.separator+"application"+File.separator+"scripts"+
					File.separator+"postgres_process_identifier.vbs"; 
			
			exePpmUtil.stopDBServer(true, preCheckHandler.isWindows(), postgresProcessIdentifier);
		}
		
		/**
		 * Connects to the running server and calls stopDBServer when its reported version text
		 * differs, ignoring case, from getPGPatchVersion(); a matching version leaves the server
		 * running. If the connection fails, the method returns without stopping anything. A null
		 * product version also leaves the server running.
		 */
		private void stopRunningPgsqlIfNotMigrated() {
                        Connection con = null;
                        try {
                                con = DriverManager.getConnection(
                                                dbParams.getURL(), 
                                                dbParams.getUserName(), 
                                                dbParams.getPassword());
                                LOGGER.log(Level.INFO, "stopRunningPgsqlIfNotMigrated() Able to connect to Pgsql DB");
                            }
                            catch(Exception e) {
                                LOGGER.log(Level.SEVERE, "stopRunningPgsqlIfNotMigrated(). Connection error: skipping this.", e);
                                return;
                            }
                            try {
                                    DatabaseMetaData dbm = con.getMetaData();
                                    String postgresVersion = dbm.getDatabaseProductVersion();
                                    LOGGER.log(Level.INFO, "stopRunningPgsqlIfNotMigrated() :: Pgsql version ::: " + postgresVersion);
                                    
                                    String pgsqlPatchVersion = ITOMPostgresDBAdapter.getPGPatchVersion();
                                    LOGGER.log(Level.INFO, "stopRunningPgsqlIfNotMigrated() :: Pgsql patch version ::: " + pgsqlPatchVersion);
                                    // The comparison is on exact text, not version order, so a
                                    // server reporting any different version, higher or lower, is
                                    // stopped.
                                    if(postgresVersion != null && !(pgsqlPatchVersion.equalsIgnoreCase(postgresVersion))) {
                                    
                                            LOGGER.log(Level.INFO, "stopRunningPgsqlIfNotMigrated() :: PGSQL is not migrated yet so going to stop running pgsql");
                                            stopDBServer();
                                            LOGGER.log(Level.INFO, "stopRunningPgsqlIfNotMigrated() :: Stopped running pgsql");
                                    }
                                    else {
                                            LOGGER.log(Level.INFO, "stopRunningPgsqlIfNotMigrated() :: Pgsql might have been migrated already hence proceeding with existing connection.");
                                    }
                            }
                            catch(Exception e) {
                                LOGGER.log(Level.SEVERE, "stopRunningPgsqlIfNotMigrated() :: Error occurred.");
                                e.printStackTrace();
                            }
                            finally {
                                    // The connection is closed after stopDBServer may already have
                                    // run; close errors are only printed.
                                    try {
                                            if(con != null) {
                                                    con.close();
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                            }
		}
    
		/**
		 * Tests the remote database's version in two steps. Failing the base compatibility test
		 * blocks the upgrade outright with a migration message. Passing it but failing the test
		 * against getPGPatchVersion() asks the user whether to continue. Connection or metadata
		 * errors also fail the check, with the connection message.
		 */
		private boolean isCompatibleRemotePGVersion(){
                        String expectedPGVersion = ITOMPostgresDBAdapter.getPGPatchVersion();
                        LOGGER.log(Level.INFO, "isCompatibleRemotePGVersion() :: expectedPGVersion :: {0}",expectedPGVersion);
                        
                        if(isStartDBServer) {
                                LOGGER.log(Level.INFO, "isCompatibleRemotePGVersion() :: Skipping Remote PG Version Checks.");
                                return true;
                        }
                        Connection con = null;
                        try {
                                con = DriverManager.getConnection(dbParams.getURL(), dbParams.getUserName(), dbParams.getPassword());
                                DatabaseMetaData dbm = con.getMetaData();
                                boolean isPGVersionMatchingBase = ITOMPostgresDBAdapter.isCompatiblePGVersion(dbm);
                                
                                LOGGER.log(Level.INFO, "isCompatibleRemotePGVersion() :: isPGVersionMatchingBase :: {0}",isPGVersionMatchingBase);
                                
                                if (!isPGVersionMatchingBase) {
                                    // The message combines the build number, the expected version
                                    // and the version the server reports, read from the metadata
                                    // while the connection is still open.
                                    errorMessage = "For the current build number["+preCheckHandler.getCurrentBuildNumber()+"], the expected Remote PostgreSQL Version is "+
                                                            ITOMPostgresDBAdapter.getExpectedPGVersion()+". Please migrate the PostgreSQL version "+
                                                            dbm.getDatabaseProductVersion()+" to version "+
                                                            ITOMPostgresDBAdapter.getExpectedPGVersion()+" or above prior to the upgrade.\n"+
                                                            "Please contact our support team with the necessary logs in case of any queries.";
                                    return false;
                            }
                                
                            boolean isPGVersionMatchingPPM = ITOMPostgresDBAdapter.isCompatiblePGVersion(dbm, expectedPGVersion);
                            LOGGER.log(Level.INFO, "isCompatibleRemotePGVersion() :: isPGVersionMatchingPPM :: {0}",isPGVersionMatchingPPM);
                                if (!isPGVersionMatchingPPM){
                                    // The user's answer becomes the result; a refusal sets its own
                                    // errorMessage inside getConsentForRemotePGVersion.
                                    return getConsentForRemotePGVersion(dbm, expectedPGVersion);
                            }

                                return true;
                        }
                catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "isCompatibleRemotePGVersion() :: Exception occurred while trying to connect Remote PgSQL for version check ", e);
                        errorMessage = "Unable to connect the Remote PostgreSQL database.";
                                return false;
                            }
                        finally {
                                try {
                                        if(con != null) {
                                                con.close();
                                            }
                                    }
                        catch (Exception e) {
                                        LOGGER.log(Level.SEVERE, "isCompatibleRemotePGVersion() :: Exception occurred while trying to close connection ", e);
                                    }
                            }
                }
		
		/**
		 * Asks whether to continue with a remote server that fails the getPGPatchVersion() test.
		 * The dialog is used only when the system property "mode" is "true". Otherwise the notice
		 * is printed to the console and the run continues as if Yes were chosen.
		 */
		private boolean getConsentForRemotePGVersion(DatabaseMetaData dbm, String expectedPGVersion) {
			LOGGER
					.log(Level.INFO,
							"getConsentForRemotePGVersion() :: Going to get user consent for proceed with lower version of Remote PgSQL");

			boolean toProceed = false;
			Object[] options = { "Yes", "No" };
			// Starting at NO_OPTION means any exception while reading the version or showing the
			// dialog ends as a refusal.
			int n = JOptionPane.NO_OPTION;
			try {
				// This local shadows the field and holds only the notice text; the field is
				// written through this. further down.
				String errorMessage = "After a successful upgrade, the Remote PostgreSQL version " + dbm.getDatabaseProductVersion() + " needs to be migrated" + " to version " + expectedPGVersion
						+ " or above, prior to the next product start-up.";
				if (Boolean.getBoolean("mode")) {
					// With options {Yes, No}, showOptionDialog returns the chosen index. Yes gives
					// 0, which equals YES_OPTION. No gives 1, and closing the window gives
					// CLOSED_OPTION (-1); both count as a refusal.
					n = JOptionPane
							.showOptionDialog(
									null,
									errorMessage + "\nDo you wish to continue?",
									"Incompatible Remote PostgreSQL Version",
									JOptionPane.DEFAULT_OPTION,
									JOptionPane.WARNING_MESSAGE, null,
									options, options[0]);
				} else {
					ConsoleOut.println("\n" + errorMessage);
					n = JOptionPane.YES_OPTION;
					LOGGER
							.log(
									Level.INFO,
									"getConsentForRemotePGVersion() :: Setting user consent to proceed with current Remote PgSQL version, n :: {0} as the current is of console mode upgrade",
									n);
				}
			} catch (Exception e) {
				LOGGER
						.log(Level.SEVERE,
								"getConsentForRemotePGVersion() :: Exception occurred while trying to get user option ",
								e);
			}

			toProceed = n == JOptionPane.YES_OPTION;
			LOGGER
					.log(
							Level.INFO,
							"getConsentForRemotePGVersion() :: User consent to proceed with current Remote PgSQL version, n :: {0}, toProceed :: {1}",
							new Object[] { n, toProceed });

			// Only a refusal sets the failure message that invoke passes to setExitInfo.
			if(!toProceed) {
				this.errorMessage = "Please plan for the Remote PostgreSQL migration and retry to upgrade. Please contact our support team with the logs in case of any queries.";
			}

			return toProceed;
        }
  
	/**
	 * Nothing is undone here; checkForRecoveryMode already calls stopDBServer on the server it
	 * starts.
	 */
	@Override
        public void preExit() {
        
        }
	
}
