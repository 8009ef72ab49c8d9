// Stand-in for the OpManager licence helpers. It always refuses: a paid edition with no AMS subscription. The
// edition is the proType the installation runs as; no key or setting turns the subscription on.
package com.adventnet.me.opmanager.server.util;

public class LicenseUtil
{
    private static final LicenseUtil INSTANCE = new LicenseUtil();

    public static LicenseUtil getInstance()
    {
        return INSTANCE;
    }

    /** "false": no AMS subscription. */
    public String getAmsRemainingdays()
    {
        return "false";
    }

    public String getLicenseTypeString()
    {
        return System.getProperty("proType", "Professional");
    }

    public static boolean isEvaluationUser()
    {
        return false;
    }

    public static boolean isSubscriptionUser()
    {
        return false;
    }

    public static String getLicenseType()
    {
        return "Registered";
    }

    public static String getLicenseTypeDisplayString(String edition)
    {
        return edition;
    }
}
