/*
 * Checks the NCM PPM steps against a home whose database holds the data-dictionary tables. The
 * steps copy and register the NCM EE dashboard from a patch folder and add and then update a
 * startup client property. They also exchange SNMP profiles between the OPM credential tables and
 * the NCM shared profiles, and rebrand product files. Each step is called directly on its
 * singleton, and results are read back through DataAccess and the home's files. Where repeats must
 * not add rows or entries, a step is run twice.
 */
package com.adventnet.me.opmanager.operations.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Iterator;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.me.opmanager.TestHome;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

class NCMPatchChangesTest
{
    static File home;

    @BeforeAll
    static void makeHome() throws Exception
    {
        home = TestHome.createWithTables();
    }

    static String clientProp(String name) throws Exception
    {
        // Returns PROPERTYVALUE of the first NCMClientProps row for the name.
        return (String) DataAccess.get("NCMClientProps", new Criteria(new Column("NCMClientProps", "PROPERTYNAME"), name, 0)).getFirstValue("NCMClientProps", "PROPERTYVALUE");
    }

    static String count(String table) throws Exception
    {
        // Counts every row of the table by walking the iterator, and returns text so that it
        // compares with expected strings such as "1".
        int n = 0;
        for (Iterator<Row> rows = DataAccess.get(table, null).getRows(table); rows.hasNext(); rows.next())
        {
            n++;
        }
        return String.valueOf(n);
    }

    @Test
    void ncmEeDashboardIsCopiedRegisteredAndPopulatedOnce() throws Exception
    {
        // The patch folder of PPM 127100 for context BE, with a trailing separator; the files the
        // step reads sit under PreInstall beneath it.
        String patchDir = home + "/Patch/127100/BE/";
        TestHome.write(home, "Patch/127100/BE/PreInstall/conf/OpManager/dynamic-value-handlers.xml", "<dynamic-value-handlers/>");
        TestHome.write(home, "Patch/127100/BE/PreInstall/conf/OpManager/do/NCMEEDashboard.xml",
                "<Data><Dashboard DASHBOARDNAME=\"dashboard.name.nwconfigee\"/></Data>");
        NCMPatchChangesForPreProcessor.getInstance().ppmChangesForFirmwareVul(patchDir, home.getPath());
        // Expects the files to be copied from PreInstall/conf/OpManager into the home's
        // conf/OpManager, the dashboard to be registered in conf-files.xml, and one Dashboard row
        // to be added.
        assertTrue(new File(home, "conf/OpManager/dynamic-value-handlers.xml").exists());
        assertTrue(TestHome.read(home, "conf/OpManager/conf-files.xml").contains("url=\"do/NCMEEDashboard.xml\""));
        assertEquals("1", count("Dashboard"));

        // A second run must neither add a Dashboard row nor register the file again; equal first
        // and last indexes mean the name appears only once.
        NCMPatchChangesForPreProcessor.getInstance().ppmChangesForFirmwareVul(patchDir, home.getPath());
        assertEquals("1", count("Dashboard"));
        String confFiles = TestHome.read(home, "conf/OpManager/conf-files.xml");
        assertEquals(confFiles.indexOf("NCMEEDashboard"), confFiles.lastIndexOf("NCMEEDashboard"));
    }

    @Test
    void startupPropertyIsAddedThenUpdated() throws Exception
    {
        // Adds isPPMFirstStartup as true; the next call must change that same property to false.
        NCMPatchPostProcess.getInstance().addPPMStartupProperty();
        assertEquals("true", clientProp("isPPMFirstStartup"));
        NCMPatchPostProcess.getInstance().addUpdatePropertyForPPMChange("isPPMFirstStartup", "false");
        assertEquals("false", clientProp("isPPMFirstStartup"));
    }

    @Test
    void snmpProfilesAreExchangedBothWaysWithTheirMappingsAndReadBack() throws Exception
    {
        // With true, only the MergeSNMPProfiles flag is expected to be set.
        NCMPatchPostProcess.getInstance().applySnmpProfilesPatch(true);
        assertEquals("true", clientProp("MergeSNMPProfiles"));

        // OPM credentials 10 (v1/v2 with a write community), 11 (v3) and 12 (v1/v2 without one),
        // and NCM SNMP profiles 20 (v3, port 1161) and 21 (v1, no write community).
        TestHome.sql("INSERT INTO CredentialManager (CREDENTIALID, CREDENTIALNAME, DESCRIPTION, TYPE) VALUES (10, 'public', 'read only', 'SNMP v1/v2')",
                "INSERT INTO SnmpCredentialDetails VALUES (10, 161, 'public', 'private')",
                "INSERT INTO CredentialManager (CREDENTIALID, CREDENTIALNAME, TYPE) VALUES (11, 'secure', 'SNMP v3')",
                "INSERT INTO SNMPV3CREDENTIALDETAILS VALUES (11, 161, 'admin', NULL, 'SHA', 'DES', 'authpw', 'privpw')",
                "INSERT INTO NCMSharedProfile (PROFILEID, PROFILENAME, DESCRIPTION, ISSNMPPROFILE) VALUES (20, 'Snmp_core', 'core', true)",
                "INSERT INTO NCMProfileProps VALUES (20, 'SnmpVersion', '3'), (20, 'SnmpPort', '1161'), (20, 'UserName', 'ops'),"
                        + " (20, 'ContextName', ''), (20, 'AuthProtocol', '21'), (20, 'PrivProtocol', '49'),"
                        + " (20, 'AuthPassword', 'a1'), (20, 'PrivPassword', 'p1')",
                "INSERT INTO CredentialManager (CREDENTIALID, CREDENTIALNAME, TYPE) VALUES (12, 'readonly', 'SNMP v1/v2')",
                "INSERT INTO SnmpCredentialDetails VALUES (12, 161, 'ro', NULL)",
                "INSERT INTO NCMSharedProfile (PROFILEID, PROFILENAME, ISSNMPPROFILE) VALUES (21, 'Snmp_edge', true)",
                "INSERT INTO NCMProfileProps VALUES (21, 'SnmpVersion', '1'), (21, 'SnmpPort', '161'), (21, 'ReadCommunity', 'edge'), (21, 'WriteCommunity', NULL)");
        // With false, the profiles are exchanged. NCM profile Snmp_core is expected back as OPM
        // credential ncm_core, and OPM credentials public and secure as NCM profiles opm_public
        // and opm_secure.
        NCMPatchPostProcess.getInstance().applySnmpProfilesPatch(false);

        Row copied = DataAccess.get("CredentialManager", new Criteria(new Column("CredentialManager", "CREDENTIALNAME"), "ncm_core", 0)).getFirstRow("CredentialManager");
        assertEquals("SNMP v3", copied.get("TYPE"));
        Row v3 = DataAccess.get("SNMPV3CREDENTIALDETAILS", new Criteria(new Column("SNMPV3CREDENTIALDETAILS", "CREDENTIALID"), copied.get("CREDENTIALID"), 0)).getFirstRow("SNMPV3CREDENTIALDETAILS");
        assertEquals("MD5", v3.get("AUTHPROTOCOL"));
        assertEquals("AES-128", v3.get("PRIVPROTOCOL"));
        // Port 1161 from profile 20 is expected to be carried into the v3 details.
        assertEquals(1161, v3.get("PORT"));

        Row ncmPublic = DataAccess.get("NCMSharedProfile", new Criteria(new Column("NCMSharedProfile", "PROFILENAME"), "opm_public", 0)).getFirstRow("NCMSharedProfile");
        assertEquals("public", DataAccess.get("NCMProfileProps", new Criteria(new Column("NCMProfileProps", "PROFILEID"), ncmPublic.get("PROFILEID"), 0)
                .and(new Column("NCMProfileProps", "PROPERTYNAME"), "ReadCommunity", 0)).getFirstValue("NCMProfileProps", "PROPERTYVALUE"));
        assertEquals(1, DataAccess.get("NCMSharedProfile", new Criteria(new Column("NCMSharedProfile", "PROFILENAME"), "opm_secure", 0)).size("NCMSharedProfile"));
        // Three OPM credentials and two NCM profiles give five mappings, one for each profile
        // exchanged.
        assertEquals("5", count("NCMOPMSNMPProfileMapping"), "profiles without a write community are copied too");
        // The mapping must link source profile 20 to the credential made from it.
        assertEquals(1, DataAccess.get("NCMOPMSNMPProfileMapping", new Criteria(new Column("NCMOPMSNMPProfileMapping", "NCMPROFILEID"), 20, 0)
                .and(new Column("NCMOPMSNMPProfileMapping", "OPMPROFILEID"), copied.get("CREDENTIALID"), 0)).size("NCMOPMSNMPProfileMapping"));

        // The second exchange picks up opm_secure, made from credential 11 by the first, and
        // copies it back as ncm_opm_secure. Its SHA and DES protocols must survive the round trip.
        NCMPatchPostProcess.getInstance().applySnmpProfilesPatch(false);
        Row back = DataAccess.get("CredentialManager", new Criteria(new Column("CredentialManager", "CREDENTIALNAME"), "ncm_opm_secure", 0)).getFirstRow("CredentialManager");
        v3 = DataAccess.get("SNMPV3CREDENTIALDETAILS", new Criteria(new Column("SNMPV3CREDENTIALDETAILS", "CREDENTIALID"), back.get("CREDENTIALID"), 0)).getFirstRow("SNMPV3CREDENTIALDETAILS");
        assertEquals("SHA", v3.get("AUTHPROTOCOL"));
        assertEquals("DES", v3.get("PRIVPROTOCOL"));
    }

    @Test
    void ncmEeRebrandsTheProductFilesOrOnlyFlagsThem() throws Exception
    {
        TestHome.write(home, "conf/OpManager/DefaultBrandProps.properties", "trayDisplayName=ManageEngine OpManager Probe\nproductName=OpManager\n");
        TestHome.write(home, "conf/OpManager/Startup.properties", "SUPPORT_MAIL_ID=product-support@vendor.example\n");
        // With true, the files stay as they are and only UpdateStartupPropsForNCMEE is flagged.
        NCMPatchPostProcess.getInstance().changeFilePropertiesForNCMEE(true);
        assertEquals("true", clientProp("UpdateStartupPropsForNCMEE"));
        assertTrue(TestHome.read(home, "conf/OpManager/DefaultBrandProps.properties").contains("productName=OpManager"));

        // With false, the tray display name, product name and support mail id are rewritten to the
        // NCM ones.
        NCMPatchPostProcess.getInstance().changeFilePropertiesForNCMEE(false);
        String brand = TestHome.read(home, "conf/OpManager/DefaultBrandProps.properties");
        assertTrue(brand.contains("trayDisplayName=ManageEngine NCM Probe") && brand.contains("productName=Network Configuration Manager"), brand);
        assertTrue(TestHome.read(home, "conf/OpManager/Startup.properties").contains("SUPPORT_MAIL_ID=config-support@vendor.example"));
    }
}
