/*
 * Validates a failover setup before a patch is applied, stopping at the first failing step. invoke
 * first asks FOS whether failover is enabled and records the answer in a system property; when
 * failover is off, no further checks run. Otherwise it initializes an FOS instance and loads the
 * node-details data with the highest build. It then confirms this node's IP is in that data,
 * requires that no live peer reports as master, and tests write access to the peer's installation
 * share. The helpers share state through fields: fos and maxBuildNoDO are set by earlier steps and
 * read by later ones, and each failing helper leaves its text in errorMessage for setExitInfo.
 */
package com.adventnet.me.opmanager.operations.server.ppm.checks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.UpdateManagerUtil;
import com.adventnet.persistence.fos.DBUtil;
import com.adventnet.persistence.fos.FOS;

import java.io.File;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FOSChecks extends PPMPreChecks {

    private static final Logger LOGGER = Logger.getLogger(FOSChecks.class.getName());
    
    private String errorMessage = null;
    private boolean isMickeyFosEnabled = false;
    /**
     * Set by isFOSInitialized and isFOSNodeDetailsPresent and dereferenced by later helpers, so
     * the helpers only work in the order invoke calls them.
     */
    private FOS fos = null;
    private DataObject maxBuildNoDO = null;
    
     /**
      * Loaded in isPeerSetupAccessible and read by checkPeerAccessibility for the credentials
      * flag, share name and remote directory.
      */
     private Properties fosProps = null;
    
    @Override
    protected String getProgressMsg() {
        return "Validating Failover settings";
    }
    
    @Override
    protected void preInvoke() {

    }


    @Override
    protected void invoke() throws Exception {
        
        try{
                isMickeyFosEnabled = FOS.isEnabled();
        }
        catch(Exception e){
              LOGGER.log(Level.SEVERE, "Error occurred while checking FOS enabled.", e);
              errorMessage = "Failed to check if failover is enabled.\nPlease contact support@vendor.example with zip of logs folder";
              setExitInfo(errorMessage, true);
              return;
        }
        LOGGER.log(Level.INFO,"FOSChecks :: isMikceyFosEnabled :: "+isMickeyFosEnabled);
        // Recorded before any early return, so the property holds true or false whether or not the
        // remaining checks run.
        System.setProperty("isMickeyFosEnabled", String.valueOf(isMickeyFosEnabled));
      
        if(!isMickeyFosEnabled){
            LOGGER.log(Level.INFO,"Skipping Failover Checks..");
            return;
        }
        
        if(!isFOSInitialized()){
            setExitInfo(errorMessage, true);
            return;
        }
        
        if(!isFOSNodeDetailsPresent()){
            setExitInfo(errorMessage, true);
            return;
        }
        
        if(!isFOSBuildMatches()){
            setExitInfo(errorMessage, true);
            return;
        }
        
        // Unlike the other steps, this one stops on a true result; isOtherNodeAlive returns true
        // both for a live master peer and for a failed lookup.
        if (isOtherNodeAlive()) {
            setExitInfo(errorMessage, true);
            return;
        }
         
        if(!isPeerSetupAccessible()){
            setExitInfo(errorMessage, true);
            return;
        }
  
    }
    
    
      /**
       * Any exception from construction or initialize becomes a false result with a message set;
       * invoke then stops, so no later step uses a fos whose initialize failed.
       */
      private boolean isFOSInitialized(){
       
        try {
            fos = new FOS();
            fos.initialize();
           } 
        catch(Exception e){
            LOGGER.log(Level.SEVERE, "Error occurred while FOS initialization.", e);
            errorMessage = "Failed to initialize FOS.\nPlease contact support@vendor.example with zip of logs folder.";
            return false;
      }
        return true;
    }
     
     private boolean isFOSNodeDetailsPresent() {
        try {
            // A DataAccessException is only logged; the null-or-empty test below then fails, so
            // missing data and unreadable data get the same message.
            maxBuildNoDO = DBUtil.getMaxBuildNumberDO();
            LOGGER.log(Level.INFO, "FOSChecks : maxBuildNoDO ::{0}", maxBuildNoDO);
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Error occurred while fetching FOSNodeDetails.", e);
        }

        if (maxBuildNoDO != null && !maxBuildNoDO.isEmpty()) {
            return true;
        }

        errorMessage = "Unable to fetch Failover node details.\nPlease contact support@vendor.example with zip of logs folder";
        return false;
    }
    
      /**
       * Passes only when some row in maxBuildNoDO has this node's configured IP. BUILD_NUMBER is
       * read and parsed before that match test, so a missing or non-numeric value throws and falls
       * to the generic message even when this node's row is present. Without a match, the message
       * quotes the IP and build number of the first row.
       */
      private boolean isFOSBuildMatches() {
        try {
            Criteria cr = new Criteria(new Column("FOSNodeDetails", "IP"), fos.getFOSConfig().ipaddr(), QueryConstants.EQUAL);
            Long latestBuildNumber = Long.parseLong(maxBuildNoDO.getFirstValue("FOSNodeDetails", "BUILD_NUMBER").toString());
            LOGGER.log(Level.INFO, "FOSChecks : Latest build number in DB {0}", new Object[]{latestBuildNumber});
            if (maxBuildNoDO.getRow("FOSNodeDetails", cr) != null) {
                return true;
            }
            String ip = (String) maxBuildNoDO.getFirstValue("FOSNodeDetails", "IP");
            errorMessage = "One of the Failover service running at [" + ip + "] has higher build number [" + latestBuildNumber + "]. PPM can be applied only to latest node.";
            return false;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred while fetching FOSNodeDetails.", e);
        }
        errorMessage = "Failed to validate build number compatibility in Failover setup";
        return false;
    }
      
     /**
      * Returns true, meaning stop, when the lookup throws, or when a non-empty peer IP comes back
      * and standAloneMasterHealthCheck returns true. A null or empty peer IP returns false without
      * running the health check.
      */
     private boolean isOtherNodeAlive() {
        String peerIP = null;
        try {
            peerIP = fos.getOtherAliveNode();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred while fetching getOtherAliveNode.", e);
            errorMessage = "Unable to validate the status of a Failover node.";
            return true;
        }
        LOGGER.log(Level.INFO, "FOSChecks : Other Alive node : " + peerIP);
        if (peerIP != null && !"".equals(peerIP)) {
            boolean isMaster = FOS.standAloneMasterHealthCheck();
            if (isMaster) {
                errorMessage = "One of the Failover service running at [" + peerIP + "] is alive. PPM can be applied only if both nodes are down.";
                return true;
            }
        }
        return false;
    }
     
     /**
      * Uses getOtherNode rather than the alive lookup, so the peer share is tested even while that
      * node is down. A null peer IP passes without any access test. fosProps is loaded first so
      * the failure message can name repl.remoteinstallationDir with the same default that
      * checkPeerAccessibility uses.
      */
     private boolean isPeerSetupAccessible() {
        String peerIP = null;
        try {
            peerIP = fos.getOtherNode();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred while fetching getOtherAliveNode.", e);
            errorMessage = "Unable to validate the status of a Failover node accessibility.";
           return false;
        }
        LOGGER.log(Level.INFO, "FOSChecks : Other node : " + peerIP);
        fosProps = preCheckHandler.loadProperties(FileConstants.ITOM_FOS_CONF);
        LOGGER.log(Level.INFO, "FOSChecks : fosProps : " + fosProps);
        if (peerIP != null) {
            if (!checkPeerAccessibility(peerIP)) {
                errorMessage = "Unable to access " + fosProps.getProperty("repl.remoteinstallationDir", "OpManager") + " folder in Failover server running at [" + peerIP + "].\nPlease provide share permission and try again.";
                return false;
            }
        }
        return true;
    }

    /**
     * When repl.usecredentials is true, this opens a net use session to the peer's share name with
     * the stored user and password, and removes it after the test. The tested path is the UNC form
     * of the peer IP joined with repl.remoteinstallationDir. Any exception, including one from the
     * login command, is logged and yields false.
     */
    private boolean checkPeerAccessibility(String peerIP) {
        boolean isReachable = false;
        try {
            Boolean useCredentials = Boolean.valueOf(fosProps.getProperty("repl.usecredentials", "false"));
            String netuseLogin = null;
            String netuseLogout = null;
            if (useCredentials) {
                String shareName = fosProps.getProperty("repl.sharename");
                String userName = fosProps.getProperty("repl.username");
                String password = fosProps.getProperty("repl.password");
                netuseLogin = "net use \\\\" + peerIP + "\\" + shareName + " /user:" + userName + " " + password;
                netuseLogout = "net use \\\\" + peerIP + "\\" + shareName + " /d";
            }
            if (useCredentials) {
                UpdateManagerUtil.executeNetUseCommand(netuseLogin);
            }
            String remoteInstallationDir = fosProps.getProperty("repl.remoteinstallationDir", "OpManager");
            String location = "\\\\" + peerIP + "\\" + remoteInstallationDir;
            isReachable = isOtherServerReachable(location);
            if (useCredentials) {
                UpdateManagerUtil.executeNetUseCommand(netuseLogout);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while checking failover server reachability.. ", ex);
        }
        return isReachable;
    }
    
    /**
     * Proves write access by creating a directory named TestFolder- plus the current milliseconds
     * under the share; for example, TestFolder-12345 when the clock reads 12345. The result is
     * mkdir's return value alone, and the earlier isDirectory result is only logged. The test
     * directory is deleted only when creation succeeded.
     */
    private boolean isOtherServerReachable(String location){
        boolean retVal = false;
        try{
            File sharePathLocation = new File(location);
            boolean direxists = sharePathLocation.isDirectory();
            LOGGER.log(Level.INFO,"Share path Location {0} exists ? :: {1}",new Object[]{sharePathLocation,direxists});
            
            Long timeStamp = System.currentTimeMillis();
            String tempDirName = "TestFolder-"+timeStamp;
            String targetDir = sharePathLocation.getAbsolutePath()+File.separator+tempDirName;

            LOGGER.log(Level.INFO,"Temp File Path to be created :: {0}",targetDir.replace("\\", "\\\\"));
            File testDir = new File(targetDir);
            retVal = testDir.mkdir();
            LOGGER.log(Level.INFO,"Is the Share has Write Access ? :: {0}",retVal);

            if(retVal && testDir.isDirectory()){
                testDir.delete();
            }
        }
        catch(Exception ex){
            LOGGER.log(Level.WARNING,"Caught exception while creating share access conf",ex);
        }
        return retVal;
    }

    @Override
    protected void preExit() {

    }
    
    
   
}
