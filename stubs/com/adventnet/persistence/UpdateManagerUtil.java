// Stand-in for the Mickey UpdateManagerUtil: persistence start-up for an install, the server status, the
// PostgreSQL version and the patch backup folder.
package com.adventnet.persistence;

import java.io.File;
import java.util.Properties;
import java.util.logging.Logger;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.nms.util.RunCmd;

public class UpdateManagerUtil
{
    private static final Logger LOGGER = Logger.getLogger(UpdateManagerUtil.class.getName());

    public static void initializeForInstall(Properties patchProps) throws Exception
    {
        LOGGER.info("Initialising persistence for the install of " + patchProps.getProperty("patchversion"));
        PersistenceInitializer.initialize();
    }

    /** Sets the status of the ServerStatus table. */
    public static void updateStatus(int status) throws Exception
    {
        RelationalAPI.getInstance().execute("UPDATE ServerStatus SET STATUS = " + status);
    }

    /** What <db.home>/bin/postgres --version prints, such as "postgres (PostgreSQL) 15.4". */
    public static String getPostgresVersion(String dbHome) throws Exception
    {
        RunCmd cmd = new RunCmd(dbHome + File.separator + "bin" + File.separator + "postgres --version");
        cmd.run();
        if (!cmd.result)
        {
            throw new Exception("Unable to read the PostgreSQL version: " + cmd.stderr);
        }
        return cmd.stdout.trim();
    }

    /** The folder, relative to the home, of the PPM being installed (Patch/<version>/<context>), as set in backUpDir. */
    public static String getBackUpDir()
    {
        return System.getProperty("backUpDir");
    }

    /** Runs a Windows "net use" command line; elsewhere there is no share to map. */
    public static void executeNetUseCommand(String command) throws Exception
    {
        if (System.getProperty("os.name").toLowerCase().contains("win"))
        {
            new RunCmd(command).run();
        }
        else
        {
            LOGGER.info("Not on Windows: skipped " + command.replaceAll("/user:\\S+\\s+\\S+", "/user:***"));
        }
    }
}
