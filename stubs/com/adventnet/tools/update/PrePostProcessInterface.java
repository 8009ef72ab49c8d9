// Stand-in for the Update Manager's processor contract: a pre- or post-processor of a PPM.
package com.adventnet.tools.update;

import java.util.Properties;

public interface PrePostProcessInterface
{
    /** 1 success, 2 failure (all is reverted), other codes as the processor documents them. */
    int install(Properties props);

    int revert(Properties props);

    String getErrorMsg();

    Object[] getFilesToModify();

    boolean isFilesToBeBackedUp();
}
