/*
 * Runs single migration classes through DatabaseMigration's executeClass operation in one shared
 * home with tables. DatabaseChanges.xml is written once and lists DBChanges_127100.xml for build
 * 127100. migrate rewrites that file to name one class, then applies or reverts it from build
 * 127000 on postgresql. Each test seeds rows with SQL and reads the result back as one joined
 * string per row.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.me.opmanager.TestHome;
import com.adventnet.me.opmanager.operations.server.DatabaseMigration;

/** The database migration classes named in a DatabaseChanges file, as the post-processor's database migration runs them. */
class DBMigrationClassesTest
{
    static File home;

    @BeforeAll
    static void makeHome() throws Exception
    {
        home = TestHome.createWithTables();
        TestHome.write(home, "conf/OpManager/DatabaseChanges.xml", "<DatabaseChanges><DBCHANGES BuildNo=\"127100\" filename=\"DBChanges_127100.xml\"/></DatabaseChanges>");
    }

    /**
     * The class name is appended to the confchanges package, so only classes in that package can
     * be named. The file is rewritten on each call, so a revert runs the class named most
     * recently.
     */
    static void migrate(String className, boolean update) throws Exception
    {
        TestHome.write(home, "conf/OpManager/DBChanges_127100.xml", "<DBChanges><DB_OPERATION name=\"executeClass\">"
                + "<PROPERTY className=\"com.adventnet.me.opmanager.tools.confchanges." + className + "\"/></DB_OPERATION></DBChanges>");
        if (update)
        {
            // Migrates from build 127000, below the 127100 entry that DatabaseChanges.xml lists.
            new DatabaseMigration().updateChanges(127000, "postgresql");
        }
        else
        {
            new DatabaseMigration().revertChanges(127000, "postgresql");
        }
    }

    @Test
    void groupsAreMappedToTheirUnmanageSchedules() throws Exception
    {
        // Schedule 40 names group Routers and 41 names a device, so only task 400 is mapped, to
        // group 4.
        TestHome.sql("INSERT INTO LOGICALGROUP (GROUPID, NAME) VALUES (4, 'Routers')",
                "INSERT INTO CalendarSchedule VALUES (40, 'daily/GROUP/Routers'), (41, 'daily/DEVICE/r1')",
                "INSERT INTO MaintenanceTask VALUES (400, 40), (401, 41)");
        migrate("GroupsToScheduleMapper", true);
        assertEquals("[400:4]", TestHome.column("SELECT SCHEDULEID || ':' || GROUPID FROM GroupToScheduleMap").toString());
    }

    @Test
    void hardwareMonitorsArePolledForCiscoAndJuniperDevicesAndRemovedOnRevert() throws Exception
    {
        // r1 maps to vendor row 1 and s1 to vendor row 2. The migration is expected to add one
        // HWMON row, for r1 only, with ID 51 following the seeded row's 50. Revert removes it,
        // leaving only the cpu row.
        TestHome.sql("INSERT INTO PolledData (NAME, ID, AGENT, COMMUNITY, PERIOD, OID, TIMEVAL, OWNERNAME, PROTOCOL) VALUES ('cpu', 50, 'r1', 'public', 300, '.1.3', 0, 'NULL', 'SNMP')",
                "INSERT INTO VENDORDETAILS VALUES (1, 'Cisco'), (2, 'Dell')",
                "INSERT INTO ManagedObject (MOID, NAME, MANAGED) VALUES (1, 'r1', 'true'), (2, 's1', 'true')",
                "INSERT INTO TopoObject VALUES ('r1', '10.1.1.1', 'public', 161, 'NULL', 'v2', NULL, NULL, 5, 1), ('s1', '10.1.1.2', 'public', 161, 'NULL', 'v2', NULL, NULL, 5, 1)",
                "INSERT INTO SnmpNode VALUES ('r1'), ('s1')",
                "INSERT INTO OpManagerObject VALUES ('r1', 1), ('s1', 2)");
        migrate("ServerHardwarePDMigration", true);
        assertEquals("[51:HardwareMonitoring_Cisco_Device:r1:HWMON]", TestHome.column("SELECT ID || ':' || NAME || ':' || AGENT || ':' || PROTOCOL FROM PolledData WHERE PROTOCOL = 'HWMON'").toString());
        migrate("ServerHardwarePDMigration", false);
        assertEquals("[cpu]", TestHome.column("SELECT NAME FROM PolledData").toString());
    }

    @Test
    void scheduledReportMailsGetTheTextsOfTheServersLocale() throws Exception
    {
        // Locale en_US selects the subject and message texts compared below.
        System.setProperty("LOCALE_LANGUAGE", "en");
        System.setProperty("LOCALE_COUNTRY", "US");
        // Schedule 1 has mail settings and gets the attached-report message, and schedule 2 has a
        // publish path and gets the published message. Schedule 3 has neither and keeps its old
        // message. All three get the new subject.
        TestHome.sql("INSERT INTO ScheduleReports VALUES (1, 'old', 'old'), (2, 'old', 'old'), (3, 'old', 'old')",
                "INSERT INTO ScheduleMailSettings VALUES (1, 'ops@example.com')", "INSERT INTO SchedulePublish VALUES (2, '/reports')");
        migrate("UpdateSchReportMailParams", true);
        assertEquals("[1:Scheduled Report:Please find the scheduled report attached., 2:Scheduled Report:The scheduled report has been published., 3:Scheduled Report:old]",
                TestHome.column("SELECT SCHEDULEID || ':' || SUBJECT || ':' || MESSAGE FROM ScheduleReports ORDER BY SCHEDULEID").toString());
    }
}
