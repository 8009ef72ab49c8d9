// Stand-in for the Mickey DataDictionaryParser: reads a data-dictionary.xml.
package com.adventnet.db.persistence.metadata.parser;

import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.TableDefinition;

public class DataDictionaryParser
{
    public static DataDictionary getDataDictionary(URL url) throws Exception
    {
        Element root;
        try (InputStream in = url.openStream())
        {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        }
        DataDictionary dd = new DataDictionary(root.getAttribute("name"));
        NodeList tables = root.getElementsByTagName("table");
        for (int i = 0; i < tables.getLength(); i++)
        {
            Element table = (Element) tables.item(i);
            TableDefinition td = new TableDefinition(table.getAttribute("name"));
            NodeList columns = table.getElementsByTagName("column");
            for (int j = 0; j < columns.getLength(); j++)
            {
                Element column = (Element) columns.item(j);
                td.addColumn(column.getAttribute("name"), text(column, "data-type"), text(column, "max-size"),
                        column.getElementsByTagName("uniquevalue-generation").getLength() > 0);
            }
            NodeList keyColumns = table.getElementsByTagName("primary-key-column");
            for (int j = 0; j < keyColumns.getLength(); j++)
            {
                td.addPrimaryKeyColumn(keyColumns.item(j).getTextContent().trim());
            }
            dd.getTableDefinitions().add(td);
        }
        return dd;
    }

    private static String text(Element parent, String tag)
    {
        NodeList list = parent.getElementsByTagName(tag);
        return list.getLength() == 0 ? null : list.item(0).getTextContent().trim();
    }
}
