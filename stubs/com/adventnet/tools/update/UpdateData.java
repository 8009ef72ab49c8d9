// Stand-in for the Update Manager's data of one context of a PPM: its file groups.
package com.adventnet.tools.update;

import java.util.Vector;

public class UpdateData
{
    private final Vector<FileGroup> fileGroups = new Vector<>();

    public Vector<FileGroup> getContextVector()
    {
        return fileGroups;
    }
}
