/*
 * Tests the database connection pre-checks against a home with a database. Before each case it
 * rewrites persistence-configurations.xml to set StartDBServer and the expected PostgreSQL
 * version, then reloads it so the checks compare against those values.
 */
package com.adventnet.me.opmanager.operations.server.ppm.checks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.me.opmanager.TestHome;
import com.adventnet.persistence.PersistenceInitializer;

class DatabaseConnectionChecksTest
{
    static File home;

    @BeforeAll
    static void makeHome() throws Exception
    {
        home = Checks.home(true);
    }

    /**
     * StartDBServer is always false here; only the expected version changes, and the reload makes
     * the new values visible to checks in this JVM at once.
     */
    static void persistence(String expectedVersion) throws Exception
    {
        TestHome.write(home, "conf/Persistence/persistence-configurations.xml", "<persistence-configurations>"
                + "<configuration name=\"StartDBServer\" value=\"false\"/>"
                + "<configuration name=\"PGExpectedVersion\" value=\"" + expectedVersion + "\"/>"
                + "<configuration name=\"PGPatchVersion\" value=\"99\"/></persistence-configurations>");
        PersistenceInitializer.loadPersistenceConfigurations();
    }

    @Test
    void preMickeyPhaseConnectsToTheRemotePostgresAndSkipsTheSqlServerChecks() throws Exception
    {
        // With StartDBServer false, the pre-init phase sets isPgsql and isStartDBServer. Both SQL
        // Server checks then answer null, which means they passed.
        persistence("10");
        PPMPreCheckHandler.getInstance().doPreMickeyInitDBChecks();
        assertEquals("true", System.getProperty("isPgsql"));
        assertEquals("false", System.getProperty("isStartDBServer"));
        assertNull(Checks.run(new MssqlDBChecks()));
        assertNull(Checks.run(new MickeyMssqlDbChecks()));
    }

    @Test
    void remotePostgresMustReachTheExpectedVersion() throws Exception
    {
        // The database cannot meet an expected version of 99, so the remote check fails and names
        // the current build 127000; the version is set back to 10 afterwards.
        persistence("99");
        String message = Checks.run(new PgsqlConnectionChecks());
        assertTrue(message.startsWith("For the current build number[127000], the expected Remote PostgreSQL Version is 99."), message);
        persistence("10");
    }
}
