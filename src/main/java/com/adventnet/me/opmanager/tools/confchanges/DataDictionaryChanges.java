/*
 * Merges custom field table definitions into the data dictionary during an upgrade. updateChanges
 * chooses the root directory, copyCustomFieldsToDD filters customFields.xml down to table markup,
 * and copyToDataDictionary writes that text into data-dictionary.xml through a temporary copy.
 * Reverting does nothing.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.nms.tools.confchanges.AbstractConfChanges;
import com.adventnet.nms.tools.confchanges.ConfNode;
import com.adventnet.nms.tools.confchanges.ConfUpgradeException;
import com.adventnet.nms.util.FileConstants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

public class DataDictionaryChanges extends AbstractConfChanges{

	public boolean updateChanges(ConfNode node,File confDir,File homeDir,File backupHomeDir) throws ConfUpgradeException{

		String rootDir = System.getProperty("user.dir");
		// When the home directory is null, the process working directory is used as the root.
		if (homeDir != null)
			rootDir = homeDir.getAbsolutePath();
		return copyCustomFieldsToDD(rootDir);
	}

	public boolean isNodeUpdated (){
		return true;
	}

	public void revertChanges(ConfNode node,File confDir,File homeDir,File backupHomeDir) throws ConfUpgradeException{
	}


	// collects the custom field table definitions from customFields.xml and merges them into data-dictionary.xml
	private boolean copyCustomFieldsToDD(String rootDir) {
		boolean isCopied = false;
		try {
			File cfFile = new File(FileConstants.getConfDir(rootDir) + "customFields.xml");
			// A missing customFields.xml is created empty, so the merge still runs but inserts no
			// table lines.
			if (!cfFile.exists()) {
				cfFile.createNewFile();
			}
			if (cfFile.exists()) {
				FileReader freader = new FileReader(cfFile);
				BufferedReader buffReader = new BufferedReader(freader);
				StringBuffer content = new StringBuffer();
				String readline = "";
				while ((readline = buffReader.readLine()) != null) {
					// Wrapper lines are dropped unless they also hold the CustomFieldsForDevices
					// opening tag, which is kept on its own. For example, <AddedTag><table
					// name="CustomFieldsForDevices"> becomes just the table tag.
					if (readline.indexOf("<AddedTag>") != -1) {
						if (readline.indexOf("<table name=\"CustomFieldsForDevices\">") != -1) {
							readline = "<table name=\"CustomFieldsForDevices\">";
						} else {
							continue;
						}
					}

					// In the same way, a closing wrapper line survives only as </table>, and only
					// when it also closes a table.
					if (readline.indexOf("</AddedTag>") != -1) {
						if (readline.indexOf("</table>") != -1) {
							readline = "</table>";
						} else {
							continue;
						}
					}
					// XML declaration lines are left out so the collected text can sit inside
					// another document.
					if (readline.indexOf("xml version") == -1 && readline.indexOf("</AddedTag>") == -1) {
						content.append(readline);
						content.append(System.getProperty("line.separator"));
					}
				}
				copyToDataDictionary(rootDir, content);
				// isCopied becomes true only after the whole read and the merge have finished, so
				// any exception yields false.
				isCopied = true;
			}
		} catch (Exception ex) {
			System.out.println("Error occured while copying custom fields to DD."+ex.getMessage());
		}finally{
			return isCopied;
		}
	}

	// inserts the content after the data-dictionary element, unless custom field tables are already present
	private void copyToDataDictionary(String rootDir, StringBuffer content) throws Exception {

		try {
			// Every line is copied to testdata-dictionary.xml. At the line that names the
			// data-dictionary, the following line is checked. If it already mentions
			// CustomFieldsFor, copying stops and the original file is left as it was. Otherwise
			// the custom field text goes in just before that line.
			String path = FileConstants.getConfDir(rootDir);
			File finalFile = new File(path + "data-dictionary.xml");
			FileReader freader1 = new FileReader(finalFile);
			BufferedReader buffread = new BufferedReader(freader1);
			File outputFile = new File(path + "testdata-dictionary.xml");
			if (outputFile.exists()) {
				outputFile.createNewFile();
			}
			FileWriter fwriter = new FileWriter(outputFile);
			String testLine = "";
			boolean toStop = false;
			while ((testLine = buffread.readLine()) != null) {
				fwriter.write(testLine);
				fwriter.write(System.getProperty("line.separator"));
				if (testLine.indexOf("data-dictionary name") >= 0) {
					String nextLine = buffread.readLine();
					if (nextLine.indexOf("CustomFieldsFor") != -1) {
						toStop = true;
						break;
					} else {
						fwriter.write(content.toString());
						fwriter.write(nextLine);
					}
				}
			}
			// Both streams are closed before the original is deleted and the copy is renamed over
			// it.
			buffread.close();
			fwriter.close();
			if (!toStop) {
				finalFile.delete();
				outputFile.renameTo(finalFile);
			} else {
				outputFile.delete();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		}
	}

}
