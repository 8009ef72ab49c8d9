// Stand-in for the OpManager PostgreSQL adapter: the PostgreSQL versions the installation expects (PGExpectedVersion,
// the lowest the current build runs on) and the PPM brings (PGPatchVersion), from the persistence configuration,
// against the server's version.
package com.adventnet.me.opmanager.dbmanager;

import java.sql.DatabaseMetaData;

import com.adventnet.persistence.PersistenceInitializer;

public class ITOMPostgresDBAdapter
{
    private static String configuration(String name)
    {
        try
        {
            if (PersistenceInitializer.getConfigurationValue(name) == null)
            {
                PersistenceInitializer.loadPersistenceConfigurations();
            }
        }
        catch (Exception e)
        {
            throw new IllegalStateException("No persistence configuration", e);
        }
        return PersistenceInitializer.getConfigurationValue(name);
    }

    public static String getExpectedPGVersion()
    {
        return configuration("PGExpectedVersion");
    }

    public static String getPGPatchVersion()
    {
        return configuration("PGPatchVersion");
    }

    public static boolean isCompatiblePGVersion(DatabaseMetaData dbm) throws Exception
    {
        return isCompatiblePGVersion(dbm, getExpectedPGVersion());
    }

    /** Whether the server's major.minor version is at least the given one. */
    public static boolean isCompatiblePGVersion(DatabaseMetaData dbm, String version) throws Exception
    {
        String[] wanted = (version + ".0").split("\\.");
        int major = Integer.parseInt(wanted[0]);
        int minor = Integer.parseInt(wanted[1]);
        return dbm.getDatabaseMajorVersion() > major || (dbm.getDatabaseMajorVersion() == major && dbm.getDatabaseMinorVersion() >= minor);
    }
}
