package com.adventnet.nms.tools.confchanges;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A conf file element of a conf-change file: the file's name and path (relative to the product conf home),
 * the classname of the handler that changes it, and its update_node elements.
 */
public class ConfNode
{
    private final Element element;

    public ConfNode(Element element)
    {
        this.element = element;
    }

    public String getName()
    {
        return element.getAttribute("name");
    }

    public String getAttribute(String name)
    {
        return element.getAttribute(name);
    }

    public Element getNode()
    {
        return element;
    }

    /**
     * The update_node elements of this file, but those whose os attribute names another operating system.
     */
    public Vector getAllUpdateNodes()
    {
        String osName = System.getProperty("os.name").toLowerCase();
        Vector updateNodes = new Vector();
        for (Element child : childElements(element, "update_node"))
        {
            String os = child.getAttribute("os").trim().toLowerCase();
            if (os.isEmpty() || osName.contains(os))
            {
                updateNodes.addElement(new ConfUpdateNode(child));
            }
        }
        return updateNodes;
    }

    static List<Element> childElements(Element parent, String tagName)
    {
        List<Element> children = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++)
        {
            Node node = nodes.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE && (tagName == null || node.getNodeName().equals(tagName)))
            {
                children.add((Element) node);
            }
        }
        return children;
    }
}
