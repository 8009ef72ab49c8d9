// Stand-in for the NCM Enterprise helpers: the central's base build, CENTRAL_BASE_BUILD_NO of
// conf/OpManager/Startup.properties.
package com.adventnet.ncm.ncmee;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import com.adventnet.nms.util.FileConstants;

public class NCMEEUtil
{
    private static final NCMEEUtil INSTANCE = new NCMEEUtil();

    public static NCMEEUtil getInstance()
    {
        return INSTANCE;
    }

    public String getBaseBuildNumberFromStartupProp() throws Exception
    {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(FileConstants.CONF_DIR + "Startup.properties"))
        {
            props.load(in);
        }
        return props.getProperty("CENTRAL_BASE_BUILD_NO");
    }
}
