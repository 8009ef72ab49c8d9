// Stand-in for the OpManager loggers: the distributed-setup log (DISTOUT, DISTERR) and the general log, on
// java.util.logging.
package com.adventnet.me.opmanager.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

public class OpManagerLogger
{
    public static final OpManagerLogger DISTOUT = new OpManagerLogger("opmanager.distributed");
    public static final OpManagerLogger DISTERR = new OpManagerLogger("opmanager.distributed.errors");
    private static final OpManagerLogger GENERAL = new OpManagerLogger("opmanager");

    private final Logger logger;

    private OpManagerLogger(String name)
    {
        logger = Logger.getLogger(name);
    }

    /** Logs the message; level 1 is the normal level, higher ones are finer. */
    public void log(String message, int level)
    {
        logger.log(level <= 1 ? Level.INFO : Level.FINE, message);
    }

    public void fail(String message, Throwable error)
    {
        logger.log(Level.SEVERE, message, error);
    }

    public static void printLog(int level, String message)
    {
        GENERAL.log(message, level);
    }
}
