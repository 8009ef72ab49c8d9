/*
 * Checks, on PostgreSQL installs only, that a plugin's data migration has finished before a patch
 * is applied. invoke calls isAPMPluginMigrationCompleted, which reads the migration status table
 * only when the current build is below 127100, the isAllowDBChanges system property is true and
 * the plugin's install marker files exist; otherwise the check passes. A false result leaves a
 * message in errorMessage, which invoke passes to setExitInfo.
 */
package com.adventnet.me.opmanager.operations.server.ppm.checks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MickeyPgsqlDbChecks extends PPMPreChecks {

    private static final Logger LOGGER = Logger.getLogger(MickeyPgsqlDbChecks.class.getName());

    private String errorMessage = null;

    @Override
    protected String getProgressMsg() {
        return "Checking database compatibility";
    }

    @Override
    protected void preInvoke() {
    }

    @Override
    protected void invoke() throws Exception {
        if (!preCheckHandler.isPgsql()) {
            LOGGER.log(Level.INFO, "Skipping Pgsql DB Checks..");
            return;
        }
        if (!isAPMPluginMigrationCompleted()) {
            setExitInfo(errorMessage, true);
            return;
        }
    }

    private boolean isAPMPluginMigrationCompleted() throws Exception {
        boolean isMigrationCompleted = false;
        boolean isAPMInstalled = isAppManagerInstalled();
        LOGGER.log(Level.INFO, "MickeyPgsqlDbChecks.isAPMPluginMigrationCompleted() :: allowDBChanges :: {0}", Boolean.getBoolean("isAllowDBChanges"));
        LOGGER.log(Level.INFO, "MickeyPgsqlDbChecks.isAPMPluginMigrationCompleted() :: isAPMInstalled :: {0}", isAPMInstalled);
        // All three conditions must hold before the table is read; if any one fails, the else
        // branch passes the check.
        if (preCheckHandler.getCurrentBuildNumber() < 127100 && Boolean.getBoolean("isAllowDBChanges") && isAPMInstalled) {
            int status = 0;
            try {
            SelectQuery sq = new SelectQueryImpl(new Table("AppManagerPGMigrationDetails"));
            sq.addSelectColumn(new Column("AppManagerPGMigrationDetails", "*"));
            // Status 0 means the migration is done. A missing or empty table leaves status at its
            // initial 0, so that also counts as done.
            DataObject dObj = DataAccess.get(sq);
                if (dObj != null && !dObj.isEmpty()) {
                    Row row = dObj.getRow("AppManagerPGMigrationDetails");
                    // The stored value is unboxed through a cast. A value of another type throws
                    // here, and the catch reports it as status -1.
                    status = (int) row.get("STATUS");
                    LOGGER.log(Level.INFO, "MickeyPgsqlDbChecks.isAPMPluginMigrationCompleted() :: status from table :: {0}", status);
                }
                LOGGER.log(Level.INFO, "MickeyPgsqlDbChecks.isAPMPluginMigrationCompleted() :: status :: {0}", status);
                if (status == 0) {
                    isMigrationCompleted = true;
                }
            }
            catch (Exception e) {
                LOGGER.log(Level.SEVERE, "MickeyPgsqlDbChecks.isPgMigrationInProbeCompleted() :: Exception occurred while checking APM migration status ", e);
                status = -1;
            }
            LOGGER.log(Level.INFO, "MickeyPgsqlDbChecks.isAPMPluginMigrationCompleted() :: isMigrationCompleted :: {0}", isMigrationCompleted);
            // The message depends on the status: 1 is a failed migration, -1 is a read error, and
            // any other non-zero value, e.g. 2, is treated as still running.
            if (!isMigrationCompleted) {
                if (status == 1) {
                    errorMessage = "AppManager data migration has failed. PPM cannot be applied now.\nPlease contact our support team with the necessary logs.";
                }
                else if (status == -1) {
                    errorMessage = "Unable to read the AppManager data migration status. PPM cannot be applied now.\nPlease contact our support team with the necessary logs.";
                }
                else {
                    errorMessage = "AppManager data migration is in progress, so PPM cannot be applied now. Please try again after the migration is complete.\nIf the issue persists, please contact our support team with the necessary logs.";
                }
            }
        }
        else {
            isMigrationCompleted = true;
            LOGGER.log(Level.INFO, "MickeyPgsqlDbChecks.isAPMPluginMigrationCompleted() :: Returning without validating AppManagerPGMigrationDetails table");
        }
        return isMigrationCompleted;
    }

    /**
     * Counts as installed only when Plugin.properties exists under the conf folder and at least
     * one of working/installed.lock or conf/install.txt also exists; Plugin.properties alone is
     * not enough.
     */
    private boolean isAppManagerInstalled() {
        File pluginFileLoc = new File(PureUtils.rootDir + File.separator + "AppManager" + File.separator + "conf" + File.separator + "Plugin.properties");
        File apmInstallLockFile = new File(PureUtils.rootDir + File.separator + "AppManager" + File.separator + "working" + File.separator + "installed.lock");
        File apmInstallTxtFile = new File(PureUtils.rootDir + File.separator + "AppManager" + File.separator + "conf" + File.separator + "install.txt");
        if (pluginFileLoc.exists() && (apmInstallLockFile.exists() || apmInstallTxtFile.exists())) {
            return true;
        }
        return false;
    }

    @Override
    public void preExit() {
    }
}
