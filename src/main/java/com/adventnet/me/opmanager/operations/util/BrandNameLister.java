/*
 * Reads and rewrites key=value lines of a properties file in FileConstants.CONF_DIR, named without
 * its .properties suffix. updateValue sets file_org and file_temp, and make_temp moves the file to
 * a .tmp copy. The copy is then merged with the new values and written back under the original
 * name, and remove_temp deletes it. make_temp and remove_temp rely on updateValue having set those
 * paths.
 */
package com.adventnet.me.opmanager.operations.util;

import com.adventnet.nms.util.FileConstants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This Class is used for reading and updating the properties file values
 * 
 */
public class BrandNameLister
{
    private String key_string, file_org, file_temp;
    /**
     * get_key_cal resets this at the start of each call, so it is empty when the key isn't found
     * or reading fails.
     */
    private String key_val = "";
    private String fs = File.separator;
    private String baseUrl = System.getProperty("user.dir");

    public String get_key_cal(String key, String fileName)
    {
	key_val = "";
	try
	{
	    FileInputStream fstream = new FileInputStream(FileConstants.CONF_DIR+fileName+".properties");
	    try
	    {
		BufferedReader br = new BufferedReader(new InputStreamReader(fstream));
		String strLine;
		while ((strLine = br.readLine()) != null)
		{   
		   // The limit of 2 keeps any further '=' in the value, so 'url=a=b' gives key 'url' and
		   // value 'a=b'. Keys are compared exactly, with no trimming.
		   String[] keyval = strLine.split("=", 2);
		   if(keyval[0].equals(key))
		   {
		    key_val=keyval[1];
		    break;
		   }		 
		}
		br.close();
	    }
	    finally
	    {
		fstream.close();
	    }
	}
	catch (Exception e)
	{
	    e.printStackTrace();
	}
	return key_val;
    }

    public void make_temp() throws IOException
    {
	File file_org_file = new File(file_org);
	File file_temp_file = new File(file_temp);

	try
	{
	    copyFileUsingStream(file_org_file, file_temp_file);
	}
	catch (Exception e)
	{
	    e.printStackTrace();
	    throw e;
	}
	// This is only reached after a successful copy, because a failed copy rethrows above and
	// leaves the original in place.
	if (file_org_file.exists())
	{
	    file_org_file.delete();
	}
    }

    public void remove_temp()
    {
	File file_temp_file = new File(file_temp);
	file_temp_file.delete();
    }

    public void updateValue(Map<String, String> keyval, String fileName)
    {
	try
	{
    file_org = FileConstants.CONF_DIR+fileName+".properties";
	file_temp = FileConstants.CONF_DIR+fileName+".properties.tmp";
	    
	    make_temp();    

	    FileInputStream fstream = new FileInputStream(file_temp);

	    try
	    {
		List<String> toFile = new ArrayList<String>();
		BufferedReader br = new BufferedReader(new InputStreamReader(fstream));
		String strLine;
		while ((strLine = br.readLine()) != null)
		{   
		    // Every key is checked against the line's 'key=' prefix, and a match is replaced by
		    // the new key=value. For example, with {port=9090} the line 'port=8080' becomes
		    // 'port=9090', while unmatched lines are kept as read.
		    Iterator<Map.Entry<String, String>> entries = keyval.entrySet().iterator();
		    Boolean flag = false;
		    while (entries.hasNext())
		    {
			Map.Entry<String, String> entry = entries.next();
			if(strLine.startsWith(entry.getKey()+"="))
			{
			    toFile.add(entry.getKey()+"="+entry.getValue());			   
			    flag=true;
			}		
		    }
		    if(flag==false)
		    {
			toFile.add(strLine);			
		    }		
		}
		br.close();
		// Keys not yet present as an exact key=value line are appended at the end, so a key
		// missing from the file is added, but a replaced one isn't added twice.
		Iterator<Map.Entry<String, String>> entries = keyval.entrySet().iterator();
		while (entries.hasNext())
		{
		    Map.Entry<String, String> entry = entries.next();
		    Boolean addFlag=true;
		    Iterator<String> additr = toFile.iterator();
		    while(additr.hasNext())
		    {
			String additr_string = additr.next();
			if(additr_string.equals(entry.getKey()+"="+entry.getValue()))
			{
			    addFlag=false;
			}
		    }
		    if(addFlag)
		    {
			toFile.add(entry.getKey()+"="+entry.getValue());	
		    }
		}
		// The original is written only after the whole copy has been read, and the copy is deleted
		// once this write finishes.
		try (FileWriter fr = new FileWriter(file_org))
		{
		    Iterator<String> itr = toFile.iterator();
		    while(itr.hasNext())
		    {
			String toLine = itr.next();
			fr.append(toLine+"\n");
		    }
		}
		remove_temp();
	    }
	    catch (Exception e)
	    {
		e.printStackTrace();
	    }
	    finally
	    {
		fstream.close();
	    }
	}
	catch (Exception e)
	{
	    e.printStackTrace();
	}
    }

    private static void copyFileUsingStream(File source, File dest) throws IOException
    {
	InputStream is = null;
	OutputStream os = null;
	try
	{
	    is = new FileInputStream(source);
	    os = new FileOutputStream(dest);
	    // The copy runs in 1024-byte chunks until read returns -1 at end of file.
	    byte[] buffer = new byte[1024];
	    int length;
	    while ((length = is.read(buffer)) > 0)
	    {
		os.write(buffer, 0, length);
	    }
	}
	finally
	{
	    if (is != null)
	    {
		is.close();
	    }
	    if (os != null)
	    {
		os.close();
	    }
	}
    }
}
