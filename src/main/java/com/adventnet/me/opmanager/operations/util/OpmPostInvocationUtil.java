/*
 * Bundles file copying and deletion, locale html deployment, helper-process launching, tray-icon
 * control and data-object migration checks behind one lazily created singleton. The private
 * constructor is reached only through getInstance. It decides isWindows from os.name and fills the
 * static trayIconIds map, and the tray-icon methods read one or both of these, so an instance must
 * exist before they are used. Directory walkers recurse through File.list and hand each regular
 * file either to copyFile, which copies text and refuses paths outside PureUtils.rootDir, or to
 * copyBinaryFile, which copies raw bytes. Tray-icon work starts from the trayIconName system
 * property, goes through getRunningTrayIcons, which runs a script to list live icons, and ends in
 * trayIcon.bat calls made by runCommand plus a taskkill through killProcess.
 */
package com.adventnet.me.opmanager.operations.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URLClassLoader;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OpmPostInvocationUtil {

    private static final Logger LOGGER = Logger.getLogger(OpmPostInvocationUtil.class.getName());

    /**
     * Created on the first getInstance call and returned unchanged by every later call.
     */
    private static OpmPostInvocationUtil handle =  null;
    /**
     * Stays false until the constructor runs. While it is false, getRunningTrayIcons, trayIcon,
     * stopTrayIcon, reinstallTrayIcon, killProcess and checkAndRenameProbeTrayIcon return early.
     * manageTrayIcons uses it only to decide whether the configured icon is spared from deletion.
     */
    private static boolean isWindows = false;
    public static List<String> createdTables = new ArrayList<String>();

    URLClassLoader jfl = null;

    /**
     * Per-language html folders under FileConstants.ANCILLARY_DIR. copyAncillaryHtmlFiles matches
     * the chosen locale against these strings by plain equality and copies every non-matching
     * folder first. It copies the chosen folder last, so its files overwrite same-named ones
     * already copied into the html folder.
     */
    String[] anci_dir = {
        FileConstants.ANCILLARY_DIR+"en"+File.separator+"html",
        FileConstants.ANCILLARY_DIR+"cn"+File.separator+"html",
        FileConstants.ANCILLARY_DIR+"jp"+File.separator+"html",
        FileConstants.ANCILLARY_DIR+"tw"+File.separator+"html",
        FileConstants.ANCILLARY_DIR+"it"+File.separator+"html",
        FileConstants.ANCILLARY_DIR+"de"+File.separator+"html",
        FileConstants.ANCILLARY_DIR+"sp"+File.separator+"html",
        FileConstants.ANCILLARY_DIR+"fr"+File.separator+"html",
        FileConstants.ANCILLARY_DIR+"kr"+File.separator+"html",
        FileConstants.ANCILLARY_DIR+"ru"+File.separator+"html",
        FileConstants.ANCILLARY_DIR+"da"+File.separator+"html",
        FileConstants.ANCILLARY_DIR+"fi"+File.separator+"html",
        FileConstants.ANCILLARY_DIR+"no"+File.separator+"html",
        FileConstants.ANCILLARY_DIR+"nl"+File.separator+"html",
        FileConstants.ANCILLARY_DIR+"pl"+File.separator+"html",                                                         
        FileConstants.ANCILLARY_DIR+"br"+File.separator+"html",
        FileConstants.ANCILLARY_DIR+"pt"+File.separator+"html",
        FileConstants.ANCILLARY_DIR+"sv"+File.separator+"html",
        FileConstants.ANCILLARY_DIR+"tr"+File.separator+"html"
    };
    
    /**
     * Maps a tray-icon exe file name to the numeric id passed to trayIcon.bat. Keys are compared
     * case-sensitively by containsKey and get, so a name must match exactly to be found.
     */
    private static Map<String, Integer> trayIconIds = null;
    
    /**
     * Only getInstance calls this. os.name is trimmed and lower-cased with Locale.ENGLISH before
     * the substring test, so the match does not depend on the default locale's case rules.
     */
    private OpmPostInvocationUtil() {
    	isWindows = System.getProperty("os.name").trim().toLowerCase(Locale.ENGLISH).indexOf("windows")>=0; 
    	loadTrayIconIds();
    }

    /**
     * Builds a fresh map on every call, replacing any earlier one. When opmCustomProbeTrayIconName
     * is set, that name also maps to id 3. For example, a custom value "X.exe" gives both the
     * stock probe entry and "X.exe" the id 3, so trayIcon.bat receives the same id for either.
     */
    private void loadTrayIconIds(){
    	trayIconIds = new HashMap<String,Integer>();
    	trayIconIds.put("OpManagerTrayIcon.exe", 1);
    	trayIconIds.put("OpManagerCentralTrayIcon.exe", 2);
    	trayIconIds.put("OpManagerProbeTrayIcon.exe", 3);
    	if((System.getProperty("opmCustomProbeTrayIconName")!=null))
    		trayIconIds.put(System.getProperty("opmCustomProbeTrayIconName"), 3);    	
    	trayIconIds.put("FirewallAnalyzerTrayIcon.exe", 4);
    	trayIconIds.put("NetworkConfigurationManagerTrayIcon.exe", 5);
    	trayIconIds.put("NetFlowAnalyzerTrayIcon.exe", 6);
    	trayIconIds.put("OpUtilsTrayIcon.exe", 7);
    	trayIconIds.put("NCMCentralTrayIcon.exe", 8);
    	trayIconIds.put("NCMProbeTrayIcon.exe", 9);
    	
    	LOGGER.log(Level.INFO,"loadTrayIconIds() :: "+trayIconIds);
    }
        
    /**
     * Creating the instance is what sets isWindows and trayIconIds. The static helpers isAlive,
     * loadFile and storeFile work without it.
     */
    public static OpmPostInvocationUtil getInstance(){
        if(handle == null){
            handle =  new OpmPostInvocationUtil();
        }
        return handle;
    }
    
	/**
	 * Overwrites existing destination files, because it passes override as true.
	 */
	public void copyDirectory(String srcDir, String dstDir)
	{
		copyDirectory(srcDir, dstDir, true);
	}
	
	public void copyImageDirectory(String srcImg, String dstImg){
	    copyImageDirectory(srcImg, dstImg, true);
	}
	
	/**
	 * Recurses through srcImg and copies every regular file byte for byte through copyBinaryFile.
	 * This avoids the text rewriting that copyFile does.
	 */
	public void copyImageDirectory(String srcImg, String dstImg, boolean override){
	    System.out.println("CopyImageDirectory::::::::");
	    File destFile = new File(dstImg);
	    File srcFile = new File(srcImg);
	    if(!destFile.exists()){
	        // mkdir creates only the last path level. If the parent of dstImg is missing, no
	        // folder is made and each file copy then fails inside copyBinaryFile.
	        destFile.mkdir();
	    }
	    
	    try {
	        String srcRootDir = srcImg+File.separator;
	        String destRootDir = dstImg+File.separator;
	        String [] listOfFiles = srcFile.list();
	        // list() returns null when srcImg is missing or not a directory. In that case nothing
	        // is copied and only a console message is printed.
	        if(listOfFiles == null){
	            System.out.println("list of files is null ::::::::");
	        }
	        else {
	            System.out.println("list of files is not null:::::::::");
	            for(int j=0;j<listOfFiles.length;j++){	                
	                File f = new File(srcRootDir+listOfFiles[j] );
	                if(f.isDirectory()){
	                    copyImageDirectory(srcRootDir+listOfFiles[j],destRootDir+ listOfFiles[j] ,override);
	                }
	                else if (f.isFile()){
	                    // copyBinaryFile opens the target with FileOutputStream, which truncates
	                    // an existing file, so a same-named file is replaced.
	                    copyBinaryFile(srcRootDir+listOfFiles[j],destRootDir+ listOfFiles[j]);
	                }	                
	            }
	        }
	    }
	    catch(Exception e){
	        e.printStackTrace();
	    }
	}
	
	/**
	 * Text-mode recursive copy. Each regular file goes through copyFile with the given override
	 * flag, so the rootDir check and line rewriting apply to every file.
	 */
	public void copyDirectory(String srcDir, String dstDir, boolean override)
	{
		File destFile = new File(dstDir);
		File srcFile = new File(srcDir);
		if(!destFile.exists())
			destFile.mkdirs();
		
		try
		{
			String srcRootDir = srcDir+File.separator;
			String destRootDir = dstDir+File.separator;
			// If srcDir is missing or not a directory, list() returns null and the length access
			// throws NullPointerException. The catch below prints it, so the call copies nothing
			// and returns normally.
			String [] listOfFiles = srcFile.list();
			for(int j=0;j<listOfFiles.length;j++){

				File f = new File(srcRootDir+listOfFiles[j] );
				if(f.isDirectory()){
					copyDirectory(srcRootDir+listOfFiles[j],destRootDir+ listOfFiles[j] ,override);
				}
				else if (f.isFile()){
					// Entries that are neither directories nor regular files are skipped.
					copyFile(srcRootDir+listOfFiles[j],destRootDir+ listOfFiles[j] ,override);	
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Always overwrites and discards the boolean result of the three-argument copyFile.
	 */
	public void copyFile(String src, String des )
	{
		copyFile(src, des, true);
	}
        
        /**
         * copyFile will copy the content of one file to another file.
         * @param src copied from
         * @param des copied to
         * @param override whether an existing destination file is replaced
         */
	public boolean copyFile(String src, String des, boolean override )
	{
	    	// Returns true only when the whole text copy finished. Null arguments, a path outside
	    	// the root, an existing target with override false, an unusable source, or an I/O
	    	// error all return false.
	    	boolean isFileCopied = false;
	    	if ((src == null) || (des == null)) {
                    return isFileCopied;
                }
		File source = new File(src);
		File dest = new File(des);
		try {
                    // Canonical paths resolve ".." segments and links before the prefix test.
                    // Backslashes become "/" so the same comparison works on Windows. For example,
                    // root "C:\app" becomes "C:/app", and target "C:\app\conf\x" becomes
                    // "C:/app/conf/x" and passes.
                    String sourcePathForValidation = source.getCanonicalPath().replaceAll("\\\\","/");
                    String destinationPathForValidation = dest.getCanonicalPath().replaceAll("\\\\","/");
                    String rootDir = new File(PureUtils.rootDir).getCanonicalPath().replaceAll("\\\\","/");
                    if(!sourcePathForValidation.startsWith(rootDir)){
                        LOGGER.log(Level.INFO, "OpmPostInvocationUtil.copyFile() :: source directory validation failed. Source Dir Path - {0}", sourcePathForValidation);
                        return isFileCopied;
                    }
                    if(!destinationPathForValidation.startsWith(rootDir)){
                        LOGGER.log(Level.INFO, "OpmPostInvocationUtil.copyFile() :: destination directory validation failed. Destination dir path - {0}", destinationPathForValidation);
                        return isFileCopied;
                    }
                    
                } catch (Exception ex) {
                    LOGGER.log(Level.INFO, "OpmPostInvocationUtil.copyFile() :: Operation failed with an exception at source/destination directory validation. Source Path - {0} : Destination dir path - {1}. The Error - {2}", new Object[]{src, des, ex.getMessage()});
                    return isFileCopied;
                }
		
		// Parent folders are created before the override and source checks run. A refused copy can
		// therefore still leave new, empty folders behind.
		if(!dest.exists()){
			File destDir = new File(des.substring(0,des.lastIndexOf(File.separator)));
			destDir.mkdirs();
		}
		if((!override) && (dest.exists()))
			return isFileCopied;
		
		// Rejects sources that are missing, directories or unreadable, so directories passed in by
		// callers such as copyFilesToHtmlFolder are skipped here.
		if(!source.exists() || !source.isFile() || !source.canRead())
			return isFileCopied;
		
		BufferedReader bufferedreader = null;
	    PrintWriter printwriter = null;
		try {
			// FileReader and FileWriter use the platform default charset. readLine drops each line
			// terminator and println writes the platform line separator, so line endings are
			// normalised and the last line always ends with a separator. FileWriter truncates the
			// target first.
			bufferedreader = new BufferedReader(new FileReader(source));
	      	printwriter = new PrintWriter(new BufferedWriter(new FileWriter(dest)));
			String line;
	      	while((line = bufferedreader.readLine()) != null)
	      	{
	        	printwriter.println(line);
	      	}
	      	isFileCopied = true;
		} catch (Exception e) {
			System.err.println("Unable to copy the file from "+src+" to  "+des+". The Error is "+e.getMessage());
		}finally{
			if(bufferedreader != null){
				try{
					bufferedreader.close();
				}catch(Exception e){};
			}
			if(printwriter != null){
				// PrintWriter keeps write errors internally instead of throwing, so a failed write
				// does not reach the catch block above.
				printwriter.flush();
				printwriter.close();
			}
		}
		
		return isFileCopied;
	}


	/**
	 * Non-recursive copy of the regular files in srcDir whose names are not in filesToEliminate.
	 * Subdirectories are ignored. For example, with filesToEliminate ["a.txt"] and a source
	 * holding a.txt, b.txt and sub, only b.txt is copied. Name comparison uses Vector.contains and
	 * is therefore exact.
	 */
	public void copyEliminateFiles(String srcDir, String destDir, Vector filesToEliminate)
	{
		File destFile = new File(destDir);
		File srcFile = new File(srcDir);
		// The destination folder is created before the source is checked, so it can exist even
		// when srcDir does not.
		if(!destFile.exists()){
			destFile.mkdir();
		}

		if(!srcFile.exists()){
			return ;
		}

		try{
			String srcRootDir = srcDir+File.separator;
			String destRootDir = destDir+File.separator;
			String [] listOfFiles = srcFile.list();
			for(int j=0;j<listOfFiles.length;j++){

				File f = new File(srcRootDir+listOfFiles[j] );
				String fileName = listOfFiles[j];
				if((!filesToEliminate.contains(fileName)) && f.isFile()){
					copyFile(srcRootDir+listOfFiles[j],destRootDir+ listOfFiles[j] , true);
					}
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Raw byte copy. It returns false when the source is not a readable regular file, or when
	 * either stream fails to open, for example because the target's parent folder is missing.
	 */
	public boolean copyBinaryFile(String src, String des)
	{
		boolean isCopied = false;
		File source = new File(src);
		FileChannel srcChannel = null;
		FileChannel dstChannel = null;
		if(!source.exists() || !source.isFile() || !source.canRead()){
			return isCopied;
		}
		try {
			srcChannel = new FileInputStream(src).getChannel();
			dstChannel = new FileOutputStream(des).getChannel();
			// Copies srcChannel.size() bytes into the destination starting at position 0, in one
			// transferFrom call.
			dstChannel.transferFrom(srcChannel, 0, srcChannel.size());
			isCopied = true;
		} catch (IOException ie) {
			System.err.println("Error while copying files "+ie.getMessage());
		}finally{
			if(srcChannel != null){
				try{
					srcChannel.close();
				}catch(IOException e){}
			}
			if(dstChannel != null){
				try{
					dstChannel.close();
				}catch(IOException e){}
			}
		}
		return isCopied;
	}
	
	/**
	 * Same recursive walk as copyDirectory, but every regular file goes through copyBinaryFile, so
	 * bytes are kept unchanged and no rootDir check is made.
	 */
	public void copyDirectoryInBinaryMode(String srcDir, String dstDir, boolean override)
	{
		File destFile = new File(dstDir);
		File srcFile = new File(srcDir);
		if(!destFile.exists())
			destFile.mkdirs();
		
		try
		{
			String srcRootDir = srcDir+File.separator;
			String destRootDir = dstDir+File.separator;
			String [] listOfFiles = srcFile.list();
			for(int j=0;j<listOfFiles.length;j++){

				File f = new File(srcRootDir+listOfFiles[j] );
				if(f.isDirectory()){
					copyDirectoryInBinaryMode(srcRootDir+listOfFiles[j],destRootDir+ listOfFiles[j] ,override);
				}
				else if (f.isFile()){
					System.out.println("File "+srcRootDir+listOfFiles[j]+" is successfully copied..");
					copyBinaryFile(srcRootDir+listOfFiles[j],destRootDir+ listOfFiles[j]);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Depth-first delete. Children are removed before their folder because File.delete only
	 * removes empty directories. Individual delete results are ignored, so undeletable entries are
	 * skipped silently and the top folder then stays.
	 */
	public void deleteDirectory(String path) throws Exception
	{
		File delDirec = new File(path);
		if(delDirec.exists()){
			String [] listOfFiles = delDirec.list();
			if(listOfFiles != null){
				int length = listOfFiles.length;
				for(int i=0; i<length;i++){
					String innerFilePath = path+File.separator+listOfFiles[i];
					File innerFile = new File(innerFilePath);
					if(innerFile.isDirectory()){
						deleteDirectory(innerFilePath);
					}
					innerFile.delete();
				}
			}
			delDirec.delete();
		}
	}
	
	/**
	 * Non-recursive. Only the file name is lower-cased, so ext must be given lower-case and
	 * without the dot. For example, "log" removes "A.LOG", while "LOG" removes nothing.
	 */
	public void deleteFilesWithExtenstions(String dir, String ext)
	{
		File dirObj = new File(dir);
		if(dirObj.exists()){
			// If dir exists but is a regular file, list() returns null and the length access
			// throws NullPointerException to the caller.
			String [] listOfFiles = dirObj.list();
			int length = listOfFiles.length;
			for(int i=0; i<length;i++){
				String innerFilePath = dir+File.separator+listOfFiles[i];
				File innerFile = new File(innerFilePath);
				if(innerFile.isFile() && innerFile.getName().toLowerCase().endsWith(("."+ext)))
					innerFile.delete();
			}
		}
	}
	
	/**
	 * A non-empty directory is not removed, because File.delete only removes empty directories.
	 */
	public void deleteFile(String filePath){
	    File file = new File(filePath);
	    if(file.exists()) {
	    	LOGGER.log(Level.INFO, "About to remove :: [ {0} ]", file);
	        file.delete();
	        LOGGER.log(Level.INFO, "Successfully removed :: [ {0} ]", file);
	    }
	}
	
	/**
	 * Deleting given set of tables
	 */
	public void deleteTables() {
		// Entries are deleted in array order. Each table has its own try block, so a failure on
		// one is logged and the remaining tables are still processed.
		String[] restApiTables = { "RestApiProperty", "ParamScopeInfo", "RestApiPermission", "RestApiOperation", "RestApiProductContext", "ApiModuleToProduct", "RestApiModuleMapping", "RestApiConfig" };
		for (String tableName : Arrays.asList(restApiTables)) {
			try {
				LOGGER.log(Level.INFO, "OpmPostInvocationUtil.deleteTables() :: Going to clean [ {0} ]", tableName);
				DataAccess.delete(tableName, (Criteria) null);
			}
			catch (Exception ex) {
				LOGGER.log(Level.INFO, "Skipped deletion of entries for :: " + tableName);
				LOGGER.log(Level.SEVERE, "Exception in delete tables ", ex);
			}
		}
	}
	
	public void copyAncillaryHtmlFiles(){
	    
	    // A null value, "us" and "in" all select "en". Other values are lower-cased and used
	    // directly as the folder name. For example, "JP" gives ".../jp/html" and also triggers the
	    // image copy below.
	    String country =  System.getProperty("LOCALE_COUNTRY");
	    if(country != null){
		country = country.toLowerCase();
	    }
	    System.out.println("LOCALE_COUNTRY >>>> "+country);
	    String folderName = "";
	    if(country != null && !country.equals("us") && !country.equals("in")){
		folderName = country;
	    }else{
		folderName = "en";
	    }
	    String anciPath = FileConstants.ANCILLARY_DIR+folderName+File.separator+"html";
	    String rootDir = PureUtils.rootDir;
	    if("jp".equals(country)){
	        String sourceDirPath = FileConstants.ANCILLARY_DIR+"jp"+File.separator+"images";
	        String destDirPath = rootDir+File.separator+"webclient"+File.separator+"common"+File.separator+"images";
	        copyImageDirectory(sourceDirPath, destDirPath);
	    }    
	    // The chosen folder is skipped here and copied last, so its files win over same-named
	    // files from other languages. copyFile is called with override true.
	    for(int i=0;i<anci_dir.length;i++){
		if(!anci_dir[i].equals(anciPath)){
		    copyFilesToHtmlFolder(anci_dir[i]);
		}
	    }
	    
	    copyFilesToHtmlFolder(anciPath);
	    String sourcefile = anciPath+File.separator+"mail.html";
	    String destfile = FileConstants.CONF_DIR+"mail.html";
	    // mail.html and updatehelp.html are taken from the chosen folder only. If either is
	    // missing, copyFile returns false and nothing is written.
	    copyFile(sourcefile,destfile);
	    String sourceHelpHtml = anciPath+File.separator+"updatehelp.html";
	    String destHelpHtml = rootDir+File.separator+"help"+File.separator+"updatehelp.html";
	    copyFile(sourceHelpHtml, destHelpHtml);
	}
	
	/**
	 * Flat copy of one folder into FileConstants.HTML_DIR. A missing folder returns at once, and
	 * subfolders are refused by copyFile's isFile check.
	 */
	private void copyFilesToHtmlFolder(String srcFolder)
	{
	    File[] files = new File(srcFolder).listFiles();
	    if(files == null){
		return;
	    }
	    for(int i=0;i<files.length;i++){
		File f = files[i];
		copyFile(f.getAbsolutePath(), FileConstants.HTML_DIR+f.getName());
	    }
	}
	
	/**
	 * On Windows this deletes ".sh" files and elsewhere ".bat" files, throughout the tree. Any
	 * exception is only printed.
	 */
	public void removeUnWatedFiles(File dirName){
		try{
			String extension = getUnwantedFileExtension();
			removeUnwatedFiles(dirName,extension);
		}catch(Exception ruwf){
			ruwf.printStackTrace();
		}
	}
	
	/**
	 * Recursive delete of files whose names end with extension. The match is case-sensitive, so
	 * with ".sh" the file "run.sh" is removed and "run.SH" is kept.
	 */
	public void removeUnwatedFiles(File binDir, String extension) throws IOException
	{
		String [] list = binDir.list();
		if(list == null){
			return;
		}
		for (int i = 0;i<list.length ; i++ ) {
			File scriptFile = new File(binDir+File.separator+list[i]);
			if(scriptFile.isDirectory()){
			  removeUnwatedFiles(scriptFile,extension);
			}else{
				if(list[i].endsWith(extension)){
					scriptFile.delete();
				}
			}
		}
	}
	
	/**
	 * Same "windows" substring test as the constructor, but without trimming and with
	 * default-locale lower-casing.
	 */
	private String getUnwantedFileExtension(){
		String os = System.getProperty("os.name");
		os =  os.toLowerCase();
		if(os.contains("windows")){
			return ".sh";
		}
		else{
			return ".bat";
		}
	}
	
	/**
	 * Runs the command in homeDir and logs every output line. Only a failure in start() reaches
	 * the caller as an IOException. A non-zero exit throws inside the try, where the catch below
	 * prints it.
	 */
	public void executeCmd(List cmdList, String homeDir) throws IOException{
		LOGGER.log(Level.INFO,"Executing :: "+ cmdList);
		ProcessBuilder processBuilder = new ProcessBuilder( cmdList );
		// With stderr merged into stdout, all output arrives on the input stream and the later
		// error-stream loop ends at once. Reading the output fully before waitFor keeps the child
		// from blocking on a full pipe.
		processBuilder.redirectErrorStream( true );
		processBuilder.directory( new File( homeDir ) );
		Process p = processBuilder.start();
		BufferedReader br = null;
		InputStreamReader isr = null;
		InputStream is = null;
		try
		{
			BufferedReader brr = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String outLine = null;
			while((outLine =brr.readLine()) != null)
			{
				LOGGER.log(Level.INFO,outLine);
			}
				
			is = p.getErrorStream();
			isr = new InputStreamReader(is);
			br = new BufferedReader(isr);
			
			String line;
			while( (line = br.readLine()) != null){
				LOGGER.log(Level.INFO,line);
			}
			p.waitFor();
			if ( p.exitValue() != 0 ) {
				LOGGER.log(Level.INFO,"Problem while executing .{0}", cmdList);
				throw new IOException( "Problem while executing ."+cmdList);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally{
			p.destroy();
		}
	}

	/**
	 * Returns a live key view of the static map. The map is rebuilt first when it is still null.
	 */
	private Set<String> getTrayIcons(){
		if(trayIconIds==null)
			loadTrayIconIds();
		return trayIconIds.keySet();
	}

	/**
	 * Returns null on non-Windows hosts or when the script is absent. Otherwise it returns the exe
	 * names that the script reports as running from this installation's bin folder, which may be
	 * an empty list.
	 */
	public List<String> getRunningTrayIcons(){
		if(!isWindows){
			return null;
		}
		List<String> runningTrayIcons = new ArrayList<String>();
		Map<String, String> trayIconPaths = new HashMap<String, String>();
		List<String> output = new ArrayList<String>();
		try{

			String targetFile = FileConstants.CONF_APPLICATION_DIR + "scripts" + File.separator + "TrayIcons.vbs";
			String sourceFile = System.getProperty("ppmPatchDir") + "PreInstall" + File.separator + "conf" + File.separator + "OpManager" + File.separator + "application" + File.separator + "scripts" + File.separator + "TrayIcons.vbs";
			// The script is copied from the patch directory given by the ppmPatchDir property,
			// with override false.
			PostInvocationUtil.getInstance().copyFile(sourceFile, targetFile, false);

			if(!new File(targetFile).exists()){
				LOGGER.severe("Trayicon script file does not exist. Unable to fetch running tray icon exe(s)");
				return null;
			}

			int exitCode;
            String separator = "##PATH_SEP##";
			List<String> command = new ArrayList<String>();
			command.add(FileConstants.WIN_SYS_ROOT+"cscript.exe");
			command.add("//nologo");
			String scriptFile = "\"" + NmsUtil.AIM_ROOT + File.separator + "conf" + File.separator + "OpManager" + File.separator + "application" + File.separator + "scripts" + File.separator + "TrayIcons.vbs\"";
			command.add(scriptFile);
			// When a custom probe name is set, the script also receives "OPM" and the quoted
			// region ID from NOCServerCommAPI.
			if((System.getProperty("opmCustomProbeTrayIconName")!=null)){
				command.add("OPM");
				command.add("\"" + NOCServerCommAPI.getInstance().getRegionID() + "\"");
			}
			LOGGER.info("getRunningTrayIcons() :" + "command :"+command);
			ProcessBuilder processBuilder = new ProcessBuilder(command);
			processBuilder.redirectErrorStream(true);
			processBuilder.directory(new File(System.getProperty("server.dir")));
			Process p = processBuilder.start();
			BufferedReader input = null;
			InputStreamReader isr = null;
			InputStream is = null;
			try{
				BufferedReader brr = new BufferedReader(new InputStreamReader(p.getInputStream()));
				String line;
				while((line =brr.readLine()) != null){
					output.add(line);
					// A matching line has the form name##PATH_SEP##path, and the name becomes the
					// key. Duplicate names keep the last path read. A line ending in the separator
					// splits into one element, because split drops trailing empty strings, and the
					// resulting index error ends reading through the inner catch.
					if(line.contains(separator)){
						String[] trayIconDetails = line.split(separator);
						trayIconPaths.put(trayIconDetails[0], trayIconDetails[1]);
					}
				}

				is = p.getErrorStream();
				isr = new InputStreamReader(is);
				input = new BufferedReader(isr);

				while((line = input.readLine()) != null){
					LOGGER.severe("getRunningTrayIcons() : Error :"+line);
				}

				input.close();
				brr.close();	            
				p.waitFor();
				exitCode = p.exitValue();
				// A non-zero exit is only logged. Lines already parsed are still used.
				if (exitCode != 0) {
					LOGGER.severe("getRunningTrayIcons() "+"Problem while executing");
				}
			}
			catch (Exception e) {
				LOGGER.log(Level.SEVERE, "getRunningTrayIcons() "+"Error occurred", e);
			}
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE, "getRunningTrayIcons() "+"Error occurred", e);
		}
		LOGGER.info("getRunningTrayIcons() :script output :"+output);
		LOGGER.info("getRunningTrayIcons() :all running trayIcons :"+trayIconPaths);
		if(!trayIconPaths.isEmpty()){
			Set<Map.Entry<String,String>> trayIcons = trayIconPaths.entrySet();
			for(Map.Entry<String,String> trayIcon: trayIcons) {
				File currTrayIconPath = new File(FileConstants.BIN_DIR + trayIcon.getKey());
				File runningTrayIconPath = new File(trayIcon.getValue());
				try{
					// Keeps an icon only when its running path and BIN_DIR plus its name resolve
					// to the same canonical path, ignoring case. Same-named icons started from
					// another install folder are therefore left out.
					if(currTrayIconPath.getCanonicalPath().equalsIgnoreCase(runningTrayIconPath.getCanonicalPath())){
						runningTrayIcons.add(trayIcon.getKey());
					}
				}catch(IOException e){
					LOGGER.severe("getRunningTrayIcons() Error occurred :: "+e); 
				}
			}
		}
		LOGGER.info("getRunningTrayIcons() : runningTrayIcons from current directory :" +runningTrayIcons);
		return runningTrayIcons;
	}

	/**
	 * Returns null when the trayIconName system property is unset.
	 */
	private String getTrayIconExeName(){
		return System.getProperty("trayIconName");
	}
	/**
	 * "stop" stops every icon reported running from this bin folder, and "start" launches the
	 * configured icon. Any other value does nothing. A null operation throws NullPointerException
	 * at the "start" comparison.
	 */
	public void trayIcon(String operation){
		LOGGER.log(Level.INFO, "trayIcon() operation :: " + operation);
		if(!isWindows){
			return;
		}
		if("stop".equals(operation)) {
			List<String> runningTrayIcons = getRunningTrayIcons();
			if(runningTrayIcons!=null && !runningTrayIcons.isEmpty()){
				for(String trayExeName : runningTrayIcons){
					stopTrayIcon(trayExeName);
				}
			}
		} else if(operation.equals("start")) {
			String trayIconExeName = getTrayIconExeName();
			boolean trayIconExists = new File(FileConstants.BIN_DIR+trayIconExeName).exists();
			LOGGER.log(Level.INFO, "TrayIcon to start :: "+trayIconExeName+". exe file exists :: "+trayIconExists);
			// The icon starts only when it is configured, present in BIN_DIR and an exact-case key
			// of trayIconIds. The custom-probe test below ignores case instead.
			if( trayIconExeName!=null && trayIconExists && trayIconIds.containsKey(trayIconExeName)){
				LOGGER.log(Level.INFO, "trayIcon Id : " + trayIconIds.get(trayIconExeName));
				List<String> command = new ArrayList<String>();
				command.add(FileConstants.BIN_DIR + "trayIcon.bat");
				command.add("-start");
				if(trayIconExeName.equalsIgnoreCase(System.getProperty("opmCustomProbeTrayIconName"))){
					LOGGER.log(Level.INFO, "Multi-instance probe : Starting " + trayIconExeName);
						// The custom probe is started as id 3 together with its region ID, so
						// trayIcon.bat can tell apart several probe instances sharing that id.
						command.add("3");
						command.add(NOCServerCommAPI.getInstance().getRegionID());
						
						runCommand(command, PureUtils.rootDir + File.separator + "bin");
				}
				else {
						command.add(String.valueOf(trayIconIds.get(trayIconExeName)));
						
						runCommand(command, PureUtils.rootDir + File.separator + "bin");
				}
			}
		}
	}

	/**
	 * Runs trayIcon.bat -stop and then always force-kills the image name through killProcess,
	 * whatever the script did. A name absent from trayIconIds produces the argument "null",
	 * because String.valueOf on a null Integer returns that text.
	 */
	private void stopTrayIcon(String trayExeName){
		if(!isWindows){
			return;
		}
		boolean trayIconExists = new File(FileConstants.BIN_DIR+trayExeName).exists();
		if (!trayIconExists){
			LOGGER.log(Level.INFO, "Skipping stopTrayIcon() as "+trayExeName+" file does not exists.");
			return;
		}

		List<String> command = new ArrayList<String>();
		command.add(FileConstants.BIN_DIR + "trayIcon.bat");
		command.add("-stop");
		if(trayExeName.equalsIgnoreCase(System.getProperty("opmCustomProbeTrayIconName"))) {
			LOGGER.log(Level.INFO, "Multi-instance probe : Stopping : " + trayExeName);
				command.add("3");
				command.add(NOCServerCommAPI.getInstance().getRegionID());

				runCommand(command, PureUtils.rootDir + File.separator + "bin");
		} else {
			LOGGER.log(Level.INFO, "Stopping " + trayExeName);
				command.add(String.valueOf(trayIconIds.get(trayExeName)));

				runCommand(command, PureUtils.rootDir + File.separator + "bin");
		}

		LOGGER.log(Level.INFO, "Stopping " + trayExeName + " again via cmd");
		killProcess(trayExeName);
	}

	/**
	 * Stops, removes (-r), installs (-i) and finally starts the configured icon. runCommand blocks
	 * until each process exits or its 90-second limit is reached, so the steps run strictly in
	 * this order.
	 */
	private void reinstallTrayIcon(){
		if(!isWindows){
			return;
		}
		LOGGER.log(Level.INFO, "Entering reinstallTrayIcon() ");

		String trayIconExeName = getTrayIconExeName();
		LOGGER.log(Level.INFO, "reinstallTrayIcon() : allowed trayIconExeName :" + trayIconExeName);
		if (trayIconExeName == null){
			LOGGER.log(Level.INFO,"Skipping reinstallTrayIcon() : trayIconExeName is null.");
			return;
		}

		boolean trayIconExists = new File(FileConstants.BIN_DIR+trayIconExeName).exists();
		if (!trayIconExists){
			LOGGER.log(Level.INFO, "Skipping reinstallTrayIcon() as "+trayIconExeName+" file does not exists.");
			return;
		}

		stopTrayIcon(trayIconExeName);
		LOGGER.log(Level.INFO,"Stopped "+trayIconExeName);

		List<String> command;
		if(trayIconExeName.equalsIgnoreCase(System.getProperty("opmCustomProbeTrayIconName"))){
			LOGGER.log(Level.INFO, "Multi-instance probe : removing : " + trayIconExeName);
				command = new ArrayList<String>();
				command.add(FileConstants.BIN_DIR + "trayIcon.bat");
				command.add("-r");
				command.add("3");
				command.add(NOCServerCommAPI.getInstance().getRegionID());
				
				runCommand(command, PureUtils.rootDir + File.separator + "bin");
			LOGGER.log(Level.INFO,"Removed "+trayIconExeName);

			LOGGER.log(Level.INFO, "Multi-instance probe : installing : " + trayIconExeName);
				command = new ArrayList<String>();
				command.add(FileConstants.BIN_DIR + "trayIcon.bat");
				command.add("-i");
				command.add("3");
				command.add(NOCServerCommAPI.getInstance().getRegionID());

				runCommand(command, PureUtils.rootDir + File.separator + "bin");
			LOGGER.log(Level.INFO,"Installed "+trayIconExeName);

		}else{

			command = new ArrayList<String>();
			command.add(FileConstants.BIN_DIR + "trayIcon.bat");

				command.add("-r");
				command.add(String.valueOf(trayIconIds.get(trayIconExeName)));

				runCommand(command, PureUtils.rootDir + File.separator + "bin");
			LOGGER.log(Level.INFO,"Removed "+trayIconExeName);

				command = new ArrayList<String>();
				command.add(FileConstants.BIN_DIR + "trayIcon.bat");
				command.add("-i");
				command.add(String.valueOf(trayIconIds.get(trayIconExeName)));
				
				runCommand(command, PureUtils.rootDir + File.separator + "bin");
			LOGGER.log(Level.INFO,"Installed "+trayIconExeName);
		}
		trayIcon("start");
		LOGGER.log(Level.INFO,"Started "+trayIconExeName);
	}

	/**
	 * Deletes from BIN_DIR every known tray-icon exe except the configured one, and skips the
	 * configured one only on Windows. If anything was deleted and the configured icon is not
	 * reported running from bin, it reinstalls that icon. For example, with trayIconName
	 * OpUtilsTrayIcon.exe and NCMProbeTrayIcon.exe also in bin, the latter is deleted and the
	 * running check follows.
	 */
	public void manageTrayIcons(){
		try{
			Set<String> trayIcons = getTrayIcons();
			List<String> extraTrayIcons = new ArrayList<String>();
			String trayIconExeName = getTrayIconExeName();
			LOGGER.log(Level.INFO, "manageTrayIcons : allowed trayIconExeName :" + trayIconExeName);
			if (trayIconExeName == null){
				LOGGER.log(Level.INFO,"Skipping manageTrayIcons : trayIconExeName is null.");
				return;
			}
			if(trayIcons!=null && !trayIcons.isEmpty()){
				for(String trayIcon : trayIcons){
					if (isWindows && trayIconExeName.equalsIgnoreCase(trayIcon)){
						LOGGER.log(Level.INFO,"manageTrayIcons : Ignoring allowedTrayIcon ["+trayIcon+"]");
						continue;
					}
					if(new File(FileConstants.BIN_DIR+trayIcon).exists()){
						extraTrayIcons.add(trayIcon);
					}
				}
			}
			boolean removed = false;
			LOGGER.log(Level.INFO,"manageTrayIcons : extraTrayIcons :"+extraTrayIcons);
			if(extraTrayIcons.size()>0){
				for(String extraTrayIcon : extraTrayIcons){
					try{
						if(!new File(FileConstants.BIN_DIR+extraTrayIcon).delete()){
							throw new IOException("Unable to delete "+extraTrayIcon);
						}
						LOGGER.log(Level.INFO, "manageTrayIcons :  "+extraTrayIcon+" deleted successfully.");
						removed = true;
					} catch(Exception e) {
						LOGGER.log(Level.SEVERE, "manageTrayIcons : Failed to delete : "+extraTrayIcon, e);
					}
				}
			}
			// On non-Windows hosts getRunningTrayIcons returns null, which leads here to
			// reinstallTrayIcon, and that returns at once.
			if(removed){
				List<String> runningTrayIcons = getRunningTrayIcons();
				LOGGER.log(Level.INFO,"manageTrayIcons : runningTrayIcons : {0} ",runningTrayIcons);
				// contains is case-sensitive, so a reported name that differs from trayIconName
				// only in case still triggers a reinstall.
				if(runningTrayIcons==null || runningTrayIcons.isEmpty() || !runningTrayIcons.contains(trayIconExeName)){
					reinstallTrayIcon();
				} 
			}
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE, "manageTrayIcons : Error occurred : ", e);
		}
	}
	
	/**
	 * Windows only. taskkill /F /IM forcibly ends every process with that image name, whatever
	 * folder it runs from. ".exe" is appended unless the name already ends with it in lower case,
	 * so "Tray" becomes "Tray.exe" and "Tray.EXE" becomes "Tray.EXE.exe".
	 */
	public void killProcess(String processName){
		try{
			if(isWindows){
				String[] taskKill = {
						FileConstants.WIN_SYS_ROOT+"taskkill",
						"/F",
						"/IM",
						""
				};
				if(processName.endsWith(".exe"))
					taskKill[3] = processName;
				else
					taskKill[3] = processName+".exe";
				List<String> killList = Arrays.asList(taskKill);
				executeCmd(killList, System.getProperty("server.dir"));
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Runs "sc qc serviceName" and returns its standard output, with each line ending in "\n". The
	 * exit status is not waited for. Because hasNext needs a further token, trailing blank lines
	 * are left out.
	 */
	public String getServiceDetails(String serviceName) throws Exception{
    	String[] script = {"sc", "qc", serviceName};
                Process proc = Runtime.getRuntime().exec(script);
                Scanner sc = new Scanner(proc.getInputStream());
                String data = "";
                while(sc.hasNext()){
		String line = sc.nextLine();
		data = data +line+"\n";
                }
                return data;
        }
        
        /**
         * Returns the text after the first " : " on the first line containing "PATH", or "" when
         * no line matches. For example, "BINARY_PATH_NAME : C:\x\svc.exe" yields "C:\x\svc.exe". A
         * matching line without " : " throws ArrayIndexOutOfBoundsException.
         */
        public String getServiceInstalledPath(String data){
        String[] lines = data.split("\n");
                for(String line : lines){
                        if(line.contains("PATH")){
                               	String[] path = line.split(" : ");
                               	return path[1];
                        }
                }
                return "";
	}
        
	/**
	 * Records in doxml.properties, for each element named in PPMDOMigration.xml, whether it has
	 * been populated. Names already stored as "true" are never checked again, so once set they
	 * stay true. The file is written back, and created if missing, after every successful pass.
	 */
	public void checkDOMigrationProperties(){
		try{
			String serverDir = System.getProperty("server.dir");
			String targetFile = serverDir + File.separator + "conf" + File.separator + "OpManager" + File.separator + "doxml.properties";
			Properties props = new Properties();
			if (new File(targetFile).exists()) {
				props.load(new FileReader(targetFile));
			}
			else {
				LOGGER.log(Level.INFO,"Target File does Not exists!!");
			}
			
			String filename = serverDir + File.separator + "conf" + File.separator + "OpManager" + File.separator + "PPMDOMigration.xml";
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// external entities are not resolved
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			// setFeature throws ParserConfigurationException when the parser does not support a
			// feature. The outer catch then logs it and the properties file is not written.
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbf.setExpandEntityReferences(false);
			Document doc = dbf.newDocumentBuilder().parse(filename);
			NodeList children = doc.getChildNodes();

			// The document's children are the root element and any top-level comments, so only
			// elements exactly one level below the root are examined.
			for (int i = 0; i < children.getLength(); i++) {
				NodeList subchild = children.item(i).getChildNodes();
				for (int j = 0; j < subchild.getLength(); j++) {
					Node ele = subchild.item(j);
					if(ele.getNodeType() == Node.ELEMENT_NODE) {
						Element attrs = (Element) ele;
						String childName = attrs.getAttribute("name");
						if(!props.getProperty(childName,"false").equals("true")){ 
							// A name counts as populated only when the ConfFile table has a URL
							// matching it and conf-files.xml lists it as well. Otherwise it is
							// stored as "false".
							if(isXMLPopulated("ConfFile","URL", childName) && isElementExists(childName)){
								props.put(childName,"true");
								LOGGER.log(Level.INFO,childName+" Populated!!");
							}
							else {
								props.put(childName,"false");
								LOGGER.log(Level.INFO,childName+" Not Populated!!");
							}
						}
					} 
				}
			}			
			props.store(new FileWriter(targetFile),"To represent the files are populated or not");
		}catch(Exception e){
			LOGGER.log(Level.INFO,"Error Message ::: Problem occurred on DOMigration check!!");
			e.printStackTrace();
		}

		LOGGER.log(Level.INFO,"Completing DOMigration Properties check.");
	}
	
	/**
	 * Parses conf-files.xml again on each call and compares the last "/" segment of each url
	 * attribute exactly with value. For example, url "conf/a/b.xml" matches "b.xml" but not
	 * "a/b.xml". A url without "/" is compared whole.
	 */
	protected boolean isElementExists(String value) throws Exception{
		String serverDir = System.getProperty("server.dir");
		String filename = serverDir + File.separator + "conf" + File.separator + "OpManager" + File.separator + "conf-files.xml";
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// external entities are not resolved
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		dbf.setExpandEntityReferences(false);
		Document doc = dbf.newDocumentBuilder().parse(filename);
		NodeList children = doc.getChildNodes();

		for (int i = 0; i < children.getLength(); i++) {
			NodeList subchild = children.item(i).getChildNodes();
			for (int j = 0; j < subchild.getLength(); j++) {
				Node ele = subchild.item(j);
				if(ele.getNodeType() == Node.ELEMENT_NODE) {
					Element attrs = (Element) ele;
					int index = attrs.getAttribute("url").lastIndexOf("/");
					if(attrs.getAttribute("url").substring((index == -1 ? 0 : index+1)).equals(value)){
						return true;
					}
				}
			}
		}
		return false;
	}

	
	/**
	 * Selects all columns of tableName where columnName matches value through a CONTAINS
	 * criterion, and returns true if any row comes back. Query errors are logged and give false
	 * instead of being thrown.
	 */
	protected boolean isXMLPopulated(String tableName , String columnName, String value) throws Exception{
		boolean returnVal = false;
		try {
			Table table = Table.getTable(tableName);
			SelectQuery sq = new SelectQueryImpl(table);
			Criteria crit = new Criteria(new Column(tableName,columnName), value, QueryConstants.CONTAINS);
			sq.setCriteria(crit);
			sq.addSelectColumn(new Column(tableName, "*"));
			DataObject obj = DataAccess.get(sq);
			if(!obj.isEmpty()) {
				returnVal = true;
			}
		}catch (Exception ex) {
			returnVal = false;
			LOGGER.log(Level.INFO,"OpmPatchPostProcessor error while checking the values populated in DB or not ::::"+tableName);
			ex.printStackTrace();
		}
		return returnVal;
	}
    
    
    /**
     * Starts the command in workingDir and polls every 10 ms until it exits. After 90 000 ms it
     * destroys the process. For example, a start at 1 000 000 ms gives a deadline of 1 090 000 ms.
     * It returns true whenever no exception occurred, whatever the exit code.
     */
    private boolean runCommand(List<String> command, String workingDir) {
        try {
            ProcessBuilder pBuilder=new ProcessBuilder(command);
            pBuilder.directory(new File(workingDir));
            Process p = pBuilder.start();
            p.getErrorStream().close();
            long now=System.currentTimeMillis();
            long timeoutInMillis=1000L * 90;
            long finish=now + timeoutInMillis;
            while ( isAlive( p )  ) {
           	 Thread.sleep( 10 );
           	 if ( System.currentTimeMillis() > finish) {
           		 p.destroy();
           	 }
           }
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
   }
    
    /**
     * Process.exitValue throws IllegalThreadStateException while the process is still running,
     * which this turns into true.
     */
    public static boolean isAlive( Process p ) {
        try
        {
            p.exitValue();
            return false;
        } catch(IllegalThreadStateException e) { 
            return true;
        }
    }
    
    /**
     * Runs "chmod -R 755" on rootDirectory/fileName, giving the owner full access and everyone
     * else read and execute. Runtime.exec with one string splits on whitespace, so a path
     * containing spaces reaches chmod as several arguments. Failures are only written to standard
     * error.
     */
    public void changeFilePermission(String rootDirectory ,String fileName) {
        
        Process process = null;
        String command = "chmod -R 755 ";                
        String execFileName = rootDirectory+File.separator+fileName;                
        command = command + execFileName;
        try{
            process = Runtime.getRuntime().exec(command);
            process.waitFor();
            if(process.exitValue()!=0) {
                System.err.println("File permission not changed for the file " +execFileName);
            }
        }catch(Exception e) {
            System.err.println("Exception in changing permission for file : "+execFileName);
        }finally{
            if(process!=null) {
                process.destroy();
            }
        }        
    }
    
    /**
     * Never returns null. A missing or unreadable file yields an empty Properties, and the error
     * is printed. Properties.load on a stream reads ISO 8859-1.
     */
    public static Properties loadFile(File propsFile) {
        FileInputStream fis = null;
        Properties props = new Properties();
        try {
            fis = new FileInputStream(propsFile);
            props.load(fis);
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if(fis != null) {
                    fis.close();
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        return props;
    }
    
    /**
     * Overwrites propsFile. commentStr is written as a header comment above the timestamp line
     * that Properties.store adds. Errors are printed, not thrown.
     */
    public static void storeFile(File propsFile, Properties props, String commentStr) {
        FileOutputStream fout = null;
        try {
            fout = new FileOutputStream(propsFile);
            props.store(fout, commentStr);
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if(fout != null) {
                    fout.close();
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }
	
	/**
	 * Windows only. When the configured tray icon is the custom probe name, is a key of
	 * trayIconIds and exists in bin, and the stock probe exe is also present, the custom-named
	 * file is deleted and the stock exe is renamed to take its place. The custom name then holds
	 * the stock file's contents.
	 */
	public void checkAndRenameProbeTrayIcon(){
		try{
			if(!isWindows){
				return;
			}
			LOGGER.log(Level.INFO, "Entering checkAndRenameProbeTrayIcon() ");
			String trayIconExeName = getTrayIconExeName();
			boolean trayIconExists = new File(FileConstants.BIN_DIR+trayIconExeName).exists();
			if(trayIconExeName!=null && trayIconExists && trayIconIds.containsKey(trayIconExeName)){
				if(trayIconExeName.equalsIgnoreCase(System.getProperty("opmCustomProbeTrayIconName"))){
					File trayIconModified = new File(FileConstants.BIN_DIR+"OpManagerProbeTrayIcon.exe");
					if(trayIconModified.exists()){
						LOGGER.log(Level.INFO, "checkAndRenameProbeTrayIcon() :: Going to rename probetrayicon ");
						new File(FileConstants.BIN_DIR+trayIconExeName).delete();
						boolean result = trayIconModified.renameTo(new File(FileConstants.BIN_DIR+trayIconExeName));
						LOGGER.log(Level.INFO, "checkAndRenameProbeTrayIcon() :: Rename result : "+result);
					}
				}
			}
		}
		catch(Exception ex){
			LOGGER.log(Level.SEVERE, "checkAndRenameProbeTrayIcon() :: Exception occurred ", ex);
		}
	}
	

}
