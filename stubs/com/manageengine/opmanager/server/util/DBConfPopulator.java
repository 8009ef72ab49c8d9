// Stand-in for the OpManager data populator: adds the rows of a data XML (relative to conf/OpManager) to the database.
package com.manageengine.opmanager.server.util;

import com.adventnet.nms.util.FileConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.xml.Xml2DoConverter;

public class DBConfPopulator
{
    public void populate(String dataXml) throws Exception
    {
        DataAccess.add(Xml2DoConverter.transform(FileConstants.CONF_DIR + dataXml));
    }
}
