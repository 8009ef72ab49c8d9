// Stand-in for the OpManager server's XML helpers: parsers that resolve no external entities.
package com.adventnet.me.opmanager.server.util;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class XmlUtil
{
    public static DocumentBuilder getSafeDocumentBuilder() throws Exception
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory.newDocumentBuilder();
    }

    public static Document createDocument(String fileName) throws Exception
    {
        return getSafeDocumentBuilder().parse(new File(fileName));
    }
}
