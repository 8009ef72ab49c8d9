// Stand-in for the OpManager Enterprise central's probe cache: the name of a probe, from the ProbeDetails table.
package com.me.opmanager.itomee;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;

public class OpmeeCacheHandler
{
    public String get(long probeId) throws Exception
    {
        return (String) DataAccess.get("ProbeDetails", new Criteria(new Column("ProbeDetails", "PROBEID"), probeId, 0)).getFirstValue("ProbeDetails", "PROBENAME");
    }
}
