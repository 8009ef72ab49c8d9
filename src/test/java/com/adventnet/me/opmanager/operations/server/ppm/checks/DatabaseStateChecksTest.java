/*
 * Tests the checks that read database state before an upgrade, on a home with a database set up by
 * Checks. Each test starts from one admin user, one successful earlier patch and BuildDetails at
 * 127000, with isAllowDBChanges cleared. The cases then add rows, files or properties that the
 * checks must reject. A postgres script in the home prints version 15.4, which the post-init phase
 * records.
 */
package com.adventnet.me.opmanager.operations.server.ppm.checks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.adventnet.me.opmanager.TestHome;

class DatabaseStateChecksTest
{
    static File home;

    @BeforeAll
    static void makeHome() throws Exception
    {
        home = Checks.home(true);
        // The script at pgsql/bin/postgres prints a version line, and it is made executable so the
        // checks can run it and read 15.4.
        TestHome.write(home, "pgsql/bin/postgres", "#!/bin/sh\necho 'postgres (PostgreSQL) 15.4'\n").setExecutable(true);
        // isStartDBServer true makes the database count as bundled in these checks.
        System.setProperty("isStartDBServer", "true");
    }

    @BeforeEach
    void healthyDatabase() throws Exception
    {
        // Empties each table the checks read and refills the healthy rows, so rows added in one
        // test do not reach the next.
        sql("DELETE FROM AaaUser", "DELETE FROM InstalledPatchDetails", "DELETE FROM BuildDetails", "DELETE FROM PostgresMigrationStatus",
                "DELETE FROM AppManagerPGMigrationDetails", "INSERT INTO AaaUser (FIRST_NAME) VALUES ('admin')",
                "INSERT INTO InstalledPatchDetails (BUILD_NUMBER, PPM_BUILD_NUMBER, SERVERMODE, STATUS) VALUES (126000, 127000, 'PRIMARY', 'SUCCESS')",
                "INSERT INTO BuildDetails (CURRENT_BUILD_VERSION) VALUES (127000)");
        // CommonDBChecks sets isAllowDBChanges itself, so the property is cleared to keep each
        // test from seeing the last one's value.
        System.clearProperty("isAllowDBChanges");
    }

    static void sql(String... statements) throws Exception
    {
        for (String statement : statements)
        {
            com.adventnet.db.api.RelationalAPI.getInstance().execute(statement);
        }
    }

    @Test
    void postMickeyPhasePassesAHealthyBundledDatabaseAndLogsTheUpgradeHistory() throws Exception
    {
        PPMPreCheckHandler.getInstance().doPostMickeyInitDBChecks();
        assertEquals("15.4", System.getProperty("basePGVersion"));
        // Exactly one UpgradeDBInfo_127000_ log must be in logs after the run.
        assertEquals(1, new File(home, "logs").list((dir, name) -> name.startsWith("UpgradeDBInfo_127000_")).length);
        assertEquals("true", System.getProperty("isAllowDBChanges"));
        assertEquals("false", System.getProperty("isMickeyFosEnabled"));
    }

    @Test
    void databaseChangesAreNotAllowedWhenTheDatabaseIsAhead() throws Exception
    {
        // A database ahead of the files, 128000 against the range 127000-127099, passes the check
        // but turns database changes off.
        sql("UPDATE BuildDetails SET CURRENT_BUILD_VERSION = 128000");
        assertNull(Checks.run(new CommonDBChecks()));
        assertEquals("false", System.getProperty("isAllowDBChanges"));
        // 126500 is below the range, so the check fails instead.
        sql("UPDATE BuildDetails SET CURRENT_BUILD_VERSION = 126500");
        assertTrue(Checks.run(new CommonDBChecks()).startsWith("The build number in database is incompatible with the installation files."));
    }

    @Test
    void aFailedPreviousUpgradeOrPpmErrStopsTheUpgrade() throws Exception
    {
        // The earlier FAILURE row from 127000 to 127050 has no applied time, so the message prints
        // null there.
        sql("INSERT INTO InstalledPatchDetails (BUILD_NUMBER, PPM_BUILD_NUMBER, SERVERMODE, STATUS) VALUES (127000, 127050, 'PRIMARY', 'FAILURE')");
        assertTrue(Checks.run(new CommonDBChecks()).startsWith("The previous upgrade [127000] to [127050] applied at null was not successful."));
        sql("DELETE FROM InstalledPatchDetails WHERE STATUS = 'FAILURE'");
        File ppmErr = TestHome.write(home, "Patch/ppm.err", "failed");
        // With only ppm.err present, the message has no build part, which leaves two spaces.
        assertTrue(Checks.run(new CommonDBChecks()).startsWith("The previous upgrade  was not successful.\nPlease restore both the database and "));
        ppmErr.delete();
    }

    @Test
    void aSecondaryWaitsForItsPrimaryAndTheAdminUserMustExist() throws Exception
    {
        // With primaryserver.properties present, the check waits until a PRIMARY SUCCESS row for
        // PPM build 127100 exists, matching ppmBuildNumber.
        File primary = TestHome.write(home, "conf/OpManager/primaryserver.properties", "");
        System.setProperty("ppmBuildNumber", "127100");
        assertEquals("Please upgrade the Primary server before upgrading the Secondary server.", Checks.run(new CommonDBChecks()));
        sql("INSERT INTO InstalledPatchDetails (BUILD_NUMBER, PPM_BUILD_NUMBER, SERVERMODE, STATUS) VALUES (127000, 127100, 'PRIMARY', 'SUCCESS')");
        assertNull(Checks.run(new CommonDBChecks()));
        primary.delete();
        // With no AaaUser row, the super admin check fails.
        sql("DELETE FROM AaaUser");
        assertTrue(Checks.run(new CommonDBChecks()).startsWith("Super admin does not exist."));
    }

    @Test
    void migrationsInProgressOrFailedStopTheUpgrade() throws Exception
    {
        // The check reports STATUS 2 as in progress and STATUS 1 as failed, whichever module the
        // row names.
        sql("INSERT INTO PostgresMigrationStatus (MODULENAME, STATUS) VALUES ('netflow', 2)");
        assertTrue(Checks.run(new CommonDBChecks()).startsWith("Historical data migration is in progress."));
        sql("UPDATE PostgresMigrationStatus SET MODULENAME = 'OpManager', STATUS = 1");
        assertTrue(Checks.run(new CommonDBChecks()).startsWith("Historical data migration is failed."));

        // With these two files written and isAllowDBChanges true, the check passes while no
        // migration row exists. It then reports status 2 as in progress and 1 as failed.
        TestHome.write(home, "AppManager/conf/Plugin.properties", "");
        TestHome.write(home, "AppManager/conf/install.txt", "");
        System.setProperty("isAllowDBChanges", "true");
        assertNull(Checks.run(new MickeyPgsqlDbChecks()));
        sql("INSERT INTO AppManagerPGMigrationDetails (STATUS) VALUES (2)");
        assertTrue(Checks.run(new MickeyPgsqlDbChecks()).startsWith("AppManager data migration is in progress"));
        sql("UPDATE AppManagerPGMigrationDetails SET STATUS = 1");
        assertTrue(Checks.run(new MickeyPgsqlDbChecks()).startsWith("AppManager data migration has failed."));
    }
}
