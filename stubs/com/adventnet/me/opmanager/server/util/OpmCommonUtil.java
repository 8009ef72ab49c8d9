// Stand-in for the OpManager server's common helpers: password encryption and running a command.
package com.adventnet.me.opmanager.server.util;

import java.util.Properties;

import com.zoho.framework.utils.crypto.CryptoUtil;

public class OpmCommonUtil
{
    private static final OpmCommonUtil INSTANCE = new OpmCommonUtil();

    public static OpmCommonUtil getInstance()
    {
        return INSTANCE;
    }

    public static String encryptPassword(String password) throws Exception
    {
        return CryptoUtil.encrypt(password, 2, "MLITE_ENCRYPT_DECRYPT");
    }

    /** Runs the command and answers its combined output under "output" and its exit code under "exitValue". */
    public Properties executeCommand(String[] command) throws java.io.IOException
    {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        Properties result = new Properties();
        result.setProperty("output", output);
        try
        {
            result.setProperty("exitValue", String.valueOf(process.waitFor()));
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        return result;
    }
}
