// Stand-in for the OpManager server's PPM helpers: the upgrade lock file, the JRE's disabled algorithms, and the
// PostgreSQL server seen through pg_isready, the port's listener and the home's scripts.
package com.adventnet.me.opmanager.server.util;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Security;
import java.util.List;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

import com.adventnet.nms.util.PureUtils;
import com.adventnet.nms.util.RunCmd;
import com.adventnet.opm.util.DBParamsParser;

public class ExePpmCommonUtil
{
    private static final Logger LOGGER = Logger.getLogger(ExePpmCommonUtil.class.getName());
    private static final ExePpmCommonUtil INSTANCE = new ExePpmCommonUtil();

    public static ExePpmCommonUtil getInstance()
    {
        return INSTANCE;
    }

    /** Deletes the lock file of an upgrade in progress, Patch/PPMInProgress.lck. */
    public void checkAndDeleteProgressFile()
    {
        File lock = new File(PureUtils.rootDir + "Patch" + File.separator + "PPMInProgress.lck");
        if (lock.exists() && lock.delete())
        {
            LOGGER.info("Deleted " + lock);
        }
    }

    /** True when the running JRE disables TLSv1.2, which the product's connections need. */
    public boolean checkJREDisabledAlgorithms()
    {
        String disabled = String.valueOf(Security.getProperty("jdk.tls.disabledAlgorithms"));
        for (String algorithm : disabled.split(","))
        {
            if (algorithm.trim().equalsIgnoreCase("TLSv1.2"))
            {
                return true;
            }
        }
        return false;
    }

    /** Whether the bundled database's data folder (pgsql/data) is writable; makes it so when asked to. */
    public boolean hasPermissionForDataDir(boolean isWindows, String homeDir, boolean grant)
    {
        File dataDir = new File(homeDir, "pgsql" + File.separator + "data");
        if (!dataDir.canWrite() && grant && dataDir.exists())
        {
            dataDir.setWritable(true, true);
        }
        return dataDir.canWrite();
    }

    /** pg_isready's exit code: 0 accepting connections, 1 rejecting (starting or recovering), 2 no response, 3 no attempt. */
    public int isPgReady(String host, int port, String user, boolean isWindows)
    {
        RunCmd cmd = new RunCmd("pg_isready -h " + host + " -p " + port + " -U " + user);
        cmd.run();
        LOGGER.info("pg_isready: " + cmd.exitValue + " " + cmd.stdout.trim());
        return cmd.exitValue < 0 ? 3 : cmd.exitValue;
    }

    /**
     * What listens on the database port: 1 the home's bundled PostgreSQL, 2 another PostgreSQL, 3 another
     * application, 4 not known, 5 an error.
     */
    public int whichPgsql(boolean checkPort, boolean isWindows, DBParamsParser dbParams)
    {
        try
        {
            String exe = listenerOf(dbParams.getPort());
            if (exe == null)
            {
                return 4;
            }
            if (exe.startsWith(new File(PureUtils.rootDir, "pgsql").getCanonicalPath()))
            {
                return 1;
            }
            return exe.endsWith("postgres") ? 2 : 3;
        }
        catch (Exception e)
        {
            LOGGER.warning("Unable to find the listener of the database port: " + e);
            return 5;
        }
    }

    /** The executable of the process that listens on the TCP port, from /proc, or null. */
    private String listenerOf(int port) throws Exception
    {
        String hexPort = String.format(":%04X", port);
        String inode = null;
        for (String table : new String[] {"/proc/net/tcp", "/proc/net/tcp6"})
        {
            if (!new File(table).exists())
            {
                continue;
            }
            List<String> lines = Files.readAllLines(Path.of(table));
            for (String line : lines.subList(1, lines.size()))
            {
                String[] fields = line.trim().split("\\s+");
                if (fields[1].endsWith(hexPort) && "0A".equals(fields[3]))
                {
                    inode = fields[9];
                }
            }
        }
        if (inode == null)
        {
            return null;
        }
        File[] procs = new File("/proc").listFiles(f -> f.getName().matches("\\d+"));
        for (File proc : procs == null ? new File[0] : procs)
        {
            File[] fds = new File(proc, "fd").listFiles();
            for (File fd : fds == null ? new File[0] : fds)
            {
                try
                {
                    if (Files.readSymbolicLink(fd.toPath()).toString().equals("socket:[" + inode + "]"))
                    {
                        return Files.readSymbolicLink(new File(proc, "exe").toPath()).toString();
                    }
                }
                catch (Exception e)
                {
                    // another user's process, or gone
                }
            }
        }
        return null;
    }

    /** Stops the bundled PostgreSQL with the home's bin/stopPgSQL script (the identifier script serves Windows). */
    public void stopDBServer(boolean force, boolean isWindows, String processIdentifier)
    {
        File script = new File(PureUtils.rootDir + "bin" + File.separator + (isWindows ? "stopPgSQL.bat" : "stopPgSQL.sh"));
        if (!script.exists())
        {
            LOGGER.info("No " + script + ": no bundled database to stop");
            return;
        }
        RunCmd cmd = new RunCmd((isWindows ? "cmd /c " : "sh ") + script.getPath());
        cmd.run();
        LOGGER.info("Stopped the bundled database: " + cmd.exitValue);
    }

    /** Copies the PPM's upgrade folder (Patch/<version>/<context>/upgrade) into the home's upgrade folder. */
    public void copyUpgradeFiles()
    {
        String backUpDir = System.getProperty("backUpDir");
        File source = new File(PureUtils.rootDir + backUpDir, "upgrade");
        if (backUpDir == null || !source.isDirectory())
        {
            return;
        }
        try
        {
            FileUtils.copyDirectory(source, new File(PureUtils.rootDir, "upgrade"));
        }
        catch (Exception e)
        {
            LOGGER.warning("Unable to copy the upgrade files: " + e);
        }
    }
}
