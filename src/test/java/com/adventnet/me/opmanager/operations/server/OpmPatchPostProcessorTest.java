/*
 * Drives the post-processing of a patch from build 127000 to 127100 end to end. makeHome seeds one
 * shared home with conf and database migration files, audit and table rows. The ordered tests then
 * run the post-processor through TestHome.updateManager, which answers the exit code and the
 * output, and read back files and tables. Each test works on the state the earlier ones left:
 * install applies the migrations, revert undoes them, and the later cases reset BuildDetails or
 * break one input file before restoring it. Exit code 0 marks a completed run and 2 a failed
 * install.
 */
package com.adventnet.me.opmanager.operations.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.opmanager.TestHome;
import com.adventnet.me.opmanager.operations.server.ppmaudit.PPMAuditUtil;

/** The OpManager post-processing as the Update Manager runs it: PostProcessorWrapperFor12, in the home, in a JVM of its own. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class OpmPatchPostProcessorTest
{
    /**
     * Created once in makeHome and shared by every test, so the Order annotations decide what
     * state each test starts from.
     */
    static File home;

    @BeforeAll
    static void makeHome() throws Exception
    {
        home = TestHome.createWithTables();
        // The live About.properties is at 127100, and the copy under Patch/127100/BE is at 127000;
        // 127100 and BE are the patchversion and context that post.properties names.
        TestHome.write(home, "html/About.properties", "BUILD_NUMBER 127100\n");
        TestHome.write(home, "Patch/127100/BE/html/About.properties", "BUILD_NUMBER 127000\n");
        // An existing PreProcessStartedAt entry lets install check that the post-processor adds
        // its own keys without dropping earlier ones.
        TestHome.write(home, "Patch/PPMMigrationStatus.properties", "PreProcessStartedAt=before\n");
        // buildrange 127000-127099 covers the starting build 127000 inserted into BuildDetails
        // below. postprocessors names the class the run invokes.
        TestHome.write(home, "post.properties", "patchversion=127100\ncontext=BE\nbuildrange=127000-127099\nppmbuild=127100\nproType=Professional\n"
                + "postprocessors=com.adventnet.me.opmanager.operations.server.PostProcessorWrapperFor12\n");
        TestHome.write(home, "conf/OpManager/web-settings.xml", "<settings port=\"8060\"/>");
        // ConfFileChanges maps build 127100 to Changes_127100.xml, whose modify node changes the
        // port attribute of settings from 8060 to 8443. Install expects 8443, and revert expects
        // the original text back.
        TestHome.write(home, "conf/OpManager/ConfFileChanges.xml", "<ConfFileChanges><conf_changes buildnumber=\"127100\" confile=\"Changes_127100.xml\"/></ConfFileChanges>");
        TestHome.write(home, "conf/OpManager/Changes_127100.xml", "<configuration_changes>"
                + "<conf_file name=\"web-settings.xml\" path=\"conf/OpManager\" classname=\"com.adventnet.nms.tools.confchanges.XMLConfChangesUtil\">"
                + "<update_node name=\"modify\"><property_set name=\"settings\"><property name=\"parent\" value=\"true\"/>"
                + "<property_set name=\"attribute\"><property name=\"port\" value=\"8443\"/></property_set></property_set></update_node>"
                + "</conf_file></configuration_changes>");
        // Install expects ppm127100 but neither ppm127000 nor the mssql row. Only the file for the
        // patch build and only its postgresql statements take effect.
        TestHome.write(home, "conf/OpManager/DatabaseChanges.xml", "<DatabaseChanges><DBCHANGES BuildNo=\"127100\" filename=\"DBChanges_127100.xml\"/>"
                + "<DBCHANGES BuildNo=\"127000\" filename=\"DBChanges_127000.xml\"/></DatabaseChanges>");
        // The revert block deletes the ppm127100 row again. The executeClass step shows up in
        // install as AuditArchive_1.DESCRIPTION turning into text.
        TestHome.write(home, "conf/OpManager/DBChanges_127100.xml", "<DBChanges>"
                + "<DB_OPERATION name=\"execute\"><DATABASE name=\"postgresql\">"
                + "<PROPERTY query=\"INSERT INTO SystemConfigurations (CONF_NAME, CONF_VALUE) VALUES ('ppm127100', 'applied')\"/></DATABASE>"
                + "<DATABASE name=\"mssql\"><PROPERTY query=\"INSERT INTO SystemConfigurations VALUES ('mssql', 'applied')\"/></DATABASE></DB_OPERATION>"
                + "<DB_OPERATION name=\"revert\"><DATABASE name=\"postgresql\">"
                + "<PROPERTY query=\"DELETE FROM SystemConfigurations WHERE CONF_NAME = 'ppm127100'\"/></DATABASE></DB_OPERATION>"
                + "<DB_OPERATION name=\"executeClass\"><PROPERTY className=\"com.me.opmanager.tools.confchanges.AuditTableColumnAlteration\"/></DB_OPERATION>"
                + "</DBChanges>");
        TestHome.write(home, "conf/OpManager/DBChanges_127000.xml", "<DBChanges><DB_OPERATION name=\"execute\"><DATABASE name=\"postgresql\">"
                + "<PROPERTY query=\"INSERT INTO SystemConfigurations VALUES ('ppm127000', 'old')\"/></DATABASE></DB_OPERATION></DBChanges>");
        // Appends PPMNewTable to the data dictionary, so install must create it empty and list it
        // in NewlyCreatedTables.properties.
        String dd = TestHome.read(home, "conf/OpManager/data-dictionary.xml");
        TestHome.write(home, "conf/OpManager/data-dictionary.xml", dd.replace("</data-dictionary>",
                "<table name=\"PPMNewTable\"><columns><column name=\"NAME\"><data-type>CHAR</data-type><max-size>50</max-size></column></columns></table></data-dictionary>"));
        // AuditArchive_1 starts as VARCHAR(100) and is listed in MetaTable under Audit. The
        // RestApiProperty row must be gone after install, and BuildDetails starts at 127000.
        execute("CREATE TABLE AuditArchive_1 (ID BIGINT, DESCRIPTION VARCHAR(100))",
                "INSERT INTO MetaTable VALUES ('Audit', 'AuditArchive_1', -1)",
                "INSERT INTO RestApiProperty (NAME, VALUE) VALUES ('api', 'v1')",
                "INSERT INTO BuildDetails (CURRENT_BUILD_VERSION) VALUES (127000)");
        // Records the 127000 to 127100 upgrade as STARTED before any run; install later expects
        // completion messages in PPMAudit.
        PPMAuditUtil.getInstance().addPatchEntry(127000, 127100, "PRIMARY", "Upgrade from 127000 to 127100", "STARTED");
    }

    /**
     * Runs the statements in order through the RelationalAPI; the first one that throws stops the
     * rest and fails the caller.
     */
    static void execute(String... statements) throws Exception
    {
        for (String statement : statements)
        {
            RelationalAPI.getInstance().execute(statement);
        }
    }

    @Test
    @Order(1)
    void installMigratesConfAndDatabaseAndRecordsTheUpgrade() throws Exception
    {
        // -DisAllowDBChanges=true lets the run migrate the database; test 3 leaves it out and sees
        // no migration.
        Object[] run = TestHome.updateManager(home, "-DisAllowDBChanges=true", "post.properties");
        String output = (String) run[1];
        assertEquals(0, run[0], output);
        assertTrue(output.contains("PostProcessorWrapperFor12 install: 1"), output);

        assertTrue(TestHome.read(home, "conf/OpManager/web-settings.xml").contains("port=\"8443\""));
        assertEquals(List.of("127100"), TestHome.column("SELECT CURRENT_BUILD_VERSION FROM BuildDetails"));
        // In sorted order, ppm127100 comes from the postgresql execute block and regenerateSQL is
        // a row the run adds itself.
        assertEquals(List.of("ppm127100", "regenerateSQL"), TestHome.column("SELECT CONF_NAME FROM SystemConfigurations ORDER BY CONF_NAME"));
        assertEquals(List.of("text"), TestHome.column("SELECT data_type FROM information_schema.columns WHERE table_name = 'auditarchive_1' AND column_name = 'description'"));
        // Rows present before the run are expected to be removed. The new table exists but holds
        // nothing, and isFreshStart is recorded as false.
        assertEquals(List.of(), TestHome.column("SELECT NAME FROM RestApiProperty"));
        assertEquals(List.of(), TestHome.column("SELECT NAME FROM PPMNewTable"));
        assertEquals(List.of("SUCCESS"), TestHome.column("SELECT STATUS FROM InstalledPatchDetails"));
        assertTrue(TestHome.column("SELECT MESSAGE FROM PPMAudit").containsAll(List.of("confChanges - Completed successfully", "databaseChanges - Completed successfully")));
        assertEquals(List.of("false"), TestHome.column("SELECT ISPREPOPULATED FROM DBPrepopulatedDetails WHERE MODULE_NAME = 'isFreshStart'"));
        // PAGE_ID order puts Dashboard before Inventory.
        assertEquals(List.of("Dashboard", "Inventory"), TestHome.column("SELECT PAGE_NAME FROM UIPages ORDER BY PAGE_ID"));
        assertTrue(new File(home, "ppm-applied.txt").exists());
        String migration = TestHome.read(home, "Patch/PPMMigrationStatus.properties");
        assertTrue(migration.contains("Status=SUCCESS") && migration.contains("PostProcessCompletedAt") && migration.contains("PreProcessStartedAt=before"), migration);
        assertTrue(TestHome.read(home, "Patch/NewlyCreatedTables.properties").contains("newlyCreatedTables=PPMNewTable"));
    }

    /**
     * Relies on install having run first. Revert must restore web-settings.xml exactly and run the
     * revert block that deletes ppm127100.
     */
    @Test
    @Order(2)
    void revertUndoesTheDatabaseAndConfMigration() throws Exception
    {
        Object[] run = TestHome.updateManager(home, "post.properties", "revert");
        assertEquals(0, run[0], (String) run[1]);
        assertEquals("<settings port=\"8060\"/>", TestHome.read(home, "conf/OpManager/web-settings.xml"));
        // regenerateSQL survives the revert, so only rows named in the revert block are removed.
        assertEquals(List.of("regenerateSQL"), TestHome.column("SELECT CONF_NAME FROM SystemConfigurations"));
        String migration = TestHome.read(home, "Patch/PPMMigrationStatus.properties");
        // After a revert, the status file holds FAILURE together with both the start and
        // completion times.
        assertTrue(migration.contains("Status=FAILURE") && migration.contains("PostProcessStartedAt") && migration.contains("PostProcessCompletedAt"), migration);
    }

    @Test
    @Order(3)
    void withDatabaseChangesNotAllowedOnlyTheServerStatusIsSet() throws Exception
    {
        // With BuildDetails raised to 128000 and no -DisAllowDBChanges, the run must not migrate.
        // The build stays 128000, and ServerStatus is the only table that gets a row.
        execute("UPDATE BuildDetails SET CURRENT_BUILD_VERSION = 128000");
        Object[] run = TestHome.updateManager(home, "post.properties");
        assertEquals(0, run[0], (String) run[1]);
        assertEquals(List.of("7"), TestHome.column("SELECT STATUS FROM ServerStatus"));
        assertEquals(List.of("128000"), TestHome.column("SELECT CURRENT_BUILD_VERSION FROM BuildDetails"));
    }

    @Test
    @Order(4)
    void aFailingDataDictionaryChangeNamesItsModulesSupport() throws Exception
    {
        // Puts the build back to 127000 after test 3.
        execute("UPDATE BuildDetails SET CURRENT_BUILD_VERSION = 127000");
        // A max-size of x is not a number, so reading this second module's dictionary fails the
        // run with exit code 2 and its support message.
        String dd = TestHome.read(home, "conf/ncm/data-dictionary.xml");
        TestHome.write(home, "conf/ncm/data-dictionary.xml", dd.replace("</data-dictionary>",
                "<table name=\"NCMBroken\"><columns><column name=\"NAME\"><data-type>CHAR</data-type><max-size>x</max-size></column></columns></table></data-dictionary>"));
        Object[] run = TestHome.updateManager(home, "-DisAllowDBChanges=true", "post.properties");
        String output = (String) run[1];
        assertEquals(2, run[0], output);
        assertTrue(output.contains("An error has occurred while applying PPM. Kindly contact config-help@vendor.example"), output);
        // Writes the original dictionary back so test 5 starts from a valid one; this step is
        // skipped if an assertion above throws.
        TestHome.write(home, "conf/ncm/data-dictionary.xml", dd);
    }

    @Test
    @Order(5)
    void aDatabaseMigrationThatCannotBeReadFailsTheInstall() throws Exception
    {
        String changes = TestHome.read(home, "conf/OpManager/DatabaseChanges.xml");
        // A lone unclosed DatabaseChanges tag cannot be parsed, and that alone must fail the
        // install with exit code 2 before the file is restored.
        TestHome.write(home, "conf/OpManager/DatabaseChanges.xml", "<DatabaseChanges>");
        Object[] run = TestHome.updateManager(home, "-DisAllowDBChanges=true", "post.properties");
        assertEquals(2, run[0], (String) run[1]);
        TestHome.write(home, "conf/OpManager/DatabaseChanges.xml", changes);
    }
}
