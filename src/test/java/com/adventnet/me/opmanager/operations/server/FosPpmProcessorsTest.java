/*
 * Checks the failover PPM pre- and postprocessors against a home with its own database. With the
 * isMickeyFosEnabled property false, both must succeed without marking anything. With it true, the
 * preprocessor needs the failover configuration file and a FOS_SETUP row; it then marks the run as
 * a PPM through system properties. The postprocessor flags both primary and secondary for a conf
 * update in FOSParams.
 */
package com.adventnet.me.opmanager.operations.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.me.opmanager.TestHome;
import com.adventnet.persistence.DataAccess;

class FosPpmProcessorsTest
{
    static File home;
    static Properties props = new Properties();

    @BeforeAll
    static void makeHome() throws Exception
    {
        home = TestHome.createWithTables();
        // The same properties, with mode false, serve every call.
        props.setProperty("mode", "false");
    }

    static String fosParam(String name) throws Exception
    {
        // Returns PARAM_VALUE of the first FOSParams row for the name; the tests expect null when
        // there is none.
        return (String) DataAccess.get("FOSParams", new Criteria(new Column("FOSParams", "PARAM_NAME"), name, 0)).getFirstValue("FOSParams", "PARAM_VALUE");
    }

    @Test
    void withFailoverOffBothProcessorsStepAside() throws Exception
    {
        System.setProperty("isMickeyFosEnabled", "false");
        // With failover off, fos.isppm must stay unset, and neither install nor revert may add a
        // CONF_UPDATE_IN_PRIMARY row.
        assertEquals(1, new FosPpmPreProcessor().install(props));
        assertNull(System.getProperty("fos.isppm"));
        assertEquals(1, new FosPpmPostProcessor().install(props));
        assertEquals(1, new FosPpmPostProcessor().revert(props));
        assertNull(fosParam("CONF_UPDATE_IN_PRIMARY"));
    }

    @Test
    void withFailoverOnThePpmIsMarkedAndBothNodesAreFlaggedForConfUpdate() throws Exception
    {
        System.setProperty("isMickeyFosEnabled", "true");
        // Before itom_fos.conf and the FOS_SETUP row exist, the preprocessor must fail with 2.
        assertEquals(2, new FosPpmPreProcessor().install(props), "no failover configuration to initialise");
        TestHome.write(home, "conf/itom_fos.conf", "fos.enabled=true\nfos.ipaddr=127.0.0.2\n");
        RelationalAPI.getInstance().execute("INSERT INTO FOSParams VALUES (1, 'FOS_SETUP', 'true')");

        assertEquals(1, new FosPpmPreProcessor().install(props));
        assertEquals("true", System.getProperty("fos.isppm"));
        // The preprocessor is also expected to set skipOpmPreProcessor to true.
        assertEquals("true", System.getProperty("skipOpmPreProcessor"));
        assertEquals(1, new FosPpmPostProcessor().install(props));
        assertEquals("true", fosParam("CONF_UPDATE_IN_PRIMARY"));
        assertEquals("true", fosParam("CONF_UPDATE_IN_SECONDARY"));
        assertEquals(1, new FosPpmPostProcessor().revert(props));
    }
}
