// Stand-in for the NetFlow add-on constants: a probe's migration status in progress.
package com.adventnet.opmeenfa.util;

public class OPMEENFAConstants
{
    public static final Integer MIGRATION_126275_INPROGRESS = 1;
}
