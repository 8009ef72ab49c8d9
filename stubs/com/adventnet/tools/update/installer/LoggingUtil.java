// Stand-in for the Update Manager's installer log, on java.util.logging.
package com.adventnet.tools.update.installer;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LoggingUtil
{
    private static final Logger LOGGER = Logger.getLogger("updatemanager");

    public void init(String logFile)
    {
        LOGGER.fine("Installer log started");
    }

    public void fail(String message, Throwable error)
    {
        LOGGER.log(Level.SEVERE, message, error);
    }
}
