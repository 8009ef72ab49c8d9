// Stand-in for the OpManager API database helpers: the installed patches of a status, newest first.
package com.adventnet.me.opmanager.server.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

public class APIDBUtil
{
    private static final APIDBUtil INSTANCE = new APIDBUtil();

    public static APIDBUtil getInstance()
    {
        return INSTANCE;
    }

    /** The InstalledPatchDetails rows with the status, newest first; null when there is none. */
    public DataObject getInstalledPatchDetailsDO(String status) throws Exception
    {
        SelectQuery query = new SelectQueryImpl(new Table("InstalledPatchDetails"));
        query.addSelectColumn(new Column("InstalledPatchDetails", "*"));
        query.setCriteria(new Criteria(new Column("InstalledPatchDetails", "STATUS"), status, 0));
        query.addSortColumn(new SortColumn("InstalledPatchDetails", "ID", false));
        DataObject result = DataAccess.get(query);
        return result.isEmpty() ? null : result;
    }
}
