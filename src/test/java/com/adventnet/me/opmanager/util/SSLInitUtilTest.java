package com.adventnet.me.opmanager.util;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

import com.adventnet.me.opmanager.TestHome;

class SSLInitUtilTest
{
    @Test
    void runsTheHomesCertificateScript() throws Exception
    {
        File home = TestHome.create();
        TestHome.write(home, "bin/ssl_gen.sh", "touch \"$(dirname \"$0\")/../conf/server.keystore\"\n");
        assertTrue(SSLInitUtil.initSSL(home.getPath()));
        assertTrue(new File(home, "conf/server.keystore").exists());
    }
}
