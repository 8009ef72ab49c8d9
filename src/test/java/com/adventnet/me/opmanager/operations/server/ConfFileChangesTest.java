/*
 * Checks the ConfFileChanges program and class against one throwaway home, made once for all
 * tests. Each test writes web.xml, a ConfFileChanges.xml index of per-build change files and
 * process units, and a conf/wrapper.conf whose removal shows that the process unit ran. It then
 * runs the program in a JVM of its own or calls the class directly. The builds listed in the
 * index, compared with the base build, decide which change files apply. Because the home is
 * shared, each test rewrites web.xml and the index before it relies on them.
 */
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

    @BeforeAll
    static void makeHome() throws Exception
    {
        // Both change files stay in the home for every test; only the builds named in the index
        // written later are used.
        home = TestHome.create();
        TestHome.write(home, "conf/OpManager/Changes_127100.xml", modify("port", "8443"));
        TestHome.write(home, "conf/OpManager/Changes_127200.xml", modify("secure", "true"));
    }

    /** The ConfFileChanges.xml that a PPM up to the given build ships. */
    static void confFileChanges(String... builds) throws Exception
    {
        // Adds one conf_changes entry per build, each naming Changes_<build>.xml. For example,
        // ("127100", "127200") lists both files in that order, and the ProcessorBasedMigration
        // unit always closes the index.
        String changes = "";
        for (String build : builds)
        {
            changes += "<conf_changes buildnumber=\"" + build + "\" confile=\"Changes_" + build + ".xml\"/>";
        }
        TestHome.write(home, "conf/OpManager/ConfFileChanges.xml", "<ConfFileChanges>" + changes
                + "<process_unit classname=\"com.adventnet.me.opmanager.tools.confchanges.ProcessorBasedMigration\"/></ConfFileChanges>");
    }

    static String modify(String attribute, String value)
    {
        // The outer property_set picks the settings element (parent=true) and the inner one sets a
        // single attribute. So modify("port", "8443") turns port="8060" into port="8443" and
        // leaves secure as it is.
        return "<configuration_changes><conf_file name=\"web.xml\" path=\"conf/OpManager\" classname=\"com.adventnet.nms.tools.confchanges.XMLConfChangesUtil\">"
                + "<update_node name=\"modify\"><property_set name=\"settings\"><property name=\"parent\" value=\"true\"/>"
                + "<property_set name=\"attribute\"><property name=\"" + attribute + "\" value=\"" + value + "\"/></property_set></property_set></update_node>"
                + "</conf_file></configuration_changes>";
    }

    @Test
    void eachPpmAppliesTheNewerChangesAndProcessUnitsAndItsRevertUndoesOnlyItsOwn() throws Exception
    {
        TestHome.write(home, "conf/OpManager/web.xml", "<settings port=\"8060\" secure=\"false\"/>");
        File windowsWrapper = TestHome.write(home, "conf/wrapper.conf", "x");
        String program = "com.adventnet.me.opmanager.operations.server.ConfFileChanges";
        confFileChanges("127100");
        // The arguments are base build, patch build and context, and exit code 0 is expected; the
        // removed wrapper.conf shows that the process unit ran as well.
        assertEquals(0, TestHome.program(home, program, "127000", "127100", "BE")[0]);
        assertTrue(TestHome.read(home, "conf/OpManager/web.xml").contains("<settings port=\"8443\" secure=\"false\"/>"));
        assertFalse(windowsWrapper.exists());

        confFileChanges("127100", "127200");
        // From base 127100 only the 127200 file is newer, so secure turns true while port keeps
        // the 8443 set by the first run.
        assertEquals(0, TestHome.program(home, program, "127100", "127200", "BE")[0]);
        assertTrue(TestHome.read(home, "conf/OpManager/web.xml").contains("<settings port=\"8443\" secure=\"true\"/>"));

        Properties props = new Properties();
        props.setProperty("patchversion", "127200");
        // 1 is the success status and 2 failure, the same codes UpdateConfChanges answers with.
        // Reverting the 127200 PPM down to base 127100 must undo only the secure change, keep the
        // earlier port change and leave no TempConfFile.xml behind.
        assertEquals(1, new ConfFileChanges().revertChanges(127100, props));
        assertTrue(TestHome.read(home, "conf/OpManager/web.xml").contains("<settings port=\"8443\" secure=\"false\"/>"));
        assertFalse(new File(home, "conf/OpManager/TempConfFile.xml").exists());
    }

    @Test
    void aFailedChangeFileOrProcessUnitIsReportedAndTheOthersStillRun() throws Exception
    {
        TestHome.write(home, "conf/OpManager/web.xml", "<settings port=\"8060\" secure=\"false\"/>");
        // The unclosed root element makes this change file unparsable. It sits before a valid
        // file, just as the unloadable NoSuchUnit sits before a working process unit, so each
        // failure must not stop what follows it.
        TestHome.write(home, "conf/OpManager/Changes_127300.xml", "<configuration_changes>");
        TestHome.write(home, "conf/OpManager/Changes_127400.xml", modify("secure", "true"));
        String changes = "<conf_changes buildnumber=\"127300\" confile=\"Changes_127300.xml\"/><conf_changes buildnumber=\"127400\" confile=\"Changes_127400.xml\"/>";
        TestHome.write(home, "conf/OpManager/ConfFileChanges.xml", "<ConfFileChanges>" + changes
                + "<process_unit classname=\"com.adventnet.me.opmanager.tools.confchanges.NoSuchUnit\"/>"
                + "<process_unit classname=\"com.adventnet.me.opmanager.tools.confchanges.ProcessorBasedMigration\"/></ConfFileChanges>");
        File windowsWrapper = TestHome.write(home, "conf/wrapper.conf", "x");
        // Base 127250 makes both 127300 and 127400 newer; the exit code is left unchecked because
        // the broken file may be reported.
        TestHome.program(home, "com.adventnet.me.opmanager.operations.server.ConfFileChanges", "127250", "127400", "BE");
        assertFalse(windowsWrapper.exists(), "the process unit after one that can't be loaded still runs");
        assertTrue(TestHome.read(home, "conf/OpManager/web.xml").contains("secure=\"true\""), "the change file after a broken one still applies");

        // The index is rewritten without process units, so the status of the direct call reflects
        // only the change files; the broken 127300 file makes it 2.
        TestHome.write(home, "conf/OpManager/ConfFileChanges.xml", "<ConfFileChanges>" + changes + "</ConfFileChanges>");
        Properties props = new Properties();
        props.setProperty("patchversion", "127500");
        assertEquals(2, new ConfFileChanges().updateChanges(127250, props), "the broken change file is reported");
    }

    @Test
    void withoutItsThreeArgumentsTheProgramOnlyPrintsItsUsage() throws Exception
    {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        java.io.PrintStream console = System.out;
        // main prints to System.out, so its output is captured here, and the console is restored
        // in finally even if main throws.
        System.setOut(new java.io.PrintStream(out));
        try
        {
            ConfFileChanges.main(new String[] {"127000", "127100"});
        }
        finally
        {
            System.setOut(console);
        }
        // Two arguments instead of three must print exactly this usage text, including the space
        // before the first newline, and do nothing else.
        assertEquals("Usage: <BaseVersion> <PatchVersion> <Context> \nConfFileChanges are NOT done.\n", out.toString());
    }
}
