/*
 * Decides whether a service pack may be installed, and records the current build number before
 * doing so. preInstall first sets up the logger, then reads the build number, the DBName entry
 * from the persistence configuration and the licence details. It then rejects some database types
 * and build numbers and, in interactive mode, asks the user to confirm admin rights and a database
 * backup. The outcome is returned as 2 (refused, with the reason held in error for getErrorMsg) or
 * 1 (proceed).
 */
package com.adventnet.me.opmanager.operations.server;

import com.adventnet.persistence.DefaultPreProcessor;
import com.adventnet.tools.prevalent.Wield;
import com.adventnet.tools.update.UpdateManagerUtil;
import com.adventnet.tools.update.installer.LoggingUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class FirewallPreProcess extends DefaultPreProcessor {

	/**
	 * Reason shown to the caller through getErrorMsg; preInstall overwrites it on every run, and
	 * it is left null when installation may proceed.
	 */
	String error        = null;
	String separator    = File.separator;
	/**
	 * Stays -1 when populateCurrentData fails before the build file is parsed, which later falls
	 * into the "below 8500" refusal.
	 */
	private int  buildNumber=-1;
	private Properties fwaLicProp = null;
	/**
	 * Static and filled by populateCurrentData, so it keeps the value from the last preInstall in
	 * this JVM.
	 */
	private static String dbType = null;
	/**
	 * Created in preInstall; getBuildNumber and writeBuildNumberFile call it, so they must not run
	 * before preInstall has initialised it.
	 */
	private static LoggingUtil logUtil = null;
	private static final Logger LOGGER = Logger.getLogger(FirewallPreProcess.class.getName());
	
	@Override
	public int preInstall(Properties props) throws Exception {
		logUtil = new LoggingUtil();
		logUtil.init(null);
		// Set JVM-wide before any check runs, so it stays true even when this method refuses the
		// install.
		System.setProperty("skipOpmPreProcessor","true");
		populateCurrentData();
		// The database check runs before the build check, so a "mysql" setup gets this message
		// whatever its build number.
		if("mysql".equals(dbType)) {
			error = "Service Pack can't be applied in FirewallAnalyzer(Mysql) installation.\nPlease contact support@vendor.example";
			return 2;
		}
		// The helper also assigns the error field, but this assignment decides what getErrorMsg
		// reports; a non-null result maps to return code 2.
		error = buildNumberDBupgradeWarning(props);
		if(error != null) {
			return 2;
		} else {
			return 1;
		}
    }
		
	public String getErrorMsg() {
		return error;
	}

	public Object[] getFilesToModify() {
		return null;
	}

	public boolean isFilesToBeBackedUp() {
		return true;
	}
	
	/**
	 * Removes ppmFile.txt from the working directory if it exists; any failure is only printed,
	 * and the method always returns 1 so revert is never blocked.
	 */
	public int preRevert(Properties props) throws Exception {
		try {
			File ppmFile = new File("ppmFile.txt");
			if(ppmFile.exists()) {
				ppmFile.delete();
			}
		}
		catch(Exception x) {
			x.printStackTrace();
		}
		return 1;
	}
	
	@Override
	public void installPatch(Properties properties) throws Exception {
		super.installPatch(properties);
		LOGGER.log(Level.INFO, "Inside installPatch");
	   
	}

	/**
	 * The steps run in order inside one try, so if reading the build number throws, dbType and the
	 * licence details are not read and the exception is only printed.
	 */
	private void populateCurrentData(){
		 try{
				this.buildNumber =getBuildNumber();
					dbType = getMickeyLiteDBName();
					System.out.println("Current Build Number..........:"+buildNumber);
					System.out.println("Current dbType................:"+dbType);
					populateLicenseDetails();
			}catch (Exception e)
			{
				e.printStackTrace();
			}
	 }
	 
	/**
	 * Reads licence values only to print them to standard output; nothing is stored or returned,
	 * and the method returns early when the licence XML is absent from lib.
	 */
	private void populateLicenseDetails()
	{
		String licFile  = "."+separator+"lib"+separator+"AdventNetLicense.xml";
		if(!new File(licFile).exists())
		{
			LOGGER.log(Level.INFO, "License API not Initialized (OR) License is not applied");
			return;
		}
		Wield w = Wield.getInstance();
		w.getModuleProperties("NA");
	    String licenseUser = w.getUserType();
		String expiryDate  = w.getEvaluationExpiryDate();
		long remainingDays = w.getEvaluationDays();
		System.out.println("licenseUser...........:"+licenseUser);
		System.out.println("expiryDate............:"+expiryDate);
		System.out.println("remainingDays.........:"+remainingDays);
		String amsExpiryDate = null;
		long amsRemDays      = 0;
		// AMS days are computed only for a never-expiring licence; otherwise amsRemDays prints as
		// 0.
		if(expiryDate != null && expiryDate.equals("never")) {
		    Properties amsProp = w.getModuleProperties("AMS");
		    if(amsProp == null){
		    	System.out.println("No AMS Properties Specified");
		    } else {
		    	amsExpiryDate = amsProp.getProperty("Expiry");
		    	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");		    	    
		    	try {
		    	    Date dt  = dateFormat.parse(amsExpiryDate);
		    	    // Integer division truncates toward zero, so an expiry 2.5 days ahead gives 2
		    	    // remaining days; a parse failure is printed and leaves the value at 0.
		    	    amsRemDays = (dt.getTime() - System.currentTimeMillis() )/(24*60*60*1000);
		    	} catch (Exception e){
		    	    e.printStackTrace();
		    	}
		    }
		}
		System.out.println("amsRemDays............:"+amsRemDays);
	}
	/**
	 * Returns the refusal reason or null, and also stores it in error; the build checks run first,
	 * then the enterprise-marker check, and user prompts only run when both pass.
	 */
	private String buildNumberDBupgradeWarning(Properties prop){
		// Only 8500 and 8501 clear error; for example, -1 from a failed read hits the "< 8500"
		// branch, and any other number above 8501 gets the "Unknown build version" message.
		if(buildNumber == 12200) {
			error = "This patch is not needed as you are already in latest build";
		}else if(buildNumber == 12000 ||buildNumber == 12100) {
			error = "Please contact support-team to upgrade your build "+buildNumber+" to latest";
		}else if(buildNumber  == 8500 ||buildNumber == 8501) {
			error = null;
		}else if(buildNumber < 8500) {
			error = "This patch can be applied only over Build Number 8500";
				LOGGER.log(Level.SEVERE, "This patch can be applied only over Build Number 8500. Your current build number is "+buildNumber+ ". Upgrade details available at http://downloads.example/service-packs.html");
		}
		else { error = "Unknown build version ::::"+buildNumber;}
		// The marker file in the working directory overrides whatever the build checks decided,
		// even an accepted 8500 or 8501.
		File eeFile = new File("enterprise.txt");
		if(eeFile.exists()){
			error = "This Servicepack can't be applied in FWA-EE setup. Please contact Support";
		}
		if(error != null) {
			return error;
		}
		// Dialogs are shown only when the mode property is exactly "true"; in any other mode the
		// method returns null here and installation proceeds without prompts.
		String mode = prop.getProperty("mode");
		if("true".equals(mode)) {
			// The dialog passed in the properties is preferred; the update manager's parent is the
			// fallback when none is given.
			JDialog parent = (JDialog)prop.get("parentDialog");
			if (parent == null) {
				parent = UpdateManagerUtil.getParent();
			}
			try
			{
					Object[] adminOptions = {"Cancel", "Continue"};
					String adminWarning = "Ensure that you open the Command Prompt with 'Run as Administrator' privilege(for Windows), if yes, click 'Continue'.";
	       	    	int adminResult = JOptionPane.showOptionDialog(parent.getContentPane(),
	       	    			adminWarning,
	        	                "Admin Privilege Warning",
	        	                JOptionPane.DEFAULT_OPTION,
	        	                JOptionPane.WARNING_MESSAGE,
	        	                null,
	        	                adminOptions,
	        	                adminOptions[1]);
					// Index 0 is "Cancel", and closing the window returns CLOSED_OPTION; both
					// count as a refusal, so only "Continue" (index 1) goes on.
					if(adminResult == 0 || adminResult == JOptionPane.CLOSED_OPTION) {
						return "Close and use command prompt with Administrative privilege (For Windows)";
					}
					
					Object[] options = {"Apply Later", "Continue"};
					String warMessage = "IMPORTANT:\n\tBefore applying this Service Pack, manually take a backup of your existing <Firewall Analyzer Home>/mysql folder.\n";
					// The default text refers to the mysql folder; only "mssql" and "postgres"
					// swap in their own backup instructions.
					if("mssql".equals(dbType)) {
					   warMessage = "IMPORTANT:\n\tBefore applying this Service Pack, manually take a backup of your existing SQL database using sp_detach_db and sp_attach_db.\n";
					}
					else if("postgres".equals(dbType)) {	
				          warMessage = "IMPORTANT:\n\tBefore applying this Service Pack, manually take a backup of your existing <Firewall Analyzer Home>/pgsql folder.\n";               
					}
	       	    	int result = JOptionPane.showOptionDialog(parent.getContentPane(),
	       	    			warMessage,
	        	                "Database Backup Warning",
	        	                JOptionPane.DEFAULT_OPTION,
	        	                JOptionPane.WARNING_MESSAGE,
	        	                null,
	        	                options,
	        	                options[1]);
			        if(result==0 || result==JOptionPane.CLOSED_OPTION){
						return "Click Close and re-install after taking database backup";
					} 
			}catch (Exception e) {
				// An exception from either dialog is printed and the method falls through to
				// return null, which preInstall treats as permission to proceed.
				e.printStackTrace();
		    }
		}
		return null;
	}

	/**
	 * Loads troubleshooting/build.properties, writes the build-and-server-type marker file, then
	 * parses the number; a load failure is logged, and the later get/substring/parse then throws
	 * into populateCurrentData.
	 */
	private int getBuildNumber(){
		int buildNumber=-1;
		String buildFile = "."+separator+"troubleshooting"+separator+"build.properties";
		FileInputStream fi = null;
		Properties buildProp = new Properties();
		try{
			fi = new FileInputStream(new File(buildFile));
			buildProp.load(fi);
		}catch (Exception e)
		{
		logUtil.fail("ERROR while getting the Build Number:::",e);
		}finally{
			try{
				if(fi!=null){
					fi.close();
				}
			}catch(Exception ee){ 
				ee.printStackTrace();
			}
		}
			
		String buildNumberString= (String)buildProp.get("buildnumber");
		// Keeps only the first four characters, so a value such as "850123" becomes 8501; a value
		// shorter than four characters throws here.
		buildNumberString = buildNumberString.substring(0, 4);
		LOGGER.log(Level.INFO,"Build-Number from Installation :::::"+buildNumberString); 
				
		String serverType=(String) buildProp.get("server.type");
		// A missing server.type is recorded as "SS"; a present one is trimmed.
		serverType = (serverType!=null)?serverType.trim():"SS";
		LOGGER.log(Level.INFO,"Server-Type from Installation  :::::"+serverType);
		// The marker file is written from the four-character string before parsing, so it exists
		// even if Integer.parseInt then fails.
		writeBuildNumberFile(buildNumberString,serverType);		
		buildNumber =Integer.parseInt(buildNumberString);
		return buildNumber;
	}

	/**
	 * Replaces Patch/BuildProp.txt with a single line such as "8501_SS"; if the Patch directory is
	 * absent, FileWriter throws and the failure is only logged.
	 */
	private void writeBuildNumberFile(String buildNumber, String serverType){

		if(buildNumber == null){
			return;
		}
		PrintWriter buildWriter = null;
		try{
			String buildNumberFile = "Patch"+separator+"BuildProp.txt";
			File fileToWrite = new File(buildNumberFile);
			if(fileToWrite.exists()){
				fileToWrite.delete();
			}
			File newFile = new File(buildNumberFile);
			// The writer is closed in finally, which also flushes the written text.
			buildWriter = new PrintWriter(new FileWriter(newFile), true);
			if(buildNumber!=null){
				buildWriter.write(buildNumber);
				buildWriter.write("_");
				buildWriter.write(serverType);
			}
		}catch (Exception e)
		{
		logUtil.fail("ERROR while getting the Build Number:::",e);
		}finally{
			
			if(buildWriter != null)
			{
				buildWriter.close();			
			}
		}
		
	}
	
	/**
	 * Parses conf/Persistence/persistence-configurations.xml and returns the value of the
	 * configuration element whose name is DBName, or "" when there is none.
	 */
	private String getMickeyLiteDBName() throws Exception 
	{
		String conf_path     = "."+separator+"conf"+separator+"Persistence"+separator+"persistence-configurations.xml";
	
		 DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		
	     DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
	     // Every external entity is answered with the local localhost.dtd, which is created empty
	     // if absent, so parsing does not depend on the declared DTD location.
	     docBuilder.setEntityResolver( new EntityResolver() 
	    		 {
	    	         public InputSource resolveEntity(String publicId, String systemId)  
	    	         {
	    	        	 try{
	    	        		 new File("localhost.dtd").createNewFile();// No I18n
	    	        		 return new InputSource(new FileInputStream("localhost.dtd"));// No I18n
	    	        	 }catch(Exception e) {
	    					 e.printStackTrace();
	    				 }
	    	        	 return null;
	    	         }
	    	     });
	     
	     Document doc              = docBuilder.parse(new FileInputStream(conf_path));
	     NodeList configList       = doc.getElementsByTagName("configuration");
	     String dbName             = "";
	     // All configuration elements are scanned, so if DBName appears more than once, the last
	     // value wins.
	     for ( int i = 0; i < configList.getLength(); i++ ) 
	     {
	    	 Element ele = (Element)configList.item(i);
	    	 if("DBName".equals(ele.getAttribute("name")))// No I18n
	    	 	dbName          = ele.getAttribute("value");// No I18n
	     }
	     return dbName;
	}
}
