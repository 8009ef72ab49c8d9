/*
 * Rewrites text files using find/replace rules grouped into named categories in an XML file, which
 * StringReplaceInfoParser loads. replaceFileData parses the command-line options and points the
 * parser at the given rules file. For each chosen category, findAndreplaceModule substitutes
 * %name% placeholders in the Find, Replace and HomeDir values with the supplied variables, then
 * findAndreplaceStringsInFile applies the rules in order to the target file and writes it back.
 * The overall result is true if any occurrence was replaced in any category; main turns that into
 * exit code 0, and into 1 otherwise.
 */
package com.adventnet.me.opmanager.util;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class FindAndReplaceStrings 
{
	/**
	 * Edits the parser's cached rule tables in place: Find and Replace are overwritten with their
	 * substituted values, so the singleton holds the substituted strings from then on. A HomeDir
	 * in the category takes precedence over the homeDirectory argument.
	 */
	public static boolean findAndreplaceModule(String categoryName, Properties variableValues, String homeDirectory)
	{
		Hashtable cateTable = StringReplaceInfoParser.getInstance().getSingleReplaceInfo(categoryName);
		String fileName = (cateTable.get("FileName"))+"";//File name
		Vector replaceInfoPropVect = (Vector)cateTable.get("ReplaceInfo");

		Enumeration enu1 = replaceInfoPropVect.elements();
		while(enu1.hasMoreElements())
		{
			Hashtable replaceInfoProps = (Hashtable)enu1.nextElement();
			String findString = (replaceInfoProps.remove("Find"))+"";
			findString = getValueForVariable(findString, variableValues);
			String replaceString = (replaceInfoProps.remove("Replace"))+"";
			replaceString = getValueForVariable(replaceString, variableValues);
			replaceInfoProps.put("Find",findString);
			replaceInfoProps.put("Replace",replaceString);
		}

		String homeDir = (String)cateTable.get("HomeDir");

		if(homeDir != null)
		{
			homeDir = getValueForVariable(homeDir, variableValues);
			return findAndreplaceStringsInFile(fileName, replaceInfoPropVect, homeDir);
		}
		else
			return findAndreplaceStringsInFile(fileName, replaceInfoPropVect, homeDirectory);
	}

	/**
	 * Only the span between the first and last "%" is treated as a single variable name. With
	 * HOME=/opt, "%HOME%/bin" becomes "/opt/bin", while "%A%-%B%" looks up the one name "A%-%B".
	 * With only one "%", or when the name is not defined, an error is printed and the string is
	 * returned unchanged.
	 */
	private static String getValueForVariable(String variableString, Properties valueProps)
	{
		if(valueProps == null)
			return variableString;

		StringBuffer variableStringBuf = new StringBuffer(variableString);
		int si = variableStringBuf.indexOf("%");
		if(si != -1)
		{
			int ei = variableStringBuf.lastIndexOf("%");
			if(ei > si && valueProps.getProperty(variableStringBuf.substring(si+1, ei)) != null)
			{
				String variableName = (variableStringBuf.substring(si+1, ei));
				String value = valueProps.getProperty(variableName);
				variableStringBuf.replace(si, ei+1, value);
			}
			else
			{
				System.err.println("##### Wrong configuration in opmanager_string_replaceInfo.xml #####");

			}
		}
		return variableStringBuf.toString();

	}

	/**
	 * Rules run in vector order, and each one works on the text left by the previous rule. The
	 * file is written back even when nothing matched. An exception is printed, and the flag is
	 * returned as it stood at that point.
	 */
	public static boolean findAndreplaceStringsInFile(String fileName, Vector replaceInfoPropVect, String homeDirectory)
	{
		boolean isReplaced = false;
		try
		{
			/***************** To get the file path ************************/
			if(homeDirectory != null)
				fileName = homeDirectory+File.separator+fileName;

			/***************** To read the original file *******************/
			String content = InstallationUtil.readFileContent(fileName);

			Enumeration enu = replaceInfoPropVect.elements();
			while(enu.hasMoreElements())
			{
				Hashtable replaceProps = (Hashtable)enu.nextElement();
				String findString = (replaceProps.get("Find")) + "";
				String replaceString = (replaceProps.get("Replace")) + "";

				StringBuffer orgiBuf = new StringBuffer(content);

				int si = orgiBuf.indexOf(findString);
				while(si != -1)
				{
					int ei = si + findString.length();
					orgiBuf.replace(si,ei,replaceString);
					// The search resumes after the inserted text, so a replacement that contains
					// the find string does not match again. With find "a" and replace "ab", "aa"
					// becomes "abab".
					si = orgiBuf.indexOf(findString, si + replaceString.length());
					isReplaced = true;
				}
				content = orgiBuf.toString();
			}

			/***************** To write the content into file ***************/
			InstallationUtil.writeFileContent(fileName, content);
		}
		catch(Exception e)
		{
			System.err.println(e.getMessage());
		}

		return isReplaced;
	}

	public static void main(String []args)
	{	
		if(replaceFileData(args))
			System.exit(0);
		else
			System.exit(1);
	}

	/**
	 * Options may appear in any order. -variableValues and -categories take tokens until the next
	 * option flag, and -replaceInfoFile takes a single token. Example: -variableValues HOME=/opt
	 * -categories ALL -replaceInfoFile rules.xml.
	 */
	public static boolean replaceFileData(String[] args)
	{
		boolean isReplaced = false;
		Properties variableValues = null;
		Vector categories = null;
		String fileName = null;

		int i = 0;
		try
		{
			while(i<args.length)
			{
				if(args[i].equals("-variableValues"))
				{
					if(variableValues == null)
					{
						variableValues = new Properties();
					}
					i++;
					while(i < args.length && !args[i].equals("-categories") && !args[i].equals("-replaceInfoFile"))
					{
						// Splits at the first "=", so values may contain "="; a token with no "="
						// makes substring throw, which ends parsing.
						String propName = args[i].substring(0, args[i].indexOf("="));
						String propVal = args[i].substring(args[i].indexOf("=")+1, args[i].length());
						variableValues.setProperty(propName, propVal);
						i++;
					}
				}
				else if(args[i].equals("-categories"))
				{
					if(categories == null)
						categories = new Vector();
					i++;
					while(i < args.length && !args[i].equals("-variableValues") && !args[i].equals("-replaceInfoFile"))
					{
						categories.addElement(args[i]);
						i++;
					}
				}
				else if (args[i].equals("-replaceInfoFile"))
				{
					i++;
					if(i < args.length && !args[i].equals("-variableValues") && !args[i].equals("-categories"))
						fileName = args[i++];
				}
				else
				{
					// An unknown token stops parsing through the catch below. Options already
					// parsed are kept and may still be run if all three are present.
					throw new IllegalArgumentException(args[i]);
				}
			}
		}
		catch(Exception e)
		{
			System.err.println("Error while parsing the String "+args[i]);
		}

		if((variableValues == null) || (categories == null) || (fileName == null))
		{
			System.out.println("\nUsage : java com.adventnet.me.opmanager.util.FindAndReplaceStrings <-variableValues Find/Replace string property=Find/Replace string property's value> <-categories Categories that needs to be replaced in the replaceInfoFile> <-replaceInfoFile File name contains replace info>\n");
		}
		else
		{
			// Must be set before the parser singleton is first created, because the file is read
			// only in its constructor.
			StringReplaceInfoParser.STRING_REPLACE_INFO_XML = fileName;

			Enumeration categoriesEnu = null;
			// "ALL" anywhere in the list selects every category defined in the rules file, and any
			// other names given are ignored.
			if(categories.contains("ALL"))
			{
				Hashtable replaceInfos = StringReplaceInfoParser.getInstance().getAllReplaceInfo();
				categoriesEnu = replaceInfos.keys();
			}
			else
				categoriesEnu = categories.elements();
			while(categoriesEnu.hasMoreElements())
			{
				String category = categoriesEnu.nextElement()+"";
				// A null home directory means each file path comes from the category's HomeDir or
				// stays as written in the rules file.
				if(FindAndReplaceStrings.findAndreplaceModule(category, variableValues, null))
					isReplaced = true;
			}
		}
		return isReplaced;
	}
}
