/*
 * On the probe side, it reads the HyperV host tables joined on HOSTID and the VM tables joined on
 * VMID, and sends each set as its own message through NOCServerCommAPI on a background thread. It
 * sends nothing unless the last successful patch's build number is below a fixed threshold. On the
 * central side, processDataSyncInCentral reads the same "Entity" and "probeDO" keys back and diffs
 * the central copy of those tables against the received one. The only state between calls is the
 * single worker thread held by each instance.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;

import java.util.Properties;

public class HyperVDataSyncToCentral {
    /**
     * Threshold for the migration check, which passes only when the installed build is strictly
     * lower: 126322 passes, while 126323 and above do not.
     */
    private static int migrationBuildNumber = 126323;

    /**
     * Once set, this field is never cleared, so each instance runs its sync at most once.
     */
    private Thread dumpDataThread = null;

    public void syncData() {
        // A second call on the same object does nothing, even after the first thread has finished.
        if (dumpDataThread == null) {
            Runnable runnableObj = () -> syncDataToCentral();
            this.dumpDataThread = new Thread(runnableObj);
            this.dumpDataThread.start();
        }
    }

    /**
     * Exceptions from the build check end the sync before anything is pushed. Each push method
     * catches its own exceptions, so a failed host push still lets the VM push run.
     */
    public void syncDataToCentral() {
        try {
            OpManagerLogger.DISTOUT.log("[HyperVDataSyncToCentral] HyperV data sync to central started", 1);
            if (buildCheckForMigration()) {
                pushHyperVHostData();
                pushHyperVVMData();
            }
        } catch (Exception e) {
            OpManagerLogger.DISTERR.fail("[HyperVDataSyncToCentral]  HyperV sync data to central failed", e);
        }
    }

    /**
     * Takes the first InstalledPatchDetails row from the patch details fetched for status
     * "SUCCESS" and parses its BUILD_NUMBER through toString. A null DataObject gives false, and a
     * parse error propagates to syncDataToCentral's catch.
     */
    private boolean buildCheckForMigration() throws Exception {
        DataObject doForBuildNumber = APIDBUtil.getInstance().getInstalledPatchDetailsDO("SUCCESS");
        if (doForBuildNumber != null) {
            Row installedPatchDetails = doForBuildNumber.getFirstRow("InstalledPatchDetails");
            int previousBuildNumber = Integer.parseInt(installedPatchDetails.get("BUILD_NUMBER").toString());
            if (previousBuildNumber < migrationBuildNumber) {
                return true;
            }
        }
        return false;
    }

    public void pushHyperVHostData() {
        try {
            // HyperVHostCPUInstance is the driving table. The left joins keep hosts that have no
            // disk or NIC rows.
            SelectQuery sq = new SelectQueryImpl(new Table("HyperVHostCPUInstance"));

            sq.addSelectColumn(new Column("HyperVHostCPUInstance","*"));
            sq.addSelectColumn(new Column("HyperVHostDiskProps","*"));
            sq.addSelectColumn(new Column("HyperVHostNICProps","*"));

            sq.addJoin(new Join("HyperVHostCPUInstance", "HyperVHostDiskProps", new String[]{"HOSTID"}, new String[]{"HOSTID"}, Join.LEFT_JOIN));
            sq.addJoin(new Join("HyperVHostCPUInstance", "HyperVHostNICProps", new String[]{"HOSTID"}, new String[]{"HOSTID"}, Join.LEFT_JOIN));
            DataObject dObj = DataAccess.get(sq);
            // An empty result sends no message at all.
            if (!dObj.isEmpty()) {
                com.me.opmanager.extranet.remote.communication.fw.DataObject sendDO = new com.me.opmanager.extranet.remote.communication.fw.DataObject();
                Properties prop = new Properties();
                // These two keys are the contract with processDataSyncInCentral. "Entity" chooses
                // which central query the received data is compared against.
                prop.put("probeDO", dObj);
                prop.put("Entity", "Host");
                sendDO.setObjectData(prop);
                NOCServerCommAPI.getInstance().sendData(sendDO, 559, 1);
                OpManagerLogger.DISTOUT.log("[HyperVDataSyncToCentral] HyperV Host sync data to be sent to central: " + dObj, 1);
            }
        } catch (Exception e) {
            OpManagerLogger.DISTERR.fail("[HyperVDataSyncToCentral]  HyperV Host sync data to central failed", e);
        }
    }

    public void pushHyperVVMData() {
        try {
            // Same pattern for VMs: HyperVVMProps drives, and four left joins on VMID keep VMs
            // that lack the related rows.
            SelectQuery sq = new SelectQueryImpl(new Table("HyperVVMProps"));
            sq.addSelectColumn(new Column("HyperVVMProps","*"));
            sq.addSelectColumn(new Column("HyperVVMCPUInstance","*"));
            sq.addSelectColumn(new Column("HyperVVMNICProps","*"));
            sq.addSelectColumn(new Column("HyperVVMDiskShare","*"));
            sq.addSelectColumn(new Column("HyperVVMResSharing","*"));

            sq.addJoin(new Join("HyperVVMProps", "HyperVVMResSharing", new String[]{"VMID"}, new String[]{"VMID"}, Join.LEFT_JOIN));
            sq.addJoin(new Join("HyperVVMProps", "HyperVVMCPUInstance", new String[]{"VMID"}, new String[]{"VMID"}, Join.LEFT_JOIN));
            sq.addJoin(new Join("HyperVVMProps", "HyperVVMNICProps", new String[]{"VMID"}, new String[]{"VMID"}, Join.LEFT_JOIN));
            sq.addJoin(new Join("HyperVVMProps", "HyperVVMDiskShare", new String[]{"VMID"}, new String[]{"VMID"}, Join.LEFT_JOIN));
            DataObject dObj = DataAccess.get(sq);
            if (!dObj.isEmpty()) {
                com.me.opmanager.extranet.remote.communication.fw.DataObject sendDO = new com.me.opmanager.extranet.remote.communication.fw.DataObject();
                Properties prop = new Properties();
                prop.put("probeDO", dObj);
                prop.put("Entity", "VM");
                sendDO.setObjectData(prop);
                // The VM message sets operation type 0. The host message leaves it at whatever
                // default the DataObject has.
                sendDO.setOperationType(0);

                NOCServerCommAPI.getInstance().sendData(sendDO, 559, 1);
                OpManagerLogger.DISTOUT.log("[HyperVDataSyncToCentral] HyperV VM sync data to be sent to central: " + dObj, 1);
            }
        } catch (Exception e) {
            OpManagerLogger.DISTERR.fail("[HyperVDataSyncToCentral]  HyperV VM sync data to central failed", e);
        }
    }

    /**
     * Entry point on the central side. "Entity" is matched case-insensitively, and any other value
     * returns the empty WritableDataObject created here. A missing "Entity" throws inside the try,
     * is logged, and also returns the empty object.
     */
    public DataObject processDataSyncInCentral(Properties prop) {
        DataObject diffDObj = new WritableDataObject();
        try {
            String entity = (String) prop.get("Entity");
            DataObject dObj = (DataObject) prop.get("probeDO");
            if (entity.equalsIgnoreCase("Host")) {
                diffDObj = processHostData(dObj);
            } else if (entity.equalsIgnoreCase("VM")) {
                diffDObj = processVMData(dObj);
            }
            OpManagerLogger.DISTOUT.log("[HyperVDataSyncToCentral] HyperV DiffDO data: " + diffDObj, 1);
        } catch (Exception e) {
            OpManagerLogger.DISTERR.fail("[HyperVDataSyncToCentral] Exception while processing HyperV data in central", e);
        }
        return diffDObj;
    }

    /**
     * Runs the same query the probe used, so both DataObjects hold the same tables and join shape
     * before they are diffed. Any failure leaves the empty WritableDataObject as the result.
     */
    public DataObject processHostData(DataObject probeDO) {
        DataObject diffDO = new WritableDataObject();
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("HyperVHostCPUInstance"));

            sq.addSelectColumn(new Column("HyperVHostCPUInstance","*"));
            sq.addSelectColumn(new Column("HyperVHostDiskProps","*"));
            sq.addSelectColumn(new Column("HyperVHostNICProps","*"));
            sq.addJoin(new Join("HyperVHostCPUInstance", "HyperVHostDiskProps", new String[]{"HOSTID"}, new String[]{"HOSTID"}, Join.LEFT_JOIN));
            sq.addJoin(new Join("HyperVHostCPUInstance", "HyperVHostNICProps", new String[]{"HOSTID"}, new String[]{"HOSTID"}, Join.LEFT_JOIN));
            DataObject centralDO = DataAccess.get(sq);

            // The central data is the receiver of diff and the probe data is the argument.
            diffDO = centralDO.diff(probeDO);
        } catch (Exception e) {
            OpManagerLogger.DISTERR.fail("[HyperVDataSyncToCentral] Exception while processing HyperV Host data in central", e);
        }
        return diffDO;
    }

    /**
     * VM counterpart of processHostData, with the same query as pushHyperVVMData so the two
     * DataObjects match table for table.
     */
    public DataObject processVMData(DataObject probeDO) {
        DataObject diffDO = new WritableDataObject();
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("HyperVVMProps"));
            sq.addSelectColumn(new Column("HyperVVMProps","*"));
            sq.addSelectColumn(new Column("HyperVVMCPUInstance","*"));
            sq.addSelectColumn(new Column("HyperVVMNICProps","*"));
            sq.addSelectColumn(new Column("HyperVVMDiskShare","*"));
            sq.addSelectColumn(new Column("HyperVVMResSharing","*"));

            sq.addJoin(new Join("HyperVVMProps", "HyperVVMResSharing", new String[]{"VMID"}, new String[]{"VMID"}, Join.LEFT_JOIN));
            sq.addJoin(new Join("HyperVVMProps", "HyperVVMCPUInstance", new String[]{"VMID"}, new String[]{"VMID"}, Join.LEFT_JOIN));
            sq.addJoin(new Join("HyperVVMProps", "HyperVVMNICProps", new String[]{"VMID"}, new String[]{"VMID"}, Join.LEFT_JOIN));
            sq.addJoin(new Join("HyperVVMProps", "HyperVVMDiskShare", new String[]{"VMID"}, new String[]{"VMID"}, Join.LEFT_JOIN));

            DataObject centralDO = DataAccess.get(sq);

            diffDO = centralDO.diff(probeDO);
        } catch (Exception e) {
            OpManagerLogger.DISTERR.fail("[HyperVDataSyncToCentral] Exception while processing HyperV VM data in central", e);
        }
        return diffDO;
    }
}
