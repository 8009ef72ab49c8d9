package com.adventnet.nms.tools.confchanges;

import java.util.Hashtable;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

/**
 * A property element of a conf-change file.
 */
public class Property
{
    private final Element element;

    public Property(Element element)
    {
        this.element = element;
    }

    /**
     * Returns a new table of all the attributes of the property.
     */
    public Hashtable getAttributeList()
    {
        Hashtable attributes = new Hashtable();
        NamedNodeMap map = element.getAttributes();
        for (int i = 0; i < map.getLength(); i++)
        {
            attributes.put(map.item(i).getNodeName(), map.item(i).getNodeValue());
        }
        return attributes;
    }
}
