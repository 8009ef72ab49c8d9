// Stand-in for the Web NMS PureUtils: only the product home that every path derives from.
package com.adventnet.nms.util;

import java.io.File;

public class PureUtils
{
    /** The product home, with a trailing separator: the server.home property, else the working directory. */
    public static String rootDir = withSeparator(System.getProperty("server.home", System.getProperty("user.dir")));

    private static String withSeparator(String dir)
    {
        return dir.endsWith(File.separator) ? dir : dir + File.separator;
    }
}
