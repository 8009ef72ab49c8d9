/*
 * Parses and saves DOM documents and makes small edits for the conf-change handlers. Each edit
 * method changes the node it is given and returns it. The remove, replace and insert methods first
 * find the target child by identity, or by name and attributes, and do nothing when no child
 * matches. Nodes from another document are deep-copied in before they are added.
 */
package com.adventnet.nms.tools.confchanges;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The XML edits the conf-change handlers make. A node given to be found (to remove, replace or insert after) may
 * come from another document: the child of the same name whose attributes all match it is the one found.
 */
public class XMLUtil
{
    public static Document parse(File file) throws Exception
    {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
    }

    public static void saveFile(String fileName, Document doc) throws Exception
    {
        // This is an identity transform with no indentation. It writes the whole document over the
        // file in UTF-8.
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        transformer.transform(new DOMSource(doc), new StreamResult(new File(fileName)));
    }

    public static Node addAttribute(Element element, String name, String value)
    {
        // The value is never overwritten: an attribute that already exists keeps its value, and
        // modifyAttribute is the method that changes it.
        if (!element.hasAttribute(name))
        {
            element.setAttribute(name, value);
        }
        return element;
    }

    public static Node modifyAttribute(Element element, String name, String value)
    {
        element.setAttribute(name, value);
        return element;
    }

    public static Node removeAttribute(Element element, String name)
    {
        element.removeAttribute(name);
        return element;
    }

    public static Node addChild(Element element, Node child)
    {
        // appendChild throws on a node owned by another document, so such a child is deep-copied
        // in by importNode. A child from the same document is moved from where it was.
        element.appendChild(child.getOwnerDocument() == element.getOwnerDocument() ? child
                : element.getOwnerDocument().importNode(child, true));
        return element;
    }

    public static Node removeChild(Element element, Node child)
    {
        Node match = findChild(element, child);
        if (match != null)
        {
            element.removeChild(match);
        }
        return element;
    }

    /** Replaces the child of root that matches oldNode with newNode. */
    public static Node replaceNode(Node root, Node oldNode, Node newNode)
    {
        Node match = findChild(root, oldNode);
        if (match != null)
        {
            root.replaceChild(imported(root, newNode), match);
        }
        return root;
    }

    /** Inserts newNode after the child of root that matches oldNode. */
    public static Node insertNode(Node root, Node oldNode, Node newNode)
    {
        Node match = findChild(root, oldNode);
        if (match != null)
        {
            // insertBefore with a null reference appends, so when the match is the last child,
            // newNode still lands right after it.
            root.insertBefore(imported(root, newNode), match.getNextSibling());
        }
        return root;
    }

    private static Node imported(Node root, Node node)
    {
        return node.getOwnerDocument() == root.getOwnerDocument() ? node : root.getOwnerDocument().importNode(node, true);
    }

    private static Node findChild(Node parent, Node wanted)
    {
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++)
        {
            Node child = children.item(i);
            if (child == wanted)
            {
                return child;
            }
            // Only element children are compared by name. Every attribute of the wanted node must
            // appear on the child with an equal value, but the child may have more: wanted <Valve
            // className="A"/> matches <Valve className="A" pattern="x"/>. The first match in
            // document order wins.
            if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals(wanted.getNodeName())
                    && attributesMatch((Element) child, wanted.getAttributes()))
            {
                return child;
            }
        }
        return null;
    }

    private static boolean attributesMatch(Element element, NamedNodeMap attributes)
    {
        // A wanted element with no attributes gives an empty map, so it matches the first child of
        // its name.
        for (int i = 0; attributes != null && i < attributes.getLength(); i++)
        {
            Node attribute = attributes.item(i);
            if (!attribute.getNodeValue().equals(element.getAttribute(attribute.getNodeName())))
            {
                return false;
            }
        }
        return true;
    }
}
