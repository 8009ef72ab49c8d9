// Stand-in for the OpManager Enterprise central's probe registry, answering from the ProbeDetails table.
package com.me.opmanager.itomee;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;

public class OpmeeHandler
{
    private static final OpmeeHandler INSTANCE = new OpmeeHandler();

    public static OpmeeHandler getInstance()
    {
        return INSTANCE;
    }

    public Long getProbeIDForProbeName(String probeName) throws Exception
    {
        return (Long) DataAccess.get("ProbeDetails", new Criteria(new Column("ProbeDetails", "PROBENAME"), probeName, 0)).getFirstValue("ProbeDetails", "PROBEID");
    }

    public Long getCustomerIDForProbe(Long probeId) throws Exception
    {
        return (Long) DataAccess.get("ProbeDetails", new Criteria(new Column("ProbeDetails", "PROBEID"), probeId, 0)).getFirstValue("ProbeDetails", "CUSTOMERID");
    }
}
