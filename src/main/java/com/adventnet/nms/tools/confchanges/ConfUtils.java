/*
 * Copies a file, overwriting any existing destination, and first creates any missing parent
 * folders of the destination.
 */
package com.adventnet.nms.tools.confchanges;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class ConfUtils
{
    public static void copyFile(String source, String destination) throws Exception
    {
        File destinationFile = new File(destination);
        destinationFile.getParentFile().mkdirs();
        Files.copy(new File(source).toPath(), destinationFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
