package com.adventnet.nms.tools.confchanges;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The handler of a conf file element of a conf-change file, and of a process unit of ConfFileChanges.xml.
 */
public abstract class AbstractConfChanges
{
    private static final Logger LOGGER = Logger.getLogger(AbstractConfChanges.class.getName());

    public abstract boolean updateChanges(ConfNode node, File productConfHome, File productHome, File backupDir) throws ConfUpgradeException;

    public abstract boolean isNodeUpdated();

    /**
     * Restores the node's file from the copy kept in backupDir/path/name when it was changed.
     */
    public void revertChanges(ConfNode node, File productConfHome, File productHome, File backupDir) throws ConfUpgradeException
    {
        String path = node.getAttribute("path") + File.separator + node.getName();
        File backup = new File(backupDir, path);
        if (!backup.exists())
        {
            LOGGER.log(Level.INFO, "No backup of {0} to restore", path);
            return;
        }
        try
        {
            ConfUtils.copyFile(backup.getPath(), new File(productConfHome, path).getPath());
            backup.delete();
        }
        catch (Exception e)
        {
            throw new ConfUpgradeException(e.getMessage());
        }
    }

    /**
     * Applies the changes for an upgrade from baseBuild; a process unit is given no node (nulls).
     */
    public boolean update(ConfNode node, File productConfHome, File productHome, File backupDir, int baseBuild) throws ConfUpgradeException
    {
        LOGGER.log(Level.INFO, "{0} updating from build {1}", new Object[] {getClass().getName(), baseBuild});
        return updateChanges(node, productConfHome, productHome, backupDir) && isNodeUpdated();
    }

    /**
     * Reverts the changes made for an upgrade from baseBuild; a process unit is given no node (nulls).
     */
    public void revert(ConfNode node, File productConfHome, File productHome, File backupDir, int baseBuild) throws ConfUpgradeException
    {
        LOGGER.log(Level.INFO, "{0} reverting to build {1}", new Object[] {getClass().getName(), baseBuild});
        revertChanges(node, productConfHome, productHome, backupDir);
    }
}
