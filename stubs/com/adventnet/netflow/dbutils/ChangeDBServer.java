// Stand-in for the NetFlow database switch: points the persistence configuration
// (conf/Persistence/persistence-configurations.xml) at another database server type, with its password.
package com.adventnet.netflow.dbutils;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.adventnet.nms.tools.confchanges.XMLUtil;
import com.adventnet.nms.util.FileConstants;

public class ChangeDBServer
{
    public void setPersistence(String dbType) throws Exception
    {
        setPersistence(dbType, null);
    }

    public void setPersistence(String dbType, String encryptedPassword) throws Exception
    {
        File file = new File(FileConstants.CONF_ACTUALDIR + "Persistence" + File.separator + "persistence-configurations.xml");
        Document doc = XMLUtil.parse(file);
        setConfiguration(doc, "DBName", dbType);
        if (encryptedPassword != null)
        {
            setConfiguration(doc, "DBPassword", encryptedPassword);
        }
        XMLUtil.saveFile(file.getPath(), doc);
    }

    private void setConfiguration(Document doc, String name, String value)
    {
        NodeList configurations = doc.getElementsByTagName("configuration");
        for (int i = 0; i < configurations.getLength(); i++)
        {
            Element configuration = (Element) configurations.item(i);
            if (name.equals(configuration.getAttribute("name")))
            {
                configuration.setAttribute("value", value);
                return;
            }
        }
        Element configuration = doc.createElement("configuration");
        configuration.setAttribute("name", name);
        configuration.setAttribute("value", value);
        doc.getDocumentElement().appendChild(configuration);
    }
}
