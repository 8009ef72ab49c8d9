/*
 * Runs the JRE, patch, licence and quick-fix pre-checks against one home built once with
 * Checks.home(false), steering each check through the patch properties, files written under the
 * home and system properties. Within a test the files accumulate, so the order of steps matters.
 * Some steps delete the files or reset the properties they set so that later runs are not blocked
 * by them.
 */
package com.adventnet.me.opmanager.operations.server.ppm.checks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.me.opmanager.TestHome;

class JrePatchAndLicenceChecksTest
{
    static File home;

    @BeforeAll
    static void makeHome() throws Exception
    {
        home = Checks.home(false);
    }

    @Test
    void jreCheckPassesTheRunningJreThroughTheHandlerAndRefusesAnOlderOne() throws Exception
    {
        // With the expected version equal to the running JVM's own version, the JRE must be
        // accepted, so doChecks through the handler is asserted false.
        Checks.patchProps().setProperty("expected_version", System.getProperty("java.version"));
        assertFalse(PPMPreCheckHandler.getInstance().doChecks(List.of(new JreChecks())));
        // 17.0.999 is meant to sit above the running JRE on the same major line and is refused.
        // 11.0.99 is on an older major line and passes, so a lower major in the expected version
        // does not fail the check.
        Checks.patchProps().setProperty("expected_version", "17.0.999");
        assertTrue(Checks.run(new JreChecks()).startsWith("The existing JRE version is not compatible with the product."));
        Checks.patchProps().setProperty("expected_version", "11.0.99");
        assertNull(Checks.run(new JreChecks()), "a newer major version is compatible");
        // Removing the key keeps the changed expectation out of later tests.
        Checks.patchProps().remove("expected_version");
    }

    @Test
    void patchChecksRules() throws Exception
    {
        File emptyErr = TestHome.write(home, "Patch/ppm.err", "");
        // The QF_1 folders under lib/fix and classes are expected to be moved to
        // classes/QF_1_lib_127000 and classes/QF_1_classes_127000, so the suffix carries the
        // source folder and the build 127000.
        TestHome.write(home, "lib/fix/QF_1/a.jar", "jar");
        TestHome.write(home, "classes/QF_1/A.class", "class");
        assertNull(Checks.run(new PatchChecks()));
        assertFalse(emptyErr.exists(), "an empty ppm.err is removed");
        assertTrue(new File(home, "classes/QF_1_lib_127000/a.jar").exists());
        assertTrue(new File(home, "classes/QF_1_classes_127000/A.class").exists());
        // QF_2's target folder already exists with b.jar in it, so the move fails and the check
        // reports missing administrator permission. Deleting b.jar lets the rerun pass.
        TestHome.write(home, "lib/fix/QF_2/a.jar", "jar");
        File taken = TestHome.write(home, "classes/QF_2_lib_127000/b.jar", "jar");
        assertTrue(Checks.run(new PatchChecks()).startsWith("You do not have the administrator permission"), "an old patch that can't be renamed stops the upgrade");
        taken.delete();
        assertNull(Checks.run(new PatchChecks()));

        // This doxml.properties content makes the check report improperly applied patches. It is
        // deleted so that the next steps reach the server-state rules.
        File doxml = TestHome.write(home, "conf/OpManager/doxml.properties", "a.xml=true\nb.xml=false\n");
        assertEquals("Previous patches are not applied properly. Please contact helpdesk@vendor.example.", Checks.run(new PatchChecks()));
        doxml.delete();

        // ppm-applied.txt alone asks for a server start. Adding primaryserver.properties turns the
        // message into the secondary-server case. Both files are removed afterwards.
        File applied = TestHome.write(home, "ppm-applied.txt", "");
        assertEquals("Please start the server before applying the patch.", Checks.run(new PatchChecks()));
        File primary = TestHome.write(home, "conf/OpManager/primaryserver.properties", "");
        assertEquals("Please shutdown the primary server completely and start the secondary server before applying the patch.", Checks.run(new PatchChecks()));
        primary.delete();
        applied.delete();
    }

    @Test
    void licenceCheckRefusesTheStandInLicence() throws Exception
    {
        // The licence file in the home from Checks.home is reported as expired. Once
        // lib/AdventNetLicense.xml is deleted, the check falls through to the upgrade-licence
        // message instead.
        assertEquals("Your License has Expired. Please apply License and try again.", Checks.run(new LicenseChecks()));
        new File(home, "lib/AdventNetLicense.xml").delete();
        assertEquals("Unable to upgrade. Need to buy a AMS license to avail all latest features", Checks.run(new LicenseChecks()));
    }

    @Test
    void quickFixesMustBeBundledInThePpm() throws Exception
    {
        assertNull(Checks.run(new QPMChecks()), "no quick fix applied");
        // The setup lists QF-1 and QF-2 as applied, while the pack under Patch/127100 accepts only
        // QF-1, so the run is refused. Once issuecompromise.properties names QF-2, every applied
        // fix is covered and the check passes.
        TestHome.write(home, "conf/JarTracker/fixes_id.properties", "unique_id=QF-1,QF-2\n");
        TestHome.write(home, "Patch/127100/BE/PreInstall/JarTracker/accepted_changes.txt", "QF-1\n");
        assertEquals("You are not allowed to install Upgrade Pack as you have installed Quick Fix in the setup. Please contact support for further assistance.",
                Checks.run(new QPMChecks()));
        TestHome.write(home, "Patch/127100/BE/PreInstall/JarTracker/issuecompromise.properties", "QF-2\n");
        assertNull(Checks.run(new QPMChecks()));

        // proType Enterprise and the central serverRole in interfaces.conf make the check also
        // look at probes. probe-east carries QF-9, which neither pack list names, so it is
        // refused. proType is set back to Professional at the end.
        System.setProperty("proType", "Enterprise");
        TestHome.write(home, "conf/interfaces.conf", "serverRole=com.me.opmanager.extranet.remote.operations.server.noc.InitializeCentral\n");
        TestHome.write(home, "conf/JarTracker/probesCustomPatchDetails.properties", "probe-east=QF-1,QF-9\n");
        assertEquals("Quick Fix has been installed in the Probe - probe-east. Installation of this upgrade pack has been restricted. Please contact support for further assistance.",
                Checks.run(new QPMChecks()));
        System.setProperty("proType", "Professional");
    }
}
