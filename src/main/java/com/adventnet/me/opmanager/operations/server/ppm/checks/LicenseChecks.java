/*
 * Validates licensing before a patch and records product and locale facts as system properties.
 * preInvoke sets isMultiPdtSupported and the LOCALE properties from serverparameters.conf. invoke
 * then runs isValidLicense, which reads LOCALE_COUNTRY, so preInvoke must run first.
 * isValidLicense checks the license file through Wield, the AMS remaining days, and the edition
 * that setLicenseSysProps stores in proType. Only when all of these pass does setTrayIconSysProp
 * choose a tray icon executable name.
 */
package com.adventnet.me.opmanager.operations.server.ppm.checks;

import com.adventnet.me.itom.framework.FrameworkUtil;
import com.adventnet.me.opmanager.server.util.LicenseUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.tools.prevalent.Wield;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LicenseChecks extends PPMPreChecks {

    private static final Logger LOGGER = Logger.getLogger(LicenseChecks.class.getName());

    private String errorMessage = null;

    public LicenseChecks() {
    }

    @Override
    protected String getProgressMsg() {
        return "Validating license";
    }


    @Override
    protected void preInvoke() {
        System.setProperty("isMultiPdtSupported","true");
        setLocaleParameters();
    }


    @Override
    protected void invoke() throws Exception {

        if (!isValidLicense()) {
            setExitInfo(errorMessage, true);
            return;
        }
        setTrayIconSysProp();


    }

    /**
     * The first true FrameworkUtil flag group in this chain wins. In the first group, product
     * contexts 1 and 5 select the central name and 2 and 6 the probe name; the NCM group uses only
     * contexts 1 and 2. When no branch matches, trayIconName stays null and no property is set.
     */
    private void setTrayIconSysProp(){
        String trayIconName = null;
        if((FrameworkUtil.isOPM || FrameworkUtil.isOPMPLUS)){
            if(FrameworkUtil.getProductContext() == 1 || FrameworkUtil.getProductContext() == 5){
                trayIconName = "OpManagerCentralTrayIcon.exe";
            }
            else if(FrameworkUtil.getProductContext() == 2 || FrameworkUtil.getProductContext() == 6){
                // A probe whose region-specific executable exists in BIN_DIR uses that name and
                // also records it in opmCustomProbeTrayIconName; otherwise the generic probe name
                // is used.
                String probeName = NOCServerCommAPI.getInstance().getRegionID();
                if(new File(FileConstants.BIN_DIR +"OpManagerProbeTrayIcon-"+probeName+".exe").exists()){
                    trayIconName = "OpManagerProbeTrayIcon-"+probeName+".exe";
                    System.setProperty("opmCustomProbeTrayIconName", trayIconName);
                }
                else{
                    trayIconName = "OpManagerProbeTrayIcon.exe";
                }
            }
            else{
                trayIconName = "OpManagerTrayIcon.exe";
            }
        }
        else if((FrameworkUtil.isFWA || FrameworkUtil.isFWADistributed)){
            trayIconName = "FirewallAnalyzerTrayIcon.exe";
        }
        else if(FrameworkUtil.isNCM){
            if(FrameworkUtil.getProductContext() == 1){
                trayIconName = "NCMCentralTrayIcon.exe";
            }
            else if(FrameworkUtil.getProductContext() == 2){
                trayIconName = "NCMProbeTrayIcon.exe";
            }
            else{
                trayIconName = "NetworkConfigurationManagerTrayIcon.exe";
            }
        }
        else if(FrameworkUtil.isNetFlow){
            trayIconName = "NetFlowAnalyzerTrayIcon.exe";
        }
        else if(FrameworkUtil.isOpUtils){
            trayIconName = "OpUtilsTrayIcon.exe";
        }

        LOGGER.log(Level.INFO,"setTrayIconSysProp() :: trayIconName :: "+trayIconName);
        if(trayIconName!=null) {
            System.setProperty("trayIconName",trayIconName);
        }

    }

    @Override
    public void preExit() {
    }


    /**
     * The Wield validation runs only when lib/AdventNetLicense.xml exists under the home
     * directory; a missing file goes straight to the AMS test. A false isBare result is reported
     * as an expired license.
     */
    private boolean isValidLicense() throws Exception {
        File licenseFile = new File(preCheckHandler.getHomeDir() + File.separator + "lib" + File.separator + "AdventNetLicense.xml");
        if (licenseFile.exists()) {

            Wield wd = Wield.getInstance();
            System.setProperty("IsWeb", "true");

            wd.setLocale(NmsUtil.language, NmsUtil.country);
            wd.setBundleName("LicenseManager.properties");
            wd.setSearchPath(System.getProperty("server.home") + "/conf");

            String productCode = preCheckHandler.getHomeDir();

            wd.validateInvoke("License Agreement", productCode, true, "lib", false);

            if (!wd.isBare()) {
                errorMessage = "Your License has Expired. Please apply License and try again.";
                return false;
            }
        }

        // to check the AMS expiration date 
        LicenseUtil licUtil = LicenseUtil.getInstance();
        // LOCALE_COUNTRY was set by setLocaleParameters in preInvoke; a jp value, in any case,
        // skips the whole AMS block.
        if("jp".equalsIgnoreCase(System.getProperty("LOCALE_COUNTRY"))) {
            LOGGER.log(Level.INFO, "Skipping license check because of LOCALE_COUNTRY :: jp");
        }
        else {
        String remDays = licUtil.getAmsRemainingdays();
        LOGGER.log(Level.INFO, "Number of AMS remaining day ::::{0}", remDays);
        // getAmsRemainingdays yields either a day count or the text false. A count of 0 or less
        // fails, so "0" and "-3" stop the patch while "12" passes. When it is false, only
        // evaluation users and the free license type may continue. Any other non-numeric text
        // throws NumberFormatException out of invoke.
        if (!remDays.equals("false")) {
            long days = Long.parseLong(remDays);
            if (days <= 0) {
                errorMessage = "Your AMS license has been expired. Please Renew to upgrade";
                return false;
            }
        } else {
            if (!LicenseUtil.isEvaluationUser() && !LicenseUtil.getLicenseType().equals(NmsUtil.GetString("webclient.lic.free"))) { // paid OM but AMS is not available
                errorMessage = "Unable to upgrade. Need to buy a AMS license to avail all latest features";
                return false;
            }
        }
        }
        // Must run before the edition test, which reads the proType property that this call sets.
        setLicenseSysProps(licUtil);

        String edition = System.getProperty("proType");
        // The comparison is exact and case-sensitive, so standard would not match Standard; any
        // edition outside this list stops the patch.
        if (!(edition.equals("FIREWALL") || edition.equals("NFADE") || edition.equals("NETFLOW") || edition.equals("NCM") || edition.equals("NCMEE") || edition.equals("Essential") || edition.equals("Professional") || edition.equals("Enterprise") || edition.equals("OPUTILS") || edition.equals("FWADE") || edition.equals("OPMPLUS") || edition.equals("Standard") || edition.equals("FWASTD") || edition.equals("Lite") || edition.equals("OPMMSP") || edition.equals("RMM"))) {
            errorMessage = "You can't apply this PPM in " + LicenseUtil.getLicenseTypeDisplayString(edition) + " edition, please contact support@vendor.example";
            return false;
        }
        return true;
    }


    private void setLicenseSysProps(LicenseUtil licUtil) {
        System.setProperty("proType", licUtil.getLicenseTypeString());
        System.setProperty("isSubscriptionUser", LicenseUtil.isSubscriptionUser() ? "true" : "false");
    }

    /**
     * Starts from the JVM default locale and overrides it with LANGUAGE and COUNTRY entries from
     * serverparameters.conf, with a later line overriding an earlier one. Comment lines, blank
     * lines, lines without a separator, and empty or NULL values are skipped. A missing or
     * unreadable file is logged and the defaults are kept.
     */
    private void setLocaleParameters() {
        final String serverParamsFilePath = preCheckHandler.getHomeDir() + File.separator + "conf" + File.separator + "OpManager" + File.separator + "serverparameters.conf";
        final File serverParamsFile = new File(serverParamsFilePath);

        String language = Locale.getDefault().getLanguage();
        String country = Locale.getDefault().getCountry();

        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(serverParamsFile)));
            String line = null;

            while ((line = reader.readLine()) != null) {
                if (line.startsWith("#")) {
                    continue;
                }
                if (line.trim().equals("")) {
                    continue;
                }

                int space = line.indexOf(" ");
                if (space == -1) {
                    // A tab is looked for only when the line has no space, so KEY<tab>a b splits
                    // at the space and yields the parameter KEY<tab>a, which matches neither key.
                    space = line.indexOf("\t");
                }
                if (space == -1) {
                    continue;
                }
                String parameter = line.substring(0, space);
                String value = line.substring(space);

                value = value.trim();
                if ((value == null) || (value.equalsIgnoreCase("")) || (value.equalsIgnoreCase("NULL"))) {
                    continue;
                }

                if (parameter.equalsIgnoreCase("LANGUAGE")) {
                    language = value;
                    continue;
                }

                if (parameter.equalsIgnoreCase("COUNTRY")) {
                    country = value;
                    continue;
                }

            }
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "LicenseChecks.setLocaleParameters() :: Exception occured. ", e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    LOGGER.log(Level.SEVERE, "LicenseChecks.setLocaleParameters() :: stream close error occured. ", e);
                }
            }
        }

        LOGGER.log(Level.INFO, "Setting the Locale Parameters - Language : " + language + " \t Country : " + country);
        System.setProperty("LOCALE_LANGUAGE", language);
        System.setProperty("LOCALE_COUNTRY", country);
        // LOCALE joins both values with an underscore, for example en_US.
        System.setProperty("LOCALE", language + "_" + country);

    }
}
