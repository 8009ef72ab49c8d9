/*
 * Runs the pre-processor through TestHome.updateManager on a home with a database and checks the
 * exit code and the messages it prints. The checks run in sequence, and the licence check stops
 * them with exit code 255. A lock file left from another upgrade also stops the run, and the file
 * is kept.
 */
package com.adventnet.me.opmanager.operations.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.me.opmanager.TestHome;

/** The pre-checks as the Update Manager starts them, in a JVM of their own: a failed check ends it. */
class OpmPatchPreProcessorTest
{
    static File home;

    @BeforeAll
    static void makeHome() throws Exception
    {
        home = TestHome.createWithDatabase();
        TestHome.write(home, "conf/OpManager/Ports.properties", "WEBSERVER_PORT=1\n");
        // A disk.freespace of 0.01 keeps the space check from stopping the run, so the run reaches
        // the licence check.
        TestHome.write(home, "ppm.properties", "patchversion=127100\ncontext=BE\nbuildrange=127000-127099\nppmbuild=127100\n"
                + "proType=Professional\ndisk.freespace=0.01\n"
                + "preprocessors=com.adventnet.me.opmanager.operations.server.OpmPatchPreProcessor\n");
    }

    @Test
    void runsTheChecksInOrderAndStopsAtTheLicenceCheckWhateverTheStartFlags() throws Exception
    {
        // Even with -DskipOpmPreProcessor=true, the base build and system requirement checks still
        // run before the licence check ends the run with 255.
        Object[] run = TestHome.updateManager(home, "-DskipOpmPreProcessor=true", "-DisAllowDBChanges=true", "ppm.properties");
        String output = (String) run[1];
        assertEquals(255, run[0], output);
        assertTrue(output.contains("Validating base build"), output);
        assertTrue(output.contains("Checking system requirements"), output);
        assertTrue(output.contains("Your License has Expired. Please apply License and try again."), output);
    }

    @Test
    void anotherUpgradeInProgressKeepsItsLock() throws Exception
    {
        // The run stops with 255 on this lock and must leave it in place, so the test deletes it
        // itself.
        File lock = TestHome.write(home, "Patch/PPMInProgress.lck", "");
        Object[] run = TestHome.updateManager(home, "ppm.properties");
        String output = (String) run[1];
        assertEquals(255, run[0], output);
        assertTrue(output.contains("Another upgrade is in progress."), output);
        assertTrue(lock.exists());
        Files.delete(lock.toPath());
    }
}
