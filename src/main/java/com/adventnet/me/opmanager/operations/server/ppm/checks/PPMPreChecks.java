package com.adventnet.me.opmanager.operations.server.ppm.checks;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This is a base class used to perform pre-requisites for the PPM to be installed.
 *
 *
 */
public abstract class PPMPreChecks {
	
	/**
	 * A non-null value marks this check as failed. doChecks stops the run at the first failed
	 * check.
	 */
	protected String errMsg = null; 
	
	private boolean exitPPM = false;
	
	private final static Logger LOGGER = Logger.getLogger(PPMPreCheckHandler.class.getName());
	
	protected PPMPreCheckHandler  preCheckHandler = null;
	
	/**
	 * Default Constructor
	 */
	protected PPMPreChecks(){
		// All checks use the single shared handler, so setPatchProps must be called on it before
		// any check runs.
		preCheckHandler = PPMPreCheckHandler.getInstance();
	}
	
	/**
	 * Method used to get progress message.
	 * 
	 * @return String
	 */
	protected abstract String getProgressMsg();
	
	/**
	 * Method used to perform pre-requisite validation that is to be checked before showing the progress.
	 */
	protected abstract void preInvoke();
	
	/**
	 * Method used to perform pre-requisite validation.
	 * @throws Exception 
	 */
	protected abstract void invoke() throws Exception;
	
	/**
	 * Called only when the check asked to exit. It runs before stopDB and before the process
	 * exits.
	 */
	protected abstract void preExit();
	
	/**
	 * Method used to get error message.
	 * 
	 * @return String
	 */
	protected String getErrorMessage(){
		return this.errMsg;
	}
	
	/**
	 * Method used to set error message.
	 */
	private void setErrorMessage(String errorMessage){
		this.errMsg  = errorMessage;
	}

	/**
	 * Method used to check whether installation process should exit.
	 */
	protected boolean isExitPPM() {
		return exitPPM;
	}
	
	/**
	 * Method used to set boolean value based on whether installation process should exit.
	 */
	private void setExitPPM(boolean exitPPM) {
		this.exitPPM = exitPPM;
	}
	
	/**
	 * Method used to set pre-requisite message and exit info.
	 * 
	 * @param message
	 * @param exitPPM
	 */
	protected void setExitInfo(String message, boolean exitPPM){
		setErrorMessage(message);
		setExitPPM(exitPPM);
	}
	
	protected void stopDB() {
		LOGGER.log(Level.INFO, "PPMPreChecks. Going to stopDB");
		// The status is written first because updateServerStatus does nothing once the database
		// has been stopped.
		preCheckHandler.updateServerStatus(3);
		preCheckHandler.stopDB();	
	}
	
}
