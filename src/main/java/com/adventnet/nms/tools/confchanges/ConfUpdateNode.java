/*
 * Wraps an update_node element and returns its direct property_set children, in document order,
 * each as a new PropertySet in a new Vector; deeper descendants are left out.
 */
package com.adventnet.nms.tools.confchanges;

import java.util.Vector;

import org.w3c.dom.Element;

/**
 * An update_node element of a conf-change file.
 */
public class ConfUpdateNode
{
    private final Element element;

    public ConfUpdateNode(Element element)
    {
        this.element = element;
    }

    public Vector getAllPropertySet()
    {
        Vector propertySets = new Vector();
        for (Element child : ConfNode.childElements(element, "property_set"))
        {
            propertySets.addElement(new PropertySet(child));
        }
        return propertySets;
    }
}
