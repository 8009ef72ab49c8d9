/*
 * Loads string-replacement rules from the XML file named by STRING_REPLACE_INFO_XML into a lazily
 * created singleton. The constructor parses the file into a table keyed by each REPLACE-CATEGORY's
 * Name attribute. Each category maps to a Hashtable that holds the first text of each plain child
 * element under that element's name, plus "ReplaceInfo", a Vector of Properties with one entry for
 * each REPLACE-INFO element. Callers such as FindAndReplaceStrings read these tables directly and
 * may change them.
 */
package com.adventnet.me.opmanager.util;

import com.adventnet.nms.util.FileConstants;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StringReplaceInfoParser
{
	/**
	 * Package-visible and mutable so FindAndReplaceStrings can point it at another file, which
	 * works only before the first getInstance call.
	 */
	static String STRING_REPLACE_INFO_XML = FileConstants.CONF_DIR+"opmanager_string_replaceInfo.xml"; 

	private Document stringReplaceInfoDocument = null;
	private Hashtable stringReplaceInfoTable = null;
	private static StringReplaceInfoParser stringReplaceInfoParser;
	public static StringReplaceInfoParser getInstance()
	{
		if(stringReplaceInfoParser == null)
			stringReplaceInfoParser = new StringReplaceInfoParser();
		return stringReplaceInfoParser;	
	}

	private StringReplaceInfoParser()
	{
		parseStringReplaceInfo();
	}

	public void parseStringReplaceInfo()
	{
		try
		{
			// The table is created before parsing, so when the file cannot be parsed the parser
			// holds an empty table and category lookups return null.
			stringReplaceInfoTable = new Hashtable();
            
            try{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dbuilder = factory.newDocumentBuilder();

			stringReplaceInfoDocument = dbuilder.parse(new File(STRING_REPLACE_INFO_XML));
            }catch(Exception e){e.printStackTrace(); return;}

			Element root = stringReplaceInfoDocument.getDocumentElement();
			NodeList categoryList = root.getElementsByTagName("REPLACE-CATEGORY");
			for(int i = 0; i < categoryList.getLength(); i++)
			{
				Hashtable categoryTable = new Hashtable();
				Node categoryNode = categoryList.item(i);
				if(categoryNode.getNodeType() == Node.ELEMENT_NODE)
				{
					Element categoryElement = (Element)categoryNode;
					// getAttribute yields "" when Name is missing, and a later category with the
					// same name replaces an earlier one.
					String categoryName = categoryElement.getAttribute("Name");
					NodeList categoryPropsList = categoryElement.getChildNodes();
					Vector replaceInfoVector = new Vector();
					for(int k = 0; k < categoryPropsList.getLength(); k++)
					{
						Node categoryPropsNode = categoryPropsList.item(k);
						if(categoryPropsNode.getNodeType() == Node.ELEMENT_NODE)
						{
							String categoryPropsName = categoryPropsNode.getNodeName();
							// For example, <FileName>a.txt</FileName> stores "FileName" to
							// "a.txt". Only the first text child is taken, CDATA is ignored here,
							// and an element with no text child stores nothing.
							if(!categoryPropsName.equals("REPLACE-INFO"))
							{
								NodeList valuesList = categoryPropsNode.getChildNodes();
								for(int l = 0; l < valuesList.getLength(); l++)
								{
									Node valueNode = valuesList.item(l);
									if(valueNode.getNodeType() == Node.TEXT_NODE)
									{
										String propertyValue = valueNode.getNodeValue();
										categoryTable.put(categoryPropsName, propertyValue);
										break;
									}
								}
							}
							else 
							{
								// Find and Replace values may come from text or CDATA children, so
								// text such as markup can be written in CDATA. Properties extends
								// Hashtable, which is why FindAndReplaceStrings can cast these
								// entries to Hashtable.
								Properties replaceInfoProps = new Properties();
								NodeList replaceInfoPropsList = categoryPropsNode.getChildNodes();
								for(int l = 0; l < replaceInfoPropsList.getLength(); l++)
								{
									Node replaceInfoPropNode = replaceInfoPropsList.item(l);
									if(replaceInfoPropNode.getNodeType() == Node.ELEMENT_NODE )
									{
										String replaceInfoPropName = replaceInfoPropNode.getNodeName();
										NodeList valuesList = replaceInfoPropNode.getChildNodes();
										for(int m = 0; m < valuesList.getLength(); m++)
										{
											Node valueNode = valuesList.item(m);
											if((valueNode.getNodeType() == Node.TEXT_NODE) || (valueNode.getNodeType() == Node.CDATA_SECTION_NODE))
											{
												String propertyValue = valueNode.getNodeValue();
												replaceInfoProps.setProperty(replaceInfoPropName, propertyValue);
												break;
											}
										}
									}
								}
								replaceInfoVector.addElement(replaceInfoProps);
							}
						}
					}
					categoryTable.put("ReplaceInfo", replaceInfoVector);
					stringReplaceInfoTable.put(categoryName, categoryTable);
				}
			}			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns the parser's own table rather than a copy, so changes by callers stay in the
	 * singleton.
	 */
	public Hashtable getAllReplaceInfo()
	{
		return stringReplaceInfoTable;
	}

	/**
	 * Returns null for a category that is not defined in the file.
	 */
	public Hashtable getSingleReplaceInfo(String category)
	{
		return (Hashtable)stringReplaceInfoTable.get(category);
	}

	/**
	 * Prints the file name and each Find, Remove and Replace entry of the OpManagerProcessInfo
	 * category, as a quick check of the parsed rules.
	 */
	public static void main(String []args)
	{
		Hashtable cateTable = StringReplaceInfoParser.getInstance().getSingleReplaceInfo("OpManagerProcessInfo");
		System.out.println("\tFile name " + cateTable.get("FileName"));
		Vector replaceInfoVect = (Vector) cateTable.get("ReplaceInfo");

		Enumeration enu1 = replaceInfoVect.elements();
		while(enu1.hasMoreElements())
		{
			Properties replaceInfoProps = (Properties)enu1.nextElement();

			System.out.println("\tReplace info Find "+replaceInfoProps.get("Find"));
			System.out.println("\tReplace info Remove "+replaceInfoProps.get("Remove"));
			System.out.println("\tReplace info Replace "+replaceInfoProps.get("Replace")+"\n");
		}
	}
}
