/*
 * Runs SSLInitUtil as its own program on a test home whose bin/ssl_gen.sh is a fake script. The
 * script creates conf/server.keystore, prints a line and exits 3. The test checks that the program
 * reports that exit value and the script's output, and that the program itself exits 2.
 */
package com.adventnet.me.opmanager.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

import com.adventnet.me.opmanager.TestHome;

class SSLInitUtilTest
{
    @Test
    void runsTheHomesCertificateScriptAndReportsItsOutcome() throws Exception
    {
        File home = TestHome.create();
        TestHome.write(home, "bin/ssl_gen.sh", "touch \"$(dirname \"$0\")/../conf/server.keystore\"\necho keystore made\nexit 3\n");
        Object[] run = TestHome.program(home, "com.adventnet.me.opmanager.util.SSLInitUtil", home.getPath());
        String output = (String) run[1];
        assertEquals(2, run[0], "the script failed: " + output);
        assertTrue(output.contains("SSL GEN : Exit Value : 3") && output.contains("keystore made"), output);
        assertTrue(new File(home, "conf/server.keystore").exists());
    }
}
