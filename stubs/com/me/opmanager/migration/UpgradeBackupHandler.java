// Stand-in for the OpManager upgrade handler: the build range and PPM build of the PPM being installed, as the
// Update Manager hands them on.
package com.me.opmanager.migration;

public class UpgradeBackupHandler
{
    /** The lowest and highest build the PPM applies to. */
    public static int[] buildNumberRange = {0, 0};

    /** The build the PPM brings. */
    public static int ppmBuildNumber = 0;
}
