// Stand-in for the AdventNet licence manager. It always refuses: the licence it finds is an expired evaluation with
// no module licensed. No key or setting changes that.
package com.adventnet.tools.prevalent;

import java.util.Properties;
import java.util.logging.Logger;

public class Wield
{
    private static final Logger LOGGER = Logger.getLogger(Wield.class.getName());
    private static final Wield INSTANCE = new Wield();

    public static Wield getInstance()
    {
        return INSTANCE;
    }

    public void setLocale(String language, String country)
    {
    }

    public void setBundleName(String bundleName)
    {
    }

    public void setSearchPath(String searchPath)
    {
    }

    public void validateInvoke(String title, String productCode, boolean isWeb, String licenseDir, boolean showDialog)
    {
        LOGGER.info("Licence of " + productCode + " checked: expired");
    }

    /** False: the licence is not valid. */
    public boolean isBare()
    {
        return false;
    }

    /** No module (AMS included) is licensed. */
    public Properties getModuleProperties(String module)
    {
        return null;
    }

    public String getUserType()
    {
        return "Evaluation";
    }

    public String getEvaluationExpiryDate()
    {
        return "expired";
    }

    public long getEvaluationDays()
    {
        return 0;
    }
}
