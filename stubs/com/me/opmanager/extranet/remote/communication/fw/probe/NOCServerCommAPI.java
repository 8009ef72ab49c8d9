// Stand-in for the OpManager probe's link to its central server: messages to central are logged, not sent; the
// probe's region ID is read from conf/OpManager/probe.properties (REGION_ID).
package com.me.opmanager.extranet.remote.communication.fw.probe;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Logger;

import com.adventnet.nms.util.FileConstants;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;

public class NOCServerCommAPI
{
    private static final Logger LOGGER = Logger.getLogger(NOCServerCommAPI.class.getName());
    private static final NOCServerCommAPI INSTANCE = new NOCServerCommAPI();

    public static NOCServerCommAPI getInstance()
    {
        return INSTANCE;
    }

    public String getRegionID()
    {
        Properties props = new Properties();
        File file = new File(FileConstants.CONF_DIR + "probe.properties");
        if (file.exists())
        {
            try (InputStream in = new FileInputStream(file))
            {
                props.load(in);
            }
            catch (Exception e)
            {
                LOGGER.warning("Unreadable " + file + ": " + e.getMessage());
            }
        }
        return props.getProperty("REGION_ID");
    }

    public void sendData(DataObject data, int requestType, int priority)
    {
        LOGGER.info("To central, request " + requestType + " (priority " + priority + "): " + data);
    }
}
