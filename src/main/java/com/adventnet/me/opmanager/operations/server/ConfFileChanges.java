/*
 * Applies and reverts configuration changes listed in ConfFileChanges.xml in the conf directory.
 * The root element of that file is parsed once in the constructor and shared by every later
 * lookup. Each conf_changes entry names a change file and a build number, and only entries newer
 * than the given previous build are handled. Applying hands each file to UpdateConfChanges in
 * document order. Reverting walks the entries backwards, merges their files into one temporary
 * file through CreateTempConfFileToRevert, reverts that file once and deletes it. After either
 * pass, every process_unit class is loaded by name and run as an AbstractConfChanges.
 */
package com.adventnet.me.opmanager.operations.server;

import com.adventnet.nms.extranet.utils.server.SAXErrorHandler;
import com.adventnet.nms.tools.confchanges.AbstractConfChanges;
import com.adventnet.nms.tools.confchanges.UpdateConfChanges;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.PureUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ConfFileChanges
{

    /**
     * Root element of the parsed ConfFileChanges.xml. It stays null if parsing failed, and lookups
     * through getConfFileChangesNodeList then return null.
     */
    public Element element;
    public ConfFileChanges()
    {
         readXMLDocument();
    }
    /**
     * Returns 1 when no entry is newer than prevBuildNo, 2 when process units ran and one of them
     * failed, and otherwise a status taken from the installs.
     */
    public int updateChanges(int prevBuildNo,Properties props)
    {
        int ret=0;
        NodeList confList=getConfFileChangesNodeList("conf_changes");
        int countCheck=0;
        for(int i=0;i<confList.getLength();i++)
        {
            Node node=confList.item(i);
            if(node.getNodeType() == Node.ELEMENT_NODE){
            if(node.getNodeName().equals("conf_changes")){
                int buildno=Integer.parseInt(((Element)node).getAttribute("buildnumber"));
                if(buildno>prevBuildNo)
                {
                    String fileName = ((Element)node).getAttribute("confile");
                    System.out.println("INSIDE APPLY fileName ===="+fileName);
                    // The same previous build number is stored before each install, so every
                    // change file receives it as BaseBuild.
                    props.setProperty("BaseBuild",prevBuildNo+"");
                    int status=install(props,fileName);
                    // Keeps the first status that isn't 1, because later statuses are only taken
                    // while ret is 1. For example, statuses 1, 1, 0, 1 give ret 1, then 1, then 0,
                    // and the 0 stays.
                    if(countCheck==0 || ret==1)
                        ret=status;
                    countCheck++;
                }
           }
            }
        }
        if(countCheck==0)
        {
            ret =1;
        }
        System.out.println("ConfFileChanges:updateChanges conf_changes completed.");
        // Process units are skipped when empowernobackup.txt is present
        if(!new File(PureUtils.rootDir+File.separator+"empowernobackup.txt").exists()){
            // A process unit failure replaces the install status with 2, even when no conf change
            // was applied.
            if(!executeProcessUnit("PPM_APPLY",prevBuildNo))
                ret=2;
          }
        return ret;
    }

    /**
     * Unlike updateChanges, process units run here whether or not empowernobackup.txt exists.
     * Returns 1 when nothing is newer than prevBuildNo, 2 on a process unit failure, otherwise the
     * revert status, or 0 if the temporary file couldn't be built.
     */
    public int revertChanges(int prevBuildNo,Properties props)
    {
        int ret=0;
        NodeList confList=getConfFileChangesNodeList("conf_changes");
        int rootLength =confList.getLength();
        int countCheck=0;
        List confFileList = Collections.synchronizedList(new ArrayList());
        CreateTempConfFileToRevert createTempConfFileToRevert =     new CreateTempConfFileToRevert();
        // Walks the entries backwards, so later entries are placed ahead of earlier ones in the
        // merged file.
        for(int i=rootLength-1;i>=0;i--)
        {
            Node node=confList.item(i);
            if(node.getNodeType() == Node.ELEMENT_NODE){
            if(node.getNodeName().equals("conf_changes")){
                int buildno=Integer.parseInt(((Element)node).getAttribute("buildnumber"));
                if(buildno>prevBuildNo)
                {
                    String fileName = ((Element)node).getAttribute("confile");
                    System.out.println("INSIDE REVERT fileName ===="+fileName);
                    confFileList.add(fileName);
                    countCheck++;
                }
            }
            }
        }
        if(countCheck==0)
        {
            ret =1;
        }
        else
        {
            String tempConfFile = createTempConfFileToRevert.getTempConfFileName(confFileList);
            System.out.println("TempConfFile ====>"+tempConfFile);
            // A null name means the merge failed; no revert runs and ret stays 0.
            if(tempConfFile!=null){
            ret=revert(props,tempConfFile);
            // The merged file is removed after its single revert, whatever status that revert
            // returned.
            deleteTempConfFile(tempConfFile);
            }
        }
        if(!executeProcessUnit("PPM_REVERT",prevBuildNo))
            ret=2;


        return ret;
    }

    private void deleteTempConfFile(String fileName)
    {
        System.out.println("Deleting TempConfFile.");
        // The name is resolved against the conf directory, which is where
        // CreateTempConfFileToRevert writes the file.
        File tempCnfFile = new File((FileConstants.CONF_DIR+fileName));
        try{
        if(tempCnfFile.exists())
            tempCnfFile.delete();
        System.out.println("Deleted successfully.");
        }catch(Exception ex)
        {
            System.err.println("Problem in deleteing TempConfFile."+ex.getMessage());
            ex.printStackTrace();
        }

    }

    /**
     * Parse failures are only logged. They leave element null instead of stopping construction.
     */
    private void readXMLDocument() {
        try {
            String source = FileConstants.CONF_DIR+"ConfFileChanges.xml";
            File file = new File(source);
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            db.setErrorHandler(new SAXErrorHandler());
            Document doc = db.parse(file);
            // Normalizing merges adjacent text nodes before the tree is searched.
            doc.getDocumentElement().normalize();
            element = doc.getDocumentElement();
        }
        catch (Exception e) {
       System.out.println("Exception while forming the XML ELEMENT by reading the ConfFileChanges.xml ==="+e.getMessage());
       e.printStackTrace();
        }
    }

    /**
     * Searches every descendant of the root, not just its direct children. A null root makes the
     * call throw, and null is returned instead.
     */
    private NodeList getConfFileChangesNodeList(String tagName) {
        try {
            return element.getElementsByTagName(tagName);
        }
        catch (Exception e) {
           System.out.println("Exception while reading the ConfFileChanges.xml ==="+e.getMessage());
          e.printStackTrace();
          return null;
        }
    }

    /**
     * Returns false if any unit failed or if the list couldn't be read. A unit that fails is
     * logged, and the loop moves on to the next one.
     */
    private boolean executeProcessUnit(String action,int prevBuildNo){
        boolean executed=true;
        try{
            NodeList processUnitList=getConfFileChangesNodeList("process_unit");
            System.out.println("ConfFileChanges::executeProcessUnit count:"+processUnitList.getLength());
            for(int i=0;i<processUnitList.getLength();i++){
            try{
            Node node=processUnitList.item(i);
            if(node.getNodeType() == Node.ELEMENT_NODE){
            if(node.getNodeName().equals("process_unit")){
                String classname=((Element)node).getAttribute("classname");
                System.out.println("ClassName in processunit====>"+classname);
                Class cl = Class.forName(classname);
                Class confChangesObj = Class.forName("com.adventnet.nms.tools.confchanges.AbstractConfChanges");
                // Classes that don't extend AbstractConfChanges are skipped without marking a
                // failure.
                if( confChangesObj.isAssignableFrom(cl))
                {
                    // Needs an accessible no-argument constructor; otherwise the exception is
                    // caught below and the result becomes false.
                    AbstractConfChanges obj=  (AbstractConfChanges)cl.newInstance();
                    if(obj==null)
                    {
                     System.out.println(" Class could not instantiated "+classname);
                     continue;
                    }
                    if(action.equals("PPM_APPLY")){
                    System.out.println("ClassName which is about to execute is ===>"+classname);
                    // Only the previous build number is passed on. Units are not filtered by build
                    // number, so every listed unit runs on each pass.
                    obj.update(null,null,null,null,prevBuildNo);
                    }else if(action.equals("PPM_REVERT")){
                    obj.revert(null,null,null, null, prevBuildNo);
                    }
                 }
               }
            }
            }catch(Exception e)
            {
                System.out.println("Exception occurred while executing process unit changes :"+e.getMessage());
                e.printStackTrace();
                executed=false;
            }
          }
       }catch(Exception e)
       {
           System.out.println("Exception occurred while executing process unit changes :"+e.getMessage());
           e.printStackTrace();
           return false;
       }
       return executed;
    }

    /**
     * The file name goes through a static setter on UpdateConfChanges rather than the new
     * instance, so it is set immediately before install is called.
     */
    public int install(Properties props,String fileName)
    {
        UpdateConfChanges uc=  new UpdateConfChanges();
        UpdateConfChanges.setFileName(fileName);
        return uc.install(props);
    }

    /**
     * Follows the same pattern as install but ends in revert on the given file.
     */
    public int revert(Properties props,String fileName)
    {
        UpdateConfChanges uc=  new UpdateConfChanges();
        UpdateConfChanges.setFileName(fileName);
        return uc.revert(props);
    }

 /**
  * Expects the base build number, patch version and context; a non-numeric first argument makes
  * parseInt throw. The context also becomes the subProductName system property, which
  * DatabaseConfFile reads to filter queries. The status returned by updateChanges is not reported.
  */
 public static void main(String[] args)
    {
        if (args.length < 3)
        {
            System.out.println("Usage: <BaseVersion> <PatchVersion> <Context> \nConfFileChanges are NOT done.");
            return;
        }
        Properties props = new Properties();
        props.setProperty("patchversion",args[1]);
        props.setProperty("context",args[2]);
        props.setProperty("product", "AdventNet ManageEngine OpManager");
        props.setProperty("mode", "false");
        props.setProperty("home",System.getProperty("user.dir"));
        System.setProperty("JAVAHOME", "dummy");
        System.setProperty("subProductName",args[2]);
        ConfFileChanges obj=new ConfFileChanges();
        obj.updateChanges(Integer.parseInt(args[0]),props);
    }
}
