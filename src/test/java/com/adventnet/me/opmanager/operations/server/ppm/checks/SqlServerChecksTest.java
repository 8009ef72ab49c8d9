/*
 * Points a fresh home at an SQL Server database on port 1 of the loopback address, where nothing
 * answers, and runs the Postgres connection check and the two SQL Server checks against it.
 */
package com.adventnet.me.opmanager.operations.server.ppm.checks;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

import com.adventnet.me.opmanager.TestHome;

/** An installation on SQL Server, none of which runs here: its checks take the SQL Server path and cannot connect. */
class SqlServerChecksTest
{
    @Test
    void sqlServerChecksRunInsteadOfThePostgresOnesAndReportTheFailedConnection() throws Exception
    {
        File home = Checks.home(false);
        TestHome.write(home, "conf/database_params.conf", "drivername com.microsoft.sqlserver.jdbc.SQLServerDriver\n"
                + "url jdbc:sqlserver://127.0.0.1:1;databaseName=OpManagerDB;encrypt=false\nusername sa\npassword secret\n");
        // The drivername selects the SQL Server path, so the Postgres connection check returns
        // null without trying to connect.
        assertNull(Checks.run(new PgsqlConnectionChecks()));
        String message = Checks.run(new MssqlDBChecks());
        assertTrue(message.startsWith("Unable to connect to the database."), message);
        // The SQL Server free-space check also returns null, even though the space cannot be read.
        assertNull(Checks.run(new MickeyMssqlDbChecks()), "the free space that cannot be read is confirmed on the console");
    }
}
