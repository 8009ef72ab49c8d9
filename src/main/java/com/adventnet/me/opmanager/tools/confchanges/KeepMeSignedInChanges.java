/*
 * Edits the web server configuration file in place, setting useHttpOnly to true on every Context
 * element anywhere in it, then writes the whole file back. A missing file is left alone.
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
 * Keeps the "keep me signed in" cookie out of the reach of page scripts: sets useHttpOnly="true" on every
 * Context of the web server configuration, conf/server.xml.
 */
public class KeepMeSignedInChanges {

    private static final Logger LOGGER = Logger.getLogger(KeepMeSignedInChanges.class.getName());

    public static void updateCookie() {
        try {
            File serverXml = new File(FileConstants.SERVER_XML);
            if (!serverXml.exists()) {
                LOGGER.log(Level.INFO, "KeepMeSignedInChanges :: no {0}, nothing to change", serverXml);
                return;
            }
            Document doc = XMLUtil.parse(serverXml);
            // //Context finds Context elements at any depth, not only children of the root; if
            // there are none, the file is still rewritten unchanged.
            NodeList contexts = (NodeList) XPathFactory.newInstance().newXPath().evaluate("//Context", doc, XPathConstants.NODESET);
            for (int i = 0; i < contexts.getLength(); i++) {
                ((Element) contexts.item(i)).setAttribute("useHttpOnly", "true");
            }
            XMLUtil.saveFile(serverXml.getPath(), doc);
            LOGGER.log(Level.INFO, "KeepMeSignedInChanges :: useHttpOnly set on {0} Context(s) of server.xml", contexts.getLength());
        } catch (Exception ex) {
            // Every exception ends here, so the caller cannot tell a failed edit from a successful
            // one; only this log shows it.
            LOGGER.log(Level.SEVERE, "KeepMeSignedInChanges :: Exception while updating server.xml", ex);
        }
    }
}
