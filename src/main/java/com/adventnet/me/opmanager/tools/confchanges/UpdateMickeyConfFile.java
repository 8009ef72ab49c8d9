package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.nms.tools.confchanges.AbstractConfChanges;
import com.adventnet.nms.tools.confchanges.ConfNode;
import com.adventnet.nms.tools.confchanges.ConfUpdateNode;
import com.adventnet.nms.tools.confchanges.ConfUpgradeException;
import com.adventnet.nms.tools.confchanges.Property;
import com.adventnet.nms.tools.confchanges.PropertySet;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UpdateMickeyConfFile extends AbstractConfChanges
{
    /**
     * Set afresh by each updateChanges or revertChanges call and read by the private helpers,
     * which edit this document in place until it is serialized.
     */
    Document doc=null;
	Element rootElem = null;
    /**
     * Names the JDK's built-in XSLTC transformer factory, so the output does not depend on
     * whichever TransformerFactory implementation the classpath would otherwise select.
     */
    private static final String TRANSFORMER_FACTORY_CLASS = "com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl";


    /**
     * Returns true only when parsing, every insertion and the final write all finish; any
     * exception is printed and gives false. An insertion failure inside updateMickeyConfFile is
     * caught there, so it does not make this method return false.
     */
    public boolean updateChanges(ConfNode node, File productConfHome, File productHome, File backupDir) throws ConfUpgradeException
    {
        FileOutputStream fos = null;
        try
        {
            Vector updateNodes = node.getAllUpdateNodes();
            doc = (DocumentBuilderFactory.newInstance()).newDocumentBuilder().parse(FileConstants.CONF_FILES_XML);
            rootElem = doc.getDocumentElement();
            for(int i = 0; i < updateNodes.size(); i++)
            {
                ConfUpdateNode cun = (ConfUpdateNode)updateNodes.get(i);
                Vector propertySets = cun.getAllPropertySet();
                for(int j = 0; j < propertySets.size(); j++)
                {
                    PropertySet propertySet = (PropertySet)propertySets.get(j);					
					Vector prop = propertySet.getAllProperties();
                    for(int k = 0; k < prop.size(); k++)
                    {
                        Property p = (Property)prop.get(k);
                        String fileName = (String)p.getAttributeList().get("file");
						// Properties without a file attribute carry nothing to register and are
						// passed over.
						if(fileName == null || fileName.equals(""))
						{
							continue;
						}
						String applyOnlyOn = (String)p.getAttributeList().get("applyOnlyOn");
                        updateMickeyConfFile(fileName,applyOnlyOn);
                    }
                }
            }
			// The document is written back only after every property has been applied, so the file
			// is rewritten once per call.
			Source src = new DOMSource(rootElem); 
			fos = new FileOutputStream(new File(FileConstants.CONF_FILES_XML));
			Result dest = new StreamResult(fos);
			// A Transformer with no stylesheet copies the DOM unchanged to the stream. Passing a
			// null class loader to newInstance makes it use the context class loader.
			Transformer xformer = TransformerFactory.newInstance(TRANSFORMER_FACTORY_CLASS,null).newTransformer();
			xformer.transform(src, dest);
			return true;
		}
        catch(Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
		finally
		{
			if(fos != null)
			{
				try
				{
					fos.close();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
    }

    /**
     * Mirrors updateChanges but removes matching entries. It has no return value, so a failure
     * shows only as a printed stack trace.
     */
    public void revertChanges(ConfNode node, File productConfHome, File productHome, File backupDir) throws ConfUpgradeException
    {
        FileOutputStream fos = null;
        try
        {
            Vector updateNodes = node.getAllUpdateNodes();
            doc = (DocumentBuilderFactory.newInstance()).newDocumentBuilder().parse(NmsUtil.AIM_ROOT+File.separator+"conf"+File.separator+"OpManager"+File.separator+"conf-files.xml");
            rootElem = doc.getDocumentElement();
            for(int i = 0; i < updateNodes.size(); i++)
            {
                ConfUpdateNode cun = (ConfUpdateNode)updateNodes.get(i);
                Vector propertySets = cun.getAllPropertySet();
                for(int j = 0; j < propertySets.size(); j++)
                {
                    PropertySet propertySet = (PropertySet)propertySets.get(j);
					Vector prop = propertySet.getAllProperties();
                    for(int k = 0; k < prop.size(); k++)
                    {
                        Property p = (Property)prop.get(k);
                        String fileName = (String)p.getAttributeList().get("file");
						if(fileName == null || fileName.equals(""))
						{
							continue;
						}
						String applyOnlyOn = (String)p.getAttributeList().get("applyOnlyOn");
                        removeMickeyConfFile(fileName,applyOnlyOn);
                    }
                }
            }
			Source src = new DOMSource(rootElem); 
			fos = new FileOutputStream(new File(NmsUtil.AIM_ROOT+File.separator+"conf"+ File.separator+"OpManager"+File.separator+"conf-files.xml"));
			Result dest = new StreamResult(fos);
			Transformer xformer = TransformerFactory.newInstance(TRANSFORMER_FACTORY_CLASS,null).newTransformer();
			xformer.transform(src, dest);
		}
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
		finally
		{
			if(fos != null)
			{
				try
				{
					fos.close();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
    }
    /**
     * Always reports the node as updated, whatever the outcome of updateChanges.
     */
    public boolean isNodeUpdated()
    {
        return true;
    }

    /**
     * Gating: when empowernobackup.txt exists in the working directory, properties marked "PPM"
     * are skipped. When it is absent, properties marked "BUILD" are skipped. Any other value,
     * including null, is always processed.
     */
    private void removeMickeyConfFile(String fileName, String applyOnlyOn)
	{
		// If file not exists - we are in PPM
		if(new File(System.getProperty("user.dir")+File.separator+"empowernobackup.txt").exists())
		{
			if("PPM".equals(applyOnlyOn))
			{
				return;
			}
		}
		else if("BUILD".equals(applyOnlyOn))
		{
			return;
		}
        try
        {
            Element procElem = null;
            // getElementsByTagName matches ConfFile elements at any depth and returns a live list,
            // so removing an element changes the list while the loop walks it.
            NodeList childElementList = rootElem.getElementsByTagName("ConfFile");
            for(int j=0; j<childElementList.getLength(); j++)
            {
                Element confElm = (Element)childElementList.item(j);
                NamedNodeMap nodeMap = confElm.getAttributes();
                for(int i=0; i<nodeMap.getLength(); i++)
                {
                    Node node = nodeMap.item(i);
                    if(node.getNodeName().equals("url"))
                    {
                        // For example, fileName "a.xml" matches only url "do/a.xml". The break
                        // stops the attribute scan of this element once it has been removed.
                        if(node.getNodeValue().equals("do/"+fileName))
                        {
                            procElem = confElm;
                            rootElem.removeChild(procElem);
                            break;
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Same gating as removeMickeyConfFile, except that the marker file is looked for under
     * PureUtils.rootDir rather than the working directory.
     */
    private void updateMickeyConfFile(String fileName, String applyOnlyOn)
	{
		// If file not exists - we are in PPM
		if(new File(PureUtils.rootDir+File.separator+"empowernobackup.txt").exists())
		{
			if("PPM".equals(applyOnlyOn))
			{
				return;
			}
		}
		else if("BUILD".equals(applyOnlyOn))
		{
			return;
		}
        try
        {
            boolean isExists = false;
            // The element is built before the duplicate check but attached only if no match is
            // found, so repeated runs leave a single entry per url.
            Element procElem = doc.createElement("ConfFile");
            procElem.setAttribute("url","do/"+fileName);
            procElem.setAttribute("handlerclass","com.adventnet.persistence.xml.DataAccessPopulationHandler");
            NodeList childElementList = rootElem.getElementsByTagName("ConfFile");
            for(int j=0; j<childElementList.getLength(); j++)
            {
                Element confElm = (Element)childElementList.item(j);
                NamedNodeMap nodeMap = confElm.getAttributes();
                for(int i=0; i<nodeMap.getLength(); i++)
                {
                    Node node = nodeMap.item(i);
                    if(node.getNodeName().equals("url"))
                    {
                        if(node.getNodeValue().equals("do/"+fileName))
                        {
                            isExists = true;
                            break;
                        }
                    }
                }
            }
            // A new entry is appended as the root's last child; its handlerclass attribute is
            // fixed for every entry.
            if(!isExists)
            {
                rootElem.appendChild(procElem);
            }
        }
        catch (Exception e)
        {
            System.err.println("Exception occured while inserting "+fileName+" entry in conf-files.xml ");
            e.printStackTrace();
        }
    }

}
