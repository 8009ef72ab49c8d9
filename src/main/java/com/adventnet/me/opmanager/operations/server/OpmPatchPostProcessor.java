/*
 * Drives a patch install and revert through the installer's lifecycle hooks, adding configuration,
 * database and file migrations around the base post-processor's own steps. preInstall and
 * preRevert set buildNumber to the build being upgraded from, and every later phase reads it, so
 * one of them must run first in the same JVM. installPatch always runs the conf-file migration. It
 * runs table deletion, the base install and the database migration only when PostInvocationUtil
 * allows database changes for that build; otherwise it writes a status value instead. The static
 * migrationProps holds the start time, end time and SUCCESS or FAILURE status, and is written to
 * Patch/PPMMigrationStatus.properties. postInstall then records newly created tables and sets up
 * tray icons, marker files and permissions.
 */
package com.adventnet.me.opmanager.operations.server;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.parser.DataDictionaryParser;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.opmanager.operations.server.ppmaudit.PPMAuditUtil;
import com.adventnet.me.opmanager.operations.util.FwaMigrationHandler;
import com.adventnet.me.opmanager.operations.util.OpmPostInvocationUtil;
import com.adventnet.me.opmanager.operations.util.PostInvocationUtil;
import com.adventnet.me.opmanager.server.util.ExePpmCommonUtil;
import com.adventnet.me.opmanager.tools.confchanges.ProcessorBasedMigration;
import com.adventnet.netutils.fw.OpUtilsPostProcessor;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.DefaultPostProcessor;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.UpdateManagerUtil;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.adventnet.tools.update.installer.ConsoleOut;
import com.adventnet.tools.update.installer.UpdateManager;
import com.me.opmanager.migration.JREPreChecker;
import com.zoho.cp.TxMgr;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

/**
 * Each override does its own work around a call to super at a fixed point, so moving the super
 * call changes which steps run before the base processing.
 */
public class OpmPatchPostProcessor extends DefaultPostProcessor {

    private static final Logger LOGGER = Logger.getLogger(OpmPatchPostProcessor.class.getName());
    /**
     * Set by preInstall or preRevert from the installed patch version. It stays 0 if neither ran,
     * which makes the buildNumber < 127100 check in installPatch true and is also what
     * skipStateValidation would pass on.
     */
    private int buildNumber;
    /**
     * Static copy of the installer's mode property; only the string "true" leads to Swing dialogs,
     * and any other value falls back to console or log output.
     */
    private static String mode = null;
    /**
     * Evaluated once at class load, lower-casing os.name with Locale.ENGLISH so a locale-specific
     * case mapping cannot stop "windows" from matching.
     */
    private static boolean isWindows = System.getProperty("os.name").trim().toLowerCase(Locale.ENGLISH).indexOf("windows") >= 0;
    /**
     * Static so values loaded in preInstall are still present in installPatch and revertPatch;
     * store rewrites the whole file from this object, so keys loaded from the file are kept.
     */
    private static Properties migrationProps = new Properties();
    private static String patchDir = null;

    @Override
    protected boolean initMickeyAndApplyMedataDDChanges() throws Exception {
        // Boolean.getBoolean reads the isAllowDBChanges system property and is true only for
        // "true", so an unset or other value sets META_DD_XML_CHANGES_DONE before the base method
        // runs.
        if(!Boolean.getBoolean("isAllowDBChanges")){
            LOGGER.log(Level.INFO,"Going to set the system property META_DD_XML_CHANGES_DONE to true.");
            System.setProperty("META_DD_XML_CHANGES_DONE","true");
        }
        return super.initMickeyAndApplyMedataDDChanges(); 
    }

    @Override
    public int preInstall(Properties props) throws Exception {
        LOGGER.log(Level.INFO, "Entering Into :: OpmPatchPostProcessor :: preInstall");
        // Loaded first so keys already in the status file are written back by the later store
        // together with the new start time.
        loadPPMMigrationProperties();
        // Pattern gives the day, abbreviated month, year and 12-hour clock with an AM/PM marker;
        // the same pattern is used for the completion time in installPatch.
        SimpleDateFormat sf = new SimpleDateFormat("dd MMM yyyy hh:mm:ss aaa");
        String postStartTime = sf.format(new Date());
        LOGGER.log(Level.INFO, "OpmPatchPostProcessor :: PreInstall started at : "+postStartTime);
        migrationProps.setProperty("PostProcessStartedAt", postStartTime);
        
        mode = props.getProperty("mode");
        // These two properties are set before any migration code runs in this JVM; preRevert sets
        // the same pair so a revert runs under the same settings.
        System.setProperty("JAVAHOME", "dummy");
        System.setProperty("skipOpmPreProcessor", "true");
        /* To set the subProductName in the system properties. */
        String subProductName = UpdateManager.getSubProductName("conf");
        // Only set when the installer reports a sub-product, so an earlier value of the property
        // stays otherwise.
        if (subProductName != null) {
            System.setProperty("subProductName", subProductName);
        }
        LOGGER.log(Level.INFO, "OpmPatchPostProcessor Properties ::::" + props);

        String patchVersion = props.getProperty("patchversion");
        // context falls back to "BE" when the installer does not supply it; setPatchDir applies no
        // such default.
        String context = props.getProperty("context", "BE");
        // Every later phase reads this field, including installPatch, the conf and database
        // migrations and skipStateValidation.
        buildNumber = PostInvocationUtil.getInstance().getPreviousBuildNumber(context, patchVersion);
        LOGGER.log(Level.INFO, "OpmPatchPostProcessor buildNumber ::::" + buildNumber);

        // A failure here is only printed, so preInstall goes on to file cleanup and role setup
        // regardless.
        try {
            new ProcessorBasedMigration().updateChanges(null, null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        OpmPostInvocationUtil.getInstance().removeUnWatedFiles(new File(PureUtils.rootDir));
        // The role must be known before installPatch, which copies NmsUtil.getServerRole() into
        // serverRoleForPGMigrate.
        initializeServerRole();
        return super.preInstall(props);
    }

    /**
     * Merges the status file into the static migrationProps; when the file is missing or
     * unreadable the stack trace is printed and migrationProps stays as it was.
     */
    private void loadPPMMigrationProperties() {
        FileInputStream fis = null;
        try {
            String propFilePath = PureUtils.rootDir +File.separator+ "Patch" + File.separator + "PPMMigrationStatus.properties";
            File propsFile = new File(propFilePath);
            fis = new FileInputStream(propsFile);
            migrationProps.load(fis);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try{
                if (fis != null) {
                    fis.close();
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Overwrites the status file with everything now in migrationProps, with no header comment
     * because null is passed; write errors are only printed.
     */
    private void storePPMMigrationProperties() {
        try (FileOutputStream fos = new FileOutputStream(PureUtils.rootDir + File.separator + "Patch" + File.separator + "PPMMigrationStatus.properties")) {
            migrationProps.store(fos, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks the role from the serverRole entry of the interfaces list: the probe class gives 2,
     * the central class gives 1, and any other value, including a missing key, gives 0.
     */
    private void initializeServerRole() {
        Properties props = NmsUtil.loadInterfacesList();
        String serverRoleImpl = props.getProperty("serverRole");
        if ("com.me.opmanager.extranet.remote.operations.probe.InitializeProbe".equals(serverRoleImpl)) {
            LOGGER.info("OpmPatchPostProcessor ServerRole :::: OpManager Probe");
            NmsUtil.setServerRole(2);
        } else if ("com.me.opmanager.extranet.remote.operations.server.noc.InitializeCentral".equals(serverRoleImpl)) {
            LOGGER.info("OpmPatchPostProcessor ServerRole :::: OpManager Central");
            NmsUtil.setServerRole(1);
        } else {
            LOGGER.info("OpmPatchPostProcessor ServerRole :::: OpManager StandAlone");
            NmsUtil.setServerRole(0);
        }
    }

    @Override
    public void installPatch(Properties props) throws Exception {

        PPMAuditUtil.getInstance().addPPMAudit("confChanges - Going to start");

        // The allow-DB decision is made once, before the conf migration, and that one result
        // drives both system properties below and the branch that follows.
        boolean allowDBChanges = PostInvocationUtil.getInstance().allowDBChanges(PostInvocationUtil.APPLY_PPM, buildNumber, new Properties());

        // The conf-files.xml backup is taken before doConfMigration so the copy in the backup
        // folder is the pre-migration version.
        setPatchDir(props);
        copyConfFileXML();

        // Conf migration runs whether or not database changes are allowed, and its errors are
        // swallowed inside doConfMigration.
        doConfMigration(props);
        PPMAuditUtil.getInstance().addPPMAudit("confChanges - Completed successfully");

        LOGGER.log(Level.INFO, "allowDBChanges : " + allowDBChanges);
        // Stored as strings, such as "false" and "0" for a standalone server where DB changes are
        // not allowed, so later code in the same JVM can read them.
        System.setProperty("allowDBChangesForPGMigrate", String.valueOf(allowDBChanges));
        System.setProperty("serverRoleForPGMigrate", String.valueOf(NmsUtil.getServerRole()));
        if (allowDBChanges) {

            // Tables are deleted and the FWA changes applied before the base install, which makes
            // the base data-dictionary work run against the reduced schema.
            OpmPostInvocationUtil.getInstance().deleteTables();
            FwaMigrationHandler.getInstance().installChanges(props);

            PPMAuditUtil.getInstance().addPPMAudit("MickeyLite dataDictionary changes - Going to start");
            PPMAuditUtil.getInstance().addPPMAudit("databaseChanges - Going to start");
            
            // On failure the message is parsed only to show a module-specific contact, and the
            // same exception is rethrown so the installer still sees the install as failed.
            try {
                super.installPatch(props);
            } catch(Exception ex) {
                String message = ex.getMessage();
                getExceptionModuleName(message, props);
                throw ex;
            }

            // Throws when the database migration reports failure, so none of the success recording
            // below runs and the installer gets the exception.
            doDataBaseMigration();
            PPMAuditUtil.getInstance().addPPMAudit("databaseChanges - Completed successfully");
            
            FwaMigrationHandler.getInstance().postInstallChanges(props);
            // Exceptions from tray-icon setup or UI page syncing also leave the status unset,
            // because they propagate out of installPatch.
            installPostPostProcessChanges(allowDBChanges);
            OpmPostInvocationUtil.getInstance().checkDOMigrationProperties();
            SimpleDateFormat sf = new SimpleDateFormat("dd MMM yyyy hh:mm:ss aaa");
            String preEndTime = sf.format(new Date());
            LOGGER.log(Level.INFO, "OpmPatchPostProcessor :: Install Completed at : " + preEndTime);
            // SUCCESS and the completion time are written to the status file only on this branch;
            // the other branch leaves the file as preInstall loaded it.
            migrationProps.setProperty("PostProcessCompletedAt", preEndTime);
            migrationProps.setProperty("Status", "SUCCESS");
            storePPMMigrationProperties();
            updateCurrentBuildDetails(props);
            checkDBPrepopulatelist();
        } else {
            // Writes the status value 7 into ServerStatus when database changes are skipped.
            updateStatus(7);
        }
        // The patch audit entry is marked SUCCESS on both branches once nothing above has thrown.
        PPMAuditUtil.getInstance().updatePatchEntry("SUCCESS");
        OpmPostInvocationUtil.getInstance().copyAncillaryHtmlFiles();
        // Installer leftovers of the other platform are removed: on Windows the .properties files
        // go, elsewhere the .iss files; this check lower-cases os.name without a fixed locale,
        // unlike isWindows.
        String extensionToRemove = System.getProperty("os.name").toLowerCase().contains("windows") ? ".properties" : ".iss";
        LOGGER.log(Level.INFO,"OpmPatchPostProcessor.installPatch() :: Going to delete unwanted installer properties files from : " + (FileConstants.CONF_DIR + "APMPlugin") + " |  Extension: " + extensionToRemove);
        OpmPostInvocationUtil.getInstance().removeUnwatedFiles(new File(FileConstants.CONF_DIR + "APMPlugin"), extensionToRemove);
        // On Windows the systemd conf file in bin is deleted if present; the result of delete is
        // ignored.
        if (isWindows) {
            File systemdConfFile = new File(PureUtils.rootDir + File.separator + "bin" + File.separator + "opmanager_systemd.conf");
            if (systemdConfFile.exists()) {
                systemdConfFile.delete();
            }
        }
        updateLicenseAgreement(props);
        /** For NFA Patch Changes in PostProcessor */
        NFAPatchChangesForPostProcessor.getInstance().handleFileChanges(buildNumber,isWindows);
        executeTrapChanges();
        executeWLChanges();
        checkAndMigrateJRE();
        // Only upgrades from a build below 127100 rename the backup: a buildNumber of 127000
        // renames it, while 127100 or higher skips it.
        if(buildNumber < 127100) {
            renamePGMigrationBackup();
        }
    }

    /**
     * Deletes up to four trap configuration files from the conf folder when they exist; a failed
     * delete returns false and is not checked.
     */
    private void executeTrapChanges () {
        try {
            File file = new File(PureUtils.rootDir + File.separator + "conf" + File.separator + "OpManager" + File.separator + "trapport.conf");
            if(file.exists()) {
                file.delete();
            }
            file = new File(PureUtils.rootDir + File.separator + "conf" + File.separator + "OpManager" + File.separator + "trap.filters");
            if(file.exists()) {
                file.delete();
            }
            file = new File(PureUtils.rootDir + File.separator + "conf" + File.separator + "OpManager" + File.separator + "trap.parsers");
            if(file.exists()) {
                file.delete();
            }
            file = new File(PureUtils.rootDir + File.separator + "conf" + File.separator + "OpManager" + File.separator + "trap.forwarder");
            if(file.exists()) {
                file.delete();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }  
    }

    /**
     * Removes WLCDiscovery.xml from the conf do folder if present; the result of delete is
     * ignored.
     */
    private void executeWLChanges () {
        try {
	    File file = new File(PureUtils.rootDir + File.separator + "conf" + File.separator + "OpManager" + File.separator + "do" + File.separator + "WLCDiscovery.xml");
            if(file.exists()) {
                file.delete();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * No criteria is set on the update, so the generated SQL is not limited to particular rows of
     * ServerStatus; errors are printed and not rethrown despite the throws clause.
     */
    private void updateStatus(int status) throws Exception {
        try {
            UpdateQuery uq = new UpdateQueryImpl("ServerStatus");
            uq.setUpdateColumn("STATUS", status);
            final RelationalAPI rel = RelationalAPI.getInstance();
            final String updateQuery = rel.getDBAdapter().getSQLGenerator().getSQLForUpdate(uq.getTableName(), uq.getUpdateColumns(), uq.getCriteria());
            rel.execute(updateQuery);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }
     
    private void updateLicenseAgreement (Properties prop){
        // proType picks which license file is copied; when it is unset the empty default matches
        // none of the branches.
        String productType = System.getProperty("proType", "");
        LOGGER.log(Level.INFO, "Updating License Agreement");       
        try {
            String sourceFile = "";
            String destFile = "LICENSE_AGREEMENT";
            LOGGER.log(Level.INFO, "Copying new License agreement for Product Type : " +productType);
            // An unrecognised or empty proType leaves sourceFile empty, so the source path becomes
            // the backup licenses folder itself.
            if(productType.equals("Essential") || productType.equals("Professional") || productType.equals("Enterprise") || productType.equals("OPMPLUS") || productType.equals("Standard")) {
                sourceFile = "OPMLICENSE_AGREEMENT";
            } else if(productType.equals("FIREWALL") || productType.equals("FWADE") || productType.equals("FWASTD")) {
                sourceFile = "FWALICENSE_AGREEMENT";
            } else if(productType.equals("NFADE") || productType.equals("NETFLOW")) {
                sourceFile = "NFALICENSE_AGREEMENT";
            } else if(productType.equals("NCM") || productType.equals("NCMEE")) {
                sourceFile = "NCMLICENSE_AGREEMENT";
            } else if(productType.equals("OPUTILS")) {
                sourceFile = "OpUtilsLICENSE_AGREEMENT";
            }
            // Reads from the PreInstall licenses folder under the backup directory; copyFile only
            // logs a missing source, so an absent license leaves the old file in place.
            copyFile(new File(UpdateManagerUtil.getBackUpDir() + File.separator + "PreInstall" + File.separator + "licenses" + File.separator + sourceFile), new File(PureUtils.rootDir + destFile));
        } catch (final Exception ex) {
            // Logged at FINE with the message passed as a parameter, so the failure is hidden at
            // default log levels.
            LOGGER.log(Level.FINE,"Exception occured while updating license agreement", ex.getMessage());
        }
    }

    /**
     * Keeps BuildDetails at the current build: with no rows it inserts one, otherwise it updates
     * the first row that getRow returns.
     */
    private void updateCurrentBuildDetails(Properties props) {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(new Table("BuildDetails"));
            selectQuery.addSelectColumn(new Column("BuildDetails", "*"));
            // This local shadows the field: it holds the current build number, while the field
            // holds the previous one.
            Long buildNumber = (long) PostInvocationUtil.getInstance().getCurrentBuildNumber();
            DataObject dObject = DataAccess.get(selectQuery);
            if (dObject.isEmpty()) {
                DataObject dataObj = DataAccess.constructDataObject();
                Row row = new Row("BuildDetails");
                row.set("CURRENT_BUILD_VERSION", buildNumber);
                dataObj.addRow(row);
                DataAccess.add(dataObj);
            } else {
                Row row = dObject.getRow("BuildDetails");
                row.set("CURRENT_BUILD_VERSION", buildNumber);
                dObject.updateRow(row);
                DataAccess.update(dObject);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tray icons are installed for the NFA, OpUtils and NCM parts, then UI pages are synced and
     * the NCM startup property is added; a failure in any step propagates to installPatch.
     */
    private void installPostPostProcessChanges(boolean allowDBChanges) throws Exception {
        NFAPatchChangesForPostProcessor nfaPatchChanges = NFAPatchChangesForPostProcessor.getInstance();
        LOGGER.log(Level.SEVERE, "Build number in installPostPostProcessChanges : "+buildNumber);
        nfaPatchChanges.installTrayIcon();
        OpUtilsPostProcessor.getInstance().installOpUtilsTrayIcon();
        NCMPatchPostProcess.getInstance().installTrayIcon();
        handleUIPagesChanges();
        NCMPatchPostProcess.getInstance().addPPMStartupProperty();
    }

    @Override
    public void postInstall(Properties props, int returnVal) throws Exception {
        // Runs first so the table list gathered during installPatch is written before the tray
        // icon and marker steps.
        newlyCreatedTables();
        OpmPostInvocationUtil.getInstance().checkAndRenameProbeTrayIcon();
        OpmPostInvocationUtil.getInstance().trayIcon("start");
        OpmPostInvocationUtil.getInstance().manageTrayIcons();
        // Marker file in the root folder; createNewFile returns false without error when it
        // already exists.
        File ppmApplied = new File(PureUtils.rootDir+"ppm-applied.txt");
        ppmApplied.createNewFile();
        updateTablePopulationCheck();
        if (!isWindows ) {
            // Only non-Windows installs need the execute permission on the JRE migration shell
            // script.
            OpmPostInvocationUtil.getInstance().changeFilePermission(PureUtils.rootDir + File.separator + "bin", "JREMigration.sh");
        }
        super.postInstall(props, returnVal);
        // Upgrade files are copied and the progress file checked only after the base postInstall
        // returns.
        ExePpmCommonUtil.getInstance().copyUpgradeFiles();
        ExePpmCommonUtil.getInstance().checkAndDeleteProgressFile();
    }

    /**
     * Copies conf-files.xml into the backup folder under server.dir, overwriting any earlier copy;
     * errors are only printed.
     */
    private void copyConfFileXML() {
        try {
            String serverDir = System.getProperty("server.dir");
            String srcPath = serverDir + File.separator + "conf" + File.separator + "OpManager" + File.separator + "conf-files.xml";
            // The destination joins server.dir with the backup directory path, which relies on
            // UpdateManagerUtil.getBackUpDir() giving a relative path.
            String destPath = serverDir + File.separator + UpdateManagerUtil.getBackUpDir() + File.separator + "conf" + File.separator + "OpManager" + File.separator + "conf-files.xml";
            OpmPostInvocationUtil.getInstance().copyFile(srcPath, destPath, true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    private void doConfMigration(Properties props) {
        try {
            // Cloned so that forcing mode to "false" affects only the conf migration and leaves
            // the caller's props unchanged; mode is not added when it was absent.
            Properties prp = (Properties) props.clone();
            if (prp.getProperty("mode") != null) {
                prp.setProperty("mode", "false");
            }
            LOGGER.log(Level.INFO, "ConfMigration Properties ::::" + props);
            new ConfFileChanges().updateChanges(buildNumber, prp);
        } catch (Exception x) {
            x.printStackTrace();
        }
    }

    /**
     * Reads databasename from conf/database_params.conf and passes it trimmed and lower-cased, so
     * for example " Postgres " becomes "postgres".
     */
    private void doDataBaseMigration() throws Exception {
        try {
            File rootDir = new File(PureUtils.rootDir);
            Properties dbProps = getConfigurationProps(rootDir.getCanonicalPath() + File.separator + "conf" + File.separator + "database_params.conf");
            // getConfigurationProps returns null when the file cannot be read, and a null props or
            // missing key throws here; the catch below prints and rethrows it.
            final String dbType = (String) dbProps.get("databasename");
            if (!new DatabaseMigration().updateChanges(buildNumber, dbType.toLowerCase().trim())) {
                throw new Exception("Database migration failed");
            }
        } catch (Exception x) {
            x.printStackTrace();
            throw x;
        }
    }

    @Override
    public void revertPatch(Properties props) throws Exception {
        // An empty migrationProps means preInstall did not load it in this JVM, so the file is
        // read before FAILURE is stored and existing keys are kept.
        if (migrationProps.isEmpty()) {
            loadPPMMigrationProperties();
        }
        migrationProps.setProperty("Status", "FAILURE");
        storePPMMigrationProperties();
        PPMAuditUtil.getInstance().updatePatchEntry("FAILURE");
        // Database changes are reverted only when PostInvocationUtil allows them for REVERT_PPM
        // and the previous build set by preRevert.
        if (PostInvocationUtil.getInstance().allowDBChanges(PostInvocationUtil.REVERT_PPM, buildNumber, new Properties())) {
            ((TxMgr)DataAccess.getTransactionManager()).setTransactionTimeout(600000);
            LOGGER.log(Level.INFO, "The transaction timeout is increased to 600000 seconds for both transaction global and current");
            // The database migration is reverted before tables are deleted and before the base
            // revert, mirroring the install order in reverse.
            revertDataBaseMigration();
            OpmPostInvocationUtil.getInstance().deleteTables();
            FwaMigrationHandler.getInstance().revertChanges(props);
            super.revertPatch(props);
            revertPostPostProcessChanges();
        }
        // The conf migration is reverted whether or not the database branch ran.
        revertConfMigration(props);
    }

    private void revertPostPostProcessChanges() throws Exception {
        NFAPatchChangesForPostProcessor nfaPatchChanges = NFAPatchChangesForPostProcessor.getInstance();
    }

    /**
     * Same clone-and-force-mode handling as doConfMigration, but calls revertChanges; errors are
     * printed and swallowed.
     */
    private void revertConfMigration(Properties props) {
        try {
            Properties prp = (Properties) props.clone();
            if (prp.getProperty("mode") != null) {
                prp.setProperty("mode", "false");
            }
            LOGGER.log(Level.INFO, "RevertConfMigration Properties ::::" + props);
            new ConfFileChanges().revertChanges(buildNumber, prp);
        } catch (Exception x) {
            x.printStackTrace();
        }
    }

    /**
     * Unlike doDataBaseMigration, the revert result is not checked and every exception is
     * swallowed, so revertPatch goes on to delete tables and call the base revert even after a
     * failure here.
     */
    private void revertDataBaseMigration() {
        try {
            File rootDir = new File(PureUtils.rootDir);
            Properties dbProps = getConfigurationProps(rootDir.getCanonicalPath() + File.separator + "conf" + File.separator + "database_params.conf");
            final String dbType = (String) dbProps.get("databasename");
            new DatabaseMigration().revertChanges(buildNumber, dbType.toLowerCase().trim());
        } catch (Exception x) {
            x.printStackTrace();
        }
    }

    @Override
    public int preRevert(Properties props) {
        try {
            // Persistence configuration and DB params are loaded before anything else in
            // preRevert.
            PersistenceInitializer.loadPersistenceConfigurations();
            PersistenceInitializer.loadDBParams();
            // mode defaults to "false" here, unlike preInstall, which stores null when the
            // property is missing.
            mode = props.getProperty("mode", "false");
            String rootDir = PureUtils.rootDir;
            String serverRunMsg = "";
            // When the server is still running the JVM exits with -1 before any revert step; the
            // dialog appears only when mode is "true".
            if (PostInvocationUtil.getInstance().isServerRunning(rootDir)) {
                try {
                    String localMsg = PostInvocationUtil.getInstance().getErrorMessage();
                    serverRunMsg = "Kindly uninstall the patch after shutting down the " + localMsg;
                    LOGGER.log(Level.INFO, serverRunMsg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (mode != null && mode.equals("true")) {
                    JOptionPane.showMessageDialog(null, serverRunMsg, "Warning", JOptionPane.WARNING_MESSAGE);
                }
                System.exit(-1);
            }
            // From here on System.out and System.err, including every printStackTrace in this
            // class, go to LOGGER at INFO.
            redirectOutErrLog();
            System.setProperty("JAVAHOME", "dummy");
            final String context = props.getProperty("context", "BE");
            // buildNumber is set as in preInstall, so revertPatch and the revert migrations read
            // the previous build.
            buildNumber = PostInvocationUtil.getInstance().getPreviousBuildNumber(context, props.getProperty("patchversion"));
            System.setProperty("skipOpmPreProcessor", "true");
            return super.preRevert(props);

        } catch (Exception ex) {
            ex.printStackTrace();
            LOGGER.log(Level.INFO,"Error while reverting");
            // Any failure, including in the base preRevert, is reported to the installer as return
            // value 1.
            return 1;
        }
    }

    /**
     * Both streams get their own LoggingOutputStream on the same logger and level, and the
     * PrintStreams flush automatically.
     */
    private void redirectOutErrLog() {
        LoggingOutputStream los = new LoggingOutputStream(LOGGER, Level.INFO);
        System.setOut(new PrintStream(los, true));
        LoggingOutputStream los1 = new LoggingOutputStream(LOGGER, Level.INFO);
        System.setErr(new PrintStream(los1, true));
    }

    /**
     * Returns null, not an empty Properties, when the file cannot be opened or parsed; close
     * errors are ignored.
     */
    private Properties getConfigurationProps(final String confFile) {
        Properties prop = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(new File(confFile));
            prop = new Properties();
            prop.load(fis);
        } catch (final Exception e) {
            LOGGER.log(Level.INFO, "Failed to read the {0} file...{1}", new Object[]{confFile, e.getMessage()});
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (final Exception ex) {
            }
        }
        return prop;
    }

     /**
      * A missing source is only logged and the destination is left as it is; an existing
      * destination is replaced.
      */
     private void copyFile(final File sourcePath, final File destPath) {
        try {
            LOGGER.log(Level.INFO, "Src File Path : " + sourcePath + " Destination File Path : " + destPath);
            if (sourcePath.exists()) {
                LOGGER.log(Level.INFO, "Copying files from " + sourcePath + " to " + destPath);
                Files.copy(sourcePath.toPath(), destPath.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } else {
                LOGGER.log(Level.INFO, sourcePath + " does not exists");
            }
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Guesses the failing table from a DDL or XML error message by trying six patterns in turn;
     * flag becomes 1 at the first one that extracts a name, and later patterns are then skipped.
     */
    private void getExceptionModuleName ( String message, Properties props) {
        try {
            String tableName = null;
            String substring = "";
            int flag = 0;
            // Pattern.matches needs the whole message, and .* does not cross line breaks, so this
            // gate only passes single-line messages; it allows any character between the bracketed
            // words.
            if(Pattern.matches("^(.*\\[[a-zA-Z]*.[a-zA-Z]*\\].*)$", message)){
                // The extracting pattern also needs a space on each side of the brackets, for
                // example " [Foo.Bar] " gives Foo; the loop keeps the last match, and flag stays 0
                // if none is found.
                Pattern pattern = Pattern.compile(" \\[([a-zA-Z_0-9]+)\\.([a-zA-Z_0-9]+)\\] ");
                Matcher match = pattern.matcher(message);
                while(match.find()){
                    tableName = match.group(1);
                    flag = 1;
                }
            }
            // For a message such as "Table with name Foo not found", the lazy group stops at the
            // first whitespace and yields Foo.
            if (flag == 0 && Pattern.matches("(.*)(Table with name )(.+?)(\\s)(.*)", message)) {
                Pattern pattern = Pattern.compile("((Table with name )(.+?)(\\s))");
                Matcher match = pattern.matcher(message);
                while(match.find()){
                    tableName = match.group(3);
                    flag = 1;
                }
            }
            // Handles database messages that start with "ERROR: ", about dropping a constraint or
            // about a constraint of a relation.
            if ( flag == 0 && Pattern.matches("(ERROR: )(cannot drop constraint |constraint \")(.+?)((.|\\n)*)", message)) {
                // For "ERROR: cannot drop constraint pk_orders on table orders because ..." group
                // 7 is orders; the constraint name must contain an underscore for the match to
                // succeed.
                Pattern pattern = Pattern.compile("(ERROR: )(cannot drop constraint |constraint \")(.+?)(_)(.*)(on table |\" of relation \")(.+?)( because|\" does)((.|\\n)*)");
                Matcher match = pattern.matcher(message);
                if(match.find()){
                    tableName = match.group(7);
                    // Database errors may give the table name in a different case than the data
                    // dictionary, so the declared spelling is looked up before the module lookup.
                    tableName = getTableNameFromDD(tableName);
                    flag = 1;
                    
                }
            }
            // For XML errors, the first closing tag such as </Foo> yields Foo.
            if ( flag == 0 && Pattern.matches("(.*)(</)(.+?)(>)(.*)", message)) {
                Pattern pat = Pattern.compile("(</)(.+?)(>)");
                Matcher mat = pat.matcher(message);
                if(mat.find()) {
                    tableName = mat.group(2);
                    flag = 1;
                }
            }
            // Otherwise the text after the first "<" up to whitespace is used, so "<Foo attr"
            // yields Foo.
            if (flag == 0 && Pattern.matches("(.*)(<)(.*)(\\s)(.*\\R)*", message)) {
                Pattern pat = Pattern.compile("(<)(.+?)(\\s)");
                Matcher mat = pat.matcher(message);
                if(mat.find()){
                    tableName = mat.group(2);
                     flag = 1;
                }
            }
            // Parser messages of the form Element type "Foo" yield Foo.
            if (flag == 0 && Pattern.matches("(.*)(Element type \")(.+?)(\")(.*)", message)) {
                Pattern pat = Pattern.compile("(Element type \")(.+?)(\")(.*)");
                Matcher mat = pat.matcher(message);
                if(mat.find()){
                    tableName = mat.group(2);
                    flag = 1;
                }
            }
            // Maps six module names to their support contact; a module outside this map gets the
            // generic wording.
            HashMap<String, String> supportMail = new HashMap<String, String>();
            supportMail.put("FirewallAnalyzer", "firewall-help@vendor.example");
            supportMail.put("ncm", "config-help@vendor.example");
            supportMail.put("netflow", "flow-help@vendor.example");
            supportMail.put("OpManager", "monitor-help@vendor.example");
            supportMail.put("OpManager MSP", "msp-help@vendor.example");
            supportMail.put("Oputils", "iptools-help@vendor.example");
            
            String moduleName = MetaDataUtil.getModuleNameOfTable(tableName);
            String supportMailID = supportMail.get(moduleName);                  

            String errorMessage = "An error has occurred while applying PPM. Kindly contact ";
            // The contact is used only when both the module and its address are known; otherwise
            // the message ends with "support.".
            if(moduleName != null && supportMailID != null) {
            errorMessage += supportMailID;
            LOGGER.log(Level.INFO, "OpmPatchPostProcessor.getExceptionModuleName() - Exception occured in Module :::: "+moduleName);
            LOGGER.log(Level.INFO, "OpmPatchPostProcessor.getExceptionModuleName() - "+"Table with error ::: " + tableName);
            } else {
                errorMessage += "support.";
            }
            LOGGER.log(Level.INFO, "OpmPatchPostProcessor.getExceptionModuleName() - Exception :::: "+message);
            
            // This local shadows the static mode and reads the value from the props passed in.
            String mode = props.getProperty("mode");
            if (mode != null && mode.equals("true")) {
                JOptionPane.showMessageDialog(null, errorMessage, "Alert", JOptionPane.WARNING_MESSAGE);
            } else {
                ConsoleOut.println(errorMessage);
            }
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Syncs the UIPages table with conf do/UIPages.xml under server.home: rows with PAGE_ID >= 0
     * are diffed against the file's rows and the difference is written, so the table ends up
     * matching the file.
     */
    private void handleUIPagesChanges() throws Exception {
        String uiPagesFilePath = System.getProperty("server.home") + File.separator + "conf"+File.separator+"OpManager"+File.separator+"do"+File.separator+"UIPages.xml";
        File uiPagesFile = new File(uiPagesFilePath);
        DataObject newDataObj = Xml2DoConverter.transform(uiPagesFile.getAbsolutePath());
        DataObject oldDataObject = DataAccess.get("UIPages", new Criteria(new Column("UIPages", "PAGE_ID"), 0, QueryConstants.GREATER_EQUAL));
        DataObject dObjToUpdate = oldDataObject.diff(newDataObj);
        // Conversion or database errors propagate, which fails installPatch before success is
        // recorded.
        DataAccess.update(dObjToUpdate);
    }

    private void setPatchDir(Properties props) {
        // Gives home/Patch/<patchversion>/<context>/ with a trailing separator; a missing context
        // becomes the text "null" because no default is applied.
        patchDir = props.getProperty("home") + File.separator + "Patch" + File.separator + props.getProperty("patchversion") + File.separator + props.getProperty("context")+File.separator;
    }

    /**
     * Searches each module's data-dictionary.xml in the listed order and returns the declared
     * spelling of the first case-insensitive match, for example orders becomes Orders.
     */
    private String getTableNameFromDD(String tableName) {
        final String[] modules = new String[] { "OpManager", "FirewallAnalyzer", "ncm", "netflow", "Oputils" };
        boolean isTableIdentified = false;
        try
        {
            for (String module : modules)
            {
                // The path is built as rootDir + "conf" with no separator in between, which relies
                // on rootDir ending in one.
                DataDictionary dd = DataDictionaryParser.getDataDictionary(new File(PureUtils.rootDir + "conf" + File.separator + module + File.separator + "data-dictionary.xml").toURL());
                if (dd != null) {
                    java.util.List<TableDefinition> tableDefinitions = dd.getTableDefinitions();
                    for (TableDefinition tableDefinition : tableDefinitions) {
                        if (tableDefinition != null) {
                            String tdTableName = tableDefinition.getTableName();
                            if (tdTableName.equalsIgnoreCase(tableName)) {
                                tableName = tdTableName;
                                isTableIdentified = true;
                                break;
                            }
                        }
                    }
                }
                else {
                    LOGGER.log(Level.INFO, "OpmPatchPostProcessor.getExceptionModuleName() ::: DataDictionary for " + module + "is null.......");           }
                // Stops at the first module that defines the table; with no match, or after an
                // exception, the input name is returned unchanged.
                if (isTableIdentified) {
                    break;
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return tableName;
    }

    /**
     * Turns on the schedulePopulationChecker and deletePreviousDBEntries flags in
     * TablePopulationChecker.properties, creating the file if needed; if it cannot be created the
     * method returns without writing anything.
     */
    private void updateTablePopulationCheck() {
        File file = new File(PureUtils.rootDir + File.separator + "conf" + File.separator + "OpManager" + File.separator + "TablePopulationChecker.properties");
        if (!file.exists()) {
            try {
                file.createNewFile();
                LOGGER.log(Level.INFO, "TablePopulationChecker.properties created.");
            } catch (IOException e) {
                LOGGER.log(Level.INFO, "Failed to create TablePopulationChecker.properties.", e);
                return;
            }
        }
        final Properties tablePopulationChecker = new Properties();
        try {
            // Read the existing entries before the writer truncates the file
            try (final FileReader fileReader = new FileReader(file)) {
                tablePopulationChecker.load(fileReader);
            }
            // Other keys already in the file are kept, but comments in it are lost when store
            // rewrites the file.
            tablePopulationChecker.setProperty("schedulePopulationChecker", "true");
            tablePopulationChecker.setProperty("deletePreviousDBEntries", "true");
            try (final FileWriter fileWriter = new FileWriter(file)) {
                tablePopulationChecker.store(fileWriter, null);
            }
            LOGGER.log(Level.INFO, "TablePopulationChecker.properties updated.");
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Failed to update TablePopulationChecker.properties", ex);
        }

    }
    
    /**
     * Inserts an isFreshStart row with ISPREPOPULATED "false" only when none exists; an existing
     * row is left as it is, whatever its value.
     */
    private void checkDBPrepopulatelist() {
    	try {
    	String moduleName = "isFreshStart";
        SelectQuery selectQuery = new SelectQueryImpl(new Table("DBPrepopulatedDetails"));
        selectQuery.addSelectColumn(new Column("DBPrepopulatedDetails", "*"));
        Criteria criteria = new Criteria(new Column("DBPrepopulatedDetails", "MODULE_NAME"), moduleName, QueryConstants.EQUAL);
        selectQuery.setCriteria(criteria);
        DataObject dObject = DataAccess.get(selectQuery);
        if (dObject.isEmpty()) {
            DataObject dataObj = DataAccess.constructDataObject();
            Row row = new Row("DBPrepopulatedDetails");
            row.set("MODULE_NAME", moduleName);
            row.set("ISPREPOPULATED", "false");
            dataObj.addRow(row);
            DataAccess.add(dataObj);
            LOGGER.log(Level.INFO,"OpmPatchPostProcessor.checkDBPrepopulatelist() ::: isFreshStart entry addded in DBPrepopulatedDetails...");
        }
    }
    catch (Exception ex) {
    	ex.printStackTrace();
    }

    }

    /**
     * Writes the tables created during the install to Patch/NewlyCreatedTables.properties as one
     * comma-separated value, replacing earlier content; nothing is written when the list is empty.
     */
    public void newlyCreatedTables(){
        try{
            if(!OpmPostInvocationUtil.createdTables.isEmpty()){    
                File newlyCreatedTables = new File(PureUtils.rootDir + File.separator + "Patch" + File.separator + "NewlyCreatedTables.properties");
                if (!newlyCreatedTables.exists()) {
                    if (newlyCreatedTables.createNewFile()) {
                        LOGGER.log(Level.INFO,"OpmPatchPostProcessor.newlyCreatedTables() - NewlyCreatedTables file created successfully....");
                    } else {
                        LOGGER.log(Level.INFO,"OpmPatchPostProcessor.newlyCreatedTables() - Unable to create NewlyCreatedTables file ....");
                    }
                } 
                if (newlyCreatedTables.exists()) {
                    LOGGER.log(Level.INFO,"OpmPostInvocationUtil.createdTables ::: " + OpmPostInvocationUtil.createdTables);
                    // Reverses the shared static list in place, so later readers of
                    // OpmPostInvocationUtil.createdTables see it in reversed order too; for
                    // example [A, B, C] is written as C,B,A.
                    Collections.reverse(OpmPostInvocationUtil.createdTables);
                    StringBuilder newlyCreatedTablesBuilder = new StringBuilder();
                    for (String tableName : OpmPostInvocationUtil.createdTables) {
                        newlyCreatedTablesBuilder.append(tableName).append(",");
                    }
                    // Removes the trailing comma; the list is known to be non-empty, so there is
                    // always one to remove.
                    newlyCreatedTablesBuilder.deleteCharAt(newlyCreatedTablesBuilder.length() - 1);
                    try (FileWriter writer = new FileWriter(newlyCreatedTables)) {
                        Properties newlyCreatedTablesProps = new Properties();
                        newlyCreatedTablesProps.setProperty("newlyCreatedTables",newlyCreatedTablesBuilder.toString());
                        newlyCreatedTablesProps.store(writer, null);
                    }
                }
            }
            else{
                LOGGER.log(Level.INFO,"OpmPatchPostProcessor.newlyCreatedTables() - OpmPostInvocationUtil.createdTables is Empty....");
            }
        }
        catch (final Exception ex) {
            ex.printStackTrace();
        }
    }
    public int getTransactionTimeoutInSeconds()
    {
        // Defaults to 7200 when the system property is unset; a non-numeric value throws
        // NumberFormatException to the caller.
        int txnTimeoutInSeconds = Integer.parseInt(System.getProperty("database.transactiontimeout.seconds","7200"));
        LOGGER.log(Level.INFO, "OpmPatchPostProcessor.getTransactionTimeoutInSeconds :: Increased TimeOut in seconds :: "+txnTimeoutInSeconds);
        return txnTimeoutInSeconds;
    }
    
    private void checkAndMigrateJRE()
    {
        LOGGER.log(Level.INFO,"OpmPatchPostProcessor.checkAndMigrateJRE() :: About to rename extracted jre folder.");
        // Uses the working directory from user.dir, not PureUtils.rootDir, as the base for both
        // JRE folders.
        String serverHome = System.getProperty("user.dir")+File.separator;
        String extractedJREHome = "jre_1_8_0_362";
        boolean extractedJREExists = new File(serverHome+extractedJREHome).exists();
        LOGGER.log(Level.INFO,"OpmPatchPostProcessor.checkAndMigrateJRE() :: extractedJREHome : {0} extractedJREExists : {1}",new Object[]{extractedJREHome,extractedJREExists});
        // jrePreCheck runs only when the extracted folder exists, because && short-circuits.
        if(extractedJREExists && jrePreCheck()){
           try {
                Path oldJrePath = Paths.get(serverHome,extractedJREHome);
                Path newJrePath = Paths.get(serverHome,"jre_new");
                // REPLACE_EXISTING still cannot replace a jre_new that is a non-empty directory;
                // that failure and any other are only logged.
                Files.move(oldJrePath, newJrePath, StandardCopyOption.REPLACE_EXISTING);
                LOGGER.log(Level.INFO,"OpmPatchPostProcessor.checkAndMigrateJRE() :: JRE folder moved successfully.");
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE,"OpmPatchPostProcessor.checkAndMigrateJRE() :: Exception occurred while moving jre folder. ",ex);
            }     
        }
    }
    
    private boolean jrePreCheck(){
        LOGGER.log(Level.INFO,"OpmPatchPostProcessor.jrePreCheck() :: Entered");
        // proType defaults to "OPM", which matches no case and so falls to the default branch, as
        // do the five listed edition names.
        String productType = System.getProperty("proType", "OPM");
        LOGGER.log(Level.INFO,"OpmPatchPostProcessor.jrePreCheck() :: edition :: {0} ",productType);
        String className = "";
        switch (productType) {
            case "NFADE":
            case "NETFLOW":
                className = "com.me.opmanager.migration.NFAJREPreCheckImpl";
                break;
            case "NCM":
            case "NCMEE":
                className = "com.me.opmanager.migration.NCMJREPreCheckImpl";
                break;
            case "FIREWALL":
            case "FWADE":
            case "FWASTD":
                className = "com.me.opmanager.migration.FWAJREPreCheckImpl";
                break;
            case "OPUTILS":
                className = "com.me.opmanager.migration.OPUJREPreCheckImpl";
                break;
            case "Essential":
            case "Professional":
            case "Enterprise":
            case "OPMPLUS":
            case "Standard":
            default:
                className = "com.me.opmanager.migration.OPMJREPreCheckImpl";
                break;
        }
        boolean isJreMigrationAllowed = false;
        try {
            LOGGER.log(Level.INFO,"OpmPatchPostProcessor.jrePreCheck() :: className :: {0} ",className);
            // The checker class is loaded by name and must implement JREPreChecker; a missing
            // class, a failed instantiation or a failed cast is logged and gives false.
            isJreMigrationAllowed = ((JREPreChecker)Class.forName(className).newInstance()).isJREPreCheckAllowed();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"OpmPatchPostProcessor.jrePreCheck() :: Exception occurred at jreprecheck w.r.t edition ",e);
        }
        LOGGER.log(Level.INFO,"OpmPatchPostProcessor.jrePreCheck() :: isJreMigrationAllowed :: {0} ",isJreMigrationAllowed);
        return isJreMigrationAllowed;
    }
    /**
     * Renames 12_7_Migration_Backup.zip in logs/pghistoricalmigrate to 12_7_Migration_Backup_zip,
     * replacing an existing file of that name; a missing zip is only logged.
     */
    private void renamePGMigrationBackup()
    {
        String migrationBackupFilePath = PureUtils.rootDir + File.separator + "logs" + File.separator + "pghistoricalmigrate" + File.separator + "12_7_Migration_Backup"; 
    	try{
            if(new File(migrationBackupFilePath+".zip").exists()){
		Path oldBackupPath = Paths.get(migrationBackupFilePath+".zip");
		Path newBackupPath = Paths.get(migrationBackupFilePath+ "_zip");
		Files.move(oldBackupPath, newBackupPath, StandardCopyOption.REPLACE_EXISTING);
		LOGGER.log(Level.INFO,"OpmPatchPostProcessor.renamePGMigrationBackup() :: {0} renamed successfully as {1}", new Object[]{oldBackupPath,newBackupPath});
            }
            else{
                LOGGER.log(Level.INFO,"OpmPatchPostProcessor.renamePGMigrationBackup() :: 12_7_Migration_Backup.zip file does not exists.");
            }
        } 
        catch(Exception e){
            LOGGER.log(Level.SEVERE,"OpmPatchPostProcessor.renamePGMigrationBackup() :: 12_7_Migration_Backup.zip rename failed ", e);
        }
    }
    
    
    @Override
    protected boolean skipStateValidation() {
        // Uses the same APPLY_PPM check as installPatch, so state validation is skipped whenever
        // database changes are not allowed, and the base decision applies otherwise.
        boolean allowDBChanges = PostInvocationUtil.getInstance().allowDBChanges(PostInvocationUtil.APPLY_PPM, buildNumber, new Properties());
        LOGGER.log(Level.INFO, "skipStateValidation() :: allowDBChanges :: {0}", allowDBChanges);
        if(!allowDBChanges) {
            LOGGER.log(Level.INFO, "skipStateValidation() :: Going to return true from skipStateValidation API");
            return true;
        }
        return super.skipStateValidation();
    }
    
    /**
     * Only logs; system_properties.conf is not copied to configuration.properties when this method
     * is called.
     */
    protected void updateConfigProps(String serverHome) throws Exception {
        LOGGER.log(Level.INFO, "updateConfigProps() :: Going to skip the copying of system_properties.conf to configuration.properties");
    }
}
