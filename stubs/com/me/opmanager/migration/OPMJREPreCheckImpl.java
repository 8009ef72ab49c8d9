// Stand-in for the OpManager JRE migration check: the JRE the PPM extracted (jre_1_8_0_362 in the working folder)
// may replace the current one only when its java launcher runs.
package com.me.opmanager.migration;

import java.io.File;

import com.adventnet.nms.util.RunCmd;

public class OPMJREPreCheckImpl implements JREPreChecker
{
    public boolean isJREPreCheckAllowed()
    {
        File java = new File(System.getProperty("user.dir"), "jre_1_8_0_362" + File.separator + "bin" + File.separator + "java");
        if (!java.canExecute())
        {
            return false;
        }
        RunCmd cmd = new RunCmd(java.getPath() + " -version");
        cmd.run();
        return cmd.result;
    }
}
