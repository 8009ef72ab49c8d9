/*
 * Blocks an upgrade pack when a quick-fix ID recorded in the installation is not among the fix IDs
 * the pack bundles. preInvoke runs setDetails, which turns the edition and server role into
 * boolean flags, and invoke then uses those flags to decide whether per-probe fix records are also
 * compared. isQpmFixIncludedInPPM gets the bundled set from getBundledFixesInPPM and checks every
 * comma-separated ID in the JarTracker properties files against it. On the first missing ID it
 * stores a message, and invoke passes that message to setExitInfo. The flags and errorMessage are
 * instance state, so setDetails has to run before invoke.
 */
package com.adventnet.me.opmanager.operations.server.ppm.checks;

import com.adventnet.me.opmanager.operations.server.NFAPatchChangesForPreProcessor;
import com.adventnet.nms.util.NmsUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class QPMChecks extends PPMPreChecks {

    private static final Logger LOGGER = Logger.getLogger(QPMChecks.class.getName());
    /**
     * Assigned only by isQpmFixIncludedInPPM just before it returns false, and invoke reads it
     * only in that case; otherwise it stays null.
     */
    private String errorMessage = null;
    /**
     * Role flags filled in by setDetails from the proType system property and the server
     * configuration; all of them stay false for any edition other than Enterprise or FWADE.
     */
    private boolean isCentral = false;
    private boolean isProbe = false;
    private boolean isFwaAdmin = false;
    private boolean isFwaColl = false;

    @Override
    protected String getProgressMsg() {
        return "Validating QPM";
    }

    @Override
    protected void preInvoke() {
        // invoke reads isCentral and isFwaAdmin, so they must be set here first.
        setDetails();
    }

    @Override
    protected void invoke() throws Exception {
        // Probe fix records are compared when this server is an Enterprise central, an NFA central
        // server or an FWADE admin server. For example, an FWADE install whose enterprise.txt has
        // server.type=AS passes true.
        if (!isQpmFixIncludedInPPM(isCentral
                || NFAPatchChangesForPreProcessor.getInstance().isNFACentralServer() || isFwaAdmin)) {
            setExitInfo(errorMessage, true);
            return;
        }
    }

    @Override
    public void preExit() {
    }

    private void setDetails() {
        String edition = System.getProperty("proType");
        // "Enterprise" is matched case-insensitively, but "FWADE" below is matched exactly; the
        // serverRole value must equal one of the two full class names, or both isProbe and
        // isCentral stay false.
        if ("Enterprise".equalsIgnoreCase(edition)) {
            Properties prp = NmsUtil.loadInterfacesList();
            String serverRoleImpl = prp
                    .getProperty("serverRole");
            if ("com.me.opmanager.extranet.remote.operations.probe.InitializeProbe"
                    .equals(serverRoleImpl)) {
                isProbe = true;
            } else if ("com.me.opmanager.extranet.remote.operations.server.noc.InitializeCentral"
                    .equals(serverRoleImpl)) {
                isCentral = true;
            }
        }
        if ("FWADE".equals(edition)) {
            String serverType = getFWADEServerType();
            // DS sets isFwaColl and AS sets isFwaAdmin; a null or any other server.type sets
            // neither.
            if ("DS".equals(serverType)) {
                isFwaColl = true;
            }
            if ("AS".equals(serverType)) {
                isFwaAdmin = true;
            }
        }
    }

    private boolean isQpmFixIncludedInPPM(boolean isCentral) {
        // Built once and reused for both the local check and the per-probe check.
        HashSet<String> issueFixedInPPMIds = getBundledFixesInPPM();
        /** To validate issues fixes from qpm are installed in this pPM or not. */
        final String fixesIdFilePath = preCheckHandler
                .getHomeDir() + File.separator + "conf" + File.separator
                + "JarTracker" + File.separator + "fixes_id.properties";
        final File fixesIdFile = new File(fixesIdFilePath);
        // With no fixes_id.properties there are no local fix records, so this part passes.
        if (fixesIdFile.exists()) {
            final Properties fixIdProperties = preCheckHandler
                    .loadProperties(fixesIdFilePath);
            final String issueIdsString = fixIdProperties.getProperty(
                    "unique_id", "");
            if (issueIdsString != null
                    && issueIdsString.trim().length() != 0) {
                LOGGER.log(Level.INFO, "Fixes id present in fixes_id.properties =>"
                        + issueIdsString);
                // Example: unique_id " 101, 202" is trimmed to "101, 202" and split into "101" and
                // " 202", and each is trimmed before lookup. The loop returns on the first ID not
                // found, without checking the rest.
                final String[] appliedFixInSetup = issueIdsString.trim()
                        .split(",");
                for (String fixId : appliedFixInSetup) {
                    if (!issueFixedInPPMIds.contains(fixId.trim())) {
                        errorMessage = "You are not allowed to install Upgrade Pack as you have installed Quick Fix in the setup. Please contact support for further assistance.";
                        LOGGER.log(Level.INFO, "Fixes applied in this setup, But respective fix not present in this PPM : Applied Fix ID : "
                                + fixId);
                        return false;
                    }
                }
            }
        }
        final String probesCustomPatchFilePath = preCheckHandler
                .getHomeDir()
                + File.separator
                + "conf"
                + File.separator
                + "JarTracker" + File.separator + "probesCustomPatchDetails.properties";
        final File probesCustomPatchFile = new File(probesCustomPatchFilePath);
        // Each key is a probe name and each value is its comma-separated fix IDs; this runs only
        // when the caller passed true.
        if (isCentral && probesCustomPatchFile.exists()) {
            final Properties probeCustomPatchprop = preCheckHandler
                    .loadProperties(probesCustomPatchFilePath);
            final Set<Map.Entry<Object, Object>> entries = probeCustomPatchprop
                    .entrySet();
            // Properties iteration order is hash-based, so when several probes fail, which probe
            // gets reported is not fixed.
            for (Map.Entry<Object, Object> entry : entries) {
                final String probeName = (String) entry.getKey();
                final String fixesIds = (String) entry.getValue();
                if (fixesIds != null
                        && fixesIds.trim().length() != 0) {
                    final String[] appliedFixInSetup = fixesIds.trim()
                            .split(",");
                    for (String fixId : appliedFixInSetup) {
                        if (!issueFixedInPPMIds.contains(fixId.trim())) {
                            // Later assignments override earlier ones: the FWADE collector message
                            // wins over the NFA central message, which wins over the default probe
                            // message.
                            errorMessage = MessageFormat.format("Quick Fix has been installed in the Probe - {0}. Installation of this upgrade pack has been restricted. Please contact support for further assistance.", probeName);
                            if (NFAPatchChangesForPreProcessor.getInstance().isNFACentralServer()){
                                errorMessage = "Quick Fix has been installed in Collectors. Installation of this upgrade pack has been restricted. Please contact support for further assistance.";
                            }
                            if ("FWADE".equals(System.getProperty("proType"))) {
                                errorMessage = MessageFormat.format("Quick Fix has been installed in the Collector - {0}. Installation of this upgrade pack has been restricted. Please contact support for further assistance.", probeName);
                            }
                           
                            LOGGER.log(Level.INFO, "Fixes applied in this " + probeName + " setup, But respective fix not present in this PPM : Applied Fix ID : " + fixId);
                            return false;
                        }
                    }
                }
            }
        }
        // Reached when neither file exists or when every recorded ID is in the bundled set.
        return true;
    }

    /**
     * Returns the union of trimmed lines from accepted_changes.txt and issuecompromise.properties.
     * The second file is also read line by line rather than parsed as properties, so each whole
     * line, including any key= prefix, becomes an entry. If a file is missing, the set gets
     * nothing from it, and an empty set makes any recorded fix fail the check.
     */
    private HashSet<String> getBundledFixesInPPM() {
        // getPatchDir's result is joined to "PreInstall" with no separator, so the path is only
        // right if it already ends with one.
        final String preInstallDirPath = preCheckHandler
                .getPatchDir()
                + "PreInstall" + File.separator + "JarTracker";
        final HashSet<String> issueFixedInPPMIds = new HashSet<String>();
        final File acceptedChangesFile = new File(preInstallDirPath + File.separator + "accepted_changes.txt");
        if (acceptedChangesFile.exists()) {
            BufferedReader bufferedReader = null;
            try {
                bufferedReader = new BufferedReader (new FileReader(acceptedChangesFile));
                String line = null;
                while ((line = bufferedReader.readLine()) != null) {
                    issueFixedInPPMIds.add(line.trim());
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception occured while fetching [accepted_changes] bundled in PPM :: ", e);
            }
            finally {
                // Closing in finally releases the file even when reading throws.
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (final IOException e) {
                        LOGGER.log(Level.SEVERE, "Exception occured while bufferedreader close. :: ", e);
                    }
                }
            }
        }
        final File issueCompromiseFile = new File(preInstallDirPath + File.separator + "issuecompromise.properties");
        if(issueCompromiseFile.exists()){
            BufferedReader bufferedReader = null;
            try {
                bufferedReader = new BufferedReader (new FileReader(issueCompromiseFile));
                String line = null;
                while ((line = bufferedReader.readLine()) != null) {
                    issueFixedInPPMIds.add(line.trim());
                }
             } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception occured while fetching [issuecompromise] bundled in PPM :: ", e);
            }
            finally {
                    if (bufferedReader != null) {
                        try {
                            bufferedReader.close();
                        } catch (final IOException e) {
                            LOGGER.log(Level.SEVERE, "Exception occured while bufferedreader close. :: ", e);
                        }
                    }
                }
        }
        
        return issueFixedInPPMIds;
    }

    /**
     * Loads enterprise.txt from the home directory as properties and returns server.type, which is
     * null when that key is absent.
     */
    private String getFWADEServerType() {
        final String enterpriseFile = this.preCheckHandler
                .getHomeDir() + File.separator + "enterprise.txt";
        final Properties enterpriseProps = this.preCheckHandler
                .loadProperties(enterpriseFile);
        LOGGER.log(Level.INFO, "FWA - Enterprise props : "
                + enterpriseProps);
        return enterpriseProps.getProperty("server.type");
    }

}
