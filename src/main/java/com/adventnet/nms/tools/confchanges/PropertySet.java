/*
 * Wraps a property_set element: reads its attributes and returns its direct property children, in
 * document order, each as a new Property in a new Vector.
 */
package com.adventnet.nms.tools.confchanges;

import java.util.Vector;

import org.w3c.dom.Element;

/**
 * A property_set element of a conf-change file.
 */
public class PropertySet
{
    private final Element element;

    public PropertySet(Element element)
    {
        this.element = element;
    }

    public String getAttribute(String name)
    {
        return element.getAttribute(name);
    }

    public Vector getAllProperties()
    {
        Vector properties = new Vector();
        for (Element child : ConfNode.childElements(element, "property"))
        {
            properties.addElement(new Property(child));
        }
        return properties;
    }
}
