/*
 * Writes conf-change files into one shared home with tables and runs them through
 * UpdateConfChanges install and revert, one handler class per test: XML edits, database migration,
 * data dictionary merge, keystore move, NCM conf-file pruning, platform file removal and conf-file
 * entries. The helpers build the change XML as strings, and apply returns what install or revert
 * returns, which the tests expect to be 1. Several failures are checked through the count of the
 * ConfUpgradeManager warning "{0} left {1} unchanged". Files and rows written by one test remain
 * for the others.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.me.opmanager.TestHome;
import com.adventnet.nms.tools.confchanges.UpdateConfChanges;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.PersistenceInitializer;

/** Each handler named in a conf-change file that UpdateConfChanges applies and reverts, as the conf migration runs them. */
class ConfChangeHandlersTest
{
    static File home;
    static final String XML = "com.adventnet.nms.tools.confchanges.XMLConfChangesUtil";

    @BeforeAll
    static void makeHome() throws Exception
    {
        home = TestHome.createWithTables();
    }

    /**
     * Writes the change file under conf/OpManager and registers its name on the class through
     * setFileName before a new UpdateConfChanges runs it with empty properties. Each call replaces
     * the name set by the call before.
     */
    static int apply(String name, String confFiles, boolean install) throws Exception
    {
        TestHome.write(home, "conf/OpManager/" + name, "<configuration_changes>" + confFiles + "</configuration_changes>");
        UpdateConfChanges.setFileName(name);
        return install ? new UpdateConfChanges().install(new Properties()) : new UpdateConfChanges().revert(new Properties());
    }

    /**
     * Wraps a body as one update_node action on a root element: node("add", "web", b) gives an
     * update_node named add that holds a property_set named web around b.
     */
    static String node(String action, String root, String body)
    {
        return "<update_node name=\"" + action + "\"><property_set name=\"" + root + "\">" + body + "</property_set></update_node>";
    }

    /**
     * parent=true aims the change at the root element itself, and the content is nested under a
     * property_set named by type, such as attribute or node.
     */
    static String parent(String type, String content)
    {
        return "<property name=\"parent\" value=\"true\"/><property_set name=\"" + type + "\">" + content + "</property_set>";
    }

    @Test
    void xmlChangesAddRemoveModifyInsertAndReplaceNodesThenRevertRestoresTheFile() throws Exception
    {
        // Starting file: port 8060, mode http, servlets a and b, and a filter named old. Revert
        // must bring back exactly this string.
        String original = "<web port=\"8060\" mode=\"http\"><servlet name=\"a\" url=\"/a\"/><servlet name=\"b\" url=\"/b\"/><filter name=\"old\"/></web>";
        TestHome.write(home, "conf/OpManager/web.xml", original);
        // Changes in order: port set to 8443 and mode changed from its existing http to https;
        // attribute secure added; servlet c appended; servlet a removed; b2 inserted after b;
        // filter old replaced by new; servlet c's url set to /c2; and an attribute win limited to
        // os Windows.
        String changes = "<conf_file name=\"web.xml\" path=\"conf/OpManager\" classname=\"" + XML + "\">"
                + node("modify", "web", parent("attribute", "<property name=\"port\" value=\"8443\"/><property name=\"mode\" subset=\"true\" existingValue=\"http\" newValue=\"https\"/>"))
                + node("add", "web", parent("attribute", "<property name=\"secure\" value=\"true\"/>"))
                + node("add", "web", parent("node", "<servlet name=\"c\" url=\"/c\"/>"))
                + node("remove", "web", parent("node", "<servlet name=\"a\" url=\"/a\"/>"))
                + node("insert", "web", "<property name=\"parent\" value=\"true\"/><property_set name=\"previousNode\"><servlet name=\"b\" url=\"/b\"/></property_set>"
                        + "<property_set name=\"currentNode\"><servlet name=\"b2\" url=\"/b2\"/></property_set>")
                + node("modify", "web", "<property name=\"parent\" value=\"true\"/><property_set name=\"oldNode\"><filter name=\"old\"/></property_set>"
                        + "<property_set name=\"newNode\"><filter name=\"new\"/></property_set>")
                + node("modify", "web", "<property_set name=\"servlet\"><property name=\"name\" value=\"c\"/><property name=\"parent\" value=\"true\"/>"
                        + "<property_set name=\"attribute\"><property name=\"url\" value=\"/c2\"/></property_set></property_set>")
                + "<update_node name=\"add\" os=\"Windows\"><property_set name=\"web\">" + parent("attribute", "<property name=\"win\" value=\"1\"/>") + "</property_set></update_node>"
                + "</conf_file>";
        assertEquals(1, apply("Changes_xml.xml", changes, true));
        String changed = TestHome.read(home, "conf/OpManager/web.xml");
        // The attributes come out sorted as mode, port, secure rather than in the file's
        // port-first order. The exact tag leaves no room for win, so this only holds where the
        // Windows-only change is not applied.
        assertTrue(changed.contains("<web mode=\"https\" port=\"8443\" secure=\"true\">"), changed);
        // Children after the edits: a is gone, b2 follows b, new stands in old's place, and c
        // comes last with url /c2.
        assertTrue(changed.contains("<servlet name=\"b\" url=\"/b\"/><servlet name=\"b2\" url=\"/b2\"/><filter name=\"new\"/><servlet name=\"c\" url=\"/c2\"/></web>"), changed);
        // The original is backed up under conf/OpManager/backup, repeating the file's own path
        // from the home.
        assertTrue(new File(home, "conf/OpManager/backup/conf/OpManager/web.xml").exists());

        // Reverting the same change file must restore the original string exactly.
        assertEquals(1, apply("Changes_xml.xml", changes, false));
        assertEquals(original, TestHome.read(home, "conf/OpManager/web.xml"));
    }

    @Test
    void xmlChangesKeepAnEarlierBackupAndReportAChangeThatDoesNotFitTheFile() throws Exception
    {
        List<String> warnings = TestHome.messagesOf("com.adventnet.nms.tools.confchanges.ConfUpgradeManager");
        // An earlier backup holding port 8060 is already in place, and broken.xml is cut off
        // inside an attribute so it cannot be parsed.
        File backup = TestHome.write(home, "conf/OpManager/backup/conf/OpManager/broken.xml", "<web port=\"8060\"/>");
        TestHome.write(home, "conf/OpManager/broken.xml", "<web port=");
        String port = node("modify", "web", parent("attribute", "<property name=\"port\" value=\"8443\"/>"));
        apply("Changes_broken.xml", "<conf_file name=\"broken.xml\" path=\"conf/OpManager\" classname=\"" + XML + "\">" + port + "</conf_file>", true);
        assertTrue(backup.exists(), "the saved original survives a failed update");

        // fit.xml's root is web, so the add aimed at a server root cannot apply. The whole file
        // stays <web/>, the port change in the same file included, while install still returns 1
        // and one warning is logged.
        TestHome.write(home, "conf/OpManager/fit.xml", "<web/>");
        assertEquals(1, apply("Changes_fit.xml", "<conf_file name=\"fit.xml\" path=\"conf/OpManager\" classname=\"" + XML + "\">"
                + node("add", "server", parent("attribute", "<property name=\"a\" value=\"1\"/>")) + port + "</conf_file>", true));
        assertEquals("<web/>", TestHome.read(home, "conf/OpManager/fit.xml"));
        assertEquals(1, Collections.frequency(warnings, "{0} left {1} unchanged"));

        // An empty path puts the file in the home itself, and its backup goes straight under
        // conf/OpManager/backup.
        TestHome.write(home, "top.xml", "<web/>");
        assertEquals(1, apply("Changes_top.xml", "<conf_file name=\"top.xml\" path=\"\" classname=\"" + XML + "\">" + port + "</conf_file>", true));
        assertTrue(TestHome.read(home, "top.xml").contains("port=\"8443\""), "a file in the home itself");
        assertTrue(new File(home, "conf/OpManager/backup/top.xml").exists());
    }

    @Test
    void dbMigrationRunsTheQueriesOfItsDatabaseAndItsClassesAndRevertsThem() throws Exception
    {
        // Unlike the XML changes, this path is absolute. Only the postgresql queries are expected
        // to run, so after install the IN query finds just one 'done', for dbmigration. Both
        // listed classes run as well.
        String changes = "<conf_file name=\"database_params.conf\" path=\"" + home + "/conf\" classname=\"com.adventnet.me.opmanager.tools.confchanges.DBMigration\">"
                + "<update_node name=\"db\"><property_set name=\"execute\">"
                + "<property database=\"postgresql\" query=\"INSERT INTO SystemConfigurations VALUES ('dbmigration', 'done')\"/>"
                + "<property database=\"mssql\" query=\"INSERT INTO SystemConfigurations VALUES ('mssql', 'done')\"/></property_set>"
                + "<property_set name=\"revertQuery\"><property database=\"postgresql\" query=\"DELETE FROM SystemConfigurations WHERE CONF_NAME = 'dbmigration'\"/></property_set>"
                + "<property_set name=\"executeClass\"><property className=\"com.adventnet.me.opmanager.tools.confchanges.GroupsToScheduleMapper\"/>"
                + "<property className=\"com.adventnet.me.opmanager.tools.confchanges.ServerHardwarePDMigration\"/></property_set>"
                + "</update_node></conf_file>";
        // Schedule 40 names the existing group Routers and 41 a group that does not exist, so only
        // task 400 is mapped, to group 4.
        TestHome.sql("INSERT INTO LOGICALGROUP (GROUPID, NAME) VALUES (4, 'Routers')", "INSERT INTO CalendarSchedule VALUES (40, 'daily/GROUP/Routers')",
                "INSERT INTO MaintenanceTask VALUES (400, 40)", "INSERT INTO CalendarSchedule VALUES (41, 'daily/GROUP/Removed')",
                "INSERT INTO MaintenanceTask VALUES (401, 41)");
        assertEquals(1, apply("Changes_db.xml", changes, true));
        assertEquals("[done]", TestHome.column("SELECT CONF_VALUE FROM SystemConfigurations WHERE CONF_NAME IN ('dbmigration', 'mssql')").toString());
        assertEquals("[400:4]", TestHome.column("SELECT SCHEDULEID || ':' || GROUPID FROM GroupToScheduleMap").toString());
        // A HWMON row is added between install and revert. Revert is expected to remove it
        // together with the dbmigration row, leaving PolledData empty.
        TestHome.sql("INSERT INTO PolledData (NAME, ID, AGENT, COMMUNITY, PERIOD, OID, TIMEVAL, OWNERNAME, PROTOCOL) VALUES ('hw', 50, 'r1', 'public', 300, '.1.3', 0, 'NULL', 'HWMON')");
        assertEquals(1, apply("Changes_db.xml", changes, false));
        assertEquals("[]", TestHome.column("SELECT CONF_VALUE FROM SystemConfigurations WHERE CONF_NAME = 'dbmigration'").toString());
        assertEquals("[]", TestHome.column("SELECT NAME FROM PolledData").toString());
    }

    @Test
    void failedDatabaseMigrationsAndDataDictionaryChangesAreReported() throws Exception
    {
        // Each failure adds one to the warning count: a query on a missing table, a class that
        // cannot be loaded, and a data dictionary that is not where the change file says.
        List<String> warnings = TestHome.messagesOf("com.adventnet.nms.tools.confchanges.ConfUpgradeManager");
        String db = "<conf_file name=\"database_params.conf\" path=\"" + home + "/conf\" classname=\"com.adventnet.me.opmanager.tools.confchanges.DBMigration\">"
                + "<update_node name=\"db\"><property_set name=\"%s\">%s</property_set></update_node></conf_file>";
        apply("Changes_query.xml", String.format(db, "execute", "<property database=\"postgresql\" query=\"INSERT INTO NoSuchTable VALUES (1)\"/>"), true);
        assertEquals(1, Collections.frequency(warnings, "{0} left {1} unchanged"), "a failed query");
        apply("Changes_class.xml", String.format(db, "executeClass", "<property className=\"com.adventnet.me.opmanager.tools.confchanges.NoSuchMigration\"/>"), true);
        assertEquals(2, Collections.frequency(warnings, "{0} left {1} unchanged"), "a migration class that can't be loaded");

        // data-dictionary.xml is moved to the home root so the handler cannot read it, and moved
        // back right after so that later tests find it.
        File dd = new File(home, "conf/OpManager/data-dictionary.xml");
        File moved = new File(home, "data-dictionary.xml");
        TestHome.write(home, "conf/OpManager/customFields.xml", "<AddedTag><table name=\"CustomFieldsForDevices\">\n</table></AddedTag>\n");
        assertTrue(dd.renameTo(moved));
        apply("Changes_dd.xml", "<conf_file name=\"data-dictionary.xml\" path=\"conf/OpManager\" classname=\"com.adventnet.me.opmanager.tools.confchanges.DataDictionaryChanges\"/>", true);
        assertTrue(moved.renameTo(dd));
        assertEquals(3, Collections.frequency(warnings, "{0} left {1} unchanged"), "a data dictionary that can't be read");
    }

    @Test
    void dataDictionaryChangesMergeTheCustomFieldsOnce() throws Exception
    {
        // One custom column, RACK, of CHAR type with max size 50, in table CustomFieldsForDevices.
        TestHome.write(home, "conf/OpManager/customFields.xml", "<?xml version=\"1.0\"?>\n<AddedTag><table name=\"CustomFieldsForDevices\">\n"
                + "<columns><column name=\"RACK\"><data-type>CHAR</data-type><max-size>50</max-size></column></columns>\n</table></AddedTag>\n");
        String changes = "<conf_file name=\"data-dictionary.xml\" path=\"conf/OpManager\" classname=\"com.adventnet.me.opmanager.tools.confchanges.DataDictionaryChanges\"/>";
        // The merge is run twice. The first and last index of the table name are equal only if it
        // occurs once, so the second run must not add the table again.
        assertEquals(1, apply("Changes_dd.xml", changes, true));
        assertEquals(1, apply("Changes_dd.xml", changes, true));
        String dd = TestHome.read(home, "conf/OpManager/data-dictionary.xml");
        assertEquals(dd.indexOf("CustomFieldsForDevices"), dd.lastIndexOf("CustomFieldsForDevices"));
        // After persistence is reinitialised, selecting RACK succeeds with no rows, showing that
        // the merged column reached the database.
        PersistenceInitializer.initialize();
        assertEquals("[]", TestHome.column("SELECT RACK FROM CustomFieldsForDevices").toString());
    }

    @Test
    void keystoreOutsideTheHomeIsCopiedInAndServerXmlPointsAtIt() throws Exception
    {
        // The keystore sits in the system temp folder, outside the home. system_properties.conf
        // and server.xml both point at its absolute path.
        File outside = File.createTempFile("external", ".keystore");
        TestHome.write(home, "conf/system_properties.conf", "javax.net.ssl.keyStore=" + outside.getPath() + "\njavax.net.ssl.keyStorePassword=secret\n");
        TestHome.write(home, "conf/server.xml", "<Server><Service><Connector port=\"8443\" SSLEnabled=\"true\" keystoreFile=\"" + outside + "\"/></Service></Server>");
        String changes = "<conf_file name=\"server.xml\" path=\"conf\" classname=\"com.adventnet.me.opmanager.tools.confchanges.KeystoreFilePathChanges\"/>";
        // After install the keystore is copied to conf/itom.keystore, and the property holds that
        // home-relative path. The connector refers to it through ${javax.net.ssl.keyStore}, and
        // the previous server.xml is kept in files_backup.
        assertEquals(1, apply("Changes_ks.xml", changes, true));
        assertTrue(new File(home, "conf/itom.keystore").exists());
        assertTrue(TestHome.read(home, "conf/system_properties.conf").contains("javax.net.ssl.keyStore=conf/itom.keystore"));
        assertTrue(TestHome.read(home, "conf/server.xml").contains("keystoreFile=\"${javax.net.ssl.keyStore}\""));
        assertTrue(new File(home, "files_backup/server.xml").exists());
    }

    @Test
    void ncmEeConfFilesAreRemovedOnAnNcmProbe() throws Exception
    {
        // Of the two entries listed for removal, only ncm/dashboard.xml is expected to leave
        // conf-files.xml. The compliance policy entry stays alongside ncm/keep.xml.
        TestHome.write(home, "conf/ncm/NCMEEConfFileChanges.xml", "<Changes><ConfFile url=\"ncm/dashboard.xml\"/><ConfFile url=\"devicemgmt/compliance/CiscoIOSPolicy.xml\"/></Changes>");
        TestHome.write(home, "conf/ncm/conf-files.xml", "<conf-files><ConfFile url=\"ncm/dashboard.xml\"/><ConfFile url=\"devicemgmt/compliance/CiscoIOSPolicy.xml\"/>"
                + "<ConfFile url=\"ncm/keep.xml\"/></conf-files>");
        TestHome.sql("INSERT INTO NCMClientProps VALUES ('CENTRAL_BASE_BUILD_NO', '126000')");
        System.setProperty("proType", "NCM");
        String changes = "<conf_file name=\"conf-files.xml\" path=\"conf/ncm\" classname=\"com.adventnet.me.opmanager.tools.confchanges.NCMEEDataUpdater\"/>";
        // With role 0 the change leaves conf-files.xml unchanged. With role 2 the same change file
        // prunes it, so the server role decides whether the handler acts.
        NmsUtil.setServerRole(0);
        assertEquals(1, apply("Changes_ncm.xml", changes, true));
        assertTrue(TestHome.read(home, "conf/ncm/conf-files.xml").contains("ncm/dashboard.xml"), "not a probe");
        NmsUtil.setServerRole(2);
        assertEquals(1, apply("Changes_ncm.xml", changes, true));
        String confFiles = TestHome.read(home, "conf/ncm/conf-files.xml");
        assertFalse(confFiles.contains("ncm/dashboard.xml"));
        assertTrue(confFiles.contains("CiscoIOSPolicy.xml") && confFiles.contains("ncm/keep.xml"), confFiles);
    }

    @Test
    void processorBasedMigrationRemovesTheOtherPlatformsFiles() throws Exception
    {
        // The .dll, wrapper.conf and the windows 7za.exe are expected to be deleted while
        // native.so stays. native64.so is moved from 64bit/lib into lib, and the 64bit folder is
        // removed.
        File dll = TestHome.write(home, "lib/native.dll", "x");
        File so = TestHome.write(home, "lib/native.so", "x");
        File windowsWrapper = TestHome.write(home, "conf/wrapper.conf", "x");
        File windows7zip = TestHome.write(home, "tools/archiver/windows/x86-64/7za.exe", "x");
        TestHome.write(home, "64bit/lib/native64.so", "x");
        String changes = "<conf_file name=\"lib\" path=\"lib\" classname=\"com.adventnet.me.opmanager.tools.confchanges.ProcessorBasedMigration\"/>";
        assertEquals(1, apply("Changes_os.xml", changes, true));
        assertFalse(dll.exists() || windowsWrapper.exists() || windows7zip.exists());
        assertTrue(so.exists());
        assertTrue(new File(home, "lib/native64.so").exists());
        assertFalse(new File(home, "64bit").exists());
    }

    @Test
    void mickeyConfFileEntriesAreAddedAndRemovedForThePpmOnly() throws Exception
    {
        // Reports.xml has no applyOnlyOn, Build.xml is limited to BUILD and Ppm.xml to PPM.
        // Install adds do/Reports.xml and do/Ppm.xml but not Build.xml, so this run counts as a
        // PPM. Revert removes both added entries, while the do/ServerStatus.xml entry already in
        // the home's file stays.
        String changes = "<conf_file name=\"conf-files.xml\" path=\"conf/OpManager\" classname=\"com.adventnet.me.opmanager.tools.confchanges.UpdateMickeyConfFile\">"
                + "<update_node name=\"files\"><property_set name=\"data\"><property file=\"Reports.xml\"/><property file=\"Build.xml\" applyOnlyOn=\"BUILD\"/>"
                + "<property file=\"Ppm.xml\" applyOnlyOn=\"PPM\"/></property_set></update_node></conf_file>";
        assertEquals(1, apply("Changes_mickey.xml", changes, true));
        String confFiles = TestHome.read(home, "conf/OpManager/conf-files.xml");
        assertTrue(confFiles.contains("url=\"do/Reports.xml\"") && confFiles.contains("url=\"do/Ppm.xml\""), confFiles);
        assertFalse(confFiles.contains("Build.xml"));
        assertEquals(1, apply("Changes_mickey.xml", changes, false));
        confFiles = TestHome.read(home, "conf/OpManager/conf-files.xml");
        assertFalse(confFiles.contains("Reports.xml") || confFiles.contains("Ppm.xml"), confFiles);
        assertTrue(confFiles.contains("do/ServerStatus.xml"));
    }
}
