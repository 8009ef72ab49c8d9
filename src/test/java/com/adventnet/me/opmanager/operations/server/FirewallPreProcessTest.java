/*
 * Drives the Update Manager over a home described by fwa.properties, with FirewallPreProcess as
 * the PPM's preprocessor. Each run happens in a JVM of its own, after the build number is first
 * written to troubleshooting/build.properties. The tests cover an accepted install and its revert,
 * and refusals for a build outside the range, an enterprise setup and a MySQL database. They also
 * cover a GUI run in which every warning dialog is closed rather than confirmed. Only the child
 * JVM's exit code and combined output are checked.
 */
package com.adventnet.me.opmanager.operations.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.me.opmanager.TestHome;
import com.adventnet.tools.update.installer.UpdateManager;

class FirewallPreProcessTest
{
    static File home;

    @BeforeAll
    static void makeHome() throws Exception
    {
        home = TestHome.create();
        // buildrange 8500-8501 bounds the builds the PPM accepts; the file is passed by name to
        // every run.
        TestHome.write(home, "fwa.properties", "patchversion=12200\ncontext=BE\nbuildrange=8500-8501\nppmbuild=12200\n"
                + "preprocessors=com.adventnet.me.opmanager.operations.server.FirewallPreProcess\n");
        // The Patch folder exists up front, because the install is expected to write BuildProp.txt
        // into it.
        new File(home, "Patch").mkdirs();
    }

    static Object[] run(String build, String... args) throws Exception
    {
        // The build number is the only thing that varies between runs, and it is written before
        // each one.
        TestHome.write(home, "troubleshooting/build.properties", "buildnumber=" + build + "\n");
        return TestHome.updateManager(home, args);
    }

    @Test
    void installsOverItsBaseBuildAndRevertRemovesPpmFile() throws Exception
    {
        // 8500_1 is accepted as an install over build 8500, so exit 0 is expected; the output
        // serves as the failure message.
        Object[] install = run("8500_1", "fwa.properties");
        assertEquals(0, install[0], (String) install[1]);
        assertEquals("8500_SS", TestHome.read(home, "Patch/BuildProp.txt"));

        File ppmFile = TestHome.write(home, "ppmFile.txt", "");
        // The extra "revert" argument reverts the same PPM, and the empty ppmFile.txt written just
        // before must be gone afterwards.
        Object[] revert = run("8500_1", "fwa.properties", "revert");
        assertEquals(0, revert[0], (String) revert[1]);
        assertFalse(ppmFile.exists());
    }

    @Test
    void refusesOtherBuildsEnterpriseSetupsAndMysql() throws Exception
    {
        // 8400 lies outside 8500-8501, so only the refusal text is checked.
        assertTrue(((String) run("8400", "fwa.properties")[1]).contains("This patch can be applied only over Build Number 8500"));
        // server.type=AS in enterprise.txt marks an enterprise setup. Since 8501 is in range, exit
        // code 2 comes from the setup check alone; the file is deleted afterwards so later runs
        // aren't refused for it.
        File enterprise = TestHome.write(home, "enterprise.txt", "server.type=AS\n");
        Object[] fwaEE = run("8501", "fwa.properties");
        assertEquals(2, fwaEE[0]);
        assertTrue(((String) fwaEE[1]).contains("This Servicepack can't be applied in FWA-EE setup. Please contact Support"));
        enterprise.delete();
        String postgres = TestHome.read(home, "conf/Persistence/persistence-configurations.xml");
        // Changing the persistence configuration's database value from postgres to mysql brings
        // the MySQL refusal; the original text is written back afterwards.
        TestHome.write(home, "conf/Persistence/persistence-configurations.xml", postgres.replace("value=\"postgres\"", "value=\"mysql\""));
        assertTrue(((String) run("8500", "fwa.properties")[1]).contains("Service Pack can't be applied in FirewallAnalyzer(Mysql) installation."));
        TestHome.write(home, "conf/Persistence/persistence-configurations.xml", postgres);
    }

    @Test
    void closingAWarningDialogDoesNotConfirmTheInstall() throws Exception
    {
        TestHome.write(home, "troubleshooting/build.properties", "buildnumber=8500_1\n");
        // mode=true, appended to a copy of fwa.properties, runs the Update Manager with its GUI.
        TestHome.write(home, "fwa-gui.properties", TestHome.read(home, "fwa.properties") + "mode=true\n");
        Object[] run = TestHome.program(home, ClosingEachWarning.class.getName(), "fwa-gui.properties");
        // Exit 2 means the install was not confirmed; 99 would mean the helper gave up waiting for
        // a dialog.
        assertEquals(2, run[0], (String) run[1]);
        assertTrue(((String) run[1]).contains("Close and use command prompt with Administrative privilege (For Windows)"));
    }

    /** The Update Manager in GUI mode, with a user who reads each warning and closes it by its window's close button. */
    public static class ClosingEachWarning
    {
        public static void main(String[] args) throws Exception
        {
            // Polls every 300 ms for 200 ticks, about a minute. A Warning dialog is closed only
            // once it has been seen showing on two polls in a row. The close is sent on the event
            // dispatch thread as a WINDOW_CLOSING event, the same event the window's close button
            // sends.
            Thread user = new Thread(() -> {
                Window seen = null;
                for (int tick = 0; tick < 200; tick++)
                {
                    try
                    {
                        Thread.sleep(300);
                    }
                    catch (InterruptedException e)
                    {
                        return;
                    }
                    for (Window window : Window.getWindows())
                    {
                        if (window.isShowing() && window instanceof JDialog dialog && dialog.getTitle().endsWith("Warning"))
                        {
                            if (dialog == seen)
                            {
                                SwingUtilities.invokeLater(() -> dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING)));
                            }
                            // The dialog is remembered, so it is closed on the next poll if it
                            // still shows; once closed it no longer shows and is skipped.
                            seen = dialog;
                        }
                    }
                }
                System.exit(99); // still waiting on a dialog after a minute
            });
            // Daemon, so the poller on its own never keeps the JVM alive.
            user.setDaemon(true);
            user.start();
            // Runs in this thread while the poller watches the windows.
            UpdateManager.main(args);
        }
    }
}
