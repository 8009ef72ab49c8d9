// Stand-in for the ITOM framework flags: the product, from the edition (proType), and the product context, from
// the server role of the installation (conf/interfaces.conf).
package com.adventnet.me.itom.framework;

import java.util.List;

import com.adventnet.nms.util.NmsUtil;

public class FrameworkUtil
{
    private static final String EDITION = System.getProperty("proType", "");

    public static boolean isOPM = List.of("Essential", "Professional", "Enterprise", "Standard", "Lite", "OPMMSP", "RMM").contains(EDITION);
    public static boolean isOPMPLUS = "OPMPLUS".equals(EDITION);
    public static boolean isFWA = List.of("FIREWALL", "FWASTD").contains(EDITION);
    public static boolean isFWADistributed = "FWADE".equals(EDITION);
    public static boolean isNCM = List.of("NCM", "NCMEE").contains(EDITION);
    public static boolean isNetFlow = List.of("NETFLOW", "NFADE").contains(EDITION);
    public static boolean isOpUtils = "OPUTILS".equals(EDITION);

    /** 1 central, 2 probe (5 and 6 for OpManager Plus), 0 a standalone server. */
    public static int getProductContext()
    {
        String role = NmsUtil.loadInterfacesList().getProperty("serverRole", "");
        int context = role.endsWith("InitializeCentral") ? 1 : role.endsWith("InitializeProbe") ? 2 : 0;
        return isOPMPLUS && context > 0 ? context + 4 : context;
    }
}
