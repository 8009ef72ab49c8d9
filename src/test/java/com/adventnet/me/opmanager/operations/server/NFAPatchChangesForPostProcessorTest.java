/*
 * Checks the post-processor helper for one module against a throwaway home. It rewrites the PPM
 * build row in System_Properties and reads the internal-collector flag from Collector_Properties.
 * It also derives the edition and working mode from the proType system property and
 * conf/netflow/nfa.properties.
 */
package com.adventnet.me.opmanager.operations.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.me.opmanager.TestHome;
import com.adventnet.persistence.DataAccess;

class NFAPatchChangesForPostProcessorTest
{
    @Test
    void npsBuildIsUpdatedAndEditionWorkingModeAndInternalCollectorAreRead() throws Exception
    {
        File home = TestHome.createWithTables();
        TestHome.sql("INSERT INTO System_Properties VALUES ('NetFlow', 'NPS_PPM_BUILD', '127000')",
                "INSERT INTO Collector_Properties VALUES (2, false), (1, false)");
        NFAPatchChangesForPostProcessor nfa = NFAPatchChangesForPostProcessor.getInstance();
        nfa.updateNPSBuildNo("127100");
        assertEquals("127100", DataAccess.get("System_Properties", new Criteria(new Column("System_Properties", "PARAMETER"), "NPS_PPM_BUILD", 0))
                .getFirstValue("System_Properties", "PARAMVALUE"));

        // Both collector rows start false, so the same instance answers false and then true after
        // collector 2 changes. The flag therefore follows the table, not a value taken at
        // getInstance.
        assertFalse(nfa.isInternalCollecor());
        TestHome.sql("UPDATE Collector_Properties SET IS_INTERNAL_COLL = true WHERE COLLECTOR_ID = 2");
        assertTrue(nfa.isInternalCollecor());

        System.setProperty("proType", "Professional");
        assertFalse(nfa.isNetFlow());
        System.setProperty("proType", "NFADE");
        // WORKING_MODE=1 together with proType NFADE is what makes both helpers report central
        // rather than collector mode.
        TestHome.write(home, "conf/netflow/nfa.properties", "WORKING_MODE=1\n");
        assertTrue(nfa.isNetFlowDE() && nfa.isNetFlowDECentral() && !nfa.isNetFlowDECollector());
        assertTrue(NFAPatchChangesForPreProcessor.getInstance().isNFACentralServer());
    }
}
