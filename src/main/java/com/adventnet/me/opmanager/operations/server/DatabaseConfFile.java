/*
 * Loads one database change file from the conf directory and runs its operations against a named
 * database. The parsed root is kept for the object's lifetime. DatabaseMigration uses one instance
 * to read the DBCHANGES index and another for each listed file. DB_OPERATION elements of type
 * execute or revert hold per-database elements of PROPERTY queries, which run only when their
 * context matches. DB_OPERATION elements of type executeClass list DBMigrationIfc classes to run.
 * Applying walks the operations in document order, and reverting walks them backwards.
 */
package com.adventnet.me.opmanager.operations.server;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.opmanager.tools.confchanges.DBMigrationIfc;
import com.adventnet.nms.util.FileConstants;

import java.io.File;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DatabaseConfFile {
/**
 * Null if the file couldn't be parsed.
 */
Element rootElement=null;
/**
 * The context used to filter queries. It is set from the subProductName system property and falls
 * back to BE when that property is unset or empty.
 */
String context="BE";
private DatabaseConfFile()
{

}
public DatabaseConfFile(String fileName)
{
	setRootElement(fileName);
        context = System.getProperty("subProductName");
        if(context == null || context.equals(""))
            context="BE";
}
private Element getRootElement()
{
	return this.rootElement;
}
private void setRootElement(String fileName)
{
	try
	{
		File dbConfFile = new File(FileConstants.CONF_DIR+fileName);
		DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		Document root = builder.parse(dbConfFile);
		this.rootElement = root.getDocumentElement();
	}
	catch(Exception ex)
	{
		ex.printStackTrace();
	}
}
/**
 * Returns the first direct element child whose attribute equals the given value, or null. Deeper
 * descendants are not searched.
 */
private Element getElement(Element parentElement, String elementForAttribute, String attributeValue)
{
        Element childElement=null;
        NodeList childNodes = parentElement.getChildNodes();
        for(int i=0;i<childNodes.getLength();i++)
        {
            Node childNode = childNodes.item(i);
            if(childNode.getNodeType() == Node.ELEMENT_NODE)
            {
                childElement=(Element)childNode;
                if(childElement.getAttribute(elementForAttribute).equals(attributeValue))
                {
                    return childElement;
                }
            }
        }
        return null;
}
/**
 * Lists DBCHANGES elements found anywhere in the file, in document order. Throws if the file
 * couldn't be parsed, because the root is then null.
 */
public NodeList getDBChangesNodeList()
{
	Element element = getRootElement();
	return element.getElementsByTagName("DBCHANGES");
}

public void executeAsperOrder(String dbName)
{
   try
   {
         // An exception outside executeQuery and executeClass, such as an operation node without
         // attributes, ends the loop and leaves later operations unrun.
         Element rootElement = getRootElement();
         // get all nodes which have the common pattern of DB_OPERATION
         NodeList dboperation = rootElement.getElementsByTagName("DB_OPERATION");
         // for each node check whether the node operation is equal to execute

        for(int i=0;i<dboperation.getLength();i++)
        {
		Node dboperationNode = dboperation.item(i);
        // The operation type is read from the first entry of the node's attribute map, not looked
        // up by attribute name.
        String operationName = ((Attr)dboperationNode.getAttributes().item(0)).getValue();
        System.out.println("operationName = "+operationName);
		// find the element of the child node of <DB_OPERTION...>
	    Element childElement = (Element) dboperationNode.getChildNodes();
            // check whether the operationname is equal to execute
        if( operationName.equalsIgnoreCase("execute"))
		{
             // if the operation name is equal to execute then get the equivalent db element
			 Element dbElement = getElement(childElement, "name", dbName);
                         // Operations with no element named for this database are skipped.
                         // DatabaseMigration passes the name in lowercase.
                         if(dbElement!=null)
                         {
                               NodeList nodeList = dbElement.getElementsByTagName("PROPERTY");
                               for(int k=0;k<nodeList.getLength();k++)
                               {
                                   Node propertyNode = nodeList.item(k);
                                   String query = ((Element)propertyNode).getAttribute("query");
                                   String queryContext = ((Element)propertyNode).getAttribute("context");
                                   // A blank context means the query runs for every context.
                                   if(queryContext==null || queryContext.trim().equals("") || isContextApplicable(queryContext))
                                   {
                                        System.err.println("query to be executed =====>"+query);
                                        executeQuery(query);
                                   }
                               }
                         }
         }
							// executeClass entries are not tied to a database name, so their
							// classes run for whichever database is passed.
							if( operationName.equalsIgnoreCase("executeClass"))
							{
								
								NodeList nodeList = childElement.getElementsByTagName("PROPERTY");
								for(int j=0;j<nodeList.getLength();j++)
								{
									Node propertyNode = nodeList.item(j);
									// The class name is the first attribute of each PROPERTY
									// element, and those elements may be nested at any depth under
									// the operation.
									String className = ((Attr)propertyNode.getAttributes().item(0)).getValue();
									executeClass(className, true);
									
								}
							}


	}
  }catch(Exception ex)
  {
	  ex.printStackTrace();
  }
}
/**
 * Mirrors executeAsperOrder: operations run from last to first, revert takes the place of execute,
 * and classes get executeRevert.
 */
public void revertAsperOrder(String dbName)
{
	try
	{
	  Element rootElement = getRootElement();

	  // get all nodes which have the common pattern of DB_OPERATION
	  NodeList dboperation = rootElement.getElementsByTagName("DB_OPERATION");

	  // for each node check whether the node operation is equal to revert
	  

        for(int i=dboperation.getLength()-1;i>=0;i--)
        {
                Node dboperationNode = dboperation.item(i);
        	String operationName = ((Attr)dboperationNode.getAttributes().item(0)).getValue();

        	System.out.println("operationName = "+operationName);
		// find the element of the child node of <DB_OPERTION...>
		Element childElement = (Element) dboperationNode.getChildNodes();

		// check whether the operationname is equal to revert
        	if( operationName.equalsIgnoreCase("revert"))
		{
                	// if the operation name is equal to revert then get the equivalent db element
			Element dbElement = getElement(childElement, "name", dbName);
                        if(dbElement!=null)
                        {
				NodeList nodeList = dbElement.getElementsByTagName("PROPERTY");
				for(int k=0;k<nodeList.getLength();k++)
				{
					Node propertyNode = nodeList.item(k);
					String query = ((Element)propertyNode).getAttribute("query");
                                        String queryContext = ((Element)propertyNode).getAttribute("context");
                                        if(queryContext==null || queryContext.trim().equals("") || isContextApplicable(queryContext))
                                        {
                                             System.err.println("query to be executed =====>"+query);
                                             executeQuery(query);
                                        }
				}
                                }
		}
		
        	if( operationName.equalsIgnoreCase("executeClass"))
		{
				NodeList nodeList = childElement.getElementsByTagName("PROPERTY");
				for(int j=0;j<nodeList.getLength();j++)
				{
					Node propertyNode = nodeList.item(j);
					String className = ((Attr)propertyNode.getAttributes().item(0)).getValue();
					executeClass(className, false);
				}
		}

	}
  }catch(Exception ex)
  {
	  ex.printStackTrace();
  }
}
/**
 * Failures are logged and not rethrown, so the caller continues with the next query.
 */
public void executeQuery(String query){
    System.out.println( " The Executed Query : "+query);
    
    try
    {
        RelationalAPI rel = RelationalAPI.getInstance();
        rel.execute(query);
    }catch(Exception e)
    {
        System.err.println("Unable to execute the query :" + query +" Message "+e.getMessage());
        e.printStackTrace();
    }
}
/**
 * Creates the class through its no-argument constructor and passes it a new empty Hashtable. A
 * class that isn't a DBMigrationIfc fails the cast, and the failure is only logged.
 */
public void executeClass(String className, boolean isUpdate)
{
	try
	{
        System.out.println("className about to get executed = "+className);
		Hashtable hash = new Hashtable();
		DBMigrationIfc dmIfc = (DBMigrationIfc)Class.forName(className).newInstance();
        if(isUpdate)
            dmIfc.executeUpdate(hash);
        else
            dmIfc.executeRevert(hash);
	}
	catch(Exception e)
	{
		e.printStackTrace();
	}

}
/**
 * Splits on commas, dropping any spaces around them, and requires an exact, case-sensitive match.
 * With context CE, the value "BE, CE" splits into BE and CE and returns true, while "ce" would not
 * match.
 */
public boolean isContextApplicable(String queryContext)
{
     List<String> applicableContexts = Arrays.asList( queryContext.split("\\s*,\\s*") );
     return applicableContexts.contains(context);
}

}
