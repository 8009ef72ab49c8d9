/*
 * Runs a fixed sequence of environment checks before a patch is applied and stops at the first one
 * that fails. invoke() calls each check in order; a failing check writes user-facing text into the
 * shared errorMessage field, which invoke() hands to setExitInfo before returning. The checks
 * cover a lock file against concurrent upgrades, admin rights, whether the web server port
 * answers, write access to the install tree, free disk space, a native library already loaded in
 * this JVM, required tool files, and Windows processes holding patched binaries. preExit() does
 * extra cleanup only after the server-running check failed.
 */
package com.adventnet.me.opmanager.operations.server.ppm.checks;

import com.adventnet.tools.update.FileGroup;
import com.adventnet.tools.update.UpdateData;
import com.adventnet.tools.update.UpdateManagerUtil;
import com.adventnet.tools.update.XmlData;
import com.sun.jna.platform.win32.Kernel32;
import com.zoho.toolkit.win.file.NativeFileManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import org.apache.commons.lang3.StringUtils;

public class SystemChecks extends PPMPreChecks {
	private static final Logger LOGGER = Logger.getLogger(SystemChecks.class.getName());
	/**
	 * Text of the failing check, passed to setExitInfo. Some checks assign a prefix before they
	 * know whether they fail, so it means something only after a check has reported failure.
	 */
	private String errorMessage = null;
	/**
	 * Stays -1 unless invoke() sets it to 2 because the server was found running; preExit() reads
	 * it to decide whether to move ppm.err.
	 */
	private int errorCode = -1;
	/**
	 * Reflective handle to ClassLoader's private loadedLibraryNames, set in checkLoadedDlls. While
	 * it is null, getLoadedLibraries(ClassLoader) returns an empty list.
	 */
	private Field librariesVectorField;

	@Override
	protected String getProgressMsg() {
		return "Checking system requirements";
	}

	@Override
	protected void preInvoke() {
	}

	@Override
	protected void invoke() throws Exception {
		// Runs first so this run claims the lock file before anything else is checked. Each later
		// check runs only if every earlier one passed.
		if(isAnotherUpgradeInProgress()) {
			setExitInfo(errorMessage, true);
			return;
		}
		if (!isRunningOnAdminMode()) {
			setExitInfo(errorMessage, true);
			return;
		}
		// Code 2 marks this one failure so that preExit() moves the ppm.err file aside.
		if (isServerRunning()) {
			errorCode = 2;
			setExitInfo(errorMessage, true);
			return;
		}
		if (!isFolderHasPermission()) {
			setExitInfo(errorMessage, true);
			return;
		}
		if (!diskHasEnoughFreeSpace()) {
			setExitInfo(errorMessage, true);
			return;
		}
		// Only on Windows. checkLoadedDlls returns true when it finds a problem, the reverse of
		// the checks that return true on success.
		if(preCheckHandler.isWindows() && checkLoadedDlls()) {
			setExitInfo(errorMessage, true);
			return;
		}
		if (isFilesMissing()) {
			setExitInfo(errorMessage, true);
			return;
		}
		if (!verifyAccessOfFiles()) {
			setExitInfo(errorMessage, true);
			return;
		}
	}
	
	private Boolean isAnotherUpgradeInProgress() {
		LOGGER.log(Level.INFO, "Entering : SystemChecks.isAnotherUpgradeInProgress() ");
		String ppmInProgressPath = preCheckHandler.getHomeDir() + File.separator + "Patch" + File.separator + "PPMInProgress.lck";
		File ppmInProgressFile = new File(ppmInProgressPath);
		try {
			// An absent lock is created and marked delete-on-exit, so it lasts as long as this
			// JVM. A second run started meanwhile finds it and is refused.
			if (!ppmInProgressFile.exists()) {
				Boolean isFileCreated = ppmInProgressFile.createNewFile();
				LOGGER.log(Level.INFO, "SystemChecks.isAnotherUpgradeInProgress() :: creation of file "+ppmInProgressPath + " status - " + isFileCreated);
				ppmInProgressFile.deleteOnExit();
				LOGGER.log(Level.INFO, "SystemChecks.isAnotherUpgradeInProgress() :: PPMInProgress lock file is marked for delete on exit.");
				return false;
			}
			LOGGER.log(Level.INFO, "SystemChecks.isAnotherUpgradeInProgress() :: File "+ppmInProgressPath+ " exists - " + ppmInProgressFile.exists());
			errorMessage = "Another upgrade is in progress. Please try again after completing the previous upgrade.\n"
					+ "If the issue persists, please contact our support team at product-support@vendor.example for further assistance.";
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}

	}

	private boolean isRunningOnAdminMode() {
		LOGGER.log(Level.INFO, "Entering : SystemChecks.isRunningOnAdminMode() ");
		// Writing to the system-wide preference store needs elevated rights, so a successful write
		// is taken as proof of admin mode.
		Preferences prefs = Preferences.systemRoot(); // get the preferences of admin
		try {
			prefs.put("isAdminMode", "true"); // exception thrown if no admin rights
			// The probe key is removed and then flushed so nothing is left behind. An exception
			// from flush also counts as missing admin rights.
			prefs.remove("isAdminMode");
			prefs.flush();
			LOGGER.log(Level.INFO, "SystemChecks.isRunningOnAdminMode() :: User has full Administrator Privilege");
			return true; // user has full Administrator Privilege
		} catch (Exception e) { // exception thrown
			errorMessage = "You do not have the administrator permission or full control access to install the upgrade pack. Make sure you are running "
					+ (preCheckHandler.isWindows() ? "'Command Prompt in Administrator mode.'" : "'Terminal in Administrator/SuperUser mode.'");
			LOGGER.log(Level.SEVERE, "SystemChecks.isRunningOnAdminMode() :: User does not has full Administrator Privilege, Make sure 'Command Prompt/Terminal started with Administrator Privilege' and then try again", e);
			return false;// user does not has Administrator Privilege
		}
	}

	private boolean isServerRunning() {
		LOGGER.log(Level.INFO, "Entering : SystemChecks.isServerRunning() ");
		String serverRole = preCheckHandler.getPatchProps().getProperty("serverRole", "OpManager");
		LOGGER.log(Level.INFO, "Backup Handler :: server role = {0}", serverRole);
        
        File skipCheck = new File(preCheckHandler.getHomeDir()+File.separator+"skipServerRunning.txt");
        // For the central and probe roles, a skipServerRunning.txt file in the home directory
        // skips the port probe entirely.
        if (("OpManagerCentral".equals(serverRole) || "OpManagerProbe".equals(serverRole)) && skipCheck.exists()) {
            LOGGER.log(Level.INFO, "Returning - false :: SystemChecks.isServerRunning() for OPM Central & Probe incase of New SUM");
            return false;
        }
		
		String portFile = preCheckHandler.getHomeDir() + File.separator + "conf" + File.separator + "OpManager" + File.separator + "Ports.properties";
		String portNumber = preCheckHandler.loadProperties(portFile).getProperty("WEBSERVER_PORT");
        Socket socket = null;
		try {
			// A successful TCP connect to WEBSERVER_PORT on localhost means something is listening
			// there, and that is taken as the service running. Any exception, including a missing
			// or non-numeric port from parseInt, counts as not running.
			socket = new Socket("localhost", Integer.parseInt(portNumber));
			errorMessage = "OpManager service is running. Kindly install the patch after OpManager service is stopped.";
			return true;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "SystemChecks.isServerRunning() :: Failed to connect. Service is not running.");
			return false;
		}finally {
			if(socket!= null){
				try{
					socket.close();
				}catch (IOException e) {
					LOGGER.log(Level.SEVERE, "SystemChecks.isServerRunning() ::socket close Exception occured.", e);
				}
			}
		}
	}

	private boolean isFolderHasPermission() {
		LOGGER.log(Level.INFO, "Entering : SystemChecks.isFolderHasPermission() ");

		if (!preCheckHandler.isWindows()) {
			LOGGER.log(Level.INFO, "SystemChecks :: Skipping isFolderHasPermission check.");
			return true;
		}

		// Copying an existing DLL into a new lib/test folder and then deleting that folder tests
		// whether files can be created, written and removed in the install tree.
		String srcFileName = preCheckHandler.getHomeDir() + File.separator + "lib" + File.separator + "WMIData.dll";
		String destFileName = preCheckHandler.getHomeDir() + File.separator + "lib" + File.separator + "test" + File.separator + "WMIData.dll";
		if (!copyFile(srcFileName, destFileName, true)) {
			errorMessage = "You do not have the administrator permission or full control access to '" + preCheckHandler.getHomeDir()
					+ "' directory  to install the upgrade pack";
			return false;
		} else {
			try {
				// Removes the test folder again. An exception here is also reported as missing
				// rights.
				deleteDirectory(preCheckHandler.getHomeDir() + File.separator + "lib" + File.separator + "test");
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "SystemChecks :: deleteDirectory - Error occurred. ", e);
				errorMessage = "You do not have the administrator permission or full control access to '" + preCheckHandler.getHomeDir()
						+ "' directory  to install the upgrade pack";
				return false;
			}
			return true;
		}
	}

	private boolean diskHasEnoughFreeSpace() {
		LOGGER.log(Level.INFO, "Entering : SystemChecks.diskHasEnoughFreeSpace() ");
		// Required space in GB comes from the patch property disk.freespace and defaults to 2.0.
		double requiredSpace = Double.parseDouble(preCheckHandler.getPatchProps().getProperty("disk.freespace", "2.0"));
		double freeSpace = getDiskFreeSpace();
		// The pattern gives one or two decimals: 1.456 prints as "1.46" and 3 prints as "3.0".
		DecimalFormat df = new DecimalFormat("##0.0#");
		LOGGER.log(Level.INFO, "SystemChecks.diskHasEnoughFreeSpace() :: requiredSpace :: " + requiredSpace);
		LOGGER.log(Level.INFO, "SystemChecks.diskHasEnoughFreeSpace() :: freeSpace :: " + freeSpace);
		// Equal counts as too little: 2.0 GB required with exactly 2.0 GB free fails.
		if (freeSpace <= requiredSpace) {
			errorMessage = "This PPM needs " + requiredSpace + " GB, but you have only " + df.format(freeSpace) + " GB available. Please increase your storage space and apply PPM.";
			return false;
		} else {
			LOGGER.log(Level.INFO, "Free Space Check Done!! Available Free Space is " + df.format(freeSpace) + " GB");
			return true;
		}
	}

	private double getDiskFreeSpace() {
		String serverDir = System.getProperty("server.dir");
		LOGGER.log(Level.INFO, "SystemChecks : getDiskFreeSpace. serverDir :: " + serverDir);
        try {
			// On Windows the path is reduced to its drive root, such as C:\. Elsewhere the real
			// path of the directory itself is measured. On an exception the raw server.dir value
			// is used as it is.
			serverDir = preCheckHandler.isWindows() ? Paths.get(serverDir).toRealPath().getRoot().toString() : Paths.get(serverDir).toRealPath().toString();

        } catch (Exception e) {
			LOGGER.log(Level.SEVERE, "SystemChecks : getDiskFreeSpace. Error Occurred ", e);
		}
		LOGGER.log(Level.INFO, "SystemChecks : getDiskFreeSpace. serverDir 2:: " + serverDir);
		// The first two divisions are long division, which truncates to whole MB; the last one, by
		// 1024.0, gives fractional GB. For example, 5905580032 bytes becomes 5767168 KB, then 5632
		// MB, then 5.5 GB.
		return new File(serverDir).getUsableSpace() / 1024 / 1024 / 1024.0;
	}

	@Override
	public void preExit() {
		LOGGER.log(Level.INFO, "SystemChecks.preExit() :: errorCode :: " + errorCode);
		// Only the server-running failure sets code 2, so no other failure reaches the move.
		if (errorCode == 2) {
			LOGGER.log(Level.INFO, "Entering SystemChecks preExit. ");
			moveAndDeletePpmErrFile();
		}

	}

	private void moveAndDeletePpmErrFile() {
		LOGGER.log(Level.INFO, "SystemChecks :: Going to move and del ppm.err ");
		String ppmErrorFilePath = preCheckHandler.getHomeDir() + File.separator + "Patch" + File.separator + "ppm.err";
		File ppmErrFile = new File(ppmErrorFilePath);
		boolean exists = ppmErrFile.exists();
		LOGGER.log(Level.INFO, "SystemChecks :: ppm.err file exits ? " + exists);
		if (exists) {
			// The file is renamed with a suffix of month abbreviation, day and time to the second.
			// If the move reports failure or the file is still there, it is scheduled for deletion
			// when the JVM exits.
			if (!move(ppmErrorFilePath, ppmErrorFilePath + new SimpleDateFormat("MMMd_HHmmss").format(new Date())) || ppmErrFile.exists()) {
				LOGGER.log(Level.WARNING, "<<<<<<<<============ Problem in moving " + ppmErrorFilePath + " file, Hence removing it" + " ==========>>>>>>>>");
				ppmErrFile.deleteOnExit();
				LOGGER.info(ppmErrorFilePath + " file has been deleted");
			}
		}
	}

	private boolean checkLoadedDlls() {
		Field field = null;
		ClassLoader appLoader = ClassLoader.getSystemClassLoader();
		ClassLoader currentLoader = SystemChecks.class.getClassLoader();
		// Both the system loader and this class's loader are scanned. If they are the same loader,
		// its names appear twice, which does not change the contains test.
		ClassLoader[] loaders = new ClassLoader[] { appLoader, currentLoader };
		List<String> loadedDlls = new ArrayList<>();
		try {
			// Reads ClassLoader's private loadedLibraryNames by reflection. If the field is absent
			// or cannot be opened, the catch returns false and the check passes.
			field = ClassLoader.class.getDeclaredField("loadedLibraryNames");
			field.setAccessible(true);
			this.librariesVectorField = field;
			loadedDlls = getLoadedLibraries(loaders);
			LOGGER.log(Level.INFO, "SystemChecks.checkLoadedDlls() :: Loaded Dlls  " + loadedDlls);
			String adventnetOper64dll = preCheckHandler.getHomeDir() + File.separator + "lib" + File.separator + "native" + File.separator + "AdventnetOper_64.dll";
			// Slashes become backslashes to match Windows-style recorded paths. In the replacement
			// string, "\\\\" yields one backslash.
			adventnetOper64dll = adventnetOper64dll.replaceAll("/", "\\\\");
			// A match means the 64-bit native library under lib/native is already loaded in this
			// process. Returning true ends invoke() with the message.
			if (loadedDlls.contains(adventnetOper64dll)) {
				errorMessage = "Duplicates of some files have been loaded in the UpdateManager.\n" + "Please close the UpdateManager Panel and try again.";
				LOGGER.log(Level.INFO, "SystemChecks.checkLoadedDlls() :: " + adventnetOper64dll + " is loaded in ClassLoader.\n" + errorMessage);
				return true;
			}
			return false;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}

	}

	private List<String> getLoadedLibraries(ClassLoader[] loaders) {
		List<String> resultList = new ArrayList<>();
		if (loaders == null) {
			LOGGER.log(Level.INFO, "No loaders available");
			return resultList;
		}
		// Null loaders are skipped. Lists from every non-null loader are concatenated in array
		// order.
		for (int l = 0; l < loaders.length; l++) {
			ClassLoader loader = loaders[l];
			if (loader != null) {
				List<String> loadedDlls = getLoadedLibraries(loaders[l]);
				resultList.addAll(loadedDlls);
			}
		}
		return resultList;
	}

	private List<String> getLoadedLibraries(ClassLoader loader) {
		List<String> result = new ArrayList<>();
		if (loader == null || this.librariesVectorField == null) {
			return result;
		}
		try {
			// The field holds a Vector of loaded library paths. The cast is unchecked, and a wrong
			// type falls into the catch, which leaves the list empty.
			Vector<String> libraries = (Vector) this.librariesVectorField.get(loader);
			if (libraries != null) {
				synchronized (libraries) {
					result = libraries;
				}

			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}

	private boolean isFilesMissing() {
		LOGGER.log(Level.INFO, "SystemChecks.isFilesMissing() Going to verify if files are missing.");
		List<String> fileList = new ArrayList<String>();
		boolean isAnyFileMissing = false;

		// The required files depend on the OS. On Windows they are the 64-bit 7za.exe and
		// stopPgSQL.bat; elsewhere stopPgSQL.sh here, plus the archiver binary checked below.
		if(preCheckHandler.isWindows())
		{ 
			fileList.add(preCheckHandler.getHomeDir() + File.separator + "tools" + File.separator + "archiver" + File.separator +"windows"
					+ File.separator + "x86-64" + File.separator + "7za.exe");
			fileList.add(preCheckHandler.getHomeDir() + File.separator + "bin" + File.separator + "stopPgSQL.bat");
		}else {
			fileList.add(preCheckHandler.getHomeDir() + File.separator + "bin" + File.separator + "stopPgSQL.sh");
		}
		LOGGER.log(Level.INFO, "SystemChecks.isFilesMissing() list of files to verify :: " + fileList);
		// The message prefix is always assigned, but the caller uses it only when this method
		// returns true.
		errorMessage = "PPM cannot be applied since the following file(s) are either missing or corrupt in the OpManager installation.\n";
      	int index = 0;
		for (String filePath : fileList) {
			File file = new File(filePath);
			// A zero-length file is treated as corrupt, the same as a missing one.
			if (!file.exists() || file.length() == 0) {
				isAnyFileMissing = true;
				LOGGER.log(Level.INFO, "SystemChecks.isFilesMissing() :: " + filePath + " is missing.");
				// Entries are numbered from 1 by a pre-increment, for example "1.7za.exe".
				errorMessage = errorMessage + (++index) + "." + file.getName() + "\n";
			}
		}

		// Non-Windows hosts also need the static 7zzs archiver binary. It is numbered after any
		// entries already added.
		if(!preCheckHandler.isWindows())
		{
			String sevenZipFilePath = preCheckHandler.getHomeDir() + File.separator + "tools" + File.separator + "archiver" + File.separator +"linux"
			+ File.separator +"x86-64" + File.separator + "7zzs";
			File sevenZipFile = new File(sevenZipFilePath);
			if (!sevenZipFile.exists() || sevenZipFile.length() == 0) {
				LOGGER.log(Level.INFO, "SystemChecks.isFilesMissing() :: " + sevenZipFilePath + " is missing or corrupted.");
				errorMessage = errorMessage + (++index) + "." + sevenZipFile.getName() + "\n";
				isAnyFileMissing = true;
			}else {
				LOGGER.log(Level.INFO, "SystemChecks.isFilesMissing() :: "+sevenZipFilePath +" exists.");
			}
		}

		return isAnyFileMissing;

	}

	private boolean verifyAccessOfFiles() {
		LOGGER.log(Level.INFO, "verifyAccessOfFiles() Going to verify access of files.");
		if(!preCheckHandler.isWindows())
		{
			LOGGER.log(Level.INFO, "SystemChecks :: Skipping verifyAccessOfFiles check.");
			return true;
		}
		
		// Only .dll and .exe files are examined. Each listed tray-icon executable is skipped by
		// exact match against its relative name in the file group.
		final String[] extensions = new String[]{".dll", ".exe"};
        final String[] filesToIgnore = new String[]{"bin/OpManagerTrayIcon.exe", "bin/OpUtilsTrayIcon.exe",
				"bin/NetworkConfigurationManagerTrayIcon.exe", "bin/FirewallAnalyzerTrayIcon.exe",
				"bin/NetFlowAnalyzerTrayIcon.exe", "bin/OpManagerCentralTrayIcon.exe", "bin/OpManagerProbeTrayIcon.exe",
                "AppManager/bin/AppManagerTrayIcon.exe" };
		XmlData xmlData = UpdateManagerUtil.getXmlData();
		boolean isAccessAvailable = true;
		// The file groups come from the update data registered under the patch's "context"
		// property.
		UpdateData updateData = (UpdateData) xmlData.getContextTable().get(preCheckHandler.getPatchProps().getProperty("context"));

		Vector<?> vector = updateData.getContextVector();
		Set<NativeFileManager.Process> processesLockingFiles = new HashSet<>();
		// This process's own pid is excluded, so handles held by the running upgrade do not fail
		// the check.
		int currentPid = Kernel32.INSTANCE.GetCurrentProcessId();
		LOGGER.log(Level.INFO, "verifyAccessOfFiles() Current process ID :: {0}", currentPid);
        errorMessage = "PPM cannot be applied since some of the file(s) are being used by the following processes.\n";
		int index = 1;
		for (Object value : vector) {
			FileGroup fg = (FileGroup) value;
			// Only groups without jar entries are examined; their file names are relative to the
			// home directory.
			if (fg.getJarNameVector().isEmpty()) {
				for (Object o : fg.getFileNameVector()) {
					if (StringUtils.endsWithAny(o.toString(), extensions) && !StringUtils.equalsAny(o.toString(), filesToIgnore)) {
						LOGGER.log(Level.INFO, "verifyAccessOfFiles() Going to verify access for file {0}", new Object[]{o.toString()});
						File file = new File(preCheckHandler.getHomeDir() + File.separator + o.toString());
						Set<NativeFileManager.Process> processes = NativeFileManager.getProcessesUsing(file.toPath());
						if (!processes.isEmpty()){
							LOGGER.log(Level.WARNING, "verifyAccessOfFiles() File {0} is locked by {1}", new Object[] {file,processes});
						}
						LOGGER.log(Level.INFO, "verifyAccessOfFiles()  file {0} :: holding processes :: {1}", new Object[] {o.toString(),processes});
						for(NativeFileManager.Process process : processes)
						{
							// Each process other than this one adds a numbered line. One file held
							// by two processes therefore gives two entries, and index keeps
							// counting across files.
							if(process.pid() != currentPid){
								processesLockingFiles.add(process);
                                LOGGER.log(Level.INFO, "" + index + ". " + o.toString() + " - " + process.name() + ". Process id = " + process.pid());
                                errorMessage = errorMessage + index + ". " + o.toString() + " - " + process.name() + ". Process id = " + process.pid() + "\n";
								index++;
								isAccessAvailable = false;
							}
						}
					}
				}
			}
		}
		// The closing advice is appended only when at least one foreign process was found.
		if(!isAccessAvailable)
		{
            errorMessage = errorMessage + "Please make sure that no other process is holding the file(s). Try rebooting the server and upgrade again.";
		}
		return isAccessAvailable;
	}

	/**
	 * Returns false without copying if either path is null, if the target exists and override is
	 * false, or if the source is not an existing regular file that is both readable and writable.
	 */
	private boolean copyFile(String src, String des, boolean override) {
		boolean isFileCopied = false;
		if (src == null || des == null) {
			return isFileCopied;
		}
		File source = new File(src);
		File dest = new File(des);

		if (!dest.exists()) {
			// Creates the target's parent directories, using the text up to the last separator as
			// the folder path.
			File destDir = new File(des.substring(0, des.lastIndexOf(File.separator)));
			destDir.mkdirs();
		}

		if (!override && dest.exists()) {
			return isFileCopied;
		}

		if (!source.exists() || !source.isFile() || !source.canRead() || !source.canWrite()) {
			return isFileCopied;
		}

		BufferedReader bufferedreader = null;
		PrintWriter printwriter = null;

		try {
			bufferedreader = new BufferedReader(new FileReader(source));
			printwriter = new PrintWriter(new BufferedWriter(new FileWriter(dest)));
			String line;
			// Copies by lines: each line read is written back with println, which ends it with the
			// platform line separator.
			while ((line = bufferedreader.readLine()) != null) {
				printwriter.println(line);
			}
			// Set only after every line has been written. An exception while opening or copying
			// leaves the result false.
			isFileCopied = true;

		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Unable to copy the file from " + src + " to  " + des + "Error occured.", e);
		} finally {
			if (bufferedreader != null) {
				try {
					bufferedreader.close();
				} catch (IOException e) {
					LOGGER.log(Level.SEVERE, "Exception occured while bufferedreader close. :: ", e);
				}

			}
			if (printwriter != null)
				try {
					printwriter.close();
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Exception occured while printwriter close. :: ", e);
				}
		}

		return isFileCopied;
	}

	/**
	 * Deletes depth first: each subdirectory is emptied before delete() is called on it, and the
	 * folder itself is removed last. A path that does not exist is ignored.
	 */
	private void deleteDirectory(String path) {
		File delDirec = new File(path);
		if (!delDirec.exists()) {
			return;
		}
		String[] listOfFiles = delDirec.list();
		File innerFile = null;
		if (listOfFiles != null) {
			for (int i = 0, length = listOfFiles.length; i < length; i++) {
				String innerFilePath = path + File.separator + listOfFiles[i];
				innerFile = new File(innerFilePath);
				if (innerFile.isDirectory()) {
					this.deleteDirectory(innerFilePath);
				}
				// The boolean results of delete() are not checked, so nothing is reported if a
				// removal does not happen.
				innerFile.delete();
			}
		}
		delDirec.delete();
	}

	private boolean move(String srcPath,String destinationPath) {
		try {
			// REPLACE_EXISTING lets the move overwrite a target of the same name. Any exception is
			// logged and yields false.
			Files.move(Paths.get(srcPath), Paths.get(destinationPath), StandardCopyOption.REPLACE_EXISTING);
			LOGGER.log(Level.INFO, "PPMUtil :: file : " + srcPath + " renamed to " + destinationPath);
			return true;
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "PPMUtil :: Failed to move file : " + srcPath, e);
		}
		return false;
	}

}
