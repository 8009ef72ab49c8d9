/*
 * Walks the direct children of a conf-change file's root. Each child with a classname attribute
 * gets a new instance of that handler class, which updates or reverts it against the product
 * folders set by the static setters. The backup folder is created before any handler runs.
 */
package com.adventnet.nms.tools.confchanges;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;

/**
 * Applies or reverts a conf-change file: the handler of each conf file element, created by its classname, is given
 * the element, the product conf home, the product home and the backup folder beside the conf-change file (kept
 * apart per PPM under backup/<patchversion> when a version is given).
 */
public class ConfUpgradeManager
{
    private static final Logger LOGGER = Logger.getLogger(ConfUpgradeManager.class.getName());

    /**
     * These are shared by every manager; set both before walking, since new File(null) throws and
     * the walk then returns false.
     */
    private static String productConfHome;
    private static String productHome;

    private final File confFile;
    private final File backupDir;

    public ConfUpgradeManager(String filePath, String fileName)
    {
        this(filePath, fileName, null);
    }

    public ConfUpgradeManager(String filePath, String fileName, String patchVersion)
    {
        confFile = new File(filePath, fileName);
        File backup = new File(confFile.getParentFile(), "backup");
        // For conf/x.xml and version v, backups go to conf/backup/v; with no version, they go to
        // conf/backup.
        backupDir = patchVersion == null ? backup : new File(backup, patchVersion);
    }

    public static void setProductConfHome(String home)
    {
        productConfHome = home;
    }

    public static void setProductHome(String home)
    {
        productHome = home;
    }

    public boolean updateConfChanges()
    {
        return walk(true);
    }

    public boolean revertConfChanges()
    {
        return walk(false);
    }

    private boolean walk(boolean update)
    {
        backupDir.mkdirs();
        try
        {
            Element root = XMLUtil.parse(confFile).getDocumentElement();
            for (Element element : ConfNode.childElements(root, null))
            {
                String className = element.getAttribute("classname");
                if (className.isEmpty())
                {
                    continue;
                }
                ConfNode node = new ConfNode(element);
                // The class must extend AbstractConfChanges and have a no-argument constructor;
                // otherwise the walk stops with false, and the elements already handled stay
                // changed.
                AbstractConfChanges handler = (AbstractConfChanges) Class.forName(className).getDeclaredConstructor().newInstance();
                if (update)
                {
                    // updateChanges is called directly, not update, and a handler that changes
                    // nothing only draws a warning, so the walk can still return true.
                    if (!handler.updateChanges(node, new File(productConfHome), new File(productHome), backupDir) || !handler.isNodeUpdated())
                    {
                        LOGGER.log(Level.WARNING, "{0} left {1} unchanged", new Object[] {className, node.getName()});
                    }
                }
                else
                {
                    handler.revertChanges(node, new File(productConfHome), new File(productHome), backupDir);
                }
            }
            return true;
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Conf changes of " + confFile + " failed", e);
            return false;
        }
    }
}
