/*
 * Checks that StringReplaceInfoParser, given no path, reads
 * conf/OpManager/opmanager_string_replaceInfo.xml of the test home. It also checks that it returns
 * each category as a Hashtable holding FileName and a Vector of Properties, one per REPLACE-INFO,
 * in file order.
 */
package com.adventnet.me.opmanager.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.Test;

import com.adventnet.me.opmanager.TestHome;

class StringReplaceInfoParserTest
{
    @Test
    void readsTheHomesReplaceInfoFile() throws Exception
    {
        File home = TestHome.create();
        TestHome.write(home, "conf/OpManager/opmanager_string_replaceInfo.xml", "<REPLACE-INFOS>"
                + "<REPLACE-CATEGORY Name=\"OpManagerProcessInfo\"><FileName>bin/run.sh</FileName>"
                + "<REPLACE-INFO><Find><![CDATA[<HOME>]]></Find><Replace>/opt/opm</Replace></REPLACE-INFO>"
                + "<REPLACE-INFO><Find>JAVA</Find><Replace>jre/bin/java</Replace></REPLACE-INFO>"
                + "</REPLACE-CATEGORY></REPLACE-INFOS>");

        Hashtable category = StringReplaceInfoParser.getInstance().getSingleReplaceInfo("OpManagerProcessInfo");
        assertEquals("bin/run.sh", category.get("FileName"));
        Vector infos = (Vector) category.get("ReplaceInfo");
        assertEquals(2, infos.size());
        // The CDATA keeps "<HOME>" as literal text rather than an element.
        assertEquals("<HOME>", ((Properties) infos.get(0)).getProperty("Find"));
        assertEquals("jre/bin/java", ((Properties) infos.get(1)).getProperty("Replace"));
        // One REPLACE-CATEGORY in the file gives exactly one entry.
        assertEquals(1, StringReplaceInfoParser.getInstance().getAllReplaceInfo().size());
    }
}
