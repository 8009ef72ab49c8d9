/*
 * Runs an upgrade's pre-checks in phases, showing progress and stopping on the first check that
 * reports an error. Each phase builds a list of PPMPreChecks objects and passes it to doChecks,
 * which calls preInvoke and invoke on each one and then reads its error message and exit flag. The
 * checks get this same handler through getInstance, so they share its cached settings (home and
 * patch folders, database properties, build number) and its database start and stop. JVM system
 * properties carry state between phases: dbInitialized guards starting and stopping the database,
 * and ppmPatchDir and basePGVersion are published for later steps. The patch properties must be
 * set through setPatchProps before any phase that reads them.
 */
package com.adventnet.me.opmanager.operations.server.ppm.checks;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.opmanager.operations.util.PostInvocationUtil;
import com.adventnet.me.opmanager.server.util.ExePpmCommonUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.opm.util.DBParamsParser;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.UpdateManagerUtil;
import com.adventnet.tools.update.installer.ConsoleOut;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

/**
 * This class is used to perform all pre-installation/pre-upgrade checks. 
 * 
 *
 */
public class PPMPreCheckHandler {

	/**
	 * Holds the single shared instance; the field is public, so code outside this class can assign
	 * it as well as getInstance.
	 */
	public static PPMPreCheckHandler ppmCheckHandler = null ;
	private final static Logger LOGGER = Logger.getLogger(PPMPreCheckHandler.class.getName());
	private Properties patchProps = null ;
	private String patchDir = null ;
	private boolean isWindows = false ;
	/**
	 * A value of -1 means the build number has not been read yet; getCurrentBuildNumber replaces
	 * it on first use.
	 */
	private int currentBuildNumber = -1;
	private String homeDir = null ;
	private String databaseName = null ;
	private DBParamsParser dbParams = null ;
	/**
	 * Besides caching the connection properties, null here tells isPgsql that the database type
	 * has not yet been worked out.
	 */
	private Properties dbProps = null ;
	private boolean isPgsql = false ;

	protected static final String DEFAULT_PROGRESS_MSG = "Validating PPM compatibility. This may take some time.";

	protected static final String DEFAULT_STATUS_MSG = "Validating requirements";

	
	/**
	 * Method used to get singleton instance of this class.
	 * 
	 * @return
	 */
	public static synchronized PPMPreCheckHandler getInstance(){
		// Synchronized lazy creation, so threads calling at the same time still get one handler
		// shared by every check.
		if(ppmCheckHandler == null){
			ppmCheckHandler = new PPMPreCheckHandler();
		}
		return ppmCheckHandler;
	}

	/**
	 * Default constructor to initialize all the mandatory fields and objects.
	 */
	protected PPMPreCheckHandler(){
		// Matches "windows" anywhere in os.name, case-insensitively and with an English locale, so
		// "Windows Server" counts as Windows.
		setWindows(System.getProperty("os.name").trim().toLowerCase(Locale.ENGLISH).indexOf("windows") >= 0);
	}

	/**
	 * Method used to perform pre-checks to be done for all the selected PPM's
	 * 
	 * @throws Exception
	 */
	public void doBuildNumberCheck() throws Exception {
		LOGGER.log(Level.INFO, "Entering PPMPreCheckHandler.doBuildNumberCheck");
		// The fixed percentage shown on entry is replaced by per-check values as soon as doChecks
		// starts.
		showProgress(DEFAULT_PROGRESS_MSG,null,20);
		List<PPMPreChecks> ppmChecks = new ArrayList<PPMPreChecks>();
		ppmChecks.add(new BuildNumberChecks());
		doChecks(ppmChecks);
	}
	
	/**
	 * Method used to perform pre-checks to be done for all the selected PPM's
	 * 
	 * @throws Exception
	 */
	public void doInitialChecks() throws Exception {
		LOGGER.log(Level.INFO, "PPMPreCheckHandler.doInitialChecks() ::  Going to do PPM Pre initial Checks");
		// Published before the checks run, so they can read the patch folder from the system
		// properties; this needs the patch properties to be set already.
		System.setProperty("ppmPatchDir", getPatchDir());
		LOGGER.log(Level.INFO, "Entering PPMPreCheckHandler.doInitialChecks");
		
		showProgress(DEFAULT_PROGRESS_MSG,null,30);
		List<PPMPreChecks> ppmChecks = new ArrayList<PPMPreChecks>();
		ppmChecks.add(new SystemChecks());
		ppmChecks.add(new JreChecks());
		ppmChecks.add(new PatchChecks());
		ppmChecks.add(new LicenseChecks());
		ppmChecks.add(new QPMChecks());
		doChecks(ppmChecks);
		LOGGER.log(Level.INFO, "PPMPreCheckHandler.doInitialChecks() ::  Completed PPM Pre initial Checks");
	}
	
	/**
	 * Method used to perform pre-checks to be done for all the selected PPM's
	 * 
	 * @throws Exception
	 */
	public void doPreMickeyInitDBChecks() throws Exception {
		LOGGER.log(Level.INFO, "PPMPreCheckHandler.doPreMickeyInitDBChecks() ::  Going to do PPM [Pre mickey intialization] DB related Pre initial Checks");
		showProgress(DEFAULT_PROGRESS_MSG,null,60);
		// Persistence configuration and database parameters are loaded here, before the database
		// checks in this list run.
		PersistenceInitializer.loadPersistenceConfigurations();
		PersistenceInitializer.loadDBParams();
		List<PPMPreChecks> ppmDbChecks = new ArrayList<PPMPreChecks>();
		ppmDbChecks.add(new PgsqlConnectionChecks());
		ppmDbChecks.add(new MssqlDBChecks());
		doChecks(ppmDbChecks);
		LOGGER.log(Level.INFO, "PPMPreCheckHandler.doPreMickeyInitDBChecks() ::  Completed [Pre mickey intialization] DB related Pre initial Checks");
	}
	
	/**
	 * Method used to perform pre-checks to be done for all the selected PPM's
	 * 
	 * @throws Exception
	 */
	public void doPostMickeyInitDBChecks() throws Exception {
		LOGGER.log(Level.INFO, "PPMPreCheckHandler.doPostMickeyInitDBChecks() ::  Going to do PPM [Post mickey intialization] DB related checks");
		showProgress(DEFAULT_PROGRESS_MSG,null,90);
		// Starts the database and records the Postgres version first, because the checks below
		// need a live database.
		initMickey();
		List<PPMPreChecks> ppmDbChecks = new ArrayList<PPMPreChecks>();
		ppmDbChecks.add(new CommonDBChecks());
		ppmDbChecks.add(new MickeyPgsqlDbChecks());
		ppmDbChecks.add(new MickeyMssqlDbChecks());
		ppmDbChecks.add(new FOSChecks());
		doChecks(ppmDbChecks);
		// Reached only if no check stopped the run, since a check with its exit flag set ends the
		// JVM inside doChecks.
		updateServerStatus(3);
		LOGGER.log(Level.INFO, "PPMPreCheckHandler.doPostMickeyInitDBChecks() ::  Completed [Post mickey intialization] DB related checks");
	}
	
	/**
	 * Method used to perform pre check validations.
	 * 
	 * @param checks
	 * @throws Exception
	 */
	protected boolean doChecks(List<PPMPreChecks> checks) throws Exception {
		LOGGER.log(Level.INFO,"  PPMPreCheckHandler.doChecks() ");
		// Spreads 100 percent evenly over the checks; for 4 checks the step is 25, so progress
		// reads 25, 50, 75, 100. An empty list throws ArithmeticException from the division by
		// zero.
		int percentage = 100/checks.size();
		int counter = 1;
		for (PPMPreChecks check : checks) {
			showProgress(DEFAULT_PROGRESS_MSG,
					check.getProgressMsg()==null?DEFAULT_STATUS_MSG:check.getProgressMsg(),counter*percentage);
			// preInvoke runs before invoke so a check can do its own preparation first.
			check.preInvoke();
			check.invoke();
			LOGGER.log(Level.INFO, "[" + check.getClass().getSimpleName() + "]  PPM Pre check result : is exit PPM ? " + check.isExitPPM());
			// Any non-null error message ends the loop, whether or not the check asks to exit, so
			// the checks after it do not run.
			if(check.getErrorMessage() != null){
				showErrAndExit(check);
				// Reached only when the check's exit flag is false; otherwise showErrAndExit has
				// already ended the JVM.
				return true;
			}
			counter++;
		}
		return false;
	}

	/**
	 * Method used to show error message
	 * 
	 * @param check
	 * @throws Exception
	 */
	protected void showErrAndExit(PPMPreChecks check) throws Exception {
		showErrMsg(check.getErrorMessage());
		String ppmInProgressErrorMsg = "Another upgrade is in progress. Please try again after completing the previous upgrade.\nIf the issue persists, please contact our support team at product-support@vendor.example for further assistance.";
		if (check.isExitPPM()) {
			// The check's own clean-up runs first, then check.stopDB, which sets server status 3
			// and stops the database through this handler.
			check.preExit();
			check.stopDB();
			// For the "another upgrade is in progress" message the progress file is left alone, so
			// the marker of the upgrade already running stays in place. The match ignores case.
			if(!(ppmInProgressErrorMsg.equalsIgnoreCase(check.getErrorMessage()))) {
				ExePpmCommonUtil.getInstance().checkAndDeleteProgressFile();
			}
			System.exit(-1);
		}
	}

	/**
	 * Method used to show error message
	 * 
	 * @param errorMessage
	 */
	protected void showErrMsg(String errorMessage) {
		LOGGER.log(Level.INFO, "Error message :: " + errorMessage);
		// Chooses a dialog or console output from the "mode" entry in the patch properties, which
		// defaults to "false". showProgress instead reads the "mode" system property.
		if("true".equals(getPatchProps().getProperty("mode", "false"))){
			JOptionPane.showMessageDialog(null, errorMessage, "Warning", JOptionPane.WARNING_MESSAGE);
		} else {
			ConsoleOut.println(errorMessage);
		}
	}

	/**
	 * Method used to do initialize mickey
	 * 
	 * @throws Exception
	 */
	private void initMickey() throws Exception {
		try {
			startDB();
			if(isPgsql()){
				String currentPGVersion = "";
				// When isStartDBServer is unset it counts as true, and the version is read from
				// the Postgres install under db.home. Otherwise it is read from the JDBC metadata
				// of a live connection.
				if (Boolean.valueOf(System.getProperty(
						"isStartDBServer", "true"))) {
					currentPGVersion = UpdateManagerUtil
							.getPostgresVersion(System
									.getProperty("db.home"));
					// Keeps everything from index 22 to the end of the returned string; a string
					// shorter than 22 characters makes substring throw, which is handled below.
					currentPGVersion = currentPGVersion
							.substring(22,
									currentPGVersion
											.length());
				} else {
					Connection connection = null;
					try {
						connection = RelationalAPI
								.getInstance().getConnection();
						DatabaseMetaData dbm = connection
								.getMetaData();
						currentPGVersion = dbm
								.getDatabaseProductVersion();
					} catch (Exception ex) {
						ex.printStackTrace();
						throw ex;
					} finally {

						try {
							if (connection != null) {
								// The connection is closed in finally so it is released even when
								// reading the metadata fails; an error while closing is only
								// printed.
								connection.close();
							}
						} catch (Exception exc) {
							exc.printStackTrace();
						}
					}
				}
				LOGGER.log(Level.INFO, "PPMPreCheckHandler.initMickey() ::  currentPGVersion :: "
						+ currentPGVersion);
				// Stored as a system property so later checks can read the Postgres version the
				// upgrade starts from.
				System.setProperty("basePGVersion", currentPGVersion);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,
					"PPMPreCheckHandler.initMickey() - Error occured.", e);
			// Any failure while starting the database or reading the version shows this message
			// and is rethrown, so the post-init phase stops before its checks.
			showErrMsg("Failed to initialize database. Please contact support@product.example.");
			throw e;
		}
	}

	/**
	 * Method used to load properties of specified file
	 * 
	 * @param fileName
	 * @return
	 */
	protected Properties loadProperties(String fileName) {
		File propsFile = new File(fileName);
		Properties props = new Properties();
		// A missing file gives an empty Properties object. A read error is logged, and whatever
		// loaded before it is returned.
		if (propsFile.exists()) {
			FileInputStream fs = null;
			try {
				fs = new FileInputStream(propsFile);
				props.load(fs);
			} catch (Exception exc) {
				LOGGER.log(Level.SEVERE, "PPMPreCheckHandler.loadProperties() :: Error occured.", exc);
			} finally {
				if (fs != null) {
					try {
						fs.close();
					} catch (java.lang.Exception e) {
						LOGGER.log(Level.SEVERE, "PPMPreCheckHandler.Stream close Error occured.", e);
					}
				}
			}
		}
		return props;
	}

	
	/**
	 * Method to get current OpManager build number
	 * 
	 * @return
	 */
	public int getCurrentBuildNumber() {
		if (currentBuildNumber == -1) {
			String aboutFile = getHomeDir() + File.separator + "html"
					+ File.separator + "About.properties";
			// Reads BUILD_NUMBER from html/About.properties under the home folder; a value of
			// 125000 gives 125000. A missing key or file passes null to parseInt, which throws
			// NumberFormatException.
			currentBuildNumber = Integer.parseInt(loadProperties(aboutFile)
					.getProperty("BUILD_NUMBER"));
		}
		return currentBuildNumber;
	}

	/**
	 * Method used to get db parameter value
	 * 
	 * @return
	 */
	protected DBParamsParser getDBParams() {
		// If parsing fails the field stays null and the method returns null, so the next call
		// tries to load the file again.
		if (dbParams == null) {
			try {
				dbParams = DBParamsParser.getInstance(new File(FileConstants.DBPARAMS_CONF));
			} catch (IOException exc) {
				LOGGER.log(Level.SEVERE, "PPMPreCheckHandler.getDBParams. Error occurred.", exc);
			}
		}
		return dbParams;
	}

	/**
	 * Method used load db properties
	 * 
	 * @return
	 */
	private Properties getDbProps() {
		if (dbProps == null) {
			PostInvocationUtil invocation = PostInvocationUtil.getInstance();
			dbProps = invocation.getDBConnectionProps(getHomeDir());
		}
		return dbProps;
	}

	/**
	 * Method used to check whether the product OpManager use postgres database
	 * 
	 * @return
	 */
	public boolean isPgsql() {
		// The flag is worked out only while dbProps is still unloaded, and that call loads it;
		// once dbProps has been set by any path, the stored field is returned as it is.
		if (dbProps == null) {
			isPgsql = "POSTGRESQL".equalsIgnoreCase(getDbProps().getProperty(
					"dbName"));
		}
		return isPgsql;
	}

	/**
	 * Method to get product databaseName
	 * 
	 * @return
	 */
	protected String getDatabaseName() {
		// Both branches read the same databaseName key from the connection properties. A missing
		// key leaves the field null, so it is read again on each call.
		if (databaseName == null) {
			if(dbProps==null)
			{
			 databaseName = getDbProps().getProperty(
					"databaseName");
			}
			else
			{
				databaseName=dbProps.getProperty("databaseName");
			}
		}
		return databaseName;
	}

	/**
	 * Method to startDB
	 * 
	 * @throws Exception
	 */
	protected void startDB() throws Exception {
		LOGGER.log(Level.INFO, "PPMPreCheckHandler.startDB(). dbInitialized :: " + isDbInitialized());
		// The dbInitialized system property stops a second start across phases and instances; it
		// is set only after initialization succeeds.
		if (!isDbInitialized()) {
			try {
				System.setProperty("skipOpmPreProcessor", "true");
				UpdateManagerUtil.initializeForInstall(getPatchProps());
				System.setProperty("dbInitialized", "true");
			} catch (Exception exc) {
				// On failure the skip flag set just above is cleared again, so no half-set state
				// is left behind.
				System.clearProperty("skipOpmPreProcessor");
				LOGGER.log(Level.SEVERE, "PPMPreCheckHandler.startDB(). Error occurred.", exc);
				throw exc;
			}
		}
	}

	/**
	 * Method to stopDB
	 */
	protected void stopDB() {
		LOGGER.log(Level.INFO, "PPMPreCheckHandler.stopDB(). dbInitialized :: " + isDbInitialized());
		// Does nothing unless startDB succeeded earlier. On success both system properties are
		// cleared, so a later startDB would start the database again; a stop failure is logged and
		// swallowed.
		if (isDbInitialized()) {
			try {
				PersistenceInitializer.stopDB();
				System.clearProperty("skipOpmPreProcessor");
				System.clearProperty("dbInitialized");
				LOGGER.log(Level.INFO, "PPMPreCheckHandler.stopDB() success..!!");
			} catch (Exception exc) {
				LOGGER.log(Level.SEVERE, "PPMPreCheckHandler.stopDB(). Error occurred.", exc);
			}
		}
	}

	/**
	 * Method used to update server status
	 * 
	 * @param status
	 */
	protected void updateServerStatus(int status) {
		LOGGER.log(Level.INFO, "PPMPreCheckHandler.updateServerStatus(). dbInitialized :: " + isDbInitialized());
		// Status updates need a started database, so without one this only logs. Update errors are
		// logged and do not stop the caller.
		if (isDbInitialized()) {
			try {
				LOGGER.info("PPMPreCheckHandler.updateServerStatus() :: Going to update status to [" + status + "]");
				UpdateManagerUtil.updateStatus(status);
				LOGGER.info("PPMPreCheckHandler.updateServerStatus() :: Updated status to [" + status + "]");
			} catch (Exception exc) {
				LOGGER.log(Level.SEVERE, "PPMPreCheckHandler.updateServerStatus() : Error occurred.", exc);
			}
		}
	}

	private boolean isDbInitialized () {
		return "true".equals(System.getProperty("dbInitialized", "false"));
	}	
	
	/**
	 * Method used to show user options for configuration backup and proceed the upgrade based on user choice
	 * This is for OpManager only.
	 * 
	 */
	public void backupConfirmation() {
		boolean isCentral = false;
		String proName = System.getProperty("proType");
		LOGGER.log(Level.INFO,"backupConfirmation() LicenseType ::::{0}",proName);
		// A server counts as central only when the license type is Enterprise and its configured
		// serverRole equals the exact class name below.
		if("Enterprise".equalsIgnoreCase(proName)) {
			Properties prp = NmsUtil.loadInterfacesList();
			String serverRoleImpl = prp.getProperty("serverRole");
			if("com.me.opmanager.extranet.remote.operations.server.noc.InitializeCentral".equals(serverRoleImpl)) {
				isCentral = true;
			}
		}

		// The prompt appears only when the "mode" system property is "true"; otherwise the method
		// returns without asking.
		if(Boolean.getBoolean("mode")) {
		            backupConfirmationGUIMode(isCentral);
				}
					}		
	/**
	 * Shows a three-choice dialog with "--None--" preselected, and only "Yes" (ignoring case) lets
	 * the upgrade go on. "--None--", "No" and closing the dialog (null) all print the backup
	 * notice, delete the progress file and end the JVM with -1. The central variant of each
	 * message also mentions the probes.
	 */
	private void backupConfirmationGUIMode(boolean isCentral) {
		final String errorMessage = "We strongly recommend backing up your configurations before upgrade.\nIf you do not backup, you may lose your configurations.\nTo perform the backup operation, go to <OPM_HOME>/bin/backup and run BackupDB.sh/bat.";
		final String popUpMessage = "We strongly recommend backing up your configurations before upgrade.\nTo perform the backup operation, go to <OPM_HOME>/bin/backup and run BackupDB.sh/bat.\n\n<html><font color=#ff0000> Warning: Failure to backup configurations can result in permanent loss of data.</font></html>\n\nSelect Yes if you have taken the backup and wish to proceed.\nSelect No or Cancel if you wish to abort and take the backup.\n\n";
		final String centralErrorMessage = "We strongly recommend backing up your configurations for central and all the probes before upgrade.\nIf you do not backup, you may lose your configurations.\nTo perform the backup operation, go to <OPM_HOME>/bin/backup and run BackupDB.sh/bat.";
		final String centralpopUpMessage = "We strongly recommend backing up your configurations for central and all the probes before upgrade.\nTo perform the backup operation, go to <OPM_HOME>/bin/backup and run BackupDB.sh/bat.\n\n<html><font color=#ff0000> Warning: Failure to backup configurations can result in permanent loss of data.</font></html>\n\nSelect Yes if you have taken the backup and wish to proceed.\nSelect No or Cancel if you wish to abort and take the backup\n\n";
		final String[] choices = new String[] {"--None--", "Yes", "No"};
		String retVal = (String) JOptionPane.showInputDialog(null, isCentral?centralpopUpMessage:popUpMessage,
				"Configuration backup confirmation", JOptionPane.QUESTION_MESSAGE, null, choices,
				choices[0]);
	                                if (retVal != null && "yes".equalsIgnoreCase(retVal)) {
			LOGGER.log(Level.INFO,"configuration backup option from user :: "+retVal);
	                                } else {
	                                ConsoleOut.println("");
	                                if(isCentral) {
				 ConsoleOut.println(centralErrorMessage);
	                                } else {
				 ConsoleOut.println(errorMessage);
						}
	                                ExePpmCommonUtil.getInstance().checkAndDeleteProgressFile();
	                                System.exit(-1);
	                                }
	        }

	protected String getHomeDir() {
		if (homeDir == null) {
			// Read once from server.home and cached; if the property is unset, the field stays
			// null and is read again on each call.
			homeDir = System.getProperty("server.home");
		}
		return homeDir;
	}

	/**
	 * Method used to get patchProps
	 * 
	 * @return
	 */
	protected Properties getPatchProps() {
		return patchProps;
	}

	/**
	 * Method used to set patchProps
	 */
	public void setPatchProps(Properties patchProps) {
		this.patchProps = patchProps;
	}

	/**
	 * Method to get patch directory including pppm folder
	 * 
	 * @return
	 */
	protected String getPatchDir() {
		if (patchDir == null) {
			Properties patchProps = getPatchProps();
			// Built as home/Patch/<patchversion>/<context>/ with a trailing separator; with
			// patchversion "A" and context "B" it ends in Patch/A/B/. This throws
			// NullPointerException if setPatchProps has not been called.
			patchDir = System.getProperty("server.home") + File.separator
					+ "Patch" + File.separator
					+ patchProps.getProperty("patchversion") + File.separator
					+ patchProps.getProperty("context") + File.separator;
		}
		return patchDir;
	}

	/**
	 * Method to check operational system whether windows or not
	 * 
	 * @return
	 */
	protected boolean isWindows() {
		return isWindows;
	}

	/**
	 * Method to set operational system whether windows or not
	 */
	private void setWindows(boolean isWindows) {
		this.isWindows = isWindows;
	}

	
	public void showProgress(String onGoingProcess, String currentStatus, int percent) {
				// A null status falls back to the default text. The "mode" system property then
				// picks the install UI progress or the console progress.
				currentStatus= currentStatus==null? DEFAULT_STATUS_MSG:currentStatus;
		if(Boolean.getBoolean("mode")) {
			com.adventnet.tools.update.UpdateManagerUtil.updateInstallUIProgress(percent, currentStatus, onGoingProcess);
		} else {
			com.adventnet.tools.update.UpdateManagerUtil.updateProgress(percent, currentStatus, onGoingProcess);
		}
	}
	
    /**
     * Method used to check Linux machine architecture
     * 
     * @return
     */	protected boolean isLinux64BitArch(){
   		 // Runs "uname -m" and treats any output containing "64" as 64-bit: "x86_64" and "aarch64"
   		 // give true, "i686" gives false. Any failure to start or read the command also gives
   		 // false.
   		 LOGGER.log(Level.INFO,"PPMPreCheckHandler.isLinux64BitArch() :: Going to fetch linux machine architecture");
		 Process p = null;
		 BufferedReader reader = null;
		 List<String> cmd = new ArrayList<String>();
		 cmd.add("uname");
		 cmd.add("-m");
		 ProcessBuilder pb = new ProcessBuilder(cmd);
    	try{
    	p = pb.start();
    	reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
    	String line;
       	String output = "";
            
		while(( line= reader.readLine()) != null)
		{
			// Output lines are joined with spaces, so the match works even if the result spans
			// several lines.
			output = output + line + " ";
		}
    	LOGGER.log(Level.INFO,"PPMPreCheckHandler.isLinux64BitArch() :: Command line output :: {0}",output);
    	return output.contains("64");
    	}catch(Exception e ){
    		LOGGER.log(Level.SEVERE,"Exception occured while trying to fetch linux machine architecture ",e);
    		return false;
    	}finally{
    		if(p != null){
    			// The process is destroyed and the reader closed in finally, on both the success
    			// and the failure paths.
    			p.destroy();
    		}
    		try
    		{
    			if(reader != null)
    		{
    		reader.close();
    		}
    		}
    		catch(Exception e1)
    		{
    			 LOGGER.log(Level.SEVERE,"Exception occured while trying to close the BufferedReader ",e1);
    		}
    	}
    }
}
