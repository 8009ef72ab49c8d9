// Stand-in for the OpManager MickeyInit: starts persistence for a tool run, creating the missing tables.
package com.adventnet.me.opmanager.server;

import com.adventnet.persistence.PersistenceInitializer;

public class MickeyInit
{
    /** args: the conf folder and the conf-files.xml of the module, relative to the home. */
    public void callMain(String[] args) throws Exception
    {
        PersistenceInitializer.initialize();
    }
}
