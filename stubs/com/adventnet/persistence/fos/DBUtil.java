// Stand-in for the Mickey failover database helpers: the FOSNodeDetails rows of the highest build number.
package com.adventnet.persistence.fos;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

public class DBUtil
{
    public static DataObject getMaxBuildNumberDO() throws DataAccessException
    {
        Object max = null;
        for (java.util.Iterator<com.adventnet.persistence.Row> rows = DataAccess.get("FOSNodeDetails", null).getRows("FOSNodeDetails"); rows.hasNext();)
        {
            Object build = rows.next().get("BUILD_NUMBER");
            if (max == null || ((Number) build).longValue() > ((Number) max).longValue())
            {
                max = build;
            }
        }
        return max == null ? DataAccess.constructDataObject()
                : DataAccess.get("FOSNodeDetails", new Criteria(new Column("FOSNodeDetails", "BUILD_NUMBER"), max, 0));
    }
}
