/*
 * Adapts OpmPatchPostProcessor to PrePostProcessInterface: getErrorMsg, getFilesToModify and
 * isFilesToBeBackedUp are forwarded directly, while install and revert are bracketed by system
 * properties. isPostProcessor is set before each delegated call and cleared afterwards, and
 * install also sets backUpDir and possibly isRemotePgSQL.
 */
package com.adventnet.me.opmanager.operations.server;

import com.adventnet.tools.update.PrePostProcessInterface;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

public class PostProcessorWrapperFor12 implements PrePostProcessInterface {

	/**
	 * Static, so each new wrapper replaces the instance that every wrapper delegates to.
	 */
	private static OpmPatchPostProcessor postProcessor;

	public PostProcessorWrapperFor12() {
		createInstance();
	}

	private void createInstance() {
		postProcessor = new OpmPatchPostProcessor();
	}

	@Override
	public String getErrorMsg() {
		return postProcessor.getErrorMsg();
	}

	@Override
	public Object[] getFilesToModify() {
		return postProcessor.getFilesToModify();
	}

	@Override
	public int install(Properties p) {
		int returnVal = 0;

		// Gives Patch/<patchversion>/<context>, with context defaulting to "BE"; e.g. patchversion
		// "x" and no context gives Patch/x/BE.
		Path backupDirPath = Paths.get("Patch", p.getProperty("patchversion", null),
				p.getProperty("context", "BE"));
		System.setProperty("backUpDir", backupDirPath.toString());

		System.setProperty("isPostProcessor", "true");

		// Set only when isPgsql is true and isStartDBServer is not; it stays set after install and
		// is cleared only in revert.
		if (Boolean.getBoolean("isPgsql") && !Boolean.getBoolean("isStartDBServer")) {
			System.setProperty("isRemotePgSQL", "true");
		}

		returnVal = postProcessor.install(p);

		System.clearProperty("isPostProcessor");

		return returnVal;
	}

	@Override
	public boolean isFilesToBeBackedUp() {
		return postProcessor.isFilesToBeBackedUp();
	}

	@Override
	public int revert(Properties p) {
		int returnVal = 0;

		System.setProperty("isPostProcessor", "true");

		returnVal = postProcessor.revert(p);

		System.clearProperty("isPostProcessor");
		System.clearProperty("isRemotePgSQL"); // Clear this property set in install, if any

		return returnVal;
	}
}
