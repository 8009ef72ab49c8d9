// Stand-in for the OpManager data populator: adds the rows of a data XML (relative to conf/OpManager) to the
// database, recording it in the ConfFile table.
package com.manageengine.opmanager.server.util;

import com.adventnet.persistence.PersistenceInitializer;

public class DBConfPopulator
{
    public void populate(String dataXml) throws Exception
    {
        PersistenceInitializer.populate(dataXml);
    }
}
