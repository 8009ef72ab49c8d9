package com.adventnet.nms.tools.confchanges;

import java.util.Properties;

import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.PureUtils;

/**
 * Applies (install) or reverts (revert) the conf-change file named by setFileName, found in the OpManager conf folder,
 * on the product home, keeping the backups of the PPM (patchversion) apart. Answers with the Update Manager's status:
 * 1 success, 2 failure.
 */
public class UpdateConfChanges
{
    private static String fileName;

    public static void setFileName(String name)
    {
        fileName = name;
    }

    public int install(Properties props)
    {
        return manager(props).updateConfChanges() ? 1 : 2;
    }

    public int revert(Properties props)
    {
        return manager(props).revertConfChanges() ? 1 : 2;
    }

    private ConfUpgradeManager manager(Properties props)
    {
        ConfUpgradeManager.setProductConfHome(PureUtils.rootDir);
        ConfUpgradeManager.setProductHome(PureUtils.rootDir);
        return new ConfUpgradeManager(FileConstants.CONF_DIR, fileName, props.getProperty("patchversion"));
    }
}
