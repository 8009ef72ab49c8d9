// Stand-in for the Web NMS NmsUtil: server role, interfaces list, HTTPS setting and resource strings of the home.
package com.adventnet.nms.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public class NmsUtil
{
    public static String AIM_ROOT = PureUtils.rootDir;
    public static String language = "en";
    public static String country = "US";
    public static boolean isMSPCentral = false;
    public static boolean isMSPProbe = false;

    private static int serverRole = 0;
    private static ResourceBundle bundle;

    public static int getServerRole()
    {
        return serverRole;
    }

    public static void setServerRole(int role)
    {
        serverRole = role;
    }

    /** The interfaces of the installation (serverRole and the like), from conf/interfaces.conf. */
    public static Properties loadInterfacesList()
    {
        Properties props = new Properties();
        File file = new File(FileConstants.CONF_ACTUALDIR + "interfaces.conf");
        if (file.exists())
        {
            try (InputStream in = new FileInputStream(file))
            {
                props.load(in);
            }
            catch (Exception e)
            {
                // an unreadable list names no interface
            }
        }
        return props;
    }

    /** HTTPS is on when the web server's configuration has an SSL-enabled connector. */
    public static boolean isHttpsEnabled()
    {
        try
        {
            File serverXml = new File(FileConstants.SERVER_XML);
            return serverXml.exists() && Files.readString(serverXml.toPath()).contains("SSLEnabled=\"true\"");
        }
        catch (Exception e)
        {
            return false;
        }
    }

    public static void initializeResourceBundle(InputStream in) throws Exception
    {
        bundle = new PropertyResourceBundle(in);
    }

    /** The localised text of a key, or the key itself when no bundle holds it. */
    public static String GetString(String key)
    {
        return (bundle != null && bundle.containsKey(key)) ? bundle.getString(key) : key;
    }
}
