/*
 * Adds a network-configuration dashboard to the product database while a service pack is being
 * applied. ppmChangesForFirmwareVul stores the patch and product directories, then always copies
 * and parses the dynamic-value-handler file. It then queries the Dashboard table, and only when no
 * matching dashboard exists does it copy the dashboard XML into the product, register it in the
 * conf-files list and populate it. A single shared instance is used, and its directory fields are
 * set per call.
 */
package com.adventnet.me.opmanager.operations.server;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.opmanager.operations.util.OpmPostInvocationUtil;
import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.persistence.xml.DynamicValueHandlerRepositry;
import com.manageengine.opmanager.server.util.DBConfPopulator;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class NCMPatchChangesForPreProcessor {

	private static NCMPatchChangesForPreProcessor ncmPatchChangesForPreProcessor = null;
	private static final Logger LOGGER = Logger.getLogger(NCMPatchChangesForPreProcessor.class.getName());
	private String patchDir = null;
	private String productHome = null;

	/**
	 * Lazy singleton: the unsynchronised first check avoids locking once the instance exists, and
	 * the second check inside the lock stops two threads from each creating one.
	 */
	public static NCMPatchChangesForPreProcessor getInstance()
	{
		if(ncmPatchChangesForPreProcessor!=null)
		{
			return ncmPatchChangesForPreProcessor;
		}

		synchronized(NCMPatchChangesForPreProcessor.class)
		{
			if(ncmPatchChangesForPreProcessor == null)
			{
				ncmPatchChangesForPreProcessor = new NCMPatchChangesForPreProcessor();
			}
		}
		return ncmPatchChangesForPreProcessor;
	}

	/**
	 * The directories are stored in fields because the private helpers read them, so those helpers
	 * are only valid after this assignment; patchDir is joined to "PreInstall" with no separator
	 * and must already end with one.
	 */
	public void ppmChangesForFirmwareVul(String patchDir, String productHome)
	{
		this.patchDir = patchDir;
		this.productHome = productHome;
		LOGGER.severe("#################### Enter into :: ppmChangesForFirmwareVul ::");
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {	
			// Runs before the database query and regardless of its outcome.
			populateDynamicValueHandlerFile();
			con = RelationalAPI.getInstance().getConnection();
			// A LIKE with wildcards on both sides, so any dashboard name containing that key
			// counts as already present.
			String query = "Select * from Dashboard where DASHBOARDNAME like '%dashboard.name.nwconfigee%'";//No I18N
			stmt = con.prepareStatement(query);
			rs = stmt.executeQuery();
			boolean isDashboardAvailable = false;
			if(rs.next()){
				LOGGER.severe("#################### rs.next()");
				isDashboardAvailable = true;
			}
			LOGGER.severe("#################### isDashboardAvailable ::: "+isDashboardAvailable);
			try {
				// The inner try keeps population errors apart from query errors. If appending to
				// conf-files.xml throws, the DBConfPopulator step is skipped.
				if (!isDashboardAvailable) 
				{
					copyXmlFileFromPPMtoProduct();		
					appendNcmEeDashboardXMLFilePath();
					DBConfPopulator confPopulator = new DBConfPopulator();
					confPopulator.populate("do/NCMEEDashboard.xml");//No I18N

				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "#################### Exception in population",e);//No I18N
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "#################### Exception rs.next()",e);//No I18N
		}
		finally{
			// Each resource is closed in its own try, so a failure closing one does not prevent
			// closing the others; those failures are ignored.
			try{
				if(rs != null){
					rs.close();
				}
			} catch(Exception e){}
			
			try{
				if(stmt != null){
					stmt.close();
				}
			} catch(Exception e){}
			
			try{
				if(con != null){
					con.close();
				}
			} catch(Exception e){}			
		}
	}

	private void populateDynamicValueHandlerFile() {
		String ppmSource = patchDir+"PreInstall"+File.separator+"conf"+File.separator+"OpManager"+File.separator+"dynamic-value-handlers.xml"; //NO I18N
		String productDest = productHome+File.separator+"conf"+File.separator+"OpManager"+File.separator+"dynamic-value-handlers.xml";//NO I18N
		// The final true is passed to copyFile; only a true result is logged, and a failed copy
		// does not stop the parse below.
		if(OpmPostInvocationUtil.getInstance().copyFile(ppmSource, productDest, true)) {
			LOGGER.log(Level.SEVERE, "#################### dynamic-value-handlers.xml File copied Successfully");
		}

		// The file parsed is resolved from the server.dir system property, not from productHome,
		// and parsing is skipped when it does not exist there.
		Path dvhPath = Paths.get(System.getProperty("server.dir"), "conf", "OpManager", "dynamic-value-handlers.xml");// No I18N
		if(dvhPath.toFile().exists()) {
			DynamicValueHandlerRepositry dvhrep = new DynamicValueHandlerRepositry();
			try {
				dvhrep.parse(dvhPath.toUri().toURL());
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "#################### Exception in populating dynamic-value-handlers.xml");
				e.printStackTrace();
			}
		}
	}

	private void copyXmlFileFromPPMtoProduct() {
		String ncmeeSource = patchDir + "PreInstall" + File.separator + "conf" + File.separator + "OpManager"+ File.separator + "do" + File.separator + "NCMEEDashboard.xml"; // no i18n
		String ncmeeDest = productHome + File.separator + "conf" + File.separator + "OpManager" + File.separator + "do"+ File.separator + "NCMEEDashboard.xml"; // no i18n

		if (OpmPostInvocationUtil.getInstance().copyFile(ncmeeSource, ncmeeDest, true)) {
			LOGGER.log(Level.SEVERE,"#################### NCMEEDashboard.xml File copied Successfully");		
		}
	}

	/**
	 * Parses conf-files.xml, appends a ConfFile entry pointing at do/NCMEEDashboard.xml with the
	 * population handler, and writes the whole document back to the same file.
	 */
	private void appendNcmEeDashboardXMLFilePath()throws Exception
	{
		try{
			Document doc = XmlUtil.createDocument(FileConstants.CONF_FILES_XML);
			Element rootElem = doc.getDocumentElement();
			Element procElem = doc.createElement("ConfFile");// No I18N
			procElem.setAttribute("handlerclass","com.adventnet.persistence.xml.DataAccessPopulationHandler");// No I18N
			procElem.setAttribute("url","do/NCMEEDashboard.xml");// No I18N
			rootElem.appendChild(procElem);
			// Only the root element is serialised, with a default Transformer, so the file is
			// rewritten from the in-memory DOM.
			Source src= new DOMSource(rootElem);
			Result dest= new StreamResult(new File(FileConstants.CONF_FILES_XML));
			Transformer transform = TransformerFactory.newInstance().newTransformer();
			transform.transform(src, dest);
		}catch(Exception e){
			LOGGER.log(Level.SEVERE,"Cannot append NCM EE xml entry to conf-files.xml "+e); //No I18N
			e.printStackTrace();
			// Rethrown after logging so the caller's inner catch sees the failure and skips
			// population.
			throw e;
		}
	}
}
