// Stand-in for the NetFlow add-on probe migration constants: the status and execution type of a table to migrate.
package com.adventnet.opmeenfa.util;

public class ProbeDataMigrationUtil
{
    public static final int YETTOSTART = 1;
    public static final int EXECUTEAFTERPRODUCTSTART = 2;
}
