package com.adventnet.me.opmanager.operations.server.ppm.checks;

import java.io.File;
import java.util.Properties;

import com.adventnet.me.opmanager.TestHome;
import com.adventnet.persistence.PersistenceInitializer;
import com.me.opmanager.migration.UpgradeBackupHandler;

/** A home at build 127000 with its database, and the patch properties of a PPM to 127100, as the host sets them. */
class Checks
{
    /**
     * Sets the system properties and handler patch properties the host would set. These are static
     * and shared by every test in the JVM.
     */
    static File home(boolean withDatabase) throws Exception
    {
        File home = withDatabase ? TestHome.createWithDatabase() : TestHome.create();
        System.setProperty("server.dir", home.getPath());
        System.setProperty("patchversion", "127100");
        System.setProperty("context", "BE");
        System.setProperty("proType", "Professional");
        Properties props = new Properties();
        props.setProperty("patchversion", "127100");
        props.setProperty("context", "BE");
        props.setProperty("home", home.getPath());
        PPMPreCheckHandler.getInstance().setPatchProps(props);
        // The range 127000–127099 contains the installed build 127000, and the PPM builds to
        // 127100, so build checks pass unless a test changes them.
        UpgradeBackupHandler.buildNumberRange = new int[] {127000, 127099};
        UpgradeBackupHandler.ppmBuildNumber = 127100;
        if (withDatabase)
        {
            // Persistence is started only for tests that query the database.
            PersistenceInitializer.initialize();
        }
        return home;
    }

    static Properties patchProps()
    {
        return PPMPreCheckHandler.getInstance().getPatchProps();
    }

    /** Runs the check as the handler does and answers its message, null when it passed. */
    static String run(PPMPreChecks check) throws Exception
    {
        // preInvoke has to come before invoke, in the same order the handler uses.
        check.preInvoke();
        check.invoke();
        return check.getErrorMessage();
    }
}
