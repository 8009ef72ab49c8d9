// Stand-in for the Mickey failover service: the failover setup of conf/itom_fos.conf (fos.enabled, fos.ipaddr of
// this node) and the nodes of the FOSNodeDetails table (IP, BUILD_NUMBER, STATUS ALIVE or DOWN, ROLE MASTER or SLAVE).
package com.adventnet.persistence.fos;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Properties;

import com.adventnet.nms.util.FileConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

public class FOS
{
    private FOSConfig config;

    static Properties conf() throws Exception
    {
        Properties props = new Properties();
        File file = new File(FileConstants.ITOM_FOS_CONF);
        if (file.exists())
        {
            try (InputStream in = new FileInputStream(file))
            {
                props.load(in);
            }
        }
        return props;
    }

    public static boolean isEnabled() throws Exception
    {
        return Boolean.parseBoolean(conf().getProperty("fos.enabled", "false"));
    }

    public void initialize() throws Exception
    {
        String ip = conf().getProperty("fos.ipaddr");
        if (ip == null)
        {
            throw new Exception("No fos.ipaddr in " + FileConstants.ITOM_FOS_CONF);
        }
        config = new FOSConfig(ip);
    }

    public FOSConfig getFOSConfig()
    {
        return config;
    }

    /** The other node of the setup, or null. */
    public String getOtherNode() throws Exception
    {
        Row peer = peer(false);
        return peer == null ? null : (String) peer.get("IP");
    }

    /** The other node when it is alive, or null. */
    public String getOtherAliveNode() throws Exception
    {
        Row peer = peer(true);
        return peer == null ? null : (String) peer.get("IP");
    }

    /** Whether another node of the setup is alive and serving as master. */
    public static boolean standAloneMasterHealthCheck()
    {
        try
        {
            FOS fos = new FOS();
            fos.initialize();
            Row peer = fos.peer(true);
            return peer != null && "MASTER".equals(peer.get("ROLE"));
        }
        catch (Exception e)
        {
            return false;
        }
    }

    private Row peer(boolean aliveOnly) throws Exception
    {
        Iterator<Row> rows = DataAccess.get("FOSNodeDetails", null).getRows("FOSNodeDetails");
        while (rows.hasNext())
        {
            Row row = rows.next();
            if (!row.get("IP").equals(config.ipaddr()) && (!aliveOnly || "ALIVE".equals(row.get("STATUS"))))
            {
                return row;
            }
        }
        return null;
    }
}
