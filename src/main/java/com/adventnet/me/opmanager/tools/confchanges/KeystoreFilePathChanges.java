/*
 * Runs as a configuration-upgrade step that, when HTTPS is enabled, reads the keystore path from
 * the system properties file. If that path resolves outside the product root, it copies the
 * keystore into the conf directory as itom.keystore and rewrites the property to the relative
 * path. It then points server.xml's SSL connector at the keystore system properties and copies the
 * result into files_backup. Failures while copying or rewriting the properties make the step
 * return false. Failures while editing server.xml are only logged.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.nms.tools.confchanges.AbstractConfChanges;
import com.adventnet.nms.tools.confchanges.ConfNode;
import com.adventnet.nms.tools.confchanges.ConfUpgradeException;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class KeystoreFilePathChanges extends AbstractConfChanges {

    private static final Logger LOGGER = Logger.getLogger(KeystoreFilePathChanges.class.getName());

    /**
     * Returns true when HTTPS is off, when the properties file is absent, or when the keystore
     * already lies under the root. It returns false only when an exception occurs while copying or
     * rewriting.
     */
    public boolean updateChanges(final ConfNode node, final File productConfHome, final File productHome, final File backupDir) throws ConfUpgradeException {
        boolean isHTTPS = NmsUtil.isHttpsEnabled();
        if(isHTTPS){
            try {
                File systemPropertiesFile = new File(FileConstants.SYSTEM_PROPERTIES);
                if(systemPropertiesFile.exists()){
                    Properties systemPropertiesConf = new Properties();
                    systemPropertiesConf.load(new FileInputStream(systemPropertiesFile));
                    String keyStorePath = systemPropertiesConf.getProperty("javax.net.ssl.keyStore");
                    // The canonical form resolves ".." segments and symbolic links, so a path that
                    // only appears to sit under the root, such as root/../other/x.keystore, is
                    // treated as outside it.
                    String canonicalPath = (new File(keyStorePath)).getCanonicalPath();
                    // This is a plain string-prefix test on the two canonical paths.
                    if(!canonicalPath.startsWith(new File(PureUtils.rootDir).getCanonicalPath())) {
                        File destFile = new File(FileConstants.CONF_ACTUALDIR+"itom.keystore");
                        FileUtils.copyFile(new File(canonicalPath), destFile);
                        LOGGER.log(Level.INFO,"KeystoreFilePathChanges :: Copied keystore file "+ canonicalPath +" to "+destFile.getCanonicalPath());
                        // The new relative value names the same file the copy above wrote into the
                        // conf directory.
                        systemPropertiesConf.setProperty("javax.net.ssl.keyStore","conf/itom.keystore");
                        // Properties.store rewrites the whole file, so the original comments and
                        // key order are not kept.
                        systemPropertiesConf.store(new FileOutputStream(systemPropertiesFile),null);
                        LOGGER.log(Level.INFO,"KeystoreFilePathChanges :: Changed 'javax.net.ssl.keyStore' property in system_properties.conf");
                        // Reached only after the property has been rewritten. This call handles
                        // its own exceptions, so they never change this method's return value.
                        updateKeystorePathInServerXML();
                    }
                }
            } catch(Exception ex){
                LOGGER.log(Level.SEVERE, "KeystoreFilePathChanges :: Exception while copying external keystore file into OpManager conf directory",ex);
                return false;
            }
        }
        return true;
    }

    public boolean isNodeUpdated() {
        return true;
    }

    /**
     *  Points the keystore file and password attributes of the SSL connector in server.xml to the
     *  javax.net.ssl system properties, either on its SSLHostConfig Certificate or on the Connector itself.
     */
    private void updateKeystorePathInServerXML() {
        try {
            LOGGER.log(Level.INFO,"KeystoreFilePathChanges :: update server.xml entered");
            String serverXmlPath = FileConstants.SERVER_XML;

            Document serverXmlDocument = XmlUtil.getSafeDocumentBuilder().parse(serverXmlPath);
            XPath xpath = XPathFactory.newInstance().newXPath();
            // The SSLHostConfig/Certificate layout is tried first. Only the first matching node is
            // changed.
            XPathExpression expr = xpath.compile("//Connector[@SSLEnabled = 'true']/SSLHostConfig/Certificate");
            NodeList nl = (NodeList) expr.evaluate(serverXmlDocument, XPathConstants.NODESET);
            Node targetItem = nl.item(0);
            if (targetItem != null) {
                ((Element) targetItem).setAttribute("certificateKeystoreFile", "${javax.net.ssl.keyStore}");
                ((Element) targetItem).setAttribute("certificateKeystorePassword", "${javax.net.ssl.keyStorePassword}");
            }else{
                // Fallback for a Connector without that child element, which uses the keystoreFile
                // and keystorePass attribute names on the Connector itself.
                expr = xpath.compile("//Connector[@SSLEnabled = 'true']");
                nl = (NodeList) expr.evaluate(serverXmlDocument, XPathConstants.NODESET);
                targetItem = nl.item(0);
                ((Element) targetItem).setAttribute("keystoreFile", "${javax.net.ssl.keyStore}");
                ((Element) targetItem).setAttribute("keystorePass", "${javax.net.ssl.keyStorePassword}");
            }
            // Marking the document standalone stops the transformer from writing standalone="no"
            // into the rewritten XML declaration.
            serverXmlDocument.setXmlStandalone(true);
            Transformer xformer = TransformerFactory.newInstance().newTransformer();
            // Overwrites server.xml in place with the edited DOM.
            xformer.transform(new DOMSource(serverXmlDocument), new StreamResult(new File(serverXmlPath)));
            // The backup below is taken after the write, so files_backup receives the edited
            // server.xml rather than the one that was read.
            LOGGER.log(Level.INFO,"KeystoreFilePathChanges :: Modified CertificateKeystore attributes in server.xml");

            // Server xml backup
            FileUtils.copyFile(new File(serverXmlPath), new File(PureUtils.rootDir + "files_backup" + File.separator + "server.xml"));
            LOGGER.log(Level.INFO,"KeystoreFilePathChanges :: server.xml backup has been taken");

        } catch(Exception ex){
            // Errors are swallowed here, so updateChanges still returns true even when server.xml
            // was left unchanged.
            LOGGER.log(Level.SEVERE, "KeystoreFilePathChanges :: Exception while updating keystore path and password in server.xml",ex);
        }
    }//end of updateKeystorePathInServerXML


}
