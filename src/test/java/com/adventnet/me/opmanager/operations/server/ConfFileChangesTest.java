package com.adventnet.me.opmanager.operations.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.me.opmanager.TestHome;

class ConfFileChangesTest
{
    static File home;
    static final String ORIGINAL = "<settings port=\"8060\"><feature name=\"maps\"/></settings>";

    @BeforeAll
    static void makeHome() throws Exception
    {
        home = TestHome.create();
        TestHome.write(home, "conf/OpManager/ConfFileChanges.xml", "<ConfFileChanges>"
                + "<conf_changes buildnumber=\"127100\" confile=\"Changes_127100.xml\"/>"
                + "<process_unit classname=\"" + CountingUnit.class.getName() + "\"/>"
                + "</ConfFileChanges>");
        TestHome.write(home, "conf/OpManager/Changes_127100.xml", "<configuration_changes>"
                + "<conf_file name=\"web.xml\" path=\"conf/OpManager\" classname=\"com.adventnet.nms.tools.confchanges.XMLConfChangesUtil\">"
                + "<update_node name=\"modify\"><property_set name=\"settings\"><property name=\"parent\" value=\"true\"/>"
                + "<property_set name=\"attribute\"><property name=\"port\" value=\"8443\"/></property_set></property_set></update_node>"
                + "<update_node name=\"remove\"><property_set name=\"settings\"><property name=\"parent\" value=\"true\"/>"
                + "<property_set name=\"node\"><feature name=\"maps\"/></property_set></property_set></update_node>"
                + "</conf_file></configuration_changes>");
    }

    @Test
    void appliesNewerChangesRunsProcessUnitsAndRevertsFromBackup() throws Exception
    {
        TestHome.write(home, "conf/OpManager/web.xml", ORIGINAL);
        Properties props = new Properties();

        assertEquals(1, new ConfFileChanges().updateChanges(127100, props));
        assertTrue(TestHome.read(home, "conf/OpManager/web.xml").contains(ORIGINAL), "nothing newer than the base");

        assertEquals(1, new ConfFileChanges().updateChanges(127000, props));
        String changed = TestHome.read(home, "conf/OpManager/web.xml");
        assertTrue(changed.contains("<settings port=\"8443\"/>"), changed);
        assertEquals("127000", props.getProperty("BaseBuild"));
        assertEquals(2, CountingUnit.updates);

        assertEquals(1, new ConfFileChanges().revertChanges(127000, props));
        assertEquals(ORIGINAL, TestHome.read(home, "conf/OpManager/web.xml"));
        assertEquals(1, CountingUnit.reverts);
        assertFalse(new File(home, "conf/OpManager/TempConfFile.xml").exists());
    }

    @Test
    void withoutItsThreeArgumentsTheProgramOnlyPrintsItsUsage() throws Exception
    {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        java.io.PrintStream console = System.out;
        System.setOut(new java.io.PrintStream(out));
        try
        {
            ConfFileChanges.main(new String[] {"127000", "127100"});
        }
        finally
        {
            System.setOut(console);
        }
        assertEquals("Usage: <BaseVersion> <PatchVersion> <Context> \nConfFileChanges are NOT done.\n", out.toString());
    }

    public static class CountingUnit extends com.adventnet.nms.tools.confchanges.AbstractConfChanges
    {
        static int updates;
        static int reverts;

        public boolean updateChanges(com.adventnet.nms.tools.confchanges.ConfNode node, File confHome, File productHome, File backupDir)
        {
            updates++;
            return true;
        }

        public void revertChanges(com.adventnet.nms.tools.confchanges.ConfNode node, File confHome, File productHome, File backupDir)
        {
            reverts++;
        }

        public boolean isNodeUpdated()
        {
            return true;
        }
    }
}
