// Stand-in for the Mickey failover pre-processor: a PPM in a failover setup starts only when the failover
// configuration initialises.
package com.adventnet.persistence;

import java.util.Properties;

import com.adventnet.persistence.fos.FOS;

public class FOSPreProcessor extends DefaultPreProcessor
{
    public int preInstall(Properties props) throws Exception
    {
        new FOS().initialize();
        return 1;
    }
}
