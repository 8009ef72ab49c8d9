/*
 * Runs a fixed sequence of pre-upgrade database checks and stops at the first one that fails,
 * storing its user-facing text in errorMessage. preInvoke first writes the isAllowDBChanges system
 * property from the BuildDetails table, and several later checks read that property through
 * Boolean.getBoolean. invoke runs the checks in order and passes errorMessage to setExitInfo when
 * one fails. isPrevUpgradeSuccess also fills the previous-upgrade fields that ppmErrExists and the
 * messages read, and writes a report of recent upgrades and their audit rows to the logs folder.
 * rmmBuildNumberCheck only warns through a dialog and never blocks the upgrade.
 */
package com.adventnet.me.opmanager.operations.server.ppm.checks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.util.LicenseUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.opmeenfa.util.OPMEENFAConstants;
import com.adventnet.opmeenfa.util.ProbeDataMigrationUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.awt.Desktop;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * A precheck whose checks share instance state, so one instance holds the results of a single run;
 * the fields below are filled as a side effect of the checks and read by later checks.
 */
public class CommonDBChecks extends PPMPreChecks {
    private static final Logger LOGGER = Logger.getLogger(CommonDBChecks.class.getName());
    /**
     * Holds the message of the check that failed last; each failing check overwrites it just
     * before returning its failing result, and invoke reads it right after.
     */
    private String errorMessage = null;
    /**
     * Set only by isPrevUpgradeSuccess from the newest InstalledPatchDetails row; stays null when
     * that table is empty or the query fails, which ppmErrExists treats as "no failed upgrade to
     * describe".
     */
    private String previousUpgradeStatus = null;
    /**
     * The -1 defaults survive into the error texts if the query throws before these are assigned,
     * e.g. "[-1] to [-1] applied at null".
     */
    private long prevPPMBuildNumber = -1;
    private long prevBuildNumber = -1;
    private Object appliedTime = null;

    @Override
    protected String getProgressMsg() {
        return "Checking database compatibility";
    }

    @Override
    protected void preInvoke() {
    	// Must run before invoke: it sets the isAllowDBChanges property that isBuildNumberMismatch
    	// and the migration checks read; an unset property reads as false, so those checks skip.
    	setIsAllowDBChangesInSysProps();
    }

    @Override
    protected void invoke() throws Exception {
        // Order matters: each check returns straight after setExitInfo, so the first failure
        // decides the message and the later checks, including any queries they run, are not
        // executed.
        if (isBuildNumberMismatch()) {
            setExitInfo(errorMessage, true);
            return;
        }
    	if (!isPrevUpgradeSuccess()) {
            setExitInfo(errorMessage, true);
            return;
        }
        // ppmErrExists reads previousUpgradeStatus and the build numbers, so it must follow
        // isPrevUpgradeSuccess, which assigns them.
        if (ppmErrExists()) {
            setExitInfo(errorMessage, true);
            return;
        }
        if (isYetToUpgradePrimary()) {
            setExitInfo(errorMessage, true);
            return;
        }
        if (isAdminUserMissing()) {
            setExitInfo(errorMessage, true);
            return;
        }
        // Warning only: it may show a modal dialog but returns nothing, so the upgrade continues
        // whatever it finds.
        rmmBuildNumberCheck();
        
        // The next four checks are true-means-pass or true-means-fail in turn; note the negation
        // differs between them, and each returns its passing value when its build, database or
        // role conditions do not apply.
        if(!isHistoricalMigrationCompleted()) {
        	setExitInfo(errorMessage, true);
        	return;
        }
        
        if(isHistoricalMigrationFailed()) {
        	setExitInfo(errorMessage, true);
        	return;
        }
        
        if(!isPgMigrationInProbeCompleted()) {
        	setExitInfo(errorMessage, true);
        	return;
        }
        
        if(!isNFAAddonMigrationCompletedInOPMEE()) {
        	setExitInfo(errorMessage, true);
        	return;
        }
    }

	/**
	 * Reads the newest InstalledPatchDetails row and fails when its STATUS is anything other than
	 * "SUCCESS" (case ignored). An empty table or a query exception leaves the result true, so
	 * only a row with a different status blocks the upgrade.
	 */
	private boolean isPrevUpgradeSuccess() throws Exception {
        boolean prevUpgradeSuccess = true;
        try { 
            SelectQuery selectQuery = new SelectQueryImpl(new Table("InstalledPatchDetails"));
            selectQuery.addSelectColumn(new Column("InstalledPatchDetails", "*"));
            // Descending ID order makes the first row returned by getRow the most recent upgrade
            // record, and the same order makes getUpgradeDBInfo list the newest entries first.
            selectQuery.addSortColumn(new SortColumn("InstalledPatchDetails", "ID", false));
            DataObject dObject = DataAccess.get(selectQuery);
            if (!dObject.isEmpty()) {
                Row row = dObject.getRow("InstalledPatchDetails");
                // These casts assume ID, BUILD_NUMBER and PPM_BUILD_NUMBER come back as Long; a
                // different type throws ClassCastException, which the catch below logs, leaving
                // the result true.
                long buildId = (Long) row.get("ID");
                prevBuildNumber = (Long) row.get("BUILD_NUMBER");
                prevPPMBuildNumber = (Long) row.get("PPM_BUILD_NUMBER");
                String serverMode = (String) row.get("SERVERMODE");
                previousUpgradeStatus = (String) row.get("STATUS");
                appliedTime = row.get("APPLIED_DATE");
                LOGGER.info("Status of previous upgrade from build :" + prevBuildNumber + " to build :" + prevPPMBuildNumber + " in the " + serverMode + " server with buildId :" + buildId + " is :" + previousUpgradeStatus + " :: appliedTime :: " +appliedTime);
                // A null STATUS also fails here, because equalsIgnoreCase on a non-null literal
                // returns false for null.
                if (!"SUCCESS".equalsIgnoreCase(previousUpgradeStatus)) {
                    prevUpgradeSuccess = false;
                }
                // The report is written whether or not the status is SUCCESS, using the same
                // DataObject so no second InstalledPatchDetails query is needed.
                getUpgradeDBInfo(dObject);
            } else {
                LOGGER.info("No entries found in InstalledPatchDetails table. Hence, isPrevUpgradeSuccess() skipped..");
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "isPrevUpgradeSuccess() : Error occurred. ", e);
        }
        // The message is built outside the try, so it uses whatever fields were assigned before
        // any exception.
        if (!prevUpgradeSuccess) {
            String prevUpgradeDetails = "["+ prevBuildNumber + "] to [" + prevPPMBuildNumber + "] applied at "+ appliedTime;
            errorMessage = "The previous upgrade " + prevUpgradeDetails + " was not successful.\nPlease contact support@vendor.example with the 'logs' folder in the OpManager directory for further assistance.";
            return false;
        }
        return true;
    }

    /**
     * Blocks the upgrade when a file named ppm.err exists in the Patch folder under the install
     * root. Any other exception is logged and the check passes.
     */
    private boolean ppmErrExists() {
        try {
            File ppmErrFile = new File(PureUtils.rootDir + File.separator+"Patch"+File.separator+"ppm.err");
            String prevUpgradeDetails = "";
            // Details are filled in only for a known non-SUCCESS status; in invoke this runs after
            // isPrevUpgradeSuccess has passed, so it usually stays an empty string and the message
            // reads "The previous upgrade  was not successful".
            if (previousUpgradeStatus != null && !"SUCCESS".equalsIgnoreCase(previousUpgradeStatus)) {
                prevUpgradeDetails = "["+ prevBuildNumber + "] to [" + prevPPMBuildNumber + "] applied at "+ appliedTime;
            }
            LOGGER.log(Level.INFO, "ppmErrExists() :: ppmErrFile file exists ? " + ppmErrFile.exists() + " :: previousUpgradeStatus :: "+ previousUpgradeStatus + " :: prevUpgradeDetails :: "+  prevUpgradeDetails);
            if(!ppmErrFile.exists()) {
                return false;
            }
            // Falls back to the literal folder name when resolving the canonical path of the root
            // dir throws; the catch is empty so the message still gets built.
            String installationDirName = "OpManager";
            try {
                 installationDirName = new File(PureUtils.rootDir).getCanonicalFile().getName();
           	   } catch (Exception e) { }
            errorMessage = "The previous upgrade " + prevUpgradeDetails + " was not successful.\nPlease restore both the database and "+installationDirName+" folder backup which was taken prior to previous upgrade.\nIf issue persist, Please contact support@vendor.example with the zip of 'logs' folder";
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "ppmErrExists() : Error occurred. ", e);
        }
        return false;
    }

    /**
     * Only runs when isAllowDBChanges is true, that is, when the database build is not ahead of
     * the installed build; the comparison is then exact, so any difference between the two blocks
     * the upgrade.
     */
    private boolean isBuildNumberMismatch() {
        if (!Boolean.getBoolean("isAllowDBChanges")) {
    		return false;
    	}
    	try {
            SelectQuery selectQuery = new SelectQueryImpl(new Table("BuildDetails"));
            selectQuery.addSelectColumn(new Column("BuildDetails", "*"));
            DataObject dObject = DataAccess.get(selectQuery);
            if (dObject.isEmpty()) {
                return false;
            }
            Row row = dObject.getRow("BuildDetails");
            // Both sides are turned into strings before comparing. For example, a stored 126300
            // and a file build of 126300 match and the check passes, while 126200 against 126300
            // sets the message and returns true.
            String buildNoInBuildDetails = String.valueOf(row.get("CURRENT_BUILD_VERSION"));
            LOGGER.info("CommonDBChecks :: Build Number in BuildDetails table :: " + " " + buildNoInBuildDetails);
            LOGGER.info("CommonDBChecks :: Build Number in File :: " + " " + preCheckHandler.getCurrentBuildNumber());
            if (String.valueOf(preCheckHandler.getCurrentBuildNumber()).equals(buildNoInBuildDetails)) {
                return false;
            }
            errorMessage = "The build number in database is incompatible with the installation files. \nPlease contact support@vendor.example with zip of logs folder";
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "CommonDBChecks :: isBuildNumberMismatch :: Error occurred.", e);
        }
        
        return false;
	}
    
    /**
     * Writes a text report of up to five of the newest InstalledPatchDetails rows. Each gets a
     * banner line built from its columns and then the tab-separated PPMAudit rows whose PATCH_ID
     * equals that row's ID. Failures are printed and swallowed.
     */
    private void getUpgradeDBInfo(DataObject installedPatchDetailsDObj){
        // The name is logs/UpgradeDBInfo_<current build>_<MMMd_HHmmss>.log, so two runs in the
        // same second share one file and the later run replaces the earlier one's content.
        String upgradeDBInfoPath =  preCheckHandler.getHomeDir() + File.separator + "logs" + File.separator + "UpgradeDBInfo_" + preCheckHandler.getCurrentBuildNumber() + "_" + new SimpleDateFormat("MMMd_HHmmss").format(new Date()) + ".log" ;

        int count = 0;
        try{
            SelectQuery selectQuery = new SelectQueryImpl(new Table("PPMAudit"));
            selectQuery.addSelectColumn(new Column("PPMAudit", "*"));
            selectQuery.addSortColumn(new SortColumn("PPMAudit", "ID", true));
            // All audit rows are fetched once in ascending ID order, then filtered in memory per
            // patch below, so each patch's entries appear oldest first.
            DataObject ppmAuditDObj = DataAccess.get(selectQuery);
                
            Iterator<Row> installedPatchDetailsIterator  = installedPatchDetailsDObj.getRows("InstalledPatchDetails");
            File upgradeDBInfoFile = new File(upgradeDBInfoPath);
            if(!upgradeDBInfoFile.exists()){
                LOGGER.log(Level.INFO, "CommonDBChecks.getUpgradeDBInfo() :: File creation status for " + upgradeDBInfoPath + " : " + upgradeDBInfoFile.createNewFile());
            }
            StringBuilder upgradeDBStringBuilder = new StringBuilder();
            // The count caps the report at five upgrades, and because the rows are sorted by
            // descending ID those are the five most recent ones.
            while(installedPatchDetailsIterator.hasNext() && count<5){
                count++;
                Row row = installedPatchDetailsIterator.next();
                long buildId = (Long) row.get("ID");
                // The Criteria is applied to the already fetched DataObject, not sent as a new
                // query.
                Criteria patchIDCriteria = new Criteria(new Column("PPMAudit", "PATCH_ID"), buildId, QueryConstants.EQUAL);
                Iterator<Row> eachPatchAuditIterator = ppmAuditDObj.getRows("PPMAudit", patchIDCriteria);
                String title = "UPGRADE FROM " + row.get("BUILD_NUMBER") + " TO " + row.get("PPM_BUILD_NUMBER") + " IN " + row.get("SERVERMODE") + " SERVER APPLIED AT " + row.get("APPLIED_DATE") + " IS " + row.get("STATUS");
                upgradeDBStringBuilder.append("====================================================================================================").append("\n");
                upgradeDBStringBuilder.append(title).append("\n");
                upgradeDBStringBuilder.append("====================================================================================================").append("\n");
                while(eachPatchAuditIterator.hasNext()){
                    Row ppmAuditRow = eachPatchAuditIterator.next();
                    upgradeDBStringBuilder.append(ppmAuditRow.get("ID") + "\t" + ppmAuditRow.get("PATCH_ID") + "\t" + ppmAuditRow.get("MESSAGE") + "\t" + ppmAuditRow.get("IDENTIFIER") + "\t" + ppmAuditRow.get("TIME")).append("\n");
                }
                upgradeDBStringBuilder.append("\n\n");
            }
            writeIntoFile(upgradeDBInfoFile,upgradeDBStringBuilder);
        } 
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Replaces the file's content with the builder's text. FileWriter without the append flag
     * truncates, so an existing file is overwritten. An empty or null builder writes nothing and
     * leaves the file as created.
     */
    private void writeIntoFile(File upgradeDBInfoFile, StringBuilder upgradeDBInfoStringBuilder) {
        PrintWriter printwriter = null;
        try {
            if(upgradeDBInfoStringBuilder !=null && upgradeDBInfoStringBuilder.toString().length() > 0){
                printwriter = new PrintWriter(new BufferedWriter(new FileWriter(upgradeDBInfoFile)));
                printwriter.println(upgradeDBInfoStringBuilder.toString());
            }
        } 
        catch(Exception ex) {
            ex.printStackTrace();
        }finally{
            // Closing in finally releases the file handle even when println throws, and the flush
            // pushes buffered text out first.
            if ( printwriter != null ){
                printwriter.flush();
                printwriter.close();
            }
        }
    }

    @Override
    public void preExit() {
    }
    
    /**
     * Only applies when conf/OpManager/primaryserver.properties exists under the home dir. It then
     * requires an InstalledPatchDetails row with SERVERMODE "PRIMARY" and PPM_BUILD_NUMBER equal
     * to the ppmBuildNumber system property, and blocks when there is none.
     */
    private boolean isYetToUpgradePrimary() {
        if(!new File(preCheckHandler.getHomeDir()+ File.separator +"conf" + File.separator + "OpManager" + File.separator + "primaryserver.properties").exists()) {
            LOGGER.log(Level.INFO, "Skipping CommonDBChecks.isYetToUpgradePrimary()");
            return false;
        }
        LOGGER.log(Level.INFO, "CommonDBChecks.isYetToUpgradePrimary() :: Verifying if primary is upgraded in fos without Virtual IP.");
        try {
            SelectQuery selectQuery = new SelectQueryImpl(new Table("InstalledPatchDetails"));
            selectQuery.addSelectColumn(new Column("InstalledPatchDetails", "*"));
            selectQuery.addSortColumn(new SortColumn("InstalledPatchDetails", "ID", false));
            Criteria serverRoleCriteria = new Criteria(new Column("InstalledPatchDetails", "SERVERMODE"), "PRIMARY", QueryConstants.EQUAL);
            // The property defaults to "0"; a non-numeric value makes parseInt throw, and the
            // catch below then lets the check pass.
            serverRoleCriteria = serverRoleCriteria.and(new Criteria(new Column("InstalledPatchDetails", "PPM_BUILD_NUMBER"), Integer.parseInt(System.getProperty("ppmBuildNumber", "0")), QueryConstants.EQUAL));
            selectQuery.setCriteria(serverRoleCriteria);
            DataObject dObject = DataAccess.get(selectQuery);
            if (!dObject.isEmpty()) {
                return false;
            }
            errorMessage = "Please upgrade the Primary server before upgrading the Secondary server.";
            return true;
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    
    /**
     * Looks for an AaaUser row whose FIRST_NAME equals "admin". Unlike the other checks, a query
     * failure also returns true, with a separate message, so the upgrade is blocked whenever the
     * admin cannot be confirmed.
     */
    private boolean isAdminUserMissing() {
        LOGGER.log(Level.INFO, "CommonDBChecks.isAdminUserMissing() :: Verifying if admin user exists.");
        try {
            SelectQuery selectQuery = new SelectQueryImpl(new Table("AaaUser"));
            selectQuery.addSelectColumn(new Column("AaaUser", "*"));
            selectQuery.setCriteria(new Criteria(new Column("AaaUser", "FIRST_NAME"), "admin", QueryConstants.EQUAL));
            DataObject dObject = DataAccess.get(selectQuery);
            if (!dObject.isEmpty()) {
                LOGGER.log(Level.INFO, "CommonDBChecks.isAdminUserMissing() :: admin user exists.");
                return false;
            }
            errorMessage = "Super admin does not exist. Please contact support@vendor.example with the 'logs' folder in the OpManager directory for further assistance. ";
        }
        catch(Exception e) {
            e.printStackTrace();
            errorMessage = "Unable to verify the super admin. Please contact support@vendor.example with the 'logs' folder in the OpManager directory for further assistance. ";
        }
        return true;
    }
    /**
     * For the "RMM" license type only, compares the DC_RMM_FW_BUILDNUMBER value stored in
     * RmmParams with rmm_fw_buildnumber in the patch's rmm-product.conf. On a difference it shows
     * a modal HTML dialog pointing to the download page. Exceptions are printed and ignored.
     */
    private void rmmBuildNumberCheck() {
        String edition = LicenseUtil.getInstance().getLicenseTypeString();
        if(edition.equals("RMM")) {
            try{
                SelectQuery selectQuery = new SelectQueryImpl(new Table("RmmParams"));
                selectQuery.addSelectColumn(new Column("RmmParams", "*"));
                // Both parameter names are fetched, but the loop below keeps only
                // DC_RMM_FW_BUILDNUMBER; the other row is read and skipped.
                Criteria criteria = new Criteria(new Column("RmmParams", "PARAM_NAME"),new String[]{"OpManager_RMM_FW_BUILDNUMBER","DC_RMM_FW_BUILDNUMBER"}, QueryConstants.IN);
                selectQuery.setCriteria(criteria);
                DataObject dObject = DataAccess.get(selectQuery);
                if(!dObject.isEmpty()){
                    Iterator itr=dObject.getRows("RmmParams");
                    String dc_rmm_buildNumber=null;
                    String opm_rmm_buildNumber=null;
                    String display_buildNumber=null;
                    // The patch dir is built from the server.home, patchversion and context system
                    // properties; a missing one becomes the text "null" in the path, and the
                    // FileReader below then throws.
                    String patchDir = System.getProperty("server.home") + File.separator + "Patch" + File.separator + System.getProperty("patchversion") + File.separator + System.getProperty("context") + File.separator;
                    String rmm_product =  patchDir + "PreInstall" + File.separator + "conf" + File.separator + "RMM" + File.separator +"rmm-product.conf";
                    Properties build_props =  new Properties();
                    try (FileReader rmmReader = new FileReader(rmm_product)) {
                        build_props.load(rmmReader);
                    }
                    opm_rmm_buildNumber = build_props.getProperty("rmm_fw_buildnumber");
                    display_buildNumber = build_props.getProperty("rmm_buildnumber");
                    while(itr.hasNext()){
                        Row row=(Row)itr.next();
                        String param_name=String.valueOf(row.get("PARAM_NAME"));
                        if(param_name.equals("DC_RMM_FW_BUILDNUMBER")){
                            dc_rmm_buildNumber= String.valueOf(row.get("PARAM_VALUE"));
                        }
                    }
                    // Objects.equals treats two nulls as equal, so no dialog shows when neither
                    // value exists; one missing side counts as a difference and shows the dialog.
                    if(!Objects.equals(dc_rmm_buildNumber, opm_rmm_buildNumber)){
                        String message = "<p>You are proceeding to update RMM Central's monitoring module.<br>" +"Please <a href=\"https://downloads.vendor.example/service-packs.html\">download and update</a> the management module to the same RMM Central's build number "+display_buildNumber+" to ensure compatibility.</p>";
                        JEditorPane editorPane = new JEditorPane();
                        editorPane.setContentType("text/html");
                        editorPane.setText(message);
                        // Borrowing a JLabel's background makes the editor pane look like plain
                        // dialog text rather than an input field.
                        editorPane.setBackground(new JLabel().getBackground());
                        editorPane.setEditable(false);
                        editorPane.addHyperlinkListener(new HyperlinkListener() {
                            @Override
                            public void hyperlinkUpdate(HyperlinkEvent e) {
                                // Only clicks (ACTIVATED) open the link; hover enter and exit
                                // events are ignored.
                                if(e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED))
                                {
                                    try
                                    {
                                        // Without Desktop support the URL is shown in an error
                                        // dialog so it can be copied and opened elsewhere.
                                        if(Desktop.isDesktopSupported())  {
                                            Desktop.getDesktop().browse(new URL(e.getURL().toString()).toURI());
                                        }
                                        else {
                                            String ErrorMsg = "Browser is not responding, access the below mentioned url from a different computer/browser.\n"
                                                +" url: "+e.getURL().toString();
                                            JTextArea textarea = new JTextArea(ErrorMsg);
                                            textarea.setBackground(new JLabel().getBackground());
                                            textarea.setFont(new JLabel().getFont());
                                            JOptionPane.showMessageDialog(null, textarea, "Error", JOptionPane.ERROR_MESSAGE);
                                        }
                                    }
                                    catch (Exception ex)
                                    {
                                        LOGGER.log(Level.SEVERE, "CommonDBChecks :: rmmBuildNumberCheck :: Error occurred.", ex);
                                    }
                                }
                            }
                        });
                        // showMessageDialog is modal, so invoke waits here until the user
                        // dismisses the warning.
                        JOptionPane.showMessageDialog(null, editorPane,"Warning", JOptionPane.INFORMATION_MESSAGE);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
    
    /**
     * Applies only to builds below 127100 on PostgreSQL with isAllowDBChanges true; in every other
     * case it passes. It then passes only if PostgresMigrationStatus has no row with STATUS 2 or
     * 3.
     */
    private boolean isHistoricalMigrationCompleted() {
    	
    	LOGGER.log(Level.INFO, "CommonDBChecks.isHistoricalMigrationCompleted() :: buildNumber :: {0}", preCheckHandler
				.getCurrentBuildNumber());
		LOGGER.log(Level.INFO, "CommonDBChecks.isHistoricalMigrationCompleted() :: isPgsql :: {0}",
				preCheckHandler.isPgsql());
		LOGGER.log(Level.INFO, "CommonDBChecks.isHistoricalMigrationCompleted() :: allowDBChanges :: {0}", Boolean.getBoolean("isAllowDBChanges"));

		if (preCheckHandler.getCurrentBuildNumber() < 127100 && preCheckHandler.isPgsql()
				&& Boolean.getBoolean("isAllowDBChanges")) {
			boolean isMigrationCompleted = false;
			try {
				// Example: build 126000, PostgreSQL, changes allowed, and one row with STATUS 2;
				// the DataObject is not empty, so the result stays false and the in-progress
				// message is set.
				Criteria crit = new Criteria(new Column("PostgresMigrationStatus", "STATUS"), new int[] { 2, 3 }, QueryConstants.IN);
				DataObject dObj = DataAccess.get("PostgresMigrationStatus", crit);
				LOGGER.log(Level.INFO, "CommonDBChecks.isHistoricalMigrationCompleted() :: dObj :: {0}", dObj);
				if (dObj.isEmpty()) {
					isMigrationCompleted = true;
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE,
						"CommonDBChecks.isPgsqlVersionCompatible() :: Exception occurred while checking historical migration status ",
						e);
			}
			LOGGER.log(Level.INFO, "CommonDBChecks.isHistoricalMigrationCompleted() :: isMigrationCompleted :: {0}", isMigrationCompleted);
			if(!isMigrationCompleted) {
				errorMessage = "Historical data migration is in progress. PPM cannot be applied now. Please try again once the migration is complete.\nIf the issue persists, please contact our support team with the necessary logs.";
			}
			return isMigrationCompleted;
		}

		else {
			LOGGER.log(Level.INFO,
					"CommonDBChecks.isHistoricalMigrationCompleted() :: Returning without validating PostgresMigrationStatus table");
			return true;
		}
    }
    
    /**
     * Under the same build, PostgreSQL and isAllowDBChanges gate as the completed check, it
     * reports failure when any PostgresMigrationStatus row has STATUS 1 and MODULENAME
     * "OpManager". Outside the gate it returns false, which passes.
     */
    private boolean isHistoricalMigrationFailed() {
    	if (preCheckHandler.getCurrentBuildNumber() < 127100 && preCheckHandler.isPgsql()
                && Boolean.getBoolean("isAllowDBChanges")) {
    		// Starts as failed and is cleared only when the query succeeds with no matching rows,
    		// so a DataAccessException also blocks. Other exception types are not caught here and
    		// leave the method.
    		boolean isMigrationFailed = true;
    		
    		SelectQuery sq = new SelectQueryImpl(new Table("PostgresMigrationStatus"));
    		Column col = new Column("PostgresMigrationStatus", "ID");
    		sq.addSelectColumn(col);
    		Criteria crit = new Criteria(new Column("PostgresMigrationStatus", "STATUS"), 1, QueryConstants.EQUAL);
    		Criteria crit1 = new Criteria(new Column("PostgresMigrationStatus", "MODULENAME"), new String[] { "OpManager" }, QueryConstants.IN);
    		sq.setCriteria(crit.and(crit1));
    		
    		try {
    			DataObject dObj = DataAccess.get(sq);
    			Iterator itr = dObj.getRows("PostgresMigrationStatus");
    			if(!itr.hasNext()) {
    				isMigrationFailed = false;
    			}
    		}catch (DataAccessException e) {
                LOGGER.log(Level.SEVERE, "CommonDBChecks.isHistoricalMigrationFailed() :: Exception occured while fetching the table list from PostgresMigrationStatus table ", e);
            }
    		
			LOGGER.log(Level.INFO, "CommonDBChecks.isHistoricalMigrationFailed() :: isMigrationFailed :: {0}", isMigrationFailed);
			if(isMigrationFailed) {
				errorMessage = "Historical data migration is failed. PPM cannot be applied now.\nPlease contact our support team with the necessary logs.";
			}
			return isMigrationFailed;
    	}
    	else {
    		LOGGER.log(Level.INFO,
					"CommonDBChecks.isHistoricalMigrationFailed() :: Returning without validating PostgresMigrationStatus table");
    		return false;
    	}
    }
    
    /**
     * For a central server on a build below 127100 with isAllowDBChanges true, passes only when no
     * PostgresMigrationRegionalStatus row has the value 1 or 2 in any of its FIREWALLANALYZER,
     * NETFLOW or OPMANAGER columns. Unlike the two checks above, it does not test isPgsql.
     */
    private boolean isPgMigrationInProbeCompleted() throws Exception {
    	if (preCheckHandler.getCurrentBuildNumber() < 127100 && isCentral() && Boolean.getBoolean("isAllowDBChanges")) {
			boolean isProbeMigrationCompleted = false;
			try {
				Criteria critFWA1 = new Criteria(new Column("PostgresMigrationRegionalStatus", "FIREWALLANALYZER"), 1, QueryConstants.EQUAL);
				Criteria critFWA2 = new Criteria(new Column("PostgresMigrationRegionalStatus", "FIREWALLANALYZER"), 2, QueryConstants.EQUAL);
				Criteria critNFA1 = new Criteria(new Column("PostgresMigrationRegionalStatus", "NETFLOW"), 1, QueryConstants.EQUAL);
				Criteria critNFA2 = new Criteria(new Column("PostgresMigrationRegionalStatus", "NETFLOW"), 2, QueryConstants.EQUAL);
				Criteria critOPM1 = new Criteria(new Column("PostgresMigrationRegionalStatus", "OPMANAGER"), 1, QueryConstants.EQUAL);
				Criteria critOPM2 = new Criteria(new Column("PostgresMigrationRegionalStatus", "OPMANAGER"), 2, QueryConstants.EQUAL);
				// The six equality criteria are ORed, so one matching column in any row is enough;
				// a row with NETFLOW 2 and the others at other values still blocks the upgrade.
				Criteria crit = critFWA1.or(critFWA2).or(critNFA1).or(critNFA2).or(critOPM1).or(critOPM2);
				DataObject dObj = DataAccess.get("PostgresMigrationRegionalStatus", crit);
				LOGGER.log(Level.INFO, "CommonDBChecks.isPgMigrationInProbeCompleted() :: dObj :: {0}", dObj);
				if (dObj.isEmpty()) {
					isProbeMigrationCompleted = true;
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE,
						"CommonDBChecks.isPgMigrationInProbeCompleted() :: Exception occurred while checking probe migration status ",
						e);
			}
			LOGGER.log(Level.INFO, "CommonDBChecks.isPgMigrationInProbeCompleted() :: isProbeMigrationCompleted :: {0}", isProbeMigrationCompleted);
			if(!isProbeMigrationCompleted) {
				errorMessage = "Historical data migration (in Probe) is in progress. PPM cannot be applied now. Please try again once the migration is complete.\nIf the issue persists, please contact our support team with the necessary logs.";
			}
			return isProbeMigrationCompleted;
		}
		else {
			LOGGER.log(Level.INFO,
					"CommonDBChecks.isPgMigrationInProbeCompleted() :: Returning without validating PostgresMigrationRegionalStatus table");
			return true;
		}
    }
    
    /**
     * True only when the proType system property equals "Enterprise" (case ignored) and the
     * serverRole entry from NmsUtil.loadInterfacesList names the central initializer class.
     */
    private boolean isCentral() {
		String proName = System.getProperty("proType");
		LOGGER.log(Level.INFO, "LicenseType ::::{0}", proName);
		if ("Enterprise".equalsIgnoreCase(proName)) {
			Properties prp = NmsUtil.loadInterfacesList();
			String serverRoleImpl = prp.getProperty("serverRole");
			if ("com.me.opmanager.extranet.remote.operations.server.noc.InitializeCentral".equals(serverRoleImpl)) {
				return true;
			}
		}
		return false;
	}
    
    /**
     * Sets isAllowDBChanges to false only when the database build is greater than the installed
     * build, otherwise to true. An empty BuildDetails table or an exception leaves the property as
     * it was.
     */
    private void setIsAllowDBChangesInSysProps() {
    	try{
			LOGGER.info("Entering CommonDBChecks :: setIsAllowDBChangesInSysProps");
            SelectQuery selectQuery = new SelectQueryImpl(new Table("BuildDetails"));
            selectQuery.addSelectColumn(new Column("BuildDetails", "*"));
            DataObject dObject = DataAccess.get(selectQuery);
            if (!dObject.isEmpty()) {
                Row row = dObject.getRow("BuildDetails");
                long buildInDB = (Long) row.get("CURRENT_BUILD_VERSION");
                LOGGER.info("CommonDBChecks.setIsAllowDBChangesInSysProps() :: Build Number in BuildDetails table ::  "  + buildInDB + " :: Build Number in File ::  " + preCheckHandler.getCurrentBuildNumber());
                // DB changes are not allowed when the database is already ahead of the installed build
                boolean isAllowDBChanges = true; 
            	// Example: database at 127000 and installed build 126900 gives 127000 > 126900, so
            	// the property becomes false; equal builds, or a database at 126800, give true.
            	if(buildInDB > preCheckHandler.getCurrentBuildNumber()) {
            		isAllowDBChanges = false;
            	}
            	// Stored as "true" or "false" so that Boolean.getBoolean can read it in the other
            	// checks of this run.
            	System.setProperty("isAllowDBChanges", String.valueOf(isAllowDBChanges));
            	LOGGER.info("CommonDBChecks.setIsAllowDBChangesInSysProps() :: isAllowDBChanges ::  "  + Boolean.getBoolean("isAllowDBChanges"));
            }
          } catch (Exception e) {
			LOGGER.log(Level.SEVERE, "CommonDBChecks.setIsAllowDBChangesInSysProps() :: Error occurred.", e);
		}
    }
    
    /**
     * Applies only to builds below 127100 with isAllowDBChanges true, and only on the "Enterprise"
     * proType. A probe role checks its own pending tables, a central role checks what every probe
     * has reported, and any other role passes.
     */
    private boolean isNFAAddonMigrationCompletedInOPMEE() {
		if (preCheckHandler.getCurrentBuildNumber() < 127100 && Boolean.getBoolean("isAllowDBChanges")) {
			String edition = System.getProperty("proType");
			if (!"Enterprise".equalsIgnoreCase(edition)) {
				LOGGER.info("Entering CommonDBChecks :: This is not a OPMEE installation, hence skipping the check isNFAAddonMigrationCompletedInOPMEE");
				return true;
			}

			Properties prp = NmsUtil.loadInterfacesList();
			String serverRoleImpl = prp.getProperty("serverRole");
			// Role is found by exact match of the serverRole class name, so a role string that
			// matches neither branch passes without any query.
			if ("com.me.opmanager.extranet.remote.operations.probe.InitializeProbe".equals(serverRoleImpl)) {
				LOGGER.info("Entering CommonDBChecks :: This is a OPMEE Probe installation, going to validate isNFAAddonMigrationCompletedInOPMEE");
				if (!isNFAAddonMigrationCompletedInOPMEEProbe()) {
					errorMessage = "PPM cannot be applied now as the existing NetFlow Addon data migration process is incomplete. Start and keep the service running, and wait for the completion of the migration process. Please contact support if the problem persists.";
					return false;
				}
			} else if ("com.me.opmanager.extranet.remote.operations.server.noc.InitializeCentral"
					.equals(serverRoleImpl)) {
				LOGGER.info("Entering CommonDBChecks :: This is a OPMEE Central installation, going to validate isNFAAddonMigrationCompletedInOPMEE");
				if (!isNFAAddonMigrationCompletedInAllProbes()) {
					errorMessage = "PPM cannot be applied now as the existing NetFlow Addon data migration process is incomplete in Probe. Start and keep the service running, and wait for the completion of the migration process. Please contact support if the problem persists.";
					return false;
				}
			}
			return true;
		}

		LOGGER.log(Level.INFO,
				"CommonDBChecks.isNFAAddonMigrationCompletedInOPMEE() :: Returning without validating isNFAAddonMigrationCompletedInOPMEE check as either (isAllowDBChanges is false) or (buildnuber is greater or equal to 127100)");
		return true;

	}

	/**
	 * Passes when NFAProbeIDMigrationTableList has no row whose STATUS is YETTOSTART with
	 * EXECUTION_TYPE EXECUTEAFTERPRODUCTSTART; both conditions must hold for a row to block. Any
	 * exception counts as incomplete.
	 */
	private boolean isNFAAddonMigrationCompletedInOPMEEProbe() {
		try {
			SelectQuery selectQuery = new SelectQueryImpl(new Table("NFAProbeIDMigrationTableList"));
			selectQuery.addSelectColumn(new Column("NFAProbeIDMigrationTableList", "*"));
			
			Criteria crit1 = new Criteria(new Column("NFAProbeIDMigrationTableList", "STATUS"),
					ProbeDataMigrationUtil.YETTOSTART, QueryConstants.EQUAL);
			
			crit1 = crit1.and(new Criteria(new Column("NFAProbeIDMigrationTableList", "EXECUTION_TYPE"),
					ProbeDataMigrationUtil.EXECUTEAFTERPRODUCTSTART, QueryConstants.EQUAL));

			selectQuery.setCriteria(crit1);
			DataObject dObject = DataAccess.get(selectQuery);
			LOGGER.info("OPMEE Probe - NFAAddon Migration - YetToStart tables count:: "
					+ dObject.size("NFAProbeIDMigrationTableList"));

			return dObject.isEmpty();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Central-side test that fails if any probe reported the in-progress migration value, or if
	 * any Region managed object has no reported status at all. A DataAccessException from either
	 * lookup also fails it.
	 */
	private boolean isNFAAddonMigrationCompletedInAllProbes() {
		try {
			HashMap<Long, Integer> probeIDVsMigrationStatus = getNFAAddonRegionalMigrationStatus();
			LOGGER.info("OPMEE Central - NFAAddon Migration Regional Status :: " + probeIDVsMigrationStatus);

			if (probeIDVsMigrationStatus.containsValue(OPMEENFAConstants.MIGRATION_126275_INPROGRESS)) {
				LOGGER.info("OPMEE Central - NFA Addon data migration is incomplete in Probe");
				return false;
			}

			ArrayList<Long> probeIDList = getOPMEEProbeIDs();
			LOGGER.info("OPMEE Central - ProbeIdList :: " + probeIDList);

			// Probes that have not reported any migration status to Central yet
			probeIDList.removeAll(probeIDVsMigrationStatus.keySet());
			// Example: Region IDs [10, 11, 12] and statuses reported by 10 and 11 leave [12], so
			// the check fails; status keys that match no Region ID are ignored by removeAll.
			if (probeIDList.isEmpty()) {
				return true;
			}

			LOGGER.info("OPMEE Central - NFA Addon migration status is not updated from Probe to Central : " + probeIDList);
			return false;
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Maps PROBEID to PARAMVALUE for rows whose PARAMETER is PROBE_126275MIGRATION_STATUS.
	 * PARAMVALUE must be a decimal integer string, or Integer.valueOf throws
	 * NumberFormatException; a repeated PROBEID keeps the value of the last row read.
	 */
	private HashMap<Long, Integer> getNFAAddonRegionalMigrationStatus() throws DataAccessException {
		HashMap<Long, Integer> probeIDVsMigrationStatus = new HashMap<Long, Integer>();

		SelectQuery selectQuery = new SelectQueryImpl(new Table("NFAProbeRegionalProperties"));
		selectQuery.addSelectColumn(new Column("NFAProbeRegionalProperties", "*"));

		Criteria crit = new Criteria(new Column("NFAProbeRegionalProperties", "PARAMETER"),
				"PROBE_126275MIGRATION_STATUS", QueryConstants.EQUAL);
		selectQuery.setCriteria(crit);

		DataObject dObject = DataAccess.get(selectQuery);
		Iterator<Row> iter = dObject.getRows("NFAProbeRegionalProperties");
		while (iter.hasNext()) {
			Row r1 = iter.next();
			probeIDVsMigrationStatus.put((Long) r1.get("PROBEID"),
					Integer.valueOf((String) r1.get("PARAMVALUE")));
		}
		return probeIDVsMigrationStatus;
	}

	/**
	 * Collects the MOID of every ManagedObject whose TYPE is "Region"; these IDs are what the
	 * reported probe statuses are matched against. The list is new and mutable, so the caller can
	 * remove entries from it.
	 */
	private ArrayList<Long> getOPMEEProbeIDs() throws DataAccessException {
		ArrayList<Long> probeIDList = new ArrayList<Long>();
		
		SelectQuery selectQuery = new SelectQueryImpl(new Table("ManagedObject"));
		selectQuery.addSelectColumn(new Column("ManagedObject", "*"));
		
		Criteria crit = new Criteria(new Column("ManagedObject", "TYPE"),"Region", QueryConstants.EQUAL);
		selectQuery.setCriteria(crit);
		
		DataObject dObject = DataAccess.get(selectQuery);
		Iterator<Row> iter = dObject.getRows("ManagedObject");
		while (iter.hasNext()) {
			probeIDList.add((Long) iter.next().get("MOID"));
		}
		return probeIDList;
	}
}
