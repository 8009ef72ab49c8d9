/*
 * Drives FOSChecks through one shared home, first with failover off, then switched on by a conf
 * file, then against rows in FOSNodeDetails that are edited so each run meets the next rule in
 * turn. Each step builds on the files and rows left by the one before, so the assertions only hold
 * in the order written.
 */
package com.adventnet.me.opmanager.operations.server.ppm.checks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.opmanager.TestHome;

class FOSChecksTest
{
    static File home;

    @BeforeAll
    static void makeHome() throws Exception
    {
        home = Checks.home(true);
    }

    @Test
    void failoverDisabledSkipsTheChecksAndEnabledValidatesTheNodes() throws Exception
    {
        assertNull(Checks.run(new FOSChecks()));
        assertEquals("false", System.getProperty("isMickeyFosEnabled"));

        // Writing fos.enabled=true turns failover on; with no node rows stored yet, the check
        // cannot read the node details and says so.
        TestHome.write(home, "conf/itom_fos.conf", "fos.enabled=true\nfos.ipaddr=127.0.0.2\n");
        assertTrue(Checks.run(new FOSChecks()).startsWith("Unable to fetch Failover node details."));
        assertEquals("true", System.getProperty("isMickeyFosEnabled"));

        // Both nodes are DOWN, but the second node has build 127100 against 127000 on the first,
        // so the build-number message is expected.
        RelationalAPI.getInstance().execute("INSERT INTO FOSNodeDetails VALUES ('127.0.0.2', 127000, 'DOWN', 'MASTER'), ('127.0.0.3', 127100, 'DOWN', 'SLAVE')");
        assertEquals("One of the Failover service running at [127.0.0.3] has higher build number [127100]. PPM can be applied only to latest node.",
                Checks.run(new FOSChecks()));

        // Builds are now equal at 127000, but the second node is ALIVE, so the message moves on to
        // the live-node rule.
        RelationalAPI.getInstance().execute("UPDATE FOSNodeDetails SET BUILD_NUMBER = 127000, STATUS = 'ALIVE', ROLE = 'MASTER' WHERE IP = '127.0.0.3'");
        assertEquals("One of the Failover service running at [127.0.0.3] is alive. PPM can be applied only if both nodes are down.", Checks.run(new FOSChecks()));

        // With both nodes down and equal builds, the remaining failure is access to the product
        // folder on the second node.
        RelationalAPI.getInstance().execute("UPDATE FOSNodeDetails SET STATUS = 'DOWN' WHERE IP = '127.0.0.3'");
        assertEquals("Unable to access OpManager folder in Failover server running at [127.0.0.3].\nPlease provide share permission and try again.",
                Checks.run(new FOSChecks()));
    }
}
