/*
 * Runs the failover pre-install step for a service pack only when the isMickeyFosEnabled system
 * property is true. Before delegating to the parent, it sets the fos.isppm and skipOpmPreProcessor
 * system properties. Revert delegates directly.
 */
package com.adventnet.me.opmanager.operations.server;

import com.adventnet.persistence.FOSPreProcessor;

import java.util.Properties;
import java.util.logging.Logger;

public class FosPpmPreProcessor extends FOSPreProcessor {

	private static final Logger LOGGER = Logger.getLogger(FosPpmPreProcessor.class.getName());

	@Override
	public int install(Properties prop) {
		LOGGER.info("Entering FosPpmPreProcessor.install()");
		LOGGER.info("FosPpmPreProcessor :: isMickeyFosEnabled : " + System.getProperty("isMickeyFosEnabled"));

		if (!(Boolean.getBoolean("isMickeyFosEnabled"))) {
			LOGGER.info("FosPpmPreProcessor :: FOS is not enabled in current setup. Hence skipping the fos ppm handling");
			return 1;
		}

		// Both properties are set JVM-wide before super.install, so they are already visible while
		// the parent runs; the disabled path returns 1 without setting them.
		System.setProperty("fos.isppm", "true");// No i18n
		System.setProperty("skipOpmPreProcessor","true");
		LOGGER.info("FosPpmPreProcessor :: proceeding to super.install");

		return super.install(prop);
	}

	public int revert(Properties props) {

		return super.revert(props);
	}

}
