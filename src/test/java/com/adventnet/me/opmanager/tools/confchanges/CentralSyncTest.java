/*
 * Exercises two syncs in one home with tables: host and VM data sent from a probe to central, and
 * MSP maps requested by a probe and answered by central. Outgoing messages are read from the logs
 * captured for two communication classes. The host and VM test checks both the probe's sends and
 * central's diff of a probe DataObject against its own rows. The MSP test plays the probe, then
 * central, switching the static NmsUtil flags and clearing each one after its step.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.me.opmanager.TestHome;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

/** The probe-to-central syncs of Hyper-V data and MSP maps: what is sent is logged by the communication stand-ins. */
class CentralSyncTest
{
    /**
     * toCentral collects what the probe sends to central, and toProbes what central sends to
     * probes together with the probe's request to central. Neither list is emptied between tests.
     */
    static List<String> toCentral;
    static List<String> toProbes;

    @BeforeAll
    static void makeHome() throws Exception
    {
        TestHome.createWithTables();
        toCentral = TestHome.messagesOf("com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI");
        toProbes = TestHome.messagesOf("com.adventnet.me.opmanager.server.util.GetModuleListener");
        // A successful patch record is seeded once for every test in the class.
        TestHome.sql("INSERT INTO InstalledPatchDetails (BUILD_NUMBER, PPM_BUILD_NUMBER, STATUS) VALUES (126000, 126100, 'SUCCESS')");
    }

    /**
     * Builds a Row from alternating column names and values, so row("T", "A", 1, "B", 2) sets A=1
     * and B=2. An odd count throws ArrayIndexOutOfBoundsException for the last name, and a
     * non-String name throws ClassCastException.
     */
    static Row row(String table, Object... columnsAndValues)
    {
        Row row = new Row(table);
        for (int i = 0; i < columnsAndValues.length; i += 2)
        {
            row.set((String) columnsAndValues[i], columnsAndValues[i + 1]);
        }
        return row;
    }

    @Test
    void hyperVProbeSendsItsRowsAndCentralAnswersTheDifference() throws Exception
    {
        // Host CPU rows for hosts 1 and 2, a disk for host 1, and a VM 7 with its CPU row. The
        // probe sends them as one Host message and one VM message.
        TestHome.sql("INSERT INTO HyperVHostCPUInstance VALUES (1, 'cpu0'), (2, 'cpu1')", "INSERT INTO HyperVHostDiskProps VALUES (1, 'C:')",
                "INSERT INTO HyperVVMProps VALUES (7, 'web')", "INSERT INTO HyperVVMCPUInstance VALUES (7, 2)");
        new HyperVDataSyncToCentral().syncDataToCentral();
        assertEquals(2, toCentral.size());
        assertTrue(toCentral.get(0).contains("Entity=Host") && toCentral.get(0).contains("INSTANCENAME=cpu1") && toCentral.get(0).contains("DISKNAME=C:"), toCentral.get(0));
        assertTrue(toCentral.get(1).contains("Entity=VM") && toCentral.get(1).contains("VMNAME=web"), toCentral.get(1));

        // Central holds CPU rows 1:cpu0 and 2:cpu1 and disk 1:C:. The probe sends 1:cpu0-renamed,
        // 3:cpu3 and the same disk, so the diff has one update, one add and one delete, three rows
        // in all. The deleted HOSTID comes back from the database as 2L, while the added one keeps
        // the Integer 3 it was given.
        DataObject probe = new WritableDataObject();
        probe.addRow(row("HyperVHostCPUInstance", "HOSTID", 1, "INSTANCENAME", "cpu0-renamed"));
        probe.addRow(row("HyperVHostCPUInstance", "HOSTID", 3, "INSTANCENAME", "cpu3"));
        probe.addRow(row("HyperVHostDiskProps", "HOSTID", 1, "DISKNAME", "C:"));
        Properties message = new Properties();
        message.put("Entity", "Host");
        message.put("probeDO", probe);
        DataObject diff = new HyperVDataSyncToCentral().processDataSyncInCentral(message);
        assertEquals("cpu0-renamed", diff.getUpdatedRows().get(0).get("INSTANCENAME"));
        assertEquals(3, diff.getAddedRows().get(0).get("HOSTID"));
        assertEquals(2L, diff.getDeletedRows().get(0).get("HOSTID"));
        assertEquals(3, diff.getAddedRows().size() + diff.getUpdatedRows().size() + diff.getDeletedRows().size());
    }

    @Test
    void mspProbeAsksCentralAndCentralSendsTheProbesGroupsAndBusinessViews() throws Exception
    {
        // As an MSP probe, the sync sends request 558 to central, but the message may be logged
        // after the call returns. The loop therefore polls up to 100 times at 50 ms, about 5
        // seconds.
        NmsUtil.isMSPProbe = true;
        new MSPMapsDataMigration().syncMSPMapsData();
        for (int i = 0; i < 100 && toProbes.isEmpty(); i++)
        {
            Thread.sleep(50);
        }
        assertTrue(toProbes.get(0).startsWith("To central, add request 558") && toProbes.get(0).contains("isMSPMigration=true"), toProbes.get(0));
        NmsUtil.isMSPProbe = false;

        NmsUtil.isMSPCentral = true;
        // Grouped rows 100 and 101 share the values 9 and 5 with probe-east's row, while 102 does
        // not. Core_bv leads to the Core_bview.netmap map, whose link r1-r2 is sent, and Routers
        // to group 30 with members r1 and r2.
        TestHome.sql("INSERT INTO ProbeDetails VALUES (5, 'probe-east', 9)",
                "INSERT INTO MSPGroupedInfo VALUES (100, 'Core_bv', 9, 5), (101, 'Routers', 9, 5), (102, 'Other_bv', 8, 6)",
                "INSERT INTO MapSymbol VALUES ('Core_bview.netmap', 'r1', 'Node', NULL), ('Core_bview.netmap', 'r1-r2', 'MapLink', 'r1')",
                "INSERT INTO ManagedObject (MOID, NAME) VALUES (1, 'r1'), (2, 'r2')",
                "INSERT INTO LOGICALGROUP VALUES (30, 'Routers', 'All routers', 'Device', true)",
                "INSERT INTO LOGICALGROUPMEMBERS VALUES (30, 1), (30, 2)");
        // Cleared so that the probe's request above is not counted among the two messages to
        // probe-east.
        toProbes.clear();
        new MSPMapsDataMigration().processMSPMetaDataMigration("probe-east");
        assertEquals(2, toProbes.size(), toProbes.toString());
        String bv = toProbes.stream().filter(m -> m.contains("request 553")).findFirst().get();
        assertTrue(bv.startsWith("To probe probe-east") && bv.contains("addedLinks=[{name=r1-r2, className=MapLink}]") && bv.contains("mapName=Core_bview.netmap"), bv);
        String group = toProbes.stream().filter(m -> m.contains("request 554")).findFirst().get();
        assertTrue(group.contains("groupName=All routers") && group.contains("selectedMembers=r1,r2") && group.contains("selectionType=1"), group);
        NmsUtil.isMSPCentral = false;
    }
}
