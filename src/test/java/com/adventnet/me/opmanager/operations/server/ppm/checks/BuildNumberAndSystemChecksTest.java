/*
 * Exercises the build number and system pre-checks in-process on a home without a database, as set
 * up by Checks. Checks also sets the handler's patch properties and the static build range. Before
 * each test the upgrade lock, the port file and disk.freespace are reset, because a system check
 * takes the lock and reads the port. The backup confirmation test finds the Swing dialog raised on
 * another thread and answers it, so it needs a display.
 */
package com.adventnet.me.opmanager.operations.server.ppm.checks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.adventnet.me.opmanager.TestHome;
import com.me.opmanager.migration.UpgradeBackupHandler;

class BuildNumberAndSystemChecksTest
{
    static File home;
    static File lock;

    @BeforeAll
    static void makeHome() throws Exception
    {
        // false: these checks need no database.
        home = Checks.home(false);
        lock = new File(home, "Patch/PPMInProgress.lck");
        lock.getParentFile().mkdirs();
    }

    @BeforeEach
    void installedFiles() throws Exception
    {
        // A system check that ran earlier leaves the lock behind, and the next check would then
        // report another upgrade in progress.
        lock.delete();
        TestHome.write(home, "conf/OpManager/Ports.properties", "WEBSERVER_PORT=1\n");
        Checks.patchProps().remove("disk.freespace");
    }

    @Test
    void backupConfirmationAsksInADialogAndGoesOnWhenTheUserAnswersYes() throws Exception
    {
        // The confirmation runs with mode set to true, under which it shows a dialog; the property
        // is cleared in finally so later tests run without it.
        System.setProperty("mode", "true");
        // backupConfirmation blocks until it is answered, so it runs on its own thread while this
        // thread finds and clicks the dialog.
        Thread confirmation = new Thread(PPMPreCheckHandler.getInstance()::backupConfirmation);
        try
        {
            confirmation.start();
            JDialog dialog = null;
            // Polls up to 100 times, 100 ms apart, so for about 10 seconds. If no showing dialog
            // with that title appears, dialog stays null and components throws.
            for (int i = 0; i < 100 && dialog == null; i++)
            {
                Thread.sleep(100);
                for (Window window : Window.getWindows())
                {
                    if (window.isShowing() && window instanceof JDialog shown && "Configuration backup confirmation".equals(shown.getTitle()))
                    {
                        dialog = shown;
                    }
                }
            }
            List<Component> parts = components(dialog);
            JOptionPane pane = (JOptionPane) parts.stream().filter(JOptionPane.class::isInstance).findFirst().orElseThrow();
            String message = (String) pane.getMessage();
            assertTrue(message.startsWith("We strongly recommend backing up your configurations before upgrade.\n"), message);
            JComboBox<?> choice = (JComboBox<?>) parts.stream().filter(JComboBox.class::isInstance).findFirst().orElseThrow();
            JButton ok = (JButton) parts.stream().filter(part -> part instanceof JButton button && "OK".equals(button.getText())).findFirst().orElseThrow();
            // The selection and the click run on the event dispatch thread, as Swing requires;
            // answering Yes and pressing OK lets backupConfirmation return.
            SwingUtilities.invokeAndWait(() -> {
                choice.setSelectedItem("Yes");
                ok.doClick();
            });
            // Waits at most 10 seconds; the thread must have ended, so a Yes answer carries the
            // check on instead of blocking.
            confirmation.join(10000);
            assertFalse(confirmation.isAlive());
        }
        finally
        {
            System.clearProperty("mode");
        }
    }

    /**
     * Depth-first walk that adds each component and then everything inside it, so the combo box
     * and the OK button nested in the option pane are found.
     */
    static List<Component> components(Container container)
    {
        List<Component> all = new ArrayList<>();
        for (Component component : container.getComponents())
        {
            all.add(component);
            if (component instanceof Container inner)
            {
                all.addAll(components(inner));
            }
        }
        return all;
    }

    @Test
    void buildNumberRules() throws Exception
    {
        // The lower bound 127050 is above the home's build 127000, so the check rejects the build
        // as too old.
        UpgradeBackupHandler.buildNumberRange = new int[] {127050, 127099};
        assertEquals("This patch can only be applied to builds running version 127050 or higher ", Checks.run(new BuildNumberChecks()));
        // 127000 lies inside the range but equals the PPM build, so the home is already current.
        UpgradeBackupHandler.buildNumberRange = new int[] {126000, 127099};
        UpgradeBackupHandler.ppmBuildNumber = 127000;
        assertEquals("You are already in the latest build", Checks.run(new BuildNumberChecks()));
        // The range 126000-126999 excludes 127000, which gives the message naming both bounds.
        UpgradeBackupHandler.buildNumberRange = new int[] {126000, 126999};
        UpgradeBackupHandler.ppmBuildNumber = 127100;
        assertEquals("Your current build number is 127000. This patch can be applied between 126000 and 126999", Checks.run(new BuildNumberChecks()));
        // Restores the range Checks set, since these static fields are shared with the other
        // tests.
        UpgradeBackupHandler.buildNumberRange = new int[] {127000, 127099};
    }

    @Test
    void systemChecksPassThroughTheHandlerAndTakeTheUpgradeLock() throws Exception
    {
        // doChecks answers false for this list and leaves the lock file behind; running the check
        // again then stops on that lock.
        assertFalse(PPMPreCheckHandler.getInstance().doChecks(List.of(new SystemChecks())));
        assertTrue(lock.exists());
        assertTrue(Checks.run(new SystemChecks()).startsWith("Another upgrade is in progress."));
    }

    @Test
    void littleFreeSpaceAndMissingFilesStopTheUpgrade() throws Exception
    {
        // A demand of 1000000000 GB cannot be met, and the message prints it as the double 1.0E9.
        Checks.patchProps().setProperty("disk.freespace", "1000000000");
        assertTrue(Checks.run(new SystemChecks()).startsWith("This PPM needs 1.0E9 GB, but you have only "));
        // Removes the lock the previous run took, because otherwise the next check would stop on
        // it instead.
        lock.delete();
        Checks.patchProps().remove("disk.freespace");
        // Moving the Linux archiver binary out of tools makes the check list it as missing; the
        // message ends with the numbered entry 1.7zzs.
        File sevenZip = new File(home, "tools/archiver/linux/x86-64/7zzs");
        File aside = new File(home, "7zzs");
        assertTrue(sevenZip.renameTo(aside));
        assertTrue(Checks.run(new SystemChecks()).endsWith("1.7zzs\n"));
        assertTrue(aside.renameTo(sevenZip));
    }

    @Test
    void theServerRunningCheckStopsTheUpgradeAndMovesPpmErrAside() throws Exception
    {
        File ppmErr = TestHome.write(home, "Patch/ppm.err", "failed");
        // Port 0 binds any free port, and writing that port as WEBSERVER_PORT makes the server
        // look running to the check.
        try (ServerSocket server = new ServerSocket(0))
        {
            TestHome.write(home, "conf/OpManager/Ports.properties", "WEBSERVER_PORT=" + server.getLocalPort() + "\n");
            SystemChecks check = new SystemChecks();
            assertEquals("OpManager service is running. Kindly install the patch after OpManager service is stopped.", Checks.run(check));
            // preExit after the failed check moves ppm.err out of the Patch directory.
            check.preExit();
        }
        assertFalse(ppmErr.exists());
    }
}
