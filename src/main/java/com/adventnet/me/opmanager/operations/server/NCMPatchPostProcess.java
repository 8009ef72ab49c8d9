/*
 * Runs setup steps for the NCM product: it merges SNMP credential profiles between the NCM tables
 * and the OpM credential tables, installs a Windows tray icon, rebrands properties files, and
 * upserts flag rows in NCMClientProps. In the profile merge, both profile sets are read first.
 * Each set is then converted into a Properties bag and added on the other side, and a row in
 * NCMOPMSNMPProfileMapping links the two ids. Several steps write a marker row to NCMClientProps.
 * installTrayIcon also reads a marker row there, so it does its work only once.
 */
package com.adventnet.me.opmanager.operations.server;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.discovery.FillCredentialDetails;
import com.adventnet.ncm.api.RESTApiQueryUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NCMPatchPostProcess {

    private static final Logger LOGGER = Logger.getLogger(NCMPatchPostProcess.class.getName());
    /**
     * Created lazily by the first getInstance call and shared by every later call.
     */
    private static NCMPatchPostProcess instance = null;

    /**
     * Filled once by the constructor with twelve entries, each mapping a short vendor key to a
     * display label.
     */
    private HashMap<String, String> vendorNamesMap = new HashMap<String, String>();

    /**
     * Private, so the only way to get an object is through getInstance.
     */
    private NCMPatchPostProcess() {
        this.vendorNamesMap.put("HP", "HPE");
        this.vendorNamesMap.put("3Com", "HPE (3Com)");
        this.vendorNamesMap.put("Netscreen", "Juniper (NetScreen)");
        this.vendorNamesMap.put("Enterasys", "Extreme (Enterasys)");
        this.vendorNamesMap.put("BlueCoat", "Symantec (Blue Coat)");
        this.vendorNamesMap.put("MRV", "ADVA (MRV)");
        this.vendorNamesMap.put("Meru", "Fortinet (Meru)");
        this.vendorNamesMap.put("RuggedCom", "Siemens (RuggedCom)");
        this.vendorNamesMap.put("Tippingpoint", "Trend Micro (TippingPoint)");
        this.vendorNamesMap.put("Avocent", "Emerson (Avocent)");
        this.vendorNamesMap.put("Trapeze", "Belden (Trapeze)");
        this.vendorNamesMap.put("Garderos", "Siemens (Garderos)");
    }

    /**
     * Checks for null and creates the instance on first use. Every later call gets back that same
     * object.
     */
    public static NCMPatchPostProcess getInstance() {
        if (instance == null) {
            instance = new NCMPatchPostProcess();
        }
        return instance;
    }

    /**
     * Either only records the MergeSNMPProfiles property in the NCM Client Props table,
     * or merges the SNMP profiles of NCM and OpM in both directions.
     */
    public void applySnmpProfilesPatch(boolean justAddProperty) {
        // When true, only the MergeSNMPProfiles marker row is inserted and no profiles are copied.
        // When false, profiles are merged and no marker row is written.
        if (justAddProperty) {
            try {
                DataObject dobj = new WritableDataObject();
                Row row = new Row("NCMClientProps");
                row.set("PROPERTYNAME", "MergeSNMPProfiles");
                row.set("PROPERTYVALUE", "true");
                dobj.addRow(row);
                // On a DataAccessException the stack trace is printed and the method returns
                // normally without the marker row.
                DataAccess.add(dobj);
            } catch (DataAccessException e) {
                e.printStackTrace();
            }
        }
        else {
            //Exchange of SNMP profiles between NCM and OPM
            try {
                //Fetching the NCM profiles
                DataObject ncmProfiles = this.getNCMSNMPProfiles();

                //Fetching all types of SNMP profiles from the OPM
                DataObject opmProfiles = this.getOPMSNMPProfiles();

                // Both sets were loaded before either copy runs. Because of that, profiles added
                // to OpM here are not in opmProfiles and are not copied back to NCM as duplicates.
                // Swapping these reads and copies would echo profiles back.
                this.copyProfilesToOPM(ncmProfiles);
                this.copyProfilesToNCM(opmProfiles);
            }
            catch (Exception e) {
                // Any failure stops the remaining profiles. Profiles and mapping rows already
                // added by then are kept.
                LOGGER.log(Level.SEVERE, "Error while updating snmp patch : ", e);
            }
        }
    }

    /**
     * Copying all OPM SNMP profiles to NCM SNMP Profiles
     */
    private void copyProfilesToNCM(DataObject opmProfiles) throws Exception {
        // An empty result adds nothing. Otherwise every CredentialManager row from the joined
        // query becomes one NCM profile.
        if (!opmProfiles.isEmpty()) {
            // The v1/v2 and v3 detail rows came back in the same data object through the left
            // joins. They are found below by CREDENTIALID rather than by a new query.
            Iterator it = opmProfiles.getRows("CredentialManager");
            while(it.hasNext()) {
                Row row = (Row) it.next();
                // Kept as a string because it is used both as the lookup value for the detail row
                // and as the OPMPROFILEID in the mapping row.
                String credentialId = String.valueOf(row.get("CREDENTIALID"));
                // The prefix marks where the profile came from, so an OpM credential named
                // "public" becomes the NCM profile "opm_public".
                String credentialName = "opm_"+row.get("CREDENTIALNAME");
                String description = (String) row.get("DESCRIPTION");
                // Any TYPE containing "v3" gives version 3, so "SNMP v3" gives 3 and "SNMP v1/v2"
                // gives 1. The query only returns these two types.
                int snmpVersion = ((String) row.get("TYPE")).contains("v3") ? 3 : 1;

                Properties prop = new Properties();
                prop.put("credentialName", credentialName);
                prop.put("description", description != null ? description : "");

                if (snmpVersion == 3) {
                    // For v3 credentials, the detail row is the SNMPV3CREDENTIALDETAILS row with
                    // the same CREDENTIALID.
                    Row profileProps = opmProfiles.getRow("SNMPV3CREDENTIALDETAILS", new Criteria(new Column("SNMPV3CREDENTIALDETAILS", "CREDENTIALID"), credentialId, QueryConstants.EQUAL));
                    String port = String.valueOf(profileProps.get("PORT"));
                    String username = (String) profileProps.get("USERNAME");
                    String contextname = (String) profileProps.get("CONTEXTNAME");
                    String authProtocol = (String) profileProps.get("AUTHPROTOCOL");
                    String privProtocol = (String) profileProps.get("PRIVPROTOCOL");
                    String authPassword = (String) profileProps.get("AUTHPASSWORD");
                    String privPassword = (String) profileProps.get("PRIVPASSWORD");

                    // With no auth protocol the auth password is blanked too, so no password is
                    // passed without its protocol. The privacy pair below is handled the same way.
                    if (authProtocol == null) {
                        authProtocol = "";
                        authPassword = "";
                    }

                    if (privProtocol == null) {
                        privProtocol = "";
                        privPassword = "";
                    }

                    if (username == null) {
                        username = "";
                    }

                    if (contextname == null) {
                        contextname = "";
                    }

                    // Properties.put rejects null values, which is why every string above is
                    // replaced with "" before this point.
                    prop.put("port", port);
                    prop.put("version", "v3");
                    prop.put("username", username);
                    prop.put("context", contextname);
                    prop.put("authProtocol", authProtocol);
                    prop.put("privProtocol", privProtocol);
                    prop.put("authPwd", authPassword);
                    prop.put("privPwd", privPassword);
                }
                else {
                    // For v1/v2 credentials, the detail row comes from SnmpCredentialDetails
                    // instead.
                    Row profileProps = opmProfiles.getRow("SnmpCredentialDetails", new Criteria(new Column("SnmpCredentialDetails", "CREDENTIALID"), credentialId, QueryConstants.EQUAL));
                    String port = String.valueOf(profileProps.get("PORT"));
                    String readCommunity = (String) profileProps.get("READCOMMUNITY");
                    String writeCommunity = (String) profileProps.get("WRITECOMMUNITY");
                    // Only the write community is defaulted to "". The read community is passed
                    // exactly as stored.
                    if (writeCommunity == null) {
                        writeCommunity = "";
                    }

                    prop.put("port", port);
                    prop.put("version", "v1/v2");
                    prop.put("readCommunity", readCommunity);
                    prop.put("writeCommunity", writeCommunity);
                }

                // A return of -1 means no NCM profile id was produced, and then no mapping row is
                // written for this credential.
                long profileID = RESTApiQueryUtil.getInstance().addSNMPProfile(prop);
                if (profileID != -1) {
                    // Links the OpM credential id to the newly created NCM profile id, one row per
                    // copied credential.
                    Row newRow = new Row("NCMOPMSNMPProfileMapping");
                    newRow.set("OPMPROFILEID", credentialId);
                    newRow.set("NCMPROFILEID", profileID);

                    DataObject dobj = new WritableDataObject();
                    dobj.addRow(newRow);
                    DataAccess.add(dobj);
                }
            }
        }
    }

    /**
     * Copying all NCM SNMP profiles to OPM SNMP Profiles
     */
    private void copyProfilesToOPM(DataObject ncmProfiles) throws Exception {

        // Each NCMSharedProfile row becomes one OpM credential. Its settings are separate
        // NCMProfileProps rows, each picked out by PROPERTYNAME and PROFILEID from the same data
        // object.
        if(!ncmProfiles.isEmpty()){

            Iterator it = ncmProfiles.getRows("NCMSharedProfile");

            while(it.hasNext()){

                // Reset for each profile. It turns true only if the add call below returns without
                // throwing.
                boolean status = false;
                Row ncmSharedProfileRow = (Row) it.next();
                // Used as the PROFILEID match in every property lookup and later stored as
                // NCMPROFILEID.
                String profileID = String.valueOf(ncmSharedProfileRow.get("PROFILEID"));

                //Fetching the SnmpVersion for the NCM profile
                Long snmpVersion = Long.parseLong((String) ncmProfiles.getRow("NCMProfileProps", new Criteria(new Column("NCMProfileProps", "PROPERTYNAME"), "SnmpVersion", QueryConstants.EQUAL).and(new Column("NCMProfileProps", "PROFILEID"), profileID, QueryConstants.EQUAL)).get("PROPERTYVALUE"));

                //getting ProfileName
                String credentialName = "ncm_" + ((String) ncmSharedProfileRow.get("PROFILENAME")).replace("Snmp_", "");
                // A null description is sent as "", because setProperty rejects null values.
                String description = (String) ncmSharedProfileRow.get("DESCRIPTION");

                //fetching the SnmpPort
                String port = String.valueOf(ncmProfiles.getRow("NCMProfileProps", new Criteria(new Column("NCMProfileProps", "PROPERTYNAME"), "SnmpPort", QueryConstants.EQUAL).and(new Column("NCMProfileProps", "PROFILEID"), profileID, QueryConstants.EQUAL)).get("PROPERTYVALUE"));

                Properties prop = new Properties();
                prop.setProperty("port", port);
                // The name is "ncm_" plus PROFILENAME with "Snmp_" removed, so "Snmp_core" becomes
                // "ncm_core". The row lookup after the add depends on this exact string.
                prop.setProperty("credentialName", credentialName);
                prop.setProperty("description", description != null ? description : "");
                // Every profile copied into OpM gets these fixed timeout and retry values.
                prop.setProperty("timeout", "5");
                prop.setProperty("retries", "0");

                FillCredentialDetails fillCredentDetails = new FillCredentialDetails();

                // The SnmpVersion property value 3 selects the v3 branch. Every other value is
                // handled as v1/v2.
                if(snmpVersion == 3) {

                    //Fetching the AuthPassword for the NCM profile
                    String authPwd = (String) ncmProfiles.getRow("NCMProfileProps", new Criteria(new Column("NCMProfileProps", "PROPERTYNAME"), "AuthPassword", QueryConstants.EQUAL).and(new Column("NCMProfileProps", "PROFILEID"), profileID, QueryConstants.EQUAL)).get("PROPERTYVALUE");

                    //Fetching the PrivPassword for the NCM profile
                    String privPwd = (String) ncmProfiles.getRow("NCMProfileProps", new Criteria(new Column("NCMProfileProps", "PROPERTYNAME"), "PrivPassword", QueryConstants.EQUAL).and(new Column("NCMProfileProps", "PROFILEID"), profileID, QueryConstants.EQUAL)).get("PROPERTYVALUE");

                    //Fetching the UserName for the NCM profile
                    String username = (String) ncmProfiles.getRow("NCMProfileProps", new Criteria(new Column("NCMProfileProps", "PROPERTYNAME"), "UserName", QueryConstants.EQUAL).and(new Column("NCMProfileProps", "PROFILEID"), profileID, QueryConstants.EQUAL)).get("PROPERTYVALUE");

                    //Fetching the ContextName for the NCM profile
                    String context = (String) ncmProfiles.getRow("NCMProfileProps", new Criteria(new Column("NCMProfileProps", "PROPERTYNAME"), "ContextName", QueryConstants.EQUAL).and(new Column("NCMProfileProps", "PROFILEID"), profileID, QueryConstants.EQUAL)).get("PROPERTYVALUE");

                    //Fetching the AuthProtocol for the NCM profile
                    int authPro = Integer.parseInt((String) ncmProfiles.getRow("NCMProfileProps", new Criteria(new Column("NCMProfileProps", "PROPERTYNAME"), "AuthProtocol", QueryConstants.EQUAL).and(new Column("NCMProfileProps", "PROFILEID"), profileID, QueryConstants.EQUAL)).get("PROPERTYVALUE"));

                    //Fetching the PrivProtocol for the NCM profile
                    int privPro = Integer.parseInt((String) ncmProfiles.getRow("NCMProfileProps", new Criteria(new Column("NCMProfileProps", "PROPERTYNAME"), "PrivProtocol", QueryConstants.EQUAL).and(new Column("NCMProfileProps", "PROFILEID"), profileID, QueryConstants.EQUAL)).get("PROPERTYVALUE"));


                    String authProtocol = null;
                    String privProtocol = null;

                    // The stored numeric codes are turned into protocol names: 21 gives "MD5" and
                    // 22 gives "SHA". Any other code gives an empty protocol and clears the auth
                    // password.
                    if(authPro == 21){
                        authProtocol = "MD5";
                    }
                    else if(authPro == 22){
                        authProtocol = "SHA";
                    }
                    else{
                        authProtocol = "";
                        authPwd = "";
                    }

                    // For privacy, 49 gives "AES-128" and 50 gives "DES". Any other code clears
                    // both the privacy protocol and its password.
                    if(privPro == 49){
                        privProtocol = "AES-128";
                    }
                    else if(privPro == 50){
                        privProtocol = "DES";
                    }
                    else{
                        privProtocol = "";
                        privPwd = "";
                    }

                    if (username == null) {
                        username = "";
                    }

                    if (context == null) {
                        context = "";
                    }

                    // The v3 keys here ("contextname", "credentialType") differ from those used on
                    // the NCM side, because this bag goes to FillCredentialDetails instead.
                    prop.setProperty("authPwd", authPwd);
                    prop.setProperty("privPwd", privPwd);
                    prop.setProperty("username", username);
                    prop.setProperty("contextname", context);
                    prop.setProperty("authProtocol", authProtocol);
                    prop.setProperty("privProtocol", privProtocol);
                    prop.setProperty("credentialType", "SNMP v3");
                    prop.setProperty("version", "v3");

                }

                else{

                    //Fetching the ReadCommunity for the NCM profile
                    String readCommunity = (String) ncmProfiles.getRow("NCMProfileProps", new Criteria(new Column("NCMProfileProps", "PROPERTYNAME"), "ReadCommunity", QueryConstants.EQUAL).and(new Column("NCMProfileProps", "PROFILEID"), profileID, QueryConstants.EQUAL)).get("PROPERTYVALUE");

                    //Fetching the WriteCommunity for the NCM profile
                    String writeCommunity = (String) ncmProfiles.getRow("NCMProfileProps", new Criteria(new Column("NCMProfileProps", "PROPERTYNAME"), "WriteCommunity", QueryConstants.EQUAL).and(new Column("NCMProfileProps", "PROFILEID"), profileID, QueryConstants.EQUAL)).get("PROPERTYVALUE");

                    // The write community defaults to "" because setProperty would reject a null.
                    // The read community is not defaulted.
                    if (writeCommunity == null) {
                        writeCommunity = "";
                    }

                    prop.setProperty("writeCommunity", writeCommunity);
                    prop.setProperty("readCommunity", readCommunity);
                    // The "update" flag is set only for v1/v2 profiles.
                    prop.setProperty("update", "false");
                    prop.setProperty("version", "v1/v2");
                    prop.setProperty("credentialType", "SNMP v1/v2");
                }

                try {
                    // The "add" mode creates the credential. If it throws, the error is dropped
                    // and status stays false, so this profile gets no mapping row.
                    fillCredentDetails.updateCredentials(prop, "add");
                    status = true;
                }
                catch(Exception e) {
                }

                if (status) {
                    // The add call gives back no id, so the new credential is found again by the
                    // name built above. If several rows share that name, the first row is used.
                    DataObject dobj = DataAccess.get("CredentialManager", new Criteria(new Column("CredentialManager", "CREDENTIALNAME"), credentialName, QueryConstants.EQUAL));
                    Long credentialId = -1L;
                    // If no credential with that name is found, no mapping is written and the -1
                    // default is never used.
                    if (!dobj.isEmpty()) {
                        credentialId = (Long) dobj.getFirstRow("CredentialManager").get("CREDENTIALID");
                        Row row = new Row("NCMOPMSNMPProfileMapping");
                        row.set("OPMPROFILEID", credentialId);
                        row.set("NCMPROFILEID", profileID);
                        dobj = new WritableDataObject();
                        dobj.addRow(row);
                        DataAccess.add(dobj);
                    }
                }
            }
        }
    }

    /**
     * Fetching all SNMP profiles from OPM
     */
    private DataObject getOPMSNMPProfiles() throws Exception {
        // Only these two TYPE values are fetched, which is why copyProfilesToNCM can split on
        // whether TYPE contains "v3".
        String profileTypes[] = {
            "SNMP v1/v2",
            "SNMP v3"
        };

        SelectQuery credentialQuery = new SelectQueryImpl(new Table("CredentialManager"));
        credentialQuery.addSelectColumn(new Column("CredentialManager", "*"));
        credentialQuery.addSelectColumn(new Column("SnmpCredentialDetails", "*"));
        credentialQuery.addSelectColumn(new Column("SNMPV3CREDENTIALDETAILS", "*"));
        // Left joins keep each credential even though it has a row in only one of the two detail
        // tables.
        credentialQuery.addJoin(new Join("CredentialManager", "SnmpCredentialDetails", new String[] {
            "CREDENTIALID"
        }, new String[] {
            "CREDENTIALID"
        }, Join.LEFT_JOIN));
        credentialQuery.addJoin(new Join("CredentialManager", "SNMPV3CREDENTIALDETAILS", new String[] {
            "CREDENTIALID"
        }, new String[] {
            "CREDENTIALID"
        }, Join.LEFT_JOIN));

        // The IN criteria on TYPE drops every non-SNMP credential.
        Criteria credentialCriteria = new Criteria(new Column("CredentialManager", "TYPE"), profileTypes, QueryConstants.IN);
        credentialQuery.setCriteria(credentialCriteria);

        return DataAccess.get(credentialQuery);
    }

    /**
     * Fetching all the NCM SNMP profiles
     */
    private DataObject getNCMSNMPProfiles() throws Exception{
        SelectQuery sq = new SelectQueryImpl(new Table("NCMSharedProfile"));
        sq.addSelectColumn(new Column("NCMSharedProfile", "*"));
        sq.addSelectColumn(new Column("NCMProfileProps", "*"));
        // A left join, so a shared profile with no property rows is still returned.
        Join join1 = new Join("NCMSharedProfile", "NCMProfileProps", new String[] {
            "PROFILEID"
        }, new String[] {
            "PROFILEID"
        }, Join.LEFT_JOIN);
        sq.addJoin(join1);
        // ISSNMPPROFILE = 1 limits the result to SNMP profiles.
        Criteria cri = new Criteria(new Column("NCMSharedProfile", "ISSNMPPROFILE"), 1, QueryConstants.EQUAL);
        sq.setCriteria(cri);
        DataObject dobj = DataAccess.get(sq);
        return dobj;
    }

    /**
     * Delete trayicon files of other modules
     */
    private void deleteOtherModuleTrayIcon(String dir){
        // Each file name is added straight onto dir, so the caller passes a directory path that
        // already ends with a separator.
        try {
            String[] otherModules = {"OpManagerTrayIcon.exe","OpManagerProbeTrayIcon.exe","OpManagerCentralTrayIcon.exe","FirewallAnalyzerTrayIcon.exe","NetFlowAnalyzerTrayIcon.exe","OpUtilsTrayIcon.exe"};
            for(int i=0; i < otherModules.length;i++){
                File f = new File(dir+otherModules[i]);
                // Only files that exist are deleted. The boolean result of delete is not checked.
                if(f.exists()){
                    f.delete();
                }
            }
        } catch (Exception e) {
            // Any exception stops the loop early, and the message does not include the exception
            // itself.
            LOGGER.log(Level.WARNING,"Network Configuration Manager Unable to delete other module trayicon files : ");
        }
    }
    /**
     * Installs the tray icon on Windows for the NCM edition, unless it is already recorded as installed
     */
    public void installTrayIcon(){
        // Declared outside the try so the finally block can close it even if a later step throws.
        FileOutputStream defaultRebrandOutput = null;
        try {
            String osName = System.getProperty("os.name");
            String edition = System.getProperty("proType");
            LOGGER.log(Level.WARNING, "install Network Configuration Manager method:: Trayicon intall osName : {0} , edition : {1}",new Object[]{osName,edition});
            // Both conditions must hold. If os.name or proType is missing, the null causes an
            // exception that the outer catch only logs.
            if(osName.startsWith("Win") && edition.equals("NCM")){
                  String productHome =PureUtils.rootDir+File.separator;
                  deleteOtherModuleTrayIcon(productHome+"bin"+File.separator);
                  // The TrayIconStatus row is a run-once guard. It is written only after the
                  // shortcut command succeeds, so a failed run will try again next time.
                  DataObject obj = DataAccess.get("NCMClientProps",new Criteria(new Column("NCMClientProps", "PROPERTYNAME"), "TrayIconStatus", QueryConstants.EQUAL));
                  if(obj.isEmpty()){
                      // The branding file is changed before the batch script runs, so the script
                      // sees the NCM display name.
                      File defaultRebrandFile = new File(productHome+"conf"+File.separator+"OpManager"+File.separator+"DefaultBrandProps.properties");
                      Properties defaultBrandProps = new Properties();
                      try (FileInputStream defaultBrandPropsInput = new FileInputStream(defaultRebrandFile)) {
                          defaultBrandProps.load(defaultBrandPropsInput);
                      }
                      defaultBrandProps.setProperty("trayDisplayName", "ManageEngine Network Configuration Manager");
                      defaultRebrandOutput = new FileOutputStream(defaultRebrandFile);
                      defaultBrandProps.store(defaultRebrandOutput, null);
                      ArrayList<String> commands = new ArrayList<String>();
                      // The first call runs trayIcon.bat with "-r 1". Its result is ignored, and
                      // the shortcut step runs either way.
                      commands.add(productHome+"bin"+File.separator+"trayIcon.bat");
                      commands.add("-r");
                      commands.add("1");
                      runCommand(commands,productHome+"bin");
                      int trayIconType =5;
                      commands= new ArrayList<String>();
                      commands.add(productHome+"bin"+File.separator+"trayIcon.bat");
                      commands.add("-shortcut");
                      commands.add(""+trayIconType);
                      // runCommand returns true as long as starting and waiting threw nothing. A
                      // script that exits with a non-zero code still counts as success here.
                      boolean result  = runCommand(commands, productHome+"bin");
                      if(result){
                          DataObject dobj = DataAccess.constructDataObject();
                          Row sRow = new Row("NCMClientProps");
                          sRow.set("PROPERTYNAME","TrayIconStatus");
                          sRow.set("PROPERTYVALUE","true");
                          dobj.addRow(sRow);
                          DataAccess.add(dobj);
                      }
                      else{
                          LOGGER.log(Level.WARNING, "Network Configuration Manager Error installing tray icon");
                      }
                  }
            }
        }
        catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception occurred in Network Configuration Manager installTrayIcon() in NCMPatchPostProcessor.java || Exception :: {0}", ex);
            ex.printStackTrace();
        }
        finally{
            try{
                if(defaultRebrandOutput !=null){
                 defaultRebrandOutput.close();
                }
             }catch( Exception e ){
                 e.printStackTrace();
             }
        }
    }
    /**
     * Starts the command in workingDir and blocks until it exits. It returns false only if an
     * exception is thrown on the way.
     */
    private boolean runCommand(ArrayList<String> commands, String workingDir){
        try {
            ProcessBuilder builder;
            builder = new ProcessBuilder(commands);
            builder.directory(new File(workingDir));
            Process p = builder.start();
            // Closes the child's error stream straight away, and standard output is never read.
            p.getErrorStream().close();
            long now  = System.currentTimeMillis();
            // The deadline is 90 seconds after the start. For example, a start at t gives finish =
            // t + 90000 ms.
            long timeoutInMillis = 1000L * 90;
            long finish = now + timeoutInMillis;
            // Polls every 10 ms. After the deadline, destroy is called on each pass until isAlive
            // reports the process has ended.
            while ( isAlive( p ) ) {
                Thread.sleep( 10 );
                if ( System.currentTimeMillis() > finish ) {
                    p.destroy();
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * exitValue throws IllegalThreadStateException while the process is still running. That
     * exception is read as alive, and a normal return is read as exited.
     */
    public boolean isAlive( Process p ) {
        try
        {
            p.exitValue();
            return false;
        } catch(IllegalThreadStateException e) {
            return true;
        }
    }

/**
 * This method changes the productName and trayIconName property for NCM EE.
 * Also replaces the OpManager support mail id in the startup properties with the NCM one.
 */
public void changeFilePropertiesForNCMEE(boolean addProperty) {
	// Declared outside the try so the finally block can close whichever stream was opened.
	FileOutputStream defaultBrandPropsFOS = null;
	FileOutputStream startupPropsFOS = null;
	try {
		// When true, only the UpdateStartupPropsForNCMEE marker row is inserted. The files are
		// changed only on a call with false.
		if (addProperty) {
			DataObject dobj = new WritableDataObject();
			Row row = new Row("NCMClientProps");
			row.set("PROPERTYNAME", "UpdateStartupPropsForNCMEE");
			row.set("PROPERTYVALUE", "true");
			dobj.addRow(row);
			DataAccess.add(dobj);
		} else {
			// Both property files are found under FileConstants.CONF_DIR by simple string
			// concatenation.
			String defaultRebrandFile = FileConstants.CONF_DIR + "DefaultBrandProps.properties";
			Properties defaultBrandProps = new Properties();
			try (FileInputStream defaultBrandPropsInput = new FileInputStream(new File(defaultRebrandFile))) {
				defaultBrandProps.load(defaultBrandPropsInput);
			}
			boolean saveFile = false;
			// Only the two listed tray names are replaced, ignoring case. Any other value is left
			// as it is.
			if (defaultBrandProps.containsKey("trayDisplayName")) {
				String trayName = defaultBrandProps.getProperty("trayDisplayName");
				if ("ManageEngine OpManager Central".equalsIgnoreCase(trayName)) {
					defaultBrandProps.setProperty("trayDisplayName", "ManageEngine NCM Central");
					saveFile = true;
				} else if ("ManageEngine OpManager Probe".equalsIgnoreCase(trayName)) {
					defaultBrandProps.setProperty("trayDisplayName", "ManageEngine NCM Probe");
					saveFile = true;
				}
			}
			// productName is replaced only when it equals "OpManager", ignoring case.
			if (defaultBrandProps.containsKey("productName")) {
				String product = defaultBrandProps.getProperty("productName");
				if ("OpManager".equalsIgnoreCase(product)) {
					defaultBrandProps.setProperty("productName", "Network Configuration Manager");
					saveFile = true;
				}
			}
			// The branding file is rewritten only if at least one value changed, so a second run
			// leaves it untouched.
			if (saveFile) {
				defaultBrandPropsFOS = new FileOutputStream(defaultRebrandFile);
				defaultBrandProps.store(defaultBrandPropsFOS, "");
			}
			String startupFile = FileConstants.CONF_DIR + "Startup.properties";
			Properties startUpProps = new Properties();
			try (FileInputStream startUpPropsInput = new FileInputStream(new File(startupFile))) {
				startUpProps.load(startUpPropsInput);
			}
			// The mail id is replaced, and the file rewritten, only when the current value matches
			// the expected default exactly, ignoring case. Any custom value is kept.
			if (startUpProps.containsKey("SUPPORT_MAIL_ID")) {
				String mailId = startUpProps.getProperty("SUPPORT_MAIL_ID");
				if ("product-support@vendor.example".equalsIgnoreCase(mailId)) {
					startUpProps.setProperty("SUPPORT_MAIL_ID", "config-support@vendor.example");
					startupPropsFOS = new FileOutputStream(startupFile);
					startUpProps.store(startupPropsFOS, "");
				}
			}
		}

	} catch (Exception e) {
		e.printStackTrace();
	} finally {
		// Each stream is closed in its own try, so a failure closing one does not stop the other
		// from closing.
		if (startupPropsFOS != null) {
			try {
				startupPropsFOS.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (defaultBrandPropsFOS != null) {
			try {
				defaultBrandPropsFOS.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}

/**
 * Inserts or updates the NCMClientProps row for propName. If the query result has no
 * NCMClientProps table, a new row is added. Otherwise the first matching row's value is
 * overwritten.
 */
public void addUpdatePropertyForPPMChange(String propName, String propValue) {

	try {
		SelectQuery query = new SelectQueryImpl(new Table("NCMClientProps"));
		query.addSelectColumn(new Column("NCMClientProps", "*"));
		query.setCriteria(new Criteria(new Column("NCMClientProps", "PROPERTYNAME"), propName, QueryConstants.EQUAL));
		DataObject dobj = DataAccess.get(query);
		Row row = null;
		if (!dobj.containsTable("NCMClientProps")) {
			row = new Row("NCMClientProps");
			row.set("PROPERTYNAME", propName);
			row.set("PROPERTYVALUE", propValue);
			dobj.addRow(row);
			DataAccess.add(dobj);
		}

		else {
			// Only the first row is updated, so if several rows share propName, the others keep
			// their old values.
			row = dobj.getFirstRow("NCMClientProps");
			row.set("PROPERTYVALUE", propValue);
			dobj.updateRow(row);
			DataAccess.update(dobj);
		}

	} catch (DataAccessException e) {
		// A DataAccessException from the read or the write is printed, and the method returns
		// without any change.
		e.printStackTrace();
	}
}

/**
 * Sets isPPMFirstStartup to "true" through the same insert-or-update path, so calling it more than
 * once keeps a single row.
 */
public void addPPMStartupProperty() {
	String propertyName = "isPPMFirstStartup";
	this.addUpdatePropertyForPPMChange(propertyName, "true");
}

}
