/*
 * Builds one merged XML file from several change files so they can be reverted in a single pass.
 * Each named file under the conf directory is parsed, and the children of its root are copied in
 * list order under a new configuration_changes root. The result is written to TempConfFile.xml in
 * the conf directory.
 */
package com.adventnet.me.opmanager.operations.server;

import com.adventnet.nms.util.FileConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CreateTempConfFileToRevert
{
    /**
     * On success, returns the fixed name TempConfFile.xml, so each call overwrites the previous
     * merge; on any failure, returns null. For example, a file that can't be parsed makes
     * getRootElement return null, the getChildNodes call then throws, and null comes back.
     */
    public String getTempConfFileName(List confList)
    {
        String fileName="TempConfFile.xml";
        File tempConfFile=new File(FileConstants.CONF_DIR+fileName);
        FileOutputStream fos=null;
        try{
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
        Document input = docBuilder.newDocument();
        Element newFileRootElement = input.createElement("configuration_changes");

        Iterator ite=confList.iterator();
        while(ite.hasNext())
        {
          String confFileName=(String)ite.next();
          // Every child node is copied, including whitespace text. Calling importNode with deep
          // set to true brings each node's whole subtree into the new document.
          NodeList childNodes = getRootElement(confFileName).getChildNodes();
          for(int i=0;i<childNodes.getLength();i++)
          {
            Node childNode=childNodes.item(i);
            Node toImport = input.importNode(childNode, true);
            newFileRootElement.appendChild(toImport);
         }
        }
        Source src = new DOMSource(newFileRootElement);
        fos=new FileOutputStream(tempConfFile.toString());
        Result dest = new StreamResult(fos);
        Transformer aTransformer = TransformerFactory.newInstance().newTransformer();
        aTransformer.transform(src, dest);
        }catch(Exception ex)
        {
            System.err.println("Problem in creating TempConfFile.xml ===>"+ex.getMessage());
            ex.printStackTrace();
            fileName=null;
        }finally{
           try{
            // The stream is closed whether or not writing succeeded, and errors from closing are
            // only printed.
            if(fos!=null) fos.close();
            }catch(Exception ex){
                ex.printStackTrace();
            }
           return fileName;
        }
    }
    /**
     * Returns the root of the named file under the conf directory, or null if the file can't be
     * parsed.
     */
    private  Element getRootElement(String confFileName) {
        Element element=null;
		try {
			String xmlFileName = FileConstants.CONF_DIR+confFileName;
			File xmlFile = new File(xmlFileName);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
                        Document root = builder.parse(xmlFile);
                        element = root.getDocumentElement();

		} catch (Exception ex) {

			ex.printStackTrace();
		}
		return element;
	}
}
