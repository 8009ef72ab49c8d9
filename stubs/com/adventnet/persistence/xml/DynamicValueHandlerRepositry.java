// Stand-in for the Mickey DynamicValueHandlerRepositry: reads the dynamic-value handlers a data XML may use.
package com.adventnet.persistence.xml;

import java.io.InputStream;
import java.net.URL;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

public class DynamicValueHandlerRepositry
{
    private static final Logger LOGGER = Logger.getLogger(DynamicValueHandlerRepositry.class.getName());

    public void parse(URL url) throws Exception
    {
        try (InputStream in = url.openStream())
        {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
            LOGGER.info("Dynamic value handlers read from " + url + ": " + root.getChildNodes().getLength() + " nodes");
        }
    }
}
