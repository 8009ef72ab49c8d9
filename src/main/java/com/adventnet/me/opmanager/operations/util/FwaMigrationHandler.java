/*
 * Applies patch-time migration steps through one shared instance. installChanges first swaps in
 * the MSSQL variant of reportconfigurations.xml when database_params.conf names mssql. It then
 * deletes leftover upload files and the lib/FirewallService directory and truncates CountryCode.
 * Finally it passes the previous build number from PostInvocationUtil to oldBuildChanges.
 * postInstallChanges adds a regenerateSQL=true row to SystemConfigurations. The file, directory,
 * query and configuration helpers print their own exceptions instead of throwing, so a failure in
 * one doesn't stop the next.
 */
package com.adventnet.me.opmanager.operations.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This handler deals with the version specific changes required in FWA during patch installation.
 * 
 */
public class FwaMigrationHandler {

    private static final Logger LOGGER = Logger.getLogger(FwaMigrationHandler.class.getName());
    private static FwaMigrationHandler handler = null;

    /**
     * Creation is synchronized, so concurrent first calls get the same instance.
     */
    public static synchronized FwaMigrationHandler getInstance() {
        if (handler == null) {
            handler = new FwaMigrationHandler();
        }
        return handler;
    }
    /**
     * dbSpecificFileHandling sets this from the databasename entry; it stays null until then, or
     * when the config can't be read.
     */
    private String dbType = null;

    public void installChanges(Properties props) throws Exception {
        dbSpecificFileHandling();
        deleteImportTmpFiles();
        executeQuery("truncate table CountryCode");
        // The context defaults to BE when the property is absent.
        int preBuildNo = PostInvocationUtil.getInstance().getPreviousBuildNumber(props.getProperty("context", "BE"), props.getProperty("patchversion"));
        LOGGER.log(Level.INFO, "preBuildNo :::: " + preBuildNo);
        oldBuildChanges(preBuildNo);
    }

    public void postInstallChanges(Properties props) {
        PostInvocationUtil.getInstance().getPreviousBuildNumber(props.getProperty("context", "BE"), props.getProperty("patchversion"));
        //below method flags the SQL files of configured reports for regeneration
        setFwaProperty();
    }

    public void revertChanges(Properties props) throws Exception {
    }

    /**
     * This stores CONF_NAME regenerateSQL with CONF_VALUE true. A failure on add is printed and
     * swallowed.
     */
    private void setFwaProperty() {
        try {
            Row row = new Row("SystemConfigurations");
            row.set("CONF_NAME", "regenerateSQL");
            row.set("CONF_VALUE", "true");
            DataObject dobj = DataAccess.constructDataObject();
            dobj.addRow(row);
            DataAccess.add(dobj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void oldBuildChanges(int preBuildNo) {
    }

    private void deleteImportTmpFiles() {
        try {
            // Only entries whose names start with upload_ are deleted. The lib/FirewallService
            // removal below still runs when the tmp folder doesn't exist.
            File tmpLoc = new File(PureUtils.rootDir + File.separator + "server" + File.separator + "tmp");
            if (tmpLoc.exists()) {
                for (String file : tmpLoc.list()) {
                    if (file.startsWith("upload_")) {
                        new File(tmpLoc + File.separator + file).delete();
                    }
                }
            }
            PostInvocationUtil.getInstance().deleteDirectory(PureUtils.rootDir + File.separator + "lib" + File.separator + "FirewallService");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Swaps a variant file into the base name. With oldExt postgres, newExt mssql, filePath
     * .../reportconfigurations and extension .xml, it checks for reportconfigurations_mssql.xml.
     * If that file exists, reportconfigurations.xml is renamed to
     * reportconfigurations_postgres.xml, after any old copy is deleted. The mssql file is then
     * renamed to reportconfigurations.xml. Without the newExt file nothing changes, so a repeat
     * run after the swap has no effect.
     */
    private static void renameFile(String oldExt, String newExt, String filePath, String fileExtension) throws Exception {
        File fileObj = new File(filePath + fileExtension);
        File renameExists = new File(filePath + "_" + oldExt + fileExtension);
        File modifiedFile = new File(filePath + "_" + newExt + fileExtension);
        LOGGER.log(Level.INFO, " is modifiedFile exists :: {0}", modifiedFile.exists());
        if (modifiedFile.exists()) {
            if (fileObj.exists()) {//Rename the current file to its oldExt specific name, e.g. reportconfigurations_postgres.xml
                if (renameExists.exists()) {//if the oldExt specific file is already present delete it, else rename wont work
                    renameExists.delete();
                }
                boolean isrptConfRenamed = fileObj.renameTo(new File(filePath + "_" + oldExt + fileExtension));
                LOGGER.log(Level.INFO, " isrptConfRenamed {0} ", isrptConfRenamed);
            }
            renameExists = new File(filePath + fileExtension);//remove the current file so the newExt specific file can take its place
            if (renameExists.exists()) {
                renameExists.delete();
            }
            boolean ismssqlFileRenamed = modifiedFile.renameTo(new File(filePath + fileExtension));
            LOGGER.log(Level.INFO, " ismssqlFileRenamed {0}", ismssqlFileRenamed);
        }
    }

    private void dbSpecificFileHandling() {
        try {
            File rootDir = new File(PureUtils.rootDir);
            // If this file can't be read, getConfigurationProps returns null. The lookup then
            // throws and the catch below skips the rename.
            Properties dbProps = getConfigurationProps(rootDir.getCanonicalPath() + File.separator + "conf" + File.separator + "database_params.conf");
            dbType = (String) dbProps.get("databasename");
            if ("mssql".equalsIgnoreCase(dbType)) {
                String fa_path = PureUtils.rootDir + File.separator + "conf" + File.separator + "FirewallAnalyzer" + File.separator;
                renameFile("postgres", "mssql", fa_path + "reportconfigurations", ".xml");
            }
        } catch (Exception x) {
            x.printStackTrace();
        }
    }

    /**
     * Errors are printed rather than thrown, so installChanges goes on even if the truncate fails.
     */
    private void executeQuery(String qry) {
        try {
            RelationalAPI rel = RelationalAPI.getInstance();
            rel.execute(qry);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * When the file is missing or unreadable, this returns null rather than an empty Properties.
     * The stream is closed in either case.
     */
    private Properties getConfigurationProps(String confFile) {
        Properties prop = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(new File(confFile));
            prop = new Properties();
            prop.load(fis);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Failed to read the {0} file...{1}", new Object[]{confFile, e.getMessage()});
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (Exception e) {
            }
        }
        return prop;
    }
}
