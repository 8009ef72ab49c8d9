/*
 * Wraps the failover post-install and post-revert steps for a service pack. Install runs only when
 * the isMickeyFosEnabled system property is true. It stops the tray icon, regenerates a
 * self-signed HTTPS certificate, delegates to the parent, and on success queues
 * configuration-update flags for both the primary and secondary node through FOSParams rows.
 * Revert instead gates on FOS.isEnabled() and wraps the parent revert in the same tray-icon stop
 * and start.
 */
package com.adventnet.me.opmanager.operations.server;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.opmanager.certificate.CertificateUtil;
import com.adventnet.me.opmanager.certificate.OPMCertificateManager;
import com.adventnet.me.opmanager.operations.util.OpmPostInvocationUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.FOSPostProcessor;
import com.adventnet.persistence.fos.FOS;
import com.adventnet.tools.update.UpdateManagerUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Properties;
import java.util.logging.Logger;

public class FosPpmPostProcessor extends FOSPostProcessor {

	private static final Logger LOGGER = Logger.getLogger(FosPpmPostProcessor.class.getName());
	
	public String getErrorMsg() {
		return super.getErrorMsg();
	}

	public Object[] getFilesToModify() {
		return super.getFilesToModify();
	}

	@Override
	public int install(Properties props) {
		LOGGER.info("Entering FosPpmPostProcessor.install()");
		LOGGER.info("FosPpmPostProcessor :: isMickeyFosEnabled : " + System.getProperty("isMickeyFosEnabled"));

		// Boolean.getBoolean reads a system property, so the check passes only if
		// isMickeyFosEnabled is exactly "true" (case-insensitive); when it is absent, this returns
		// 1 and nothing else runs.
		if (!(Boolean.getBoolean("isMickeyFosEnabled"))) {
			LOGGER.info("FosPpmPostProcessor :: FOS is not enabled in current setup. Hence skipping the fos ppm POST handling");
			return 1;
		}
		
		// Progress is updated only in UI mode, where the mode property parses as true.
		if(Boolean.valueOf(props.getProperty("mode"))) {
			UpdateManagerUtil.updateInstallUIProgress(99, "", "Replicating files to failover setup..");
		}
		
		// The tray icon is stopped before the certificate and parent install steps, and restarted
		// after them whatever returnVal is.
		OpmPostInvocationUtil.getInstance().trayIcon("stop");
		regenerateSelfSignedCertificate();
		int returnVal = super.install(props);
		LOGGER.info("FosPpmPostProcessor :: super.install returnVal :: " + returnVal);
		// Both flags are inserted only when the parent install returns 1; any other code leaves
		// FOSParams untouched.
		if(1 == returnVal) {
			addToFosParams("CONF_UPDATE_IN_PRIMARY","true");//No I18N
			addToFosParams("CONF_UPDATE_IN_SECONDARY","true");//No I18N
		}
		OpmPostInvocationUtil.getInstance().trayIcon("start");
		return returnVal;
	}

	/**
	 * Does nothing unless HTTPS is enabled and the current certificate is self-signed; any failure
	 * is printed and does not affect the install result.
	 */
	private void regenerateSelfSignedCertificate(){
		if (!NmsUtil.isHttpsEnabled()){
			LOGGER.info("FosPpmPostProcessor.regenerateSelfSignedCertificate() :: Skipping this as https is not enabled.");
			return;
		}
		try {
			Boolean selfSigned = CertificateUtil.getInstance().isSelfSigned();
			LOGGER.info("FosPpmPostProcessor.regenerateSelfSignedCertificate() :: isHTTPS :: selfSigned :: "+selfSigned);
			if (selfSigned) {
				OPMCertificateManager.getInstance().generateSelfSignedCerts();
				LOGGER.info("FosPpmPostProcessor.regenerateSelfSignedCertificate() :: "+"success.");
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}	
	}
	
	public boolean isFilesToBeBackedUp() {
		return super.isFilesToBeBackedUp();
	}

	@Override
	public int revert(Properties props) {

		LOGGER.info("Entering FosPpmPostProcessor.revert()");
		try {
			// Unlike install, this gate asks FOS directly rather than reading the system property.
			if (!(FOS.isEnabled())) {
				LOGGER.info("FosPpmPostProcessor :: FOS is not enabled in current setup. Hence skipping the POST  revert fos ppm handling");
				return 1;
			}
		} catch (Exception exp) {
			LOGGER.info("FosPpmPostProcessor :: Exception in checking if failover is enabled : revert");//No I18N
			// A failure while checking failover status returns 9, and the parent revert and
			// tray-icon handling are skipped.
			return 9;
		}
		OpmPostInvocationUtil.getInstance().trayIcon("stop");
		int returnVal = super.revert(props);
		OpmPostInvocationUtil.getInstance().trayIcon("start");
		return returnVal;
	}
	
	/**
	 * Inserts one name/value row; errors are printed and swallowed, so install still returns the
	 * parent's code.
	 */
	private void addToFosParams(String paramName,String paramValue){
		LOGGER.info("addToFosParams() ::"+" paramName  [" +paramName+"] paramValue ["+paramValue+"]");//NO I18N 
		// The new ID is computed in the same statement as one more than the current maximum,
		// rather than taken from a sequence.
		String insertQuery = "INSERT INTO FOSParams VALUES ((SELECT MAX(ID)+1 from FOSParams), ?,?)";// No I18N
		try(Connection con = RelationalAPI.getInstance().getConnection();
				PreparedStatement insertPS = con.prepareStatement(insertQuery)) {
						
			insertPS.setString(1, paramName);
			insertPS.setString(2, paramValue);
			insertPS.execute();
			LOGGER.info("addToFosParams() :: ParamName : ["+paramName+"] , ParamValue : ["+paramValue +"] added successfully. ");// NO I18N
		}catch (Exception e) {
			e.printStackTrace();
			LOGGER.info("addToFosParams() :: Error occured ");
		}		
	}
}
