/*
 * Checks a SQL Server database before a patch. It connects with the parsed database parameters,
 * then fails if the transaction log is above 85 percent or the collation has changed, stopping at
 * the first failure. preInvoke must run before invoke because it loads dbParams, which all three
 * checks use; on PostgreSQL dbParams stays null and invoke returns at once. The connection that
 * isDBConnected opens is kept in a field and reused by the later checks; invoke closes it once all
 * checks pass, and preExit also closes it.
 */
package com.adventnet.me.opmanager.operations.server.ppm.checks;

import com.adventnet.me.opmanager.operations.util.PostInvocationUtil;
import com.adventnet.opm.util.DBParamsParser;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MssqlDBChecks extends PPMPreChecks {

    private static final Logger LOGGER = Logger.getLogger(MssqlDBChecks.class.getName());

    private String errorMessage = null;
    private DBParamsParser dbParams = null;
    private Connection connection = null;

    @Override
    protected String getProgressMsg() {
        return "Checking database connectivity and server requirements";
    }

    @Override
    protected void preInvoke() {
        if (!preCheckHandler.isPgsql()) {
            dbParams = preCheckHandler.getDBParams();
        }
    }

    @Override
    protected void invoke() throws Exception {
        if (preCheckHandler.isPgsql()) {
            LOGGER.log(Level.INFO, "Skipping Mssql DB Checks..");
            return;
        }
        if (!isDBConnected()) {
            setExitInfo(errorMessage, true);
            return;
        }
        if (isTxnLogSizeExceeded()) {
            setExitInfo(errorMessage, true);
            return;
        }
        if (isDBCollationChanged()) {
            setExitInfo(errorMessage, true);
            return;
        }
        // Reached only when every check passed; the early returns above skip this call, so
        // preExit's close is the other place the connection is closed.
        closeConnection();
    }

    private boolean isDBConnected() {
        // The helper reports through a Properties map: on success a connection under "connection",
        // otherwise optional sqlErrorMsg and sqlErrorCode entries that build the message below.
        Properties connectionProps = PostInvocationUtil.getInstance().isDBinRunningState(dbParams.getURL(), dbParams.getUserName(),
                dbParams.getPassword());
        LOGGER.log(Level.INFO, "SQL connectionProps :: " + connectionProps);
        if (connectionProps.containsKey("connection")) {
            connection = (Connection) connectionProps.get("connection");
        }
        if (connection == null) {
            errorMessage = "Unable to connect to the database.";
            if (connectionProps.containsKey("sqlErrorMsg")) {
                errorMessage += "\n" + connectionProps.getProperty("sqlErrorMsg");
            }
            // The code is appended only when it is an Integer above 0, so a code of 0 or a value
            // of another type adds nothing.
            if (connectionProps.containsKey("sqlErrorCode")
                    && (connectionProps.get("sqlErrorCode") instanceof Integer)
                    && ((int) connectionProps.get("sqlErrorCode") > 0)) {
                errorMessage += "\nSQL error code : " + connectionProps.get("sqlErrorCode");
            }
            return false;
        }
        return true;
    }

    private boolean isDBCollationChanged() {
        if (PostInvocationUtil.getInstance().isDatabaseCollationChanged(connection, dbParams.getProductDBName())) {
            this.errorMessage = "Database collation mismatch found for OpManager database - '" + dbParams.getProductDBName() + "'."
                    + "Contact OpManager support for assistance";
            return true;
        }
        return false;
    }

    private boolean isTxnLogSizeExceeded() {
        int logPercent = PostInvocationUtil.getInstance().getLogSize(connection, dbParams.getProductDBName());
        LOGGER.log(Level.INFO, "Txn logs percentage available for database [" + dbParams.getProductDBName() + "] is : "
                + logPercent);
        // -1 means the size could not be read, and the check passes; 85 passes and 86 fails.
        if (logPercent != -1 && logPercent > 85) {
            this.errorMessage = "Transaction log is going to be full for the database - '" + dbParams.getProductDBName() + "'.\n"
                    + "Please backup or shrink the transaction logs and then proceed with the upgrade. \nPlease contact OpManager support for assistance";
            return true;
        }
        return false;
    }

    @Override
    public void preExit() {
        LOGGER.log(Level.INFO, "MssqlDBChecks. preExit invoked.");
        closeConnection();
    }

    /**
     * A close error is logged rather than thrown, so the caller carries on.
     */
    private void closeConnection() {
        if (this.connection != null) {
            try {
                this.connection.close();
                LOGGER.log(Level.INFO, "MssqlDBChecks. connection closed.");
            }
            catch (SQLException e) {
                LOGGER.log(Level.SEVERE, "MssqlDBChecks. connection close error : ", e);
            }
        }
    }
}
