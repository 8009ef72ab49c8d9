/*
 * Tests FindAndReplaceStrings.replaceFileData against one replace-info XML that is written once
 * into a shared test home. Each of its four categories names a file under conf, one find string
 * and one replacement. All tests share the static home and infoFile. PORT and SSL both edit
 * conf/web.conf, so every test writes its target files again before it runs. The assertions pin
 * the contract: true when something was replaced, false when nothing matched or the arguments are
 * incomplete.
 */
package com.adventnet.me.opmanager.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.time.Duration;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.me.opmanager.TestHome;

class FindAndReplaceStringsTest
{
    /**
     * Set once in makeHome and shared by every test; the files under it keep whatever the previous
     * test left in them.
     */
    static File home;
    static String infoFile;

    @BeforeAll
    static void makeHome() throws Exception
    {
        home = TestHome.create();
        // Each category's HomeDir is %HOME%, and run supplies HOME as this test home, so conf/...
        // paths land inside it.
        infoFile = TestHome.write(home, "replaceInfo.xml", "<REPLACE-INFOS>"
                + category("PORT", "conf/web.conf", "@PORT@", "%PORT%")
                + category("OVERLAP", "conf/overlap.txt", "aa", "b")
                + category("GROW", "conf/grow.txt", "a", "aa")
                + category("SSL", "conf/web.conf", "@SSL@", "%SSLPORT%")
                + "</REPLACE-INFOS>").getPath();
    }

    /**
     * The find text sits in CDATA so that markup characters in it reach the parser as plain text;
     * the replacement does not.
     */
    static String category(String name, String file, String find, String replace)
    {
        return "<REPLACE-CATEGORY Name=\"" + name + "\"><FileName>" + file + "</FileName><HomeDir>%HOME%</HomeDir>"
                + "<REPLACE-INFO><Find><![CDATA[" + find + "]]></Find><Replace>" + replace + "</Replace></REPLACE-INFO>"
                + "</REPLACE-CATEGORY>";
    }

    /**
     * Only HOME and PORT get values, so a replacement such as %SSLPORT% has nothing to substitute.
     */
    static boolean run(String category)
    {
        return FindAndReplaceStrings.replaceFileData(new String[] {"-variableValues", "HOME=" + home, "PORT=8060",
            "-categories", category, "-replaceInfoFile", infoFile});
    }

    @Test
    void replacesVariablesInTheCategoryFileAndTellsWhenNothingMatched() throws Exception
    {
        TestHome.write(home, "conf/web.conf", "port=@PORT@\nssl=@PORT@\n");
        assertTrue(run("PORT"));
        assertEquals("port=8060\nssl=8060\n", TestHome.read(home, "conf/web.conf"));
        // Once no @PORT@ remains, a second run finds nothing and returns false.
        assertFalse(run("PORT"));
    }

    @Test
    void searchResumesAfterTheReplacement() throws Exception
    {
        TestHome.write(home, "conf/overlap.txt", "aaaa");
        TestHome.write(home, "conf/grow.txt", "xax");
        // "aaaa" with aa→b gives "bb": the matches are taken left to right without overlap.
        assertTrue(run("OVERLAP"));
        assertEquals("bb", TestHome.read(home, "conf/overlap.txt"));
        // "xax" with a→aa gives "xaax", not an endless grow, because the search resumes after the
        // inserted text.
        assertTrue(run("GROW"));
        assertEquals("xaax", TestHome.read(home, "conf/grow.txt"));
    }

    @Test
    void missingArgumentsReplaceNothing()
    {
        // Without -replaceInfoFile and -variableValues nothing can be replaced.
        assertFalse(FindAndReplaceStrings.replaceFileData(new String[] {"-categories", "PORT"}));
        // The timeout turns a parse that loops on the unknown -verbose option into a failure
        // instead of a hung build.
        assertTimeoutPreemptively(Duration.ofSeconds(10),
                () -> assertFalse(FindAndReplaceStrings.replaceFileData(new String[] {"-verbose", "-categories", "PORT"})), "an unknown option ends the parse");
    }

    @Test
    void aVariableWithoutValueIsLeftAndTheOtherCategoriesRun() throws Exception
    {
        TestHome.write(home, "conf/web.conf", "port=@PORT@\nssl=@SSL@\n");
        // Two values after -categories run both categories in one call.
        assertTrue(FindAndReplaceStrings.replaceFileData(new String[] {"-variableValues", "HOME=" + home, "PORT=8060",
            "-categories", "SSL", "PORT", "-replaceInfoFile", infoFile}));
        assertEquals("port=8060\nssl=%SSLPORT%\n", TestHome.read(home, "conf/web.conf"));
    }
}
