// Stand-in for the Web NMS FileConstants: the paths of the product installation, all under PureUtils.rootDir.
package com.adventnet.nms.util;

import java.io.File;

public class FileConstants
{
    private static final String SEP = File.separator;
    private static final String HOME = PureUtils.rootDir.endsWith(SEP) ? PureUtils.rootDir : PureUtils.rootDir + SEP;

    public static final String CONF_ACTUALDIR = HOME + "conf" + SEP;
    public static final String CONF_DIR = CONF_ACTUALDIR + "OpManager" + SEP;
    public static final String CONF_APPLICATION_DIR = CONF_ACTUALDIR + "application" + SEP;
    public static final String CONF_FILES_XML = CONF_DIR + "conf-files.xml";
    public static final String DBPARAMS_CONF = CONF_ACTUALDIR + "database_params.conf";
    public static final String SERVER_XML = CONF_ACTUALDIR + "server.xml";
    public static final String SYSTEM_PROPERTIES = CONF_ACTUALDIR + "system_properties.conf";
    public static final String ITOM_FOS_CONF = CONF_ACTUALDIR + "itom_fos.conf";
    public static final String PRIMARYSERVER_PROPERTIES = CONF_DIR + "primaryserver.properties";
    public static final String HTML_DIR = HOME + "html" + SEP;
    public static final String ABOUT_PROPERTIES = HTML_DIR + "About.properties";
    public static final String BIN_DIR = HOME + "bin" + SEP;
    public static final String BCP_EXE = BIN_DIR + "bcp.exe";
    public static final String BCP_RLL = BIN_DIR + "bcp.rll";
    public static final String ANCILLARY_DIR = HOME + "ancillary" + SEP;
    public static final String WIN_SYS_ROOT = System.getenv().getOrDefault("SystemRoot", "C:\\Windows") + "\\system32\\";

    /** The OpManager conf folder of the given product home. */
    public static String getConfDir(String rootDir)
    {
        return rootDir + SEP + "conf" + SEP + "OpManager" + SEP;
    }
}
