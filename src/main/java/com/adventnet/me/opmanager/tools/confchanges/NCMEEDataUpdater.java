/*
 * Acts as an upgrade step that trims the NCM conf-files.xml. When the server role is 2 and the
 * central base build and product type allow it, each ConfFile url listed in
 * NCMEEConfFileChanges.xml removes the first matching ConfFile entry from conf-files.xml, and the
 * result is written back over that file. updateChanges must parse both files into the static root
 * fields before parseXML reads them. revertChanges does nothing, and isNodeUpdated always reports
 * true.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.nms.tools.confchanges.AbstractConfChanges;
import com.adventnet.nms.tools.confchanges.ConfNode;
import com.adventnet.nms.tools.confchanges.ConfUpgradeException;
import com.adventnet.nms.tools.confchanges.XMLUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

import java.io.File;
import java.sql.ResultSet;
import java.sql.Statement;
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

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NCMEEDataUpdater extends AbstractConfChanges {
	
	private static final Logger LOGGER = Logger.getLogger(NCMEEDataUpdater.class.getName());
	/**
	 * Static, so these roots are shared by all instances; they are set in updateChanges and read
	 * only by parseXML.
	 */
	private static Element element;
	private static Element destElement;
	String rootDir;
	String srcXMLPath;
	String destXMLPath;
	private Integer baseBuildNumber=null;
	/**
	 * Caches the build version from the database; -1 means it could not be read.
	 */
	private Integer currentBuildNumber=null;

	@Override
	public boolean updateChanges(ConfNode node, File productConfHome, File productHome, File backupDir) throws ConfUpgradeException {
		// Any role other than 2 returns true, counted as success with no file changes.
		if(NmsUtil.getServerRole()!=2){
				LOGGER.log(Level.INFO,"Returning from NCMEEDataUpdater without performing any action since installed product in not NCM Probe");
				return true;
		}
	
		// The base build comes from the CENTRAL_BASE_BUILD_NO client property, falling back to the
		// startup properties when the row or value is missing.
		Criteria cri = new Criteria(new Column("NCMClientProps","PROPERTYNAME"),"CENTRAL_BASE_BUILD_NO",QueryConstants.EQUAL);
		String baseBuild=null;
		try {
			DataObject dObj = DataAccess.get("NCMClientProps",cri);
			baseBuild=(String)(dObj.isEmpty()? null : dObj.getFirstRow("NCMClientProps").get("PROPERTYVALUE"));
			if(baseBuild==null){
				try{
					baseBuild=com.adventnet.ncm.ncmee.NCMEEUtil.getInstance().getBaseBuildNumberFromStartupProp();
				}catch(Exception e){e.printStackTrace();}
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		LOGGER.log(Level.INFO,"Base Build No. : "+baseBuild);
		try{
			// On a null or non-numeric base build, product types other than NCMEE, OPMMSP and RMM
			// stop here, while those three go on with baseBuildNumber still null.
			baseBuildNumber = Integer.parseInt(baseBuild);
		}catch(Exception e){
			if(!(System.getProperty("proType").equals("NCMEE") || System.getProperty("proType").equals("OPMMSP") || System.getProperty("proType").equals("RMM")) ){
				LOGGER.log(Level.INFO,"Return as Base Build No. is not valid");
				return true;
			}
		}
			
		// For those three product types the check short-circuits before the null base build is
		// unboxed; others need at least 125311, so 125300 returns without changes.
		if(!(System.getProperty("proType").equals("NCMEE") || System.getProperty("proType").equals("OPMMSP") || System.getProperty("proType").equals("RMM")) && baseBuildNumber < 125311){
			LOGGER.log(Level.INFO,"Return as Base Build No. is less than the valid value");
			return true;
		}

		rootDir = System.getProperty("user.dir");
	
	    if (productHome != null) {
	    	rootDir = productHome.getAbsolutePath();
	    }

	    srcXMLPath = rootDir + File.separator + "conf" + File.separator + "ncm" + File.separator + "NCMEEConfFileChanges.xml";
	    destXMLPath = rootDir + File.separator + "conf" + File.separator + "ncm" + File.separator + "conf-files.xml";
		
		try {
			Document doc = XMLUtil.parse(new File(srcXMLPath));
			doc.getDocumentElement().normalize();
			element = doc.getDocumentElement();
			// doc now holds the destination tree, so the transform below writes the trimmed
			// conf-files.xml and not the source file.
			doc = XMLUtil.parse(new File(destXMLPath));
			doc.getDocumentElement().normalize();
			destElement = doc.getDocumentElement();
			parseXML();
	
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			DOMSource source = new DOMSource(doc);
			StreamResult result = new StreamResult(destXMLPath);
			transformer.transform(source, result);
			return true;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Exception occurred while doing NCMEEConfFile Changes ::: ", e);
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * For each source ConfFile, finds destination children whose url contains the source url and
	 * removes only the first match.
	 */
	private void parseXML() throws Exception {

		LOGGER.log(Level.INFO,"Entered into parseXML() ::: NCMEEConfFileChanges");
		NodeList dataRemList = element.getElementsByTagName("ConfFile");
		if (dataRemList == null) {
			return;
		}
		XPathFactory xpathFactory = XPathFactory.newInstance();
		XPath xpath = xpathFactory.newXPath();
		for (int i = 0; i < dataRemList.getLength(); i++) {
			Node e = dataRemList.item(i);
			String url = e.getAttributes().getNamedItem("url").getTextContent();
			// The default device group and Cisco IOS policy entries are kept unless proType is
			// NCMEE, or OPMMSP with database build 125565 or higher; the database is queried only
			// for OPMMSP.
			if((!System.getProperty("proType").equals("NCMEE")) && !(System.getProperty("proType").equals("OPMMSP") && getBuildVersionFromDB()>=125565) && ("ncmclient/devicegroup/default_devicegroup.xml".equalsIgnoreCase(url) || "devicemgmt/compliance/CiscoIOSPolicy.xml".equalsIgnoreCase(url))){
				LOGGER.log(Level.INFO, "Skipping files for OPM setup");
			}
			else if (e.getNodeName().equals("ConfFile")) 
			{
				// Matches by contains, so a source url "a/b.xml" also matches a destination url
				// "x/a/b.xml"; the path is relative to destElement, so only its direct ConfFile
				// children are searched.
				String xpathExpression = "ConfFile[contains(@url,'"+url+"')]";
				XPathExpression expr = xpath.compile(xpathExpression);
				NodeList nodes = (NodeList) expr.evaluate(destElement, XPathConstants.NODESET);
				if (nodes.getLength() > 0) {
					destElement.removeChild(nodes.item(0));
				}
				
			}
			
		}
		LOGGER.log(Level.INFO,"Process inside the NCMEEConfFileChanges has been completed successfully");
	}

	@Override
	public void revertChanges(ConfNode node, File productConfHome, File productHome, File backupDir) throws ConfUpgradeException {}

	@Override
	public boolean isNodeUpdated() {
		return true;
	}
	
	/**
	 * Reads the version once and caches it; no row, a null value, a non-numeric value or a
	 * database error all cache -1, which fails the 125565 check in parseXML.
	 */
	private int getBuildVersionFromDB() {
        if (currentBuildNumber != null) {
            return currentBuildNumber;
        }
        String query = "SELECT CURRENT_BUILD_VERSION FROM BuildDetails";
        try (Statement stmt = ConnectionPool.getInstance().getConnection().createStatement();
                ResultSet rs = stmt.executeQuery(query);) {
            if (rs.next()) {
                String currentBuildVersion = rs.getString(1);
                if (currentBuildVersion != null) {
                    try {
                        LOGGER.log(Level.SEVERE, "CurrentBuildVersion :: " + currentBuildVersion);
                        currentBuildNumber = Integer.parseInt(currentBuildVersion);
                        return currentBuildNumber;
                    } catch (Exception ex) {
                        // unparsable build version falls back to -1 below
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        currentBuildNumber = -1;
        return currentBuildNumber;
    }

}
