// Stand-in for the Update Manager, the host that installs and reverts a PPM. Its main does the host's part only:
// it reads the PPM's descriptor, sets what the processors read, and runs the pre-processors and then the
// post-processors; it copies no patch files.
package com.adventnet.tools.update.installer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import com.adventnet.tools.update.PrePostProcessInterface;
import com.me.opmanager.migration.UpgradeBackupHandler;

public class UpdateManager
{
    private static final Logger LOGGER = Logger.getLogger(UpdateManager.class.getName());
    private static String subProductName;

    /** The context of the PPM being installed (BE, the server's). */
    public static String getSubProductName(String confDir)
    {
        return subProductName;
    }

    /**
     * UpdateManager <descriptor> [install|revert]; the product home is -Dserver.home (else the working folder).
     * The descriptor is a properties file: patchversion, context, preprocessors and postprocessors (class names,
     * comma separated), buildrange (low-high) and ppmbuild, and the optional keys the checks and processors read
     * (mode, proType, build.type, expected_version, disk.freespace, serverRole ...).
     */
    public static void main(String[] args) throws Exception
    {
        if (args.length < 1)
        {
            System.out.println("Usage: UpdateManager <descriptor> [install|revert]");
            System.exit(1);
        }
        boolean install = args.length < 2 || "install".equals(args[1]);
        // handed on between the processors of one install only: each install starts without it
        System.clearProperty("skipOpmPreProcessor");
        String home = new File(System.getProperty("server.home", System.getProperty("user.dir"))).getAbsolutePath();

        Properties props = new Properties();
        try (InputStream in = new FileInputStream(args[0]))
        {
            props.load(in);
        }
        props.setProperty("mode", props.getProperty("mode", "false"));
        props.setProperty("context", props.getProperty("context", "BE"));
        props.setProperty("home", home);
        subProductName = props.getProperty("context");
        LOGGER.info((install ? "Installing " : "Reverting ") + props.getProperty("patchversion") + " in " + home);

        System.setProperty("server.home", home);
        System.setProperty("server.dir", home);
        for (String key : new String[] {"patchversion", "mode", "proType", "build.type"})
        {
            if (props.getProperty(key) != null)
            {
                System.setProperty(key, props.getProperty(key));
            }
        }
        String[] range = props.getProperty("buildrange", "0-0").split("-");
        UpgradeBackupHandler.buildNumberRange = new int[] {Integer.parseInt(range[0].trim()), Integer.parseInt(range[1].trim())};
        UpgradeBackupHandler.ppmBuildNumber = Integer.parseInt(props.getProperty("ppmbuild", "0").trim());
        System.setProperty("ppmBuildNumber", String.valueOf(UpgradeBackupHandler.ppmBuildNumber));

        List<PrePostProcessInterface> done = new ArrayList<>();
        for (String key : new String[] {"preprocessors", "postprocessors"})
        {
            for (String className : props.getProperty(key, "").split(","))
            {
                if (className.isBlank())
                {
                    continue;
                }
                PrePostProcessInterface processor = (PrePostProcessInterface) Class.forName(className.trim()).getDeclaredConstructor().newInstance();
                int status = install ? processor.install(props) : processor.revert(props);
                ConsoleOut.println(className.trim() + (install ? " install: " : " revert: ") + status
                        + (processor.getErrorMsg() == null ? "" : " - " + processor.getErrorMsg()));
                done.add(0, processor);
                if (status != 1)
                {
                    if (install && status == 2)
                    {
                        for (PrePostProcessInterface installed : done)
                        {
                            ConsoleOut.println(installed.getClass().getName() + " revert: " + installed.revert(props));
                        }
                    }
                    System.exit(status);
                }
            }
        }
        System.exit(0);
    }
}
