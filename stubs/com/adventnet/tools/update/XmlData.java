// Stand-in for the Update Manager's description of a PPM: its contexts and their files.
package com.adventnet.tools.update;

import java.util.Hashtable;

public class XmlData
{
    private final Hashtable<String, UpdateData> contexts = new Hashtable<>();

    public Hashtable<String, UpdateData> getContextTable()
    {
        return contexts;
    }
}
