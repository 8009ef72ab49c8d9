package com.adventnet.me.opmanager.operations.server.ppmaudit;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.sql.Timestamp;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This file contains the utility methods for the PPM Audit feature.
 * 
 */
public class PPMAuditUtil {

    private static final Logger LOGGER = Logger.getLogger(PPMAuditUtil.class.getName());

    /**
     * Volatile with the synchronized re-check below means every caller gets one shared instance
     * and one cached buildProps, even under concurrent first calls.
     */
    private static volatile PPMAuditUtil ppmAuditUtil = null;

    private Properties buildProps = new Properties();

    /**
     * Resolved once, when the singleton is built, so server.dir must already be set by then.
     */
    private String propFilePath = System.getProperty("server.dir") + File.separator + "Patch"+ File.separator +"BuildProps.properties";

    private PPMAuditUtil() {
    }

    public static PPMAuditUtil getInstance() {
        if (ppmAuditUtil == null) {
            synchronized (PPMAuditUtil.class) {
                ppmAuditUtil = (ppmAuditUtil == null) ? new PPMAuditUtil() : ppmAuditUtil;
            }
        }
        return ppmAuditUtil;
    }

    /**
     * This method is to add the messages in between the lifecycle of PPM into
     * PPMAudit table. The message passed is trimmed to a max size of 500
     * characters. If the method is called before entry in PatchEntry is made,
     * then patch detail entry will not be available and hence the updates
     * will not happen.
     * 
     * @param message
     */
    public void addPPMAudit(String message) {
        addPPMAudit(message, null);
    }

    /**
     * This method is to add the messages in between the lifecycle of PPM into
     * PPMAudit table. The message passed is trimmed to a max size of 500
     * characters. The identifier is stored along with the message. If the
     * method is called before entry in PatchEntry is made, then patch detail
     * entry will not be available and hence the updates will not happen.
     * 
     * @param message
     * @param identifier
     */
    public void addPPMAudit(String message, String identifier) {
        try {
            // A null message throws here and is only logged by the catch below. Longer text keeps
            // its first 500 characters, so a 620-character message loses its last 120.
            if (message.length() > 500) {
                LOGGER.log(Level.INFO, "PPMAuditUtil ::::: Message specified is larger than 500 characters and hence trimming it.. ");
                message = message.substring(0, 500);
            }
            // The file is read only while the cache is empty. If the file is missing, the cache
            // stays empty and the next call tries again.
            if (buildProps.isEmpty()) {
                loadBuildProps();
            }
            // With no PATCH_ID no row is written, for example when this runs before addPatchEntry
            // has stored one.
            if (buildProps.getProperty("PATCH_ID") == null) {
                LOGGER.log(Level.INFO, "PPMAuditUtil ::::: BuildId does not exist in the Properites file. Exiting addPPMAudit with message : " + message);
            } else {
                // A non-numeric PATCH_ID throws NumberFormatException, which is logged like any
                // other failure.
                long patchId = Long.valueOf(buildProps.getProperty("PATCH_ID"));
                DataObject dataObj = DataAccess.constructDataObject();
                Row row = new Row("PPMAudit");
                row.set("PATCH_ID", patchId);
                row.set("MESSAGE", message);
                row.set("IDENTIFIER", identifier);
                row.set("TIME", new Timestamp(System.currentTimeMillis()));
                dataObj.addRow(row);
                DataAccess.add(dataObj);
                LOGGER.log(Level.INFO, "PPMAuditUtil ::::: PPM Audit entry added into the DB with message " + message);
            }
        } catch (Exception ex) {
            // Failures are logged and never reach the caller, so auditing cannot stop the patch
            // flow.
            LOGGER.log(Level.INFO, "PPMAuditUtil ::::: Exception while adding PPM audit entry in DB:" + ex.getMessage());
        }
    }

    /**
     * This method is to add the patch entry at the start of every PPM. The ID
     * generated for this patch installation is used to map the audit history
     * to this installation. The ID is persisted across applying each PPM using
     * the file {server.dir}/Patch/BuildProps.properties
     * 
     * @param buildNo
     * @param ppmBuildNo
     * @param serverMode
     * @param description
     * @param status
     */
    public void addPatchEntry(long buildNo, long ppmBuildNo, String serverMode, String description, String status) {
        try {
            File propsFile = new File(propFilePath);
            // The file is removed before the insert, so a failed insert leaves no file carrying an
            // earlier PATCH_ID for later loads.
            if (propsFile.exists()) {
                LOGGER.log(Level.INFO, "PPMAuditUtil ::::: BuildProps.properties exists. Hence deleting it...");
                propsFile.delete();
            }
            Timestamp appliedDate = new Timestamp(System.currentTimeMillis());
            DataObject dataObj = DataAccess.constructDataObject();
            Row row = new Row("InstalledPatchDetails");
            row.set("BUILD_NUMBER", buildNo);
            row.set("PPM_BUILD_NUMBER", ppmBuildNo);
            row.set("SERVERMODE", serverMode);
            row.set("DESCRIPTION", description);
            row.set("APPLIED_DATE", appliedDate);
            row.set("STATUS", status);
            row.set("BUILD_TYPE", System.getProperty("build.type", "Hotfix"));
            dataObj.addRow(row);
            DataAccess.add(dataObj);
            // ID is read only after DataAccess.add, which is where this code expects the generated
            // key to be filled in.
            Row buildRow = dataObj.getFirstRow("InstalledPatchDetails");
            long patchId = Long.valueOf(buildRow.get("ID").toString());
            LOGGER.log(Level.INFO, "PPMAuditUtil ::::: Patch entry added into the DB with buildId " + patchId);
            // Written to disk so that later audit and status calls, which load the file, attach to
            // this installation.
            storeBuildProps(patchId, buildNo);
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "PPMAuditUtil ::::: Exception while adding patch entry in DB: " + ex.getMessage());
        }
    }

    /**
     * Sets the final status and time on the InstalledPatchDetails row named by PATCH_ID, then
     * deletes the file. The delete happens even when no PATCH_ID was found.
     */
    public void updatePatchEntry(String status) {
        try {
            if(buildProps.isEmpty()){
                loadBuildProps();
            }
            if (buildProps.getProperty("PATCH_ID") == null) {
                LOGGER.log(Level.INFO, "PPMAuditUtil ::::: BuildId does not exist in the Properites file. Exiting updatePatchEntry for status : " + status);
            } else {
                Timestamp appliedDate = new Timestamp(System.currentTimeMillis());
                UpdateQuery uq = new UpdateQueryImpl("InstalledPatchDetails");
                uq.setUpdateColumn("STATUS", status);
                uq.setUpdateColumn("APPLIED_DATE", appliedDate);
                // PATCH_ID goes into the criteria as the string read from the properties file.
                Criteria updateCriteria = new Criteria(new Column("InstalledPatchDetails", "ID"), buildProps.getProperty("PATCH_ID"), QueryConstants.EQUAL);
                uq.setCriteria(updateCriteria);
                DataAccess.update(uq);
            }
            File propsFile = new File(propFilePath);
            if(propsFile.exists()){
            	propsFile.delete();
            	LOGGER.log(Level.INFO, "PPMAuditUtil ::::: Deleted BuildProps.properties at the end of the upgrade.");
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "PPMAuditUtil ::::: Exception while updating status in PatchEntry: " + ex.getMessage());
        }
    }

    /**
     * On any read failure the error is logged and the cache keeps its current contents, possibly
     * empty.
     */
    private void loadBuildProps() {
        FileInputStream fis = null;
        try {
            File propsFile = new File(propFilePath);
            fis = new FileInputStream(propsFile);
            buildProps.load(fis);
            LOGGER.log(Level.INFO, "PPMAuditUtil ::::: Loaded BuildProps with buildId " + buildProps.getProperty("PATCH_ID")
                       + " and buildNumber " + buildProps.getProperty("BUILD_NUMBER"));
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "PPMAuditUtil ::::: Exception loading BuildProps with error: " + ex.getMessage());
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void storeBuildProps(long patchId, long buildNo) {
        FileOutputStream out = null;
        try {
            // The in-memory values are set before the file is opened, so this instance keeps the
            // ID even if writing fails.
            buildProps.setProperty("PATCH_ID", String.valueOf(patchId));
            buildProps.setProperty("BUILD_NUMBER", String.valueOf(buildNo));
            File propsFile = new File(propFilePath);
            out = new FileOutputStream(propsFile);
            buildProps.store(out, "BuildProperties");
            LOGGER.log(Level.INFO, "PPMAuditUtil ::::: Stored BuildProps with buildId " + buildProps.getProperty("PATCH_ID")
                    + " and buildNumber " + buildProps.getProperty("BUILD_NUMBER"));
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "PPMAuditUtil ::::: Exception storing BuildProps with error: " + ex.getMessage());
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
