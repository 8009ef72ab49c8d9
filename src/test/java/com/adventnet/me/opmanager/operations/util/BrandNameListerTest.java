/*
 * Checks BrandNameLister on a Brand.properties file in a fresh home: reading one value, rewriting
 * existing keys in place and appending new ones, then a second update while the temporary copy
 * path is blocked.
 */
package com.adventnet.me.opmanager.operations.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.adventnet.me.opmanager.TestHome;

class BrandNameListerTest
{
    @Test
    void readsUpdatesAndAddsBrandProperties() throws Exception
    {
        File home = TestHome.create();
        // url=a=b shows that only the first '=' separates key from value, so the value read back
        // is a=b.
        TestHome.write(home, "conf/OpManager/Brand.properties", "product=OpManager\nsubproduct=Probe\nurl=a=b\n");
        BrandNameLister lister = new BrandNameLister();
        assertEquals("a=b", lister.get_key_cal("url", "Brand"));

        // A LinkedHashMap fixes the order of the new keys, so company is appended after the
        // existing lines and product is replaced where it stands.
        Map<String, String> values = new LinkedHashMap<>();
        values.put("product", "NetOps");
        values.put("company", "Acme");
        lister.updateValue(values, "Brand");
        assertEquals("product=NetOps\nsubproduct=Probe\nurl=a=b\ncompany=Acme\n", TestHome.read(home, "conf/OpManager/Brand.properties"));
        assertFalse(new File(home, "conf/OpManager/Brand.properties.tmp").exists());

        // A directory at the .tmp path makes the copy impossible, so the update must leave the
        // file's content as it was.
        new File(home, "conf/OpManager/Brand.properties.tmp").mkdir();
        lister.updateValue(values, "Brand");
        assertEquals("product=NetOps\nsubproduct=Probe\nurl=a=b\ncompany=Acme\n", TestHome.read(home, "conf/OpManager/Brand.properties"),
                "the file is kept when its copy can't be made");
    }
}
