/*
 * Runs PostInstallationAction as a program over a fresh home, passing the home path, locale de_DE
 * and context OPM, then checks what it leaves behind. It writes the language code to Locale.txt
 * and applies ConfFileChangesForExe.xml. It also adds cookie settings to server.xml, writes html
 * files, and moves the database passwords from prepopulatedusers.properties into
 * database_params.conf. A second run with only the home path checks the usage text.
 */
package com.adventnet.me.opmanager.operations.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

import com.adventnet.me.opmanager.TestHome;
import com.zoho.framework.utils.crypto.CryptoUtil;

/** PostInstallationAction as the installer runs it after copying the product: a JVM of its own. */
class PostInstallationActionTest
{
    @Test
    void setsTheLocaleAppliesTheConfChangesCopiesHtmlAndMovesTheBundledPasswords() throws Exception
    {
        File home = TestHome.create();
        TestHome.write(home, "conf/OpManager/ConfFileChangesForExe.xml", "<configuration_changes>"
                + "<conf_file name=\"web.xml\" path=\"conf/OpManager\" classname=\"com.adventnet.nms.tools.confchanges.XMLConfChangesUtil\">"
                + "<update_node name=\"add\"><property_set name=\"web\"><property name=\"parent\" value=\"true\"/>"
                + "<property_set name=\"attribute\"><property name=\"locale\" value=\"set\"/></property_set></property_set></update_node>"
                + "</conf_file></configuration_changes>");
        TestHome.write(home, "conf/OpManager/web.xml", "<web/>");
        TestHome.write(home, "conf/server.xml", "<Server><Service><Engine><Host><Context path=\"\"/></Host></Engine></Service></Server>");
        TestHome.write(home, "conf/OpManager/opmanager_graphInfo_lin.xml", "<graphs/>");
        new File(home, "conf/OpManager/POSTGRESQL").mkdirs();
        // dbuser is stored encrypted with CryptoUtil and rouser in plain text. Both must end up in
        // plain form as password and ro_password, and the source file must be deleted.
        TestHome.write(home, "pgsql/data/prepopulatedusers.properties", "dbuser=" + CryptoUtil.encrypt("dbsecret", 2, "MLITE_ENCRYPT_DECRYPT") + "\nrouser=rosecret\n");
        // Appends a superuser_pass line so the test can see that the action drops it.
        TestHome.write(home, "conf/database_params.conf", TestHome.read(home, "conf/database_params.conf") + "superuser_pass=old\n");

        // The locale de_DE is reduced to its language part, so Locale.txt holds de.
        Object[] run = TestHome.program(home, "com.adventnet.me.opmanager.operations.server.PostInstallationAction", home.getPath(), "de_DE", "OPM");
        assertEquals(0, run[0], (String) run[1]);

        assertEquals("de", TestHome.read(home, "conf/netflow/Locale.txt"));
        assertTrue(TestHome.read(home, "conf/OpManager/web.xml").contains("locale=\"set\""));
        String serverXml = TestHome.read(home, "conf/server.xml");
        assertTrue(serverXml.contains("useHttpOnly=\"true\"") && serverXml.contains("<CookieProcessor sameSiteCookies=\"none\"/>"), serverXml);
        assertTrue(TestHome.read(home, "html/mail.html").contains("lang="));
        String params = TestHome.read(home, "conf/database_params.conf");
        assertTrue(params.contains("password=dbsecret") && params.contains("ro_password=rosecret") && !params.contains("superuser_pass"), params);
        // The POSTGRESQL directory was made before the run, and the action leaves its params
        // backup there.
        assertTrue(new File(home, "conf/OpManager/POSTGRESQL/database_params_dbconfig.conf.bkp").exists());
        assertFalse(new File(home, "pgsql/data/prepopulatedusers.properties").exists());
        // The backup folder and the Linux graph info file must not survive the run.
        assertFalse(new File(home, "conf/OpManager/backup").exists());
        assertFalse(new File(home, "conf/OpManager/opmanager_graphInfo_lin.xml").exists());

        // With the locale and context missing, the action prints its usage line; only the output
        // is checked, not the exit code.
        Object[] usage = TestHome.program(home, "com.adventnet.me.opmanager.operations.server.PostInstallationAction", home.getPath());
        assertTrue(((String) usage[1]).contains("USAGE : PostInstallationAction <OPMgr_Home> <Language> <Context>"));
    }
}
