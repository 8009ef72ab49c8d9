// Stand-in for the Web NMS CommonUtil: opening a file of the installation.
package com.adventnet.nms.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class CommonUtil
{
    public static InputStream openFile(File file) throws Exception
    {
        return new FileInputStream(file);
    }
}
