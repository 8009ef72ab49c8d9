// Stand-in for the Web NMS PureServerUtils: the database parameters of the installation.
package com.adventnet.nms.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class PureServerUtils
{
    /** Loads conf/database_params.conf. */
    public static Properties getDatabaseParams() throws Exception
    {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(FileConstants.DBPARAMS_CONF))
        {
            props.load(in);
        }
        return props;
    }
}
