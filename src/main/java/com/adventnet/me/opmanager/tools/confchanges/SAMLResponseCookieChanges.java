/*
 * Edits the web server configuration file in place so that every Context element carries a
 * CookieProcessor with sameSiteCookies set to none, then writes the whole file back. A missing
 * file is left alone, and any exception is logged rather than thrown, so the caller never learns
 * of a failure.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.nms.tools.confchanges.XMLUtil;
import com.adventnet.nms.util.FileConstants;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Lets the session cookie come back with the SAML response that the identity provider posts from its own site:
 * gives every Context of the web server configuration, conf/server.xml, a CookieProcessor with
 * sameSiteCookies="none".
 */
public class SAMLResponseCookieChanges {

    private static final Logger LOGGER = Logger.getLogger(SAMLResponseCookieChanges.class.getName());

    public static void updateCookie() {
        try {
            File serverXml = new File(FileConstants.SERVER_XML);
            if (!serverXml.exists()) {
                LOGGER.log(Level.INFO, "SAMLResponseCookieChanges :: no {0}, nothing to change", serverXml);
                return;
            }
            Document doc = XMLUtil.parse(serverXml);
            NodeList contexts = (NodeList) XPathFactory.newInstance().newXPath().evaluate("//Context", doc, XPathConstants.NODESET);
            for (int i = 0; i < contexts.getLength(); i++) {
                Element context = (Element) contexts.item(i);
                // getElementsByTagName searches all descendants, so a CookieProcessor nested
                // deeper inside the Context is found as well as a direct child.
                NodeList processors = context.getElementsByTagName("CookieProcessor");
                // Only the first CookieProcessor found is changed. When there is none, an empty
                // one is appended as the Context's last child, so a second run reuses it instead
                // of adding another.
                Element processor = processors.getLength() > 0 ? (Element) processors.item(0) : (Element) context.appendChild(doc.createElement("CookieProcessor"));
                processor.setAttribute("sameSiteCookies", "none");
            }
            XMLUtil.saveFile(serverXml.getPath(), doc);
            LOGGER.log(Level.INFO, "SAMLResponseCookieChanges :: sameSiteCookies=none set on {0} Context(s) of server.xml", contexts.getLength());
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "SAMLResponseCookieChanges :: Exception while updating server.xml", ex);
        }
    }
}
