/*
 * Runs the patch pre-checks in a fixed order and, once all pass, records an audit entry marked
 * STARTED for the upgrade from the current build to the patch build. A return of 1 lets the
 * install go on and 2 stops it, with the reason kept for getErrorMsg.
 */
package com.adventnet.me.opmanager.operations.server;

import com.adventnet.me.opmanager.operations.server.ppm.checks.PPMPreCheckHandler;
import com.adventnet.me.opmanager.operations.server.ppmaudit.PPMAuditUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.persistence.DefaultPreProcessor;
import com.me.opmanager.migration.UpgradeBackupHandler;

import java.io.File;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The pre-processor of an OpManager PPM: runs the pre-checks in their order, then records the patch for the audit
 * trail that the post-processor completes.
 */
public class OpmPatchPreProcessor extends DefaultPreProcessor {

	String error = null;
	private static final Logger LOGGER = Logger.getLogger(OpmPatchPreProcessor.class.getName());

	@Override
	public int preInstall(Properties props) throws Exception {
		// Boolean.getBoolean reads a JVM system property, not the patch props; only true, in any
		// case, skips both the checks and the audit entry.
		if (Boolean.getBoolean("skipOpmPreProcessor")) {
			LOGGER.log(Level.INFO, "OpmPatchPreProcessor :: skipOpmPreProcessor is set. Hence skipping the pre-checks");
			return 1;
		}
		try {
			PPMPreCheckHandler preCheckHandler = PPMPreCheckHandler.getInstance();
			preCheckHandler.setPatchProps(props);
			// The first check to throw ends the run, so the later checks and the audit entry are
			// skipped.
			preCheckHandler.doBuildNumberCheck();
			preCheckHandler.doInitialChecks();
			preCheckHandler.backupConfirmation();
			preCheckHandler.doPreMickeyInitDBChecks();
			preCheckHandler.doPostMickeyInitDBChecks();

			int buildNumber = preCheckHandler.getCurrentBuildNumber();
			// If the primary server's properties file exists, this installation is recorded as the
			// secondary.
			String serverMode = new File(FileConstants.PRIMARYSERVER_PROPERTIES).exists() ? "SECONDARY" : "PRIMARY";
			PPMAuditUtil.getInstance().addPatchEntry(buildNumber, UpgradeBackupHandler.ppmBuildNumber, serverMode,
					"Upgrade from " + buildNumber + " to " + UpgradeBackupHandler.ppmBuildNumber, "STARTED");
			return 1;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "OpmPatchPreProcessor :: pre-checks failed", e);
			error = "Pre-checks of the PPM failed: " + e.getMessage();
			return 2;
		}
	}

	@Override
	public String getErrorMsg() {
		return error;
	}
}
