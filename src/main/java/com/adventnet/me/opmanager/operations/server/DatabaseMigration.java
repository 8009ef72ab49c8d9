/*
 * Applies or reverts database changes for builds newer than a base build. DatabaseChanges.xml in
 * the conf directory indexes the change files through DBCHANGES elements with BuildNo and filename
 * attributes. Each newer file is loaded as a DatabaseConfFile and run for the lowercased database
 * name: in document order for updates and backwards for reverts.
 */
package com.adventnet.me.opmanager.operations.server;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DatabaseMigration {

/**
 * Returns false only when an exception escapes here, which also stops later files. Examples are a
 * missing BuildNo or filename attribute, or a non-numeric build number. Errors inside a file's
 * operations are caught there, and the result is still true.
 */
public boolean updateChanges(int baseBuildNo, String dbName)
{
        try
        {
           DatabaseConfFile dbConfFile = new DatabaseConfFile("DatabaseChanges.xml");
           NodeList dbChangesNodeList = dbConfFile.getDBChangesNodeList();
           System.out.println("Number of nodes in DatabaseChanges.xml:"+dbChangesNodeList.getLength());
           for(int i=0;i<dbChangesNodeList.getLength();i++)
           {
             Node n = dbChangesNodeList.item(i);
             NamedNodeMap  attributes = n.getAttributes();
             int buildNo=Integer.parseInt(((Attr)attributes.getNamedItem("BuildNo")).getValue());
             if(buildNo > baseBuildNo)
             {
                 String fileName = ((Attr)attributes.getNamedItem("filename")).getValue();
                 System.out.println("Going to apply changes from file "+fileName);
                 DatabaseConfFile dbChangesFile = new DatabaseConfFile(fileName);
                 // Because of the lowercasing, the name attributes in change files must be
                 // lowercase to match.
                 dbChangesFile.executeAsperOrder(dbName.toLowerCase());
             }
         }

        }catch(Exception e)
        {
            e.printStackTrace();
            return false;
        }
        return true;
}
/**
 * Selects files the same way as updateChanges but handles the newest entries first. Failures are
 * only logged, and nothing is returned.
 */
public void revertChanges(int baseBuildNo,String dbName)
{
    try
    {

          DatabaseConfFile dbConfFile = new DatabaseConfFile("DatabaseChanges.xml");
          NodeList dbChangesNodeList = dbConfFile.getDBChangesNodeList();
          System.out.println("Base Build No:"+baseBuildNo);
          System.out.println("Number of nodes in DatabaseChanges.xml:"+dbChangesNodeList.getLength());
          for(int i=dbChangesNodeList.getLength()-1;i>=0;i--)
          {
             Node n = dbChangesNodeList.item(i);
             NamedNodeMap  attributes = n.getAttributes();
             int buildNo=Integer.parseInt(((Attr)attributes.getNamedItem("BuildNo")).getValue());
             if(buildNo > baseBuildNo)
             {
                 String fileName = ((Attr)attributes.getNamedItem("filename")).getValue();
                 System.out.println("Going to revert changes from file "+fileName);
                 DatabaseConfFile dbChangesFile = new DatabaseConfFile(fileName);
                 dbChangesFile.revertAsperOrder(dbName.toLowerCase());
             }
         }

    }catch(Exception ex)
    {
        ex.printStackTrace();
    }

}

}
