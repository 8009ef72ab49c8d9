// Stand-in for the Update Manager's file group: the files (and jars) of a PPM installed together.
package com.adventnet.tools.update;

import java.util.Vector;

public class FileGroup
{
    private final Vector<String> fileNames = new Vector<>();
    private final Vector<String> jarNames = new Vector<>();

    public Vector<String> getFileNameVector()
    {
        return fileNames;
    }

    public Vector<String> getJarNameVector()
    {
        return jarNames;
    }
}
