// Stand-in for the Mickey Xml2DoConverter: the rows of a data XML (<Table COLUMN="value" .../>) as a DataObject.
package com.adventnet.persistence.xml;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

public class Xml2DoConverter
{
    public static DataObject transform(String path) throws Exception
    {
        DataObject dataObject = new WritableDataObject();
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path)).getDocumentElement();
        NodeList children = root.getChildNodes();
        for (int i = 0; i < children.getLength(); i++)
        {
            if (children.item(i).getNodeType() == Node.ELEMENT_NODE)
            {
                Element element = (Element) children.item(i);
                Row row = new Row(element.getTagName());
                NamedNodeMap attributes = element.getAttributes();
                for (int j = 0; j < attributes.getLength(); j++)
                {
                    row.set(attributes.item(j).getNodeName(), attributes.item(j).getNodeValue());
                }
                dataObject.addRow(row);
            }
        }
        return dataObject;
    }
}
