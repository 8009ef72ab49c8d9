// Stand-in for the Mickey failover post-processor: the files of the PPM are to be replicated to the peer node,
// which the product's replication does; here the replication to the peer named in the failover setup is logged.
package com.adventnet.persistence;

import java.util.Properties;
import java.util.logging.Logger;

import com.adventnet.persistence.fos.FOS;

public class FOSPostProcessor extends DefaultPostProcessor
{
    private static final Logger LOGGER = Logger.getLogger(FOSPostProcessor.class.getName());

    public int install(Properties props)
    {
        return replicate("install");
    }

    public int revert(Properties props)
    {
        return replicate("revert");
    }

    private int replicate(String action)
    {
        try
        {
            FOS fos = new FOS();
            fos.initialize();
            LOGGER.info("Failover " + action + ": files to replicate to " + fos.getOtherNode());
            return 1;
        }
        catch (Exception e)
        {
            errorMsg = "Unable to replicate to the failover node: " + e.getMessage();
            return 9;
        }
    }
}
