package com.adventnet.nms.tools.confchanges;

import com.adventnet.nms.util.PureUtils;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class applies the update_node changes listed in the ConfFileChanges.xml to the XML configuration files.
 * Before a file is changed, a copy of it is kept in the backup dir.
 */

public class XMLConfChangesUtil extends AbstractConfChanges{
    
    private static final Logger LOGGER = Logger.getLogger(XMLConfChangesUtil.class.getName());

    @Override
    public boolean isNodeUpdated()
    {
        return true;
    }
  
    @Override
    public boolean updateChanges(ConfNode confNode,File productConfHome,File productHome, File backupDir)throws ConfUpgradeException
    {
    	/*
	 * If a file named empowernobackup.txt is present in PureUtils.rootDir, no changes
	 * are made and no backup is taken.
	 */
	if (new File(PureUtils.rootDir + "empowernobackup.txt").exists()) {
	    return true;
	}
        Document doc;
        String destinationFile = "";
        boolean backupTaken = false;
        try{
	    String fileName = confNode.getName();
	    String path = confNode.getAttribute("path");
	    String absoluteFileName = productConfHome.getAbsolutePath()+File.separator+path+File.separator+fileName;
	    File absoluteFile = new File(absoluteFileName);
            // The canonical path is what the existence check reports and what is parsed and saved
            // below.
            absoluteFileName = absoluteFile.getCanonicalPath();
	    
	    if(!absoluteFile.exists())
            {
                LOGGER.log(Level.INFO,"The file "+absoluteFileName+"  does not exist");
                return false;
            }
		 
            //In backup dir for each file of conf_files.xml, sub folders has to be created
            StringTokenizer stok = new StringTokenizer(path,"/");
            // The path attribute is split on "/" only. Each part becomes one directory level under
            // backupDir, created one mkdir at a time because mkdir makes a single level. With no
            // parts, the backup lands directly in backupDir.
            int numTok = stok.countTokens();
            File newFile = backupDir;
            String absolutePath = backupDir.getCanonicalPath();
            for(int i=0;i<numTok;i++)
            {
                String tok = stok.nextToken();
                absolutePath = absolutePath+File.separator+tok;
                newFile = new File(absolutePath);
                if(!newFile.exists())
                {
                    newFile.mkdir();
                }
            }
			
            String sourceFile = productConfHome.getCanonicalPath()+File.separator+path+File.separator+fileName;
            destinationFile = newFile.getAbsolutePath()+File.separator+fileName;
	    sourceFile = new File(sourceFile).getCanonicalPath();
            destinationFile = new File(destinationFile).getCanonicalPath();
            //copies file from current file at productConfHome dir to backup dir only if file doesn't exist in backup dir
	    if(!new File(destinationFile).exists())
            {
                ConfUtils.copyFile(sourceFile,destinationFile);
                backupTaken = true;
            }
	    doc = loadFile(absoluteFileName);
            Element confFileElement = confNode.getNode();
            
            
            String osName= System.getProperty("os.name");
            
        	// Only direct update_node children are collected. They are applied in document order
        	// to the same in-memory document, which is written once after all of them are done.
        	Vector vec = getAllUpdateElements(confFileElement);
        	int vecLen = vec.size();
        	for(int i=0; i<vecLen; i++)
        	{
        		Node n = (Node)vec.elementAt(i);
                if((n.getNodeType() != Node.ELEMENT_NODE) )
                    continue; 
                Element elmt = (Element)n;
                String action = elmt.getAttribute("name");
                if (!(n.getNodeName().equalsIgnoreCase("update_node")))
                    continue;
                if(action == null)
                    continue;
            	// An absent or blank os attribute matches every platform.
            	if(!doesOSMatch(osName,elmt.getAttribute("os")))
            	    continue;
            	// Any other action value is skipped without a log entry.
            	if( ( !(action.equalsIgnoreCase("add")))&&( !(action.equalsIgnoreCase("remove")))&&( !(action.equalsIgnoreCase("removeByCondition")))&&( !(action.equalsIgnoreCase("insert")))&&( !(action.equalsIgnoreCase("modify")))  ) //if the action is not in (add remove removeByCondition insert modify) dont do anything
                    continue;
            	
            	// action is lowercased here because processNode and handleSubElements compare the
            	// operation with equals against lowercase literals such as "removebycondition".
            	doc= processNode(doc,getElementArr(elmt),action.toLowerCase());
                // A null document means an element did not name the root element. Nothing is
                // saved, so changes from earlier update_node elements of this file are discarded,
                // while a backup made above stays in place.
                if(doc == null)
                    return false;
        	}
        	
                if(doc != null)
                {
		    XMLUtil.saveFile(absoluteFileName,doc);
                }
                return true;
            }
	    catch(Exception e){
                // Only a backup made by this call is removed on failure. A copy left by an earlier
                // run is kept and still holds the state from before that run.
                File destFile = new File(destinationFile);
               	if(backupTaken && destFile.exists())
                    destFile.delete();
                e.printStackTrace();
		// Only the message is carried into the new exception; the stack trace is printed above.
		throw new ConfUpgradeException(e.getMessage());
	    }
    }
    
    /**
     * This is a case-insensitive substring test after trimming. For example, os="win" matches an
     * os.name of "Windows Server" but not "Linux".
     */
    private boolean doesOSMatch(String osName,String elt)
	{
    	if((elt==null)||((elt=elt.trim()).equals("")) ) 
    		return true;
    	else
    		return (osName.trim().toLowerCase().indexOf(elt.toLowerCase()) != -1);
    	}
    
    /**
     * Counts every child that is not a comment, including whitespace text nodes.
     */
    private int getActualLength(NodeList nl, Element root)
    {
        int len = nl.getLength();
        int actualLen = 0;
        for(int k=0; k<len; k++)
        {
            Node n = nl.item(k);
            if(n.getNodeType() == Node.COMMENT_NODE)
                continue;
            actualLen++;
        }
        return actualLen;
    }
    
    /*
     * This method finds the node matching the given update element and applies the changes to it.
     * @param Document rootDoc, the XML document into which new nodes are imported
     * @param NodeList nl, the NodeList of the new updated elements either new Node or modified attributes or added or modified node...
     * @param NodeList root, the root of the child Nodes where changes to be made
     * @param operation, the operation that shd be performed
     * @Returns void
     */
    private void handleSubElements(Document rootDoc, NodeList nl, NodeList root, String operation)throws Exception
    {
        int len = nl.getLength();
        for(int i=0; i<len; i++)
        {
            Node nd = nl.item(i);
            if((nd.getNodeType() != Node.ELEMENT_NODE) )
                continue;
            Element node = (Element) nd;
            // property elements are match criteria for their parent, not nodes to change.
            if(node.getNodeName().equalsIgnoreCase("property"))
					continue;
            
            NodeList nList = node.getChildNodes();
            
            boolean isParent = isParentNode(nList);
            
            Hashtable ht = getMatchingProps(nList);
            
            
            
            // The node's name attribute is compared with the tag names of the children of root.
            // When exactly one child has that tag, that child is chosen and any match properties
            // are not consulted.
            boolean isUnique = isUniqueNode(root,node.getAttribute("name"));
            
            // With no match properties and no single child of that tag, the target cannot be
            // identified, so this element is skipped and the next sibling is tried.
            if( (ht.size() == 0) && (!isUnique) )
            {
                //you cannot get the matching node
                LOGGER.log(Level.INFO, " There is no unique property is specified to get the Node. So please specify the uniqye property ");
                continue;
            }
            
            Element matchedNode = null;
            if(isUnique)
            {
                if(uniqueNode == null)
                    throw new ConfUpgradeException("The node specified for modification is not unique ");
                else 
                    matchedNode = uniqueNode;
            }
            else
                matchedNode = getMatchedNode(ht,root);
            // A failed match ends the whole method, so sibling elements after this one in nl are
            // not processed either.
            if(matchedNode == null)
            {
                LOGGER.log(Level.INFO, "There is no such node exists as mentioned in the ConfFileChanges.xml ");
                return;
            }
            else {                
                if(isParent)
                {
                    //apply the property_sets of this node to the matched node
                    Node oldNode = null;
                    Node newNode = null;
                    int length = nList.getLength();
                    for(int l=0; l<length; l++)
                    {
                        Node n = nList.item(l);
                        if(n.getNodeType() != Node.ELEMENT_NODE)
                            continue;
                        String type = ((Element)n).getAttribute("name");
                        // For modify, property_sets that are neither attribute nor part of an
                        // oldNode/newNode pair fall through to the loop below, which acts only for
                        // add and remove.
                        if(operation.equals("modify"))
                        {
                            if(type.equalsIgnoreCase("attribute"))
                            {
                                //if attribute then modify it
                                NodeList list = n.getChildNodes();
                                int size = list.getLength();
                                for(int j=0; j<size; j++)
                                {
                                    String name = null;
                                    String value = null;
                                    Node child = list.item(j);
                                    if(child.getNodeType() == Node.ELEMENT_NODE)
                                    {
                                        String subset =  ((Element)child).getAttribute("subset");
                                        name = ((Element)child).getAttribute("name");
                                        // With subset="true", only the first occurrence of
                                        // existingValue inside the current attribute value is
                                        // replaced. Otherwise the whole value is taken from the
                                        // value attribute.
                                        if(subset != null && subset.equalsIgnoreCase("true") )
                                        {// for modifying the subset of those strings...
                                            String existingVal = ((Element)child).getAttribute("existingValue");
                                            String newVal = ((Element)child).getAttribute("newValue");
                                            String actualVal = matchedNode.getAttribute(name);
                                            value = findAndReplace(actualVal, existingVal, newVal);
                                        }
                                        else
                                             value = ((Element)child).getAttribute("value");
                                        matchedNode = (Element)XMLUtil.modifyAttribute(matchedNode,name,value);
                                    }
                                    
                                    
                                }
                            }
                            else
                            {
                                if(n.getNodeName().equalsIgnoreCase("property_set"))
                                {
                                    // oldNode and newNode may appear in either order. The
                                    // replacement happens as soon as the second one of the pair is
                                    // seen.
                                    if( ((Element)n).getAttribute("name").equalsIgnoreCase("oldNode"))
                                    {
                                        oldNode = n;
                                        if(newNode != null)
                                        {
                                            // importNode copies newNode into the target document,
                                            // because DOM does not allow a node owned by the
                                            // change file's document to be inserted into another
                                            // document. After the replacement the method returns,
                                            // so property_sets after this pair are ignored.
                                            matchedNode = (Element)replaceSubNode(matchedNode,oldNode,rootDoc.importNode(newNode,true));
                                            return;
                                        }
                                    }
                                    if( ((Element)n).getAttribute("name").equalsIgnoreCase("newNode"))
                                    {
                                        newNode = n;
                                        if(oldNode != null)
                                        {
                                            matchedNode = (Element)replaceSubNode(matchedNode,oldNode,rootDoc.importNode(newNode,true));
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                        else if(operation.equals("insert"))
                        {
                            // insert works the same way with the pair previousNode and
                            // currentNode. The first element inside each one is handed to
                            // XMLUtil.insertNode.
                            if(n.getNodeName().equalsIgnoreCase("property_set"))
                            {
                                if( ((Element)n).getAttribute("name").equalsIgnoreCase("previousNode"))
                                {
                                    oldNode = n;
                                    if(newNode != null)
                                    {
                                            matchedNode = (Element)insertSubNode(matchedNode,oldNode,rootDoc.importNode(newNode,true));
                                            return;
                                    }
                                }
                                if( ((Element)n).getAttribute("name").equalsIgnoreCase("currentNode"))
                                {
                                    newNode = n;
                                    if(oldNode != null)
                                    {
                                            matchedNode = (Element)insertSubNode(matchedNode,oldNode,rootDoc.importNode(newNode,true));
                                            return;
                                    }
                                }
                            }
                        }
                        // This check is not chained with else, so it is reached after the modify
                        // and insert checks. Only property_sets named "node" take part.
                        if(operation.equals("removebycondition"))
                        {
                            if(!type.equals("node"))
                                continue;
                            NodeList critList = n.getChildNodes();
                            int size = critList.getLength();
                            for(int cr=0; cr<size; cr++)
                            {
                                Node critNode = critList.item(cr);
                                if(critNode.getNodeType() == Node.ELEMENT_NODE)
                                {
                                    // Each criterion element forms its own single-entry match
                                    // against the children of matchedNode. The first matching
                                    // child is removed, and the method returns after the first
                                    // criterion element whether or not a child matched.
                                    Hashtable criteria= new Hashtable();
                                    criteria.put(((Element)critNode).getAttribute("name"),((Element)critNode).getAttribute("value"));
                                    try{
                                    Element mNode = getMatchedNode(criteria,matchedNode.getChildNodes());
                                    if(mNode != null)
                                        matchedNode.removeChild(mNode);
                                    return;
                                    }catch(Exception prb){
                                        prb.printStackTrace();
                                    } 
                                }
                            }
                            
                        }
                        NodeList list = n.getChildNodes();
                        int size = list.getLength();
                        for(int j=0; j<size; j++)
                        {
                            Node child = list.item(j);
                            if(child.getNodeType() == Node.ELEMENT_NODE)
                            {
                                // For add with type attribute, each child's name/value pair
                                // becomes an attribute. Any other type imports the child and
                                // appends it.
                                if(operation.equals("add"))
                                {
                                    if(type.equalsIgnoreCase("attribute"))
                                    {
                                        //if attribute  then add it
                                        String name = ((Element)child).getAttribute("name");
                                        String value = ((Element)child).getAttribute("value");
                                        matchedNode = (Element)XMLUtil.addAttribute(matchedNode,name,value);
                                    }
                                    else
                                        matchedNode = (Element)XMLUtil.addChild(matchedNode,rootDoc.importNode(child,true));
                                }
                                if(operation.equals("remove"))
                                {
                                    if(type.equalsIgnoreCase("attribute"))
                                    {
                                        //remove attribute
                                        String name = ((Element)child).getAttribute("name");
                                        matchedNode = (Element)XMLUtil.removeAttribute(matchedNode,name);
                                    }
                                    else
                                        matchedNode = (Element)XMLUtil.removeChild(matchedNode,child);
                                }
                            }
                        }
                    }
                    // Returns after the first element whose target was found, so later elements of
                    // nl are not applied.
                    return;
                }
                // A node without parent=true only locates a target. Its own children are then
                // matched against the children of matchedNode, one level deeper per call.
                handleSubElements(rootDoc, node.getChildNodes(),matchedNode.getChildNodes(),operation);   
                return;
            }       
        }
    }
    
    /**
    * This method formes the hashtable with all the properties exists in the given nodeList
    * @param NodeList nl, the NodeList with all the properties
    * @Returns Hashtable consists of all the properties with name-value pair, except the "parent" property
    */
    private Hashtable getMatchingProps(NodeList nl)
    {
        Hashtable ht = new Hashtable();        
        int len = nl.getLength();
        for(int i=0; i<len; i++)
        {
            Node n = nl.item(i);
            if(n.getNodeType() != Node.ELEMENT_NODE)
                continue;
            Element e = (Element)n;
            if(!e.getNodeName().equalsIgnoreCase("Property"))
                continue;
            String key = e.getAttribute("name");
            if(key != null && key.equalsIgnoreCase("parent")) //paren property is for denoting that the node is having further properties, it is not used for searching purpose.
                continue;
            String val = e.getAttribute("value");
            ht.put(key,val);            
        }
        return ht;
    }
    
    /**
    * This method formes identifies and gets the node element which have the properties in the hashtable to satisfy the conditions.
    * The node which has all the nodes in ht (satisfying the conditions) is matched and is returned back
    * @param Hastable ht, consists of the criteria to select the appropriate node.
    * @param NodeList nl, the list of elments or the NodeList to be searched
    * @Returns Element matched node
    */
	
    private Element getMatchedNode(Hashtable ht,NodeList nl)
    {
        int size = ht.size();
        if(size == 0){
            LOGGER.log(Level.INFO,"There are no match criteria specified...  ");
            return null;
        }
        int len = nl.getLength();
        for(int i=0; i<len; i++)
        {
            Node nd = nl.item(i);
            if(nd.getNodeType() != Node.ELEMENT_NODE)
                continue;
            Element node = (Element) nd;
            Enumeration keys = ht.keys(); 
            int incr = 0;
	    while (keys.hasMoreElements()) { 
                 String key = (String)keys.nextElement(); 
                 String val = (String)ht.get(key);
                 if(node.getAttribute(key).equalsIgnoreCase(val))
                     incr++;
            }
            if((size != 0) && (size == incr) )
                return node;
        }
        return null;
    }
    
    /*
     * Collects the comment nodes of the list under a new property_set element and creates an element
     * for each property_set name. The result is not used.
     */
    private void formChildNodes(NodeList nl)
    {
        try{
            DocumentBuilderFactory fac = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = fac.newDocumentBuilder();
            Document xmlDoc = docBuilder.newDocument();
            Element root = xmlDoc.createElement("property_set");
            int len = nl.getLength();
            for(int i=0; i<len; i++)
            {
                Element n = (Element )nl.item(i);
                if(n.getNodeType()==Node.COMMENT_NODE)
                    root = (Element)XMLUtil.addChild(root,n);
                if(n.getNodeName().equalsIgnoreCase("property_set"))
                {
                    String name = n.getAttribute("name");
                    Element e = xmlDoc.createElement(name);
                }
            }
        }catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /*
     * This method returns true if any "property_set" node in the list has a child element
     * that is neither "property_set" nor "property"
     */
    private boolean noMorePropSet(NodeList nl)
    {
        int len = nl.getLength();
        for(int i=0; i<len; i++)
        {
            Node nd = nl.item(i);
            if(nd.getNodeType() != Node.ELEMENT_NODE)
                continue;
            Element e = (Element) nd;
            if(e.getNodeName().equalsIgnoreCase("property_set")) 
            {
                NodeList nList = e.getChildNodes();
                int size = nList.getLength();
                for(int j=0; j<size; j++)
                {
                    Node n = nList.item(j);
                    if(n.getNodeType() == Node.ELEMENT_NODE)
                    {
                        if((!n.getNodeName().equalsIgnoreCase("property_set")) && (!n.getNodeName().equalsIgnoreCase("property"))) 
                            return true;
                    }
                }
            }
        }
        return false;
    }
    	
	
    /**
    * This method processes the nodeArr with all the elments which has the new or modified ones (as mentioned in the ConfFileChanges.xml)
    * and the changes are performed on the root.
    * Each element's name must be the name of the root element of the document. If the element has a "parent" property
    * with value true, its property_set nodes are applied to the root element directly; otherwise its children are matched
    * against the children of the root element.
    *  
    * @param Document root,  root to be processed and changes to be made on to them
    * @param Element[] nodeArr,  holds the arrays of new or modified elments to be applied on the Document root
    * @param String operation, the operation that shd be performed
    * @Returns Document root, after all the changes applied on them, or null if an element does not match the root element
    */
    private Document processNode(Document root,Element[] nodeArr,String operation) throws Exception
    {
        
        Element rootElement = root.getDocumentElement();
        int arrLen = nodeArr.length;
        for(int i=0; i<arrLen; i++)
        {
            Element node = nodeArr[i];
            // This is an exact, case-sensitive comparison of the name attribute with the root tag.
            // One mismatch rejects the whole update_node.
            if(!node.getAttribute("name").equals(rootElement.getNodeName()))
            {
                LOGGER.log(Level.INFO, " The element passed into this method is not proper. Please correct the ConfFileChanges.xml file");
                return null;
            }
            NodeList nl = node.getChildNodes();
            //check if there is any parent property to denote that the changes apply to the root element itself
            boolean isParent = isParentNode(nl);
            // With parent=true the property_sets apply to the root element itself. The method
            // returns after this element, so the remaining elements of nodeArr are not applied.
            if(isParent)
            {
                int len1 = nl.getLength();
                Node oldNode = null;
                Node newNode = null;
                for(int l=0; l<len1; l++)
                {
                    Node nde = nl.item(l);
                    if(nde.getNodeType() != Node.ELEMENT_NODE)
                        continue;
                    String type = ((Element)nde).getAttribute("name");
                    if(operation.equals("modify"))
                    {
                        if(type.equalsIgnoreCase("attribute"))
                        {
                            //if attribute then modify it
                            NodeList list = nde.getChildNodes();
                            int size = list.getLength();
                            for(int j=0; j<size; j++)
                            {
                                String name = null;
                                String value = null;
                                Node child = list.item(j);
                                if(child.getNodeType() == Node.ELEMENT_NODE)
                                {
                                    String subset =  ((Element)child).getAttribute("subset");
                                    name = ((Element)child).getAttribute("name");
                                    if(subset != null && subset.equalsIgnoreCase("true") )
                                    {// for modifying the subset of those strings...
                                        String existingVal = ((Element)child).getAttribute("existingValue");
                                        String newVal = ((Element)child).getAttribute("newValue");
                                        String actualVal = rootElement.getAttribute(name);
                                        value = findAndReplace(actualVal, existingVal, newVal);
                                    }
                                    else
                                        value = ((Element)child).getAttribute("value");
                                    rootElement = (Element)XMLUtil.modifyAttribute(rootElement,name,value);
                                }
                            }
                        }
                        else
                        {
                            if(nde.getNodeName().equalsIgnoreCase("property_set"))
                            {
                                if( ((Element)nde).getAttribute("name").equalsIgnoreCase("oldNode"))
                                {
                                    oldNode = nde;
                                    if(newNode != null)
                                    {
                                            rootElement = (Element)replaceSubNode(rootElement,oldNode,root.importNode(newNode,true));
                                            return root;
                                    }
                                }
                                if( ((Element)nde).getAttribute("name").equalsIgnoreCase("newNode"))
                                {
                                    newNode = nde;
                                    if(oldNode != null)
                                    {
                                        rootElement = (Element)replaceSubNode(rootElement,oldNode,root.importNode(newNode,true));
                                        return root;
                                    }
                                }
                            }
                        }
                    }
                    if(operation.equals("insert"))
                    {
                        if(nde.getNodeName().equalsIgnoreCase("property_set"))
                        {
                            if( ((Element)nde).getAttribute("name").equalsIgnoreCase("previousNode"))
                            {
                                oldNode = nde;
                                if(newNode != null)
                                {
                                        rootElement = (Element)insertSubNode(rootElement,oldNode,root.importNode(newNode,true));
                                        return root;
                                }
                            }
                            if( ((Element)nde).getAttribute("name").equalsIgnoreCase("currentNode"))
                            {
                                newNode = nde;
                                if(oldNode != null)
                                {
                                        rootElement = (Element)insertSubNode(rootElement,oldNode,root.importNode(newNode,true));
                                        return root;
                                }
                            }
                        }
                    }
                    NodeList nList = nde.getChildNodes();
                    int size = nList.getLength();
                    for(int j=0; j<size; j++)
                    {
                        Node child = nList.item(j);
                        if(child.getNodeType() == Node.ELEMENT_NODE)
                        {
                            if(operation.equals("add"))
                            {
                                 if(type.equalsIgnoreCase("attribute"))
                                 {
                                       //if attbute  then add it
                                            String name = ((Element)child).getAttribute("name");
                                            String value = ((Element)child).getAttribute("value");
                                            rootElement = (Element)XMLUtil.addAttribute(rootElement,name,value);
                                 }
                                 else
                                     rootElement = (Element)XMLUtil.addChild(rootElement,root.importNode(child,true));
                             }
                             if(operation.equals("remove"))
                             {
                                if(type.equalsIgnoreCase("attribute"))
                                 {
                                        //remove attribute
                                        String name = ((Element)child).getAttribute("name");
                                        rootElement = (Element)XMLUtil.removeAttribute(rootElement,name);
                                 }
                                else
                                    rootElement = (Element)XMLUtil.removeChild(rootElement,child);
                             }
                        }
                    }
                }
                return root;
            }
            //there is no way for knowing whether it is removed or added or whatever so only the children can be done..                
            handleSubElements(root, nl, rootElement.getChildNodes(),operation);
        }
        
        return root;
    }
    
    /*
     * This method checks for the parent tag in the list and returns true in case of it is having one with value true else false
     * @Returns boolean based on the availability of the parent property
     */
    private boolean isParentNode(NodeList nl)
    {
        int len = nl.getLength();
        for(int i=0; i<len; i++)
        {
            Node n = nl.item(i);
            if(n.getNodeType() != Node.ELEMENT_NODE)
                continue;
            Element e = (Element)n;
            if(!e.getNodeName().equalsIgnoreCase("property"))
                continue;
            String parent = e.getAttribute("name");
            if(parent == null)
                continue;
            if(parent.equalsIgnoreCase("parent")) //paren property is for denoting that the node is having further properties, it is not used for searching purpose.
            {
                String val = e.getAttribute("value");
                if(val != null && val.equalsIgnoreCase("true") ) 
                    return true;
                else
                {
                    //if the existing value is false then return
                    return false;
                }
            }
        }
        return false;
    }
    
    /*
     * Common method for manipulating nodes that are to replaced or inserted
     * @Param Node root, the root element in which changes to be made
     * @Param Node oldNode, node that needs to be replaced or the node next to which the new Node to be added
     * @Paran Node newNode, node to be added while replacing or inserting
     * @Paran String operation, operation that needs to perfromed upon
     * @Returns Node with children changed to it
     */
    private Node manipulateNode(Node root, Node oldNode, Node newNode,String operation) throws Exception
    {
        //First get the actual Node to be compared from the old and new node
        NodeList oldList = oldNode.getChildNodes();
        NodeList newList = newNode.getChildNodes();
        Node oldn = null;
        Node newn = null;
        int size = oldList.getLength();
        for(int j=0; j<size; j++)
        {
            Node child = oldList.item(j);
            if(child.getNodeType() == Node.ELEMENT_NODE)
            {
               oldn = child;
               break;
            }
        }
        size = newList.getLength();
        for(int j=0; j<size; j++)
        {
            Node child = newList.item(j);
            if(child.getNodeType() == Node.ELEMENT_NODE)
            {
               newn = child;
               break;
            }
        }
        if(operation.equalsIgnoreCase("replace"))
            root = XMLUtil.replaceNode(root,oldn,newn);
        if( operation.equalsIgnoreCase("insert"))
            root = XMLUtil.insertNode(root,oldn,newn);
        return root;
    }
    
    /*
     * This method replace the child with a new child with under root passed
     * @Param Node root, the root element in which changes to be made
     * @Param Node oldNode, node that needs to be replaced
     * @Paran Node newNode, node to be added
     * @Returns Node with children changed to it
     */
     private Node replaceSubNode(Node root, Node oldNode, Node newNode) throws Exception {
         return manipulateNode(root,oldNode,newNode,"replace");
    }
     
     /*
      * This method adds the child to the root of the files given
      * @Param Node root, the root element in which changes to be made
      * @Param Node oldNode, node next to which the new node is to be inserted
      * @Paran Node newNode, node to be added next to old node
      * @Returns Node with children changed to it
      */
     private Node insertSubNode(Node root, Node oldNode, Node newNode) throws Exception
     {
         return manipulateNode(root,oldNode,newNode,"insert");
    }
     /**
      * setFeature throws ParserConfigurationException when the parser does not support a feature.
      * Loading then fails rather than parsing with external entities resolved.
      */
     private Document loadFile(String fileName) throws Exception{
        File file=new File(fileName);
        
        //get Document Builder
        DocumentBuilderFactory fac = DocumentBuilderFactory.newInstance();
        //external entities are not resolved
        fac.setFeature("http://xml.org/sax/features/external-general-entities", false);
        fac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        DocumentBuilder docBuilder = fac.newDocumentBuilder();
        Document doc = docBuilder.parse(file);
        return doc;
    }
     
     /**
      * Keeps element children only, in document order; text and comment nodes are dropped.
      */
     private Element[] getElementArr(Element elmt)
     {
    	 Vector v = new Vector();
    	 NodeList nl = elmt.getChildNodes();
    	 int len = nl.getLength();
    	 for(int i=0; i<len; i++)
    	 {
    		 Node n =nl.item(i);
    		 if(n.getNodeType() != Node.ELEMENT_NODE)
    			 continue;
    		 v.addElement(n);
    	 }
    	 
    	 int vLen = v.size();
    	 Element[] eArr = new Element[vLen];
    	 for(int i=0; i<vLen; i++)
    	 {
    		 eArr[i]=(Element)v.elementAt(i);
    	 }
    	 return eArr;
     }
     
     /**
      * Holds the last matching element found by the most recent isUniqueNode call.
      * handleSubElements reads it right after that call, so no other isUniqueNode call may come in
      * between. Being static, it is shared by every instance of this class.
      */
     private static Element uniqueNode = null;
     /**
      * Returns true only when exactly one element child of nodeList has a tag name equal to
      * nodeName, ignoring case. With two or more matches it returns false while uniqueNode still
      * points at the last of them. With none, uniqueNode is null.
      */
     private boolean isUniqueNode(NodeList nodeList, String nodeName)
     {
         uniqueNode = null;
         int len = nodeList.getLength();
         int count = 0 ;
         for(int i=0; i<len; i++)
         {
             Node n = nodeList.item(i);
             if(n.getNodeType() != Node.ELEMENT_NODE)
                 continue;
             Element elmt = (Element)n;
             if(elmt.getNodeName().equalsIgnoreCase(nodeName))
             {
                 uniqueNode = elmt;
                 count++;
             }
             //if its count increases more, then return false

         }
        return count == 1;
     }
     
     /**
      * Only the first occurrence is replaced. actualVal "a.jar;b.jar;c.jar" with oldVal "b.jar"
      * and newVal "d.jar" gives "a.jar;d.jar;c.jar". If oldVal is not found, actualVal is returned
      * unchanged.
      */
     private String findAndReplace(String actualVal,String oldVal,String newVal)
     {
         int index = actualVal.indexOf(oldVal);
         int oldValLen = oldVal.length();
         if(index>=0)
         {
             String firstStr = actualVal.substring(0, index);
             String lastStr = actualVal.substring(index+oldValLen);
             return firstStr+newVal+lastStr;
         }
         return actualVal;
     }
     
     /**
      * Only direct children named exactly "update_node" are returned. Nested or differently cased
      * ones are ignored.
      */
     private Vector getAllUpdateElements(Element element) {
         NodeList childs =element.getChildNodes();
         int noOfUpdateNode = childs.getLength();
         Vector updateNodeVec = new Vector();
         for(int i=0;i<noOfUpdateNode;i++){
             Node child = childs.item(i);
             int type  = child.getNodeType();
             String node_name =child.getNodeName();
             if((type==Node.ELEMENT_NODE) && (node_name.equals("update_node"))){
                 updateNodeVec.addElement(child);
             }
         }
         return updateNodeVec;
     }
}
