// Stand-in for the OpUtils post-processing: installs the OpUtils tray icon of an OpUtils installation on Windows
// with the home's bin/trayIcon.bat; elsewhere there is no tray icon.
package com.adventnet.netutils.fw;

import java.io.File;
import java.util.logging.Logger;

import com.adventnet.nms.util.PureUtils;
import com.adventnet.nms.util.RunCmd;

public class OpUtilsPostProcessor
{
    private static final Logger LOGGER = Logger.getLogger(OpUtilsPostProcessor.class.getName());
    private static final OpUtilsPostProcessor INSTANCE = new OpUtilsPostProcessor();

    public static OpUtilsPostProcessor getInstance()
    {
        return INSTANCE;
    }

    public void installOpUtilsTrayIcon()
    {
        if (!"OPUTILS".equals(System.getProperty("proType")) || !System.getProperty("os.name").startsWith("Win"))
        {
            LOGGER.info("No OpUtils tray icon to install");
            return;
        }
        RunCmd cmd = new RunCmd("cmd /c " + PureUtils.rootDir + "bin" + File.separator + "trayIcon.bat -r 1");
        cmd.run();
        LOGGER.info("OpUtils tray icon installed: " + cmd.result);
    }
}
