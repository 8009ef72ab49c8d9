/*
 * Runs once after installation: it normalizes the locale into system properties and
 * conf/netflow/Locale.txt, applies the XML-driven conf upgrades, copies localized ancillary pages
 * into html, then adjusts hostname validation, database_params.conf and, on Windows, server.xml,
 * before deleting conf/OpManager/backup and the graph info file. All the work happens inside the
 * constructor in a fixed order. PureUtils.rootDir and opMgrHome must be set first, because the
 * later steps build their paths from them. Several steps catch and print their own exceptions, so
 * a failure there does not stop the steps after it.
 */
package com.adventnet.me.opmanager.operations.server;

import com.adventnet.me.opmanager.tools.confchanges.KeepMeSignedInChanges;
import com.adventnet.me.opmanager.tools.confchanges.SAMLResponseCookieChanges;
import com.adventnet.nms.tools.confchanges.ConfUpgradeManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Locale;
import java.util.Properties;

public class PostInstallationAction {

	/**
	 * Change list read from conf/OpManager by ConfUpgradeManager; when it is absent the whole conf
	 * upgrade, cookie updates included, is skipped.
	 */
	private String fileName = "ConfFileChangesForExe.xml";
	/**
	 * Removed from conf/OpManager at the end of the constructor if present.
	 */
	private String graphInfoFileName = "opmanager_graphInfo_lin.xml";
	/**
	 * Stays empty until the constructor assigns it; setLangCountry and CopyFiles build their paths
	 * from it.
	 */
	private String opMgrHome = "";
	private String locale = "";

	/**
	 * Shared scratch reference: invokeConfUpdater points it at the change-list file, and the
	 * constructor later reuses it for the graph info file.
	 */
	private File file = null;

	/**
	 * Every file under these directories except *.conf is copied flat into html, in this order, so
	 * for a name present in several languages the last directory listed (tr) overwrites the
	 * earlier copies.
	 */
	String[] anci_dir = { "ancillary" + File.separator + "en" + File.separator + "html",
			"ancillary" + File.separator + "cn" + File.separator + "html",
			"ancillary" + File.separator + "jp" + File.separator + "html",
			"ancillary" + File.separator + "tw" + File.separator + "html",
			"ancillary" + File.separator + "it" + File.separator + "html",
			"ancillary" + File.separator + "de" + File.separator + "html",
			"ancillary" + File.separator + "sp" + File.separator + "html",
			"ancillary" + File.separator + "fr" + File.separator + "html",
			"ancillary" + File.separator + "kr" + File.separator + "html",
			"ancillary" + File.separator + "ru" + File.separator + "html",
			"ancillary" + File.separator + "da" + File.separator + "html",
			"ancillary" + File.separator + "fi" + File.separator + "html",
			"ancillary" + File.separator + "no" + File.separator + "html",
			"ancillary" + File.separator + "nl" + File.separator + "html",
			"ancillary" + File.separator + "pl" + File.separator + "html",
			"ancillary" + File.separator + "br" + File.separator + "html",
			"ancillary" + File.separator + "pt" + File.separator + "html",
			"ancillary" + File.separator + "sv" + File.separator + "html",
			"ancillary" + File.separator + "tr" + File.separator + "html" };

	/**
	 * The locale is a raw value such as "ja_JP" or "es", and the context becomes the
	 * subProductName system property.
	 */
	public PostInstallationAction(String opMgrHome, String locale, String context) {

		// Set before any other step, because hostNameValidation and updateDBParamsConf build their
		// paths from rootDir rather than from opMgrHome.
		com.adventnet.nms.util.PureUtils.rootDir = opMgrHome;
		this.opMgrHome = opMgrHome;

		// Must follow the opMgrHome assignment, since setLangCountry writes Locale.txt under that
		// directory.
		this.locale = setLangCountry(locale);

		// Only the field falls back to en_US; the LOCALE_* system properties and Locale.txt keep
		// the Korean values that setLangCountry already wrote.
		if ((context.equals("RMMCENTRAL") || context.equals("RMMPROBE")) && this.locale.equals("ko_KR")) {
			this.locale = "en_US";
		}

		// Prints the raw argument, not the normalized value.
		System.err.println("System locale: " + locale);
		System.err.println("OpManager Home: " + opMgrHome);
		System.err.println("OpManager locale: " + this.locale);
		System.err.println("OpManager context: " + context);

		System.setProperty("subProductName", context);

		String filePath = opMgrHome + File.separator + "conf" + File.separator + "OpManager";

		System.err.println("OpManager filePath: " + filePath);
		System.err.println("OpManager fileName: " + fileName);

		// Conf changes are applied before the file copies, and before the backup directory is
		// removed at the end.
		invokeConfUpdater(filePath, fileName);

		CopyFiles cf = new CopyFiles();
		cf.copyFiles();

		hostNameValidation();
		updateDBParamsConf();
		enableSelfSignedCert(opMgrHome);

		// Recursively removes conf/OpManager/backup once all the earlier steps have run.
		String removeDir = filePath + File.separator + "backup";
		deleteDir(new File(removeDir));

		file = new File(filePath, graphInfoFileName);
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * ConfUpgradeManager's static product homes are set after it is constructed but before
	 * updateConfChanges runs; both cookie updates run only when the change list exists.
	 */
	private void invokeConfUpdater(String filePath, String fileName) {
		file = new File(filePath, fileName);
		System.err.println("OpManager Conf Upgrade filePath : " + filePath);
		System.err.println("OpManager Conf Upgrade fileName : " + fileName);

		if (file.exists()) {
			ConfUpgradeManager cum = new ConfUpgradeManager(filePath, fileName);
			ConfUpgradeManager.setProductConfHome(opMgrHome);
			ConfUpgradeManager.setProductHome(opMgrHome);
			cum.updateConfChanges();
			KeepMeSignedInChanges.updateCookie();
			SAMLResponseCookieChanges.updateCookie();
		}
		else {
			System.err.println("OpManager Conf Upgrade file not exists : " + file);
		}
	}

	/**
	 * Maps a locale prefix to one fixed pair, first match wins, and sets LOCALE_LANGUAGE,
	 * LOCALE_COUNTRY and LOCALE. For example "es_MX" becomes "sp_SP" with language "sp", matching
	 * the ancillary "sp" directory. "zh_HK" becomes zh_CN, because only an exact "zh_TW" is kept,
	 * and "pt" without BR becomes pt_PT. An empty or unmatched value becomes en_US.
	 */
	private String setLangCountry(String locale) {
		String language = "en";
		if (locale.startsWith("ja")) {
			System.setProperty("LOCALE_LANGUAGE", "ja");
			System.setProperty("LOCALE_COUNTRY", "JP");
			language = "ja";
			locale = "ja_JP";
		}
		else if (locale.startsWith("zh")) {
			if (locale.equals("zh_TW")) {
				System.setProperty("LOCALE_LANGUAGE", "zh");
				System.setProperty("LOCALE_COUNTRY", "TW");
				language = "zh";
				locale = "zh_TW";
			}
			else {
				System.setProperty("LOCALE_LANGUAGE", "zh");
				System.setProperty("LOCALE_COUNTRY", "CN");
				language = "zh";
				locale = "zh_CN";
			}
		}
		else if (locale.startsWith("it")) {
			System.setProperty("LOCALE_LANGUAGE", "it");
			System.setProperty("LOCALE_COUNTRY", "IT");
			language = "it";
			locale = "it_IT";
		}
		else if (locale.startsWith("de")) {
			System.setProperty("LOCALE_LANGUAGE", "de");
			System.setProperty("LOCALE_COUNTRY", "DE");
			language = "de";
			locale = "de_DE";
		}
		else if (locale.startsWith("es")) {
			System.setProperty("LOCALE_LANGUAGE", "sp");
			System.setProperty("LOCALE_COUNTRY", "SP");
			language = "sp";
			locale = "sp_SP";
		}
		else if (locale.startsWith("fr")) {
			System.setProperty("LOCALE_LANGUAGE", "fr");
			System.setProperty("LOCALE_COUNTRY", "FR");
			language = "fr";
			locale = "fr_FR";
		}
		else if (locale.startsWith("ko")) {
			System.setProperty("LOCALE_LANGUAGE", "ko");
			System.setProperty("LOCALE_COUNTRY", "KR");
			language = "ko";
			locale = "ko_KR";
		}
		else if (locale.startsWith("ru")) {
			System.setProperty("LOCALE_LANGUAGE", "ru");
			System.setProperty("LOCALE_COUNTRY", "RU");
			language = "ru";
			locale = "ru_RU";
		}
		else if (locale.startsWith("da")) {
			System.setProperty("LOCALE_LANGUAGE", "da");
			System.setProperty("LOCALE_COUNTRY", "DK");
			language = "da";
			locale = "da_DK";
		}
		else if (locale.startsWith("fi")) {
			System.setProperty("LOCALE_LANGUAGE", "fi");
			System.setProperty("LOCALE_COUNTRY", "FI");
			language = "fi";
			locale = "fi_FI";
		}
		else if (locale.startsWith("no")) {
			System.setProperty("LOCALE_LANGUAGE", "no");
			System.setProperty("LOCALE_COUNTRY", "NO");
			language = "no";
			locale = "no_NO";
		}
		else if (locale.startsWith("nl")) {
			System.setProperty("LOCALE_LANGUAGE", "nl");
			System.setProperty("LOCALE_COUNTRY", "NL");
			language = "nl";
			locale = "nl_NL";
		}
		else if (locale.startsWith("pl")) {
			System.setProperty("LOCALE_LANGUAGE", "pl");
			System.setProperty("LOCALE_COUNTRY", "PL");
			language = "pl";
			locale = "pl_PL";
		}
		else if (locale.startsWith("pt")) {
			if (locale.equals("pt_BR")) {
				System.setProperty("LOCALE_LANGUAGE", "pt");
				System.setProperty("LOCALE_COUNTRY", "BR");
				language = "pt";
				locale = "pt_BR";
			}
			else {
				System.setProperty("LOCALE_LANGUAGE", "pt");
				System.setProperty("LOCALE_COUNTRY", "PT");
				language = "pt";
				locale = "pt_PT";
			}
		}
		else if (locale.startsWith("sv")) {
			System.setProperty("LOCALE_LANGUAGE", "sv");
			System.setProperty("LOCALE_COUNTRY", "SE");
			language = "sv";
			locale = "sv_SE";
		}
		else if (locale.startsWith("tr")) {
			System.setProperty("LOCALE_LANGUAGE", "tr");
			System.setProperty("LOCALE_COUNTRY", "TR");
			language = "tr";
			locale = "tr_TR";
		}
		else {
			System.setProperty("LOCALE_LANGUAGE", "en");
			System.setProperty("LOCALE_COUNTRY", "US");
			language = "en";
			locale = "en_US";
		}

		System.setProperty("LOCALE", locale);

		// Only the language part is written, e.g. "ja" for ja_JP, and any existing content is
		// replaced; a write failure is printed and the normalized locale is still returned.
		FileWriter fw = null;
		try {
			File localeFile = new File(
					opMgrHome + File.separator + "conf" + File.separator + "netflow" + File.separator + "Locale.txt");

			fw = new FileWriter(localeFile);
			fw.write(language);
			fw.flush();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			try {
				if (fw != null) {
					fw.close();
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		return locale;
	}

	/**
	 * Deletes depth-first because File.delete fails on a non-empty directory; a missing path is a
	 * no-op.
	 */
	private void deleteDir(File file) {
		if (file.isDirectory()) {
			File dir[] = file.listFiles();
			for (int i = 0; i < dir.length; i++) {
				deleteDir(dir[i]);
			}
			file.delete();
		}
		else {
			if (file.exists()) {
				file.delete();
			}
		}
	}

	/**
	 * When the canonical local hostname contains "_", validation is skipped for this JVM through
	 * the system property, and the setting is also persisted in conf/system_properties.conf.
	 */
	private void hostNameValidation() {
		try {

			String hostName = java.net.InetAddress.getLocalHost().getCanonicalHostName();

			if (hostName.contains("_")) {

				System.setProperty("skip.hostname.validation", "true");

				File systemPropsFile = new File(com.adventnet.nms.util.PureUtils.rootDir + File.separator + "conf"
						+ File.separator + "system_properties.conf");

				// A leading line separator keeps the entry on its own line even if the file does
				// not end with a newline.
				String hostNameValStr = System.lineSeparator() + "skip.hostname.validation=true";
				// APPEND without CREATE requires the file to exist; otherwise Files.write throws
				// NoSuchFileException, which is caught below.
				Files.write(Paths.get(systemPropsFile.getAbsolutePath()), hostNameValStr.getBytes(),
						StandardOpenOption.APPEND);
			}
		}
		catch (Exception e) {
			System.err.println("Exception occurred while checking / setting skip.hostname.validation");
			e.printStackTrace();
		}

	}

	/**
	 * On Windows, restores conf/server.xml from the copy in server_xml_bkp.
	 *
	 * @param prodHome the product home directory
	 */
	private void enableSelfSignedCert(String prodHome) {
		// Returns on anything that is not Windows. On Windows it copies
		// server_xml_bkp/cs_server.xml over conf/server.xml, and if the backup is missing,
		// isEveryThingOk prints a message and server.xml is left as it was.
		if (System.getProperty("os.name").trim().toLowerCase(Locale.ENGLISH).indexOf("windows") < 0) {
			return;
		}

		try {
			CopyFiles cp = new CopyFiles();
			// copying server.xml from server_xml_bkp to conf
			// (remove disabling self signed certificate)
			String serverXML = prodHome + File.separator + "conf" + File.separator + "server.xml";
			String serverbkpXML = prodHome + File.separator + "server_xml_bkp" + File.separator + "cs_server.xml";

			cp.copyFile(new File(serverbkpXML), new File(serverXML));
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs only when pgsql/data/prepopulatedusers.properties exists: it decrypts dbuser, reads
	 * rouser as stored, rewrites database_params.conf, and copies the result to
	 * conf/OpManager/POSTGRESQL/database_params_dbconfig.conf.bkp. The properties file is deleted
	 * in every outcome, or scheduled for deletion at exit if delete fails.
	 */
	@Deprecated
	private void updateDBParamsConf() {

		File prePopulateFile = new File(com.adventnet.nms.util.PureUtils.rootDir + File.separator + "pgsql"
				+ File.separator + "data" + File.separator + "prepopulatedusers.properties");

		if (!prePopulateFile.exists()) {
			return; // If file isn't available then no need to update database_params.conf.
		}

		Properties prePopulateProps = loadFile(prePopulateFile);

		String password, ropassword = null;

		try {
			System.setProperty("server.home", com.adventnet.nms.util.PureUtils.rootDir);
			password = com.zoho.framework.utils.crypto.CryptoUtil.decrypt(prePopulateProps.getProperty("dbuser"), 2,
					"MLITE_ENCRYPT_DECRYPT");// No I18N

			ropassword = prePopulateProps.getProperty("rouser"); // No i18N

			// Throwing here skips every write to database_params.conf, but the finally block still
			// deletes the properties file.
			if (password == null || password.equals("") || ropassword == null || ropassword.equals("")) {
				throw new Exception("password is null/empty while retrieving");
			}

			File dbParamsFile = new File(com.adventnet.nms.util.PureUtils.rootDir + File.separator + "conf"
					+ File.separator + "database_params.conf");

			// The three rewrites run in order and || short-circuits them: if removing
			// superuser_pass returns false, the password is not replaced and ro_password is not
			// appended.
			if (!removeKeyInDBConf(dbParamsFile, "superuser_pass")
					|| !updatePasswordInDBConf(dbParamsFile, password)
					|| !addKeyInDBConf(dbParamsFile, "ro_password", ropassword)) {
				throw new IOException("Exception occurred while updating passwords to database_params.conf");
			}

			File bkpDBParams = new File(
					com.adventnet.nms.util.PureUtils.rootDir + File.separator + "conf" + File.separator + "OpManager"
							+ File.separator + "POSTGRESQL" + File.separator + "database_params_dbconfig.conf.bkp");

			if (dbParamsFile.exists()) {
				// REPLACE_EXISTING overwrites any earlier backup.
				java.nio.file.Files.copy(dbParamsFile.toPath(), bkpDBParams.toPath(),
						java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			}

		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (!prePopulateFile.delete()) {
				prePopulateFile.deleteOnExit();
			}
		}
	}

	/**
	 * On a read failure it returns whatever was loaded, possibly an empty Properties, so the
	 * lookups in updateDBParamsConf then yield null.
	 */
	@Deprecated
	private Properties loadFile(File prePopulateFile) {

		FileInputStream fis = null;
		Properties prePopulateProps = new Properties();
		try {
			fis = new FileInputStream(prePopulateFile);
			prePopulateProps.load(fis);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			try {
				if (fis != null) {
					fis.close();
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		return prePopulateProps;
	}

	/**
	 * Drops every line whose trimmed text is the key, optionally preceded by #s and followed by
	 * "=" or a space. For key superuser_pass, "#superuser_pass=x" is dropped but
	 * "superuser_password=x" is kept. The kept lines are written back trimmed, each ending in
	 * "\n". A missing file throws, a read failure returns false, and a write failure propagates as
	 * IOException.
	 */
	@Deprecated
	private boolean removeKeyInDBConf(File dbParamsFile, String key) throws IOException {
		if (!dbParamsFile.exists()) {
			throw new FileNotFoundException("Specified File Not Found :: [" + dbParamsFile.getAbsolutePath() + "]");
		}

		StringBuffer buffer = new StringBuffer();
		try (BufferedReader br = new BufferedReader(new FileReader(dbParamsFile))) {

			String str;
			while ((str = br.readLine()) != null) {
				str = str.trim();
				if (!(str.matches("(#*)(" + key + ")(=| ).*"))) {
					buffer.append(str + "\n");
				}
			}
		}
		catch (IOException ex) {
			ex.printStackTrace();
			return false;
		}

		try (BufferedWriter bw = new BufferedWriter(new FileWriter(dbParamsFile))) {

			bw.write(buffer.toString());
		}
		return true;
	}

	/**
	 * The first password line, commented or not, is replaced in place by "password=<new>", later
	 * matching lines are dropped, and if there is none the entry is appended. For example
	 * "#password=a" followed by "password=b" becomes a single "password=new" where the first line
	 * was.
	 */
	@Deprecated
	private boolean updatePasswordInDBConf(File dbParamsFile, String password) throws IOException {
		if (!dbParamsFile.exists()) {
			throw new FileNotFoundException("Specified File Not Found :: [" + dbParamsFile.getAbsolutePath() + "]");
		}

		StringBuffer buffer = new StringBuffer();
		BufferedReader br = null;
		BufferedWriter bw = null;
		try {
			br = new BufferedReader(new FileReader(dbParamsFile));
			String str = br.readLine();

			boolean addedNewPassword = false;

			while (str != null) {

				str = str.trim();
				if (str.matches("(#*)(password)(=| ).*")) {

					if (!addedNewPassword) {
						buffer.append("password=" + password + "\n");
						addedNewPassword = true;
					}
				}
				else {
					buffer.append(str + "\n");
				}
				str = br.readLine();
			}
			if (!addedNewPassword) {
				buffer.append("password=" + password + "\n");
				addedNewPassword = true;
			}
			bw = new BufferedWriter(new FileWriter(dbParamsFile));
			bw.write(buffer.toString());
		}
		catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		finally {
			if (br != null) {
				br.close();
			}
			if (bw != null) {
				bw.close();
			}
		}
		return true;
	}

	/**
	 * Appends key=value after the unchanged, untrimmed lines without checking for an existing key,
	 * so each call adds another line.
	 */
	@Deprecated
	private boolean addKeyInDBConf(File dbParamsFile, String key, String value) throws IOException {
		if (!dbParamsFile.exists()) {
			throw new FileNotFoundException("Specified File Not Found :: [" + dbParamsFile.getAbsolutePath() + "]");
		}

		StringBuffer buffer = new StringBuffer();
		BufferedReader br = null;
		BufferedWriter bw = null;
		try {

			br = new BufferedReader(new FileReader(dbParamsFile));
			String str = br.readLine();

			while (str != null) {
				buffer.append(str + "\n");
				str = br.readLine();
			}
			buffer.append(key + "=" + value + "\n");

			bw = new BufferedWriter(new FileWriter(dbParamsFile));
			bw.write(buffer.toString());
		}
		catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		finally {
			if (br != null) {
				br.close();
			}
			if (bw != null) {
				bw.close();
			}
		}
		return true;
	}

	/**
	 * An inner (non-static) class, because it reads opMgrHome and anci_dir from the enclosing
	 * instance.
	 */
	class CopyFiles {

		/**
		 * Copies each file except *.conf into opMgrHome/html under the same name, overwriting
		 * whatever is already there.
		 */
		public void copyFiles() {
			for (int i = 0; i < anci_dir.length; i++) {
				File dir = new File(opMgrHome + File.separator + anci_dir[i]);
				File[] files = dir.listFiles();
				for (int j = 0; j < files.length; j++) {
					File f = files[j];
					if (!f.getName().endsWith(".conf")) {
						copyFile(f, new File(
								opMgrHome + File.separator + "html" + File.separator + f.getName()));
					}
				}
			}
		}

		/**
		 * A directory is rejected without printing a message, unlike a missing or unreadable file.
		 */
		public boolean isEveryThingOk(File file) {
			if (!file.exists()) {
				System.err.println("The File: " + file + " does not exist");
				return false;
			}

			if (!file.isFile()) {
				return false;
			}

			if (!file.canRead()) {
				System.err.println("The File: " + file + " does not have read permission");
				return false;
			}

			return true;
		}

		/**
		 * Does nothing when either argument is null or the source fails isEveryThingOk. Otherwise
		 * it reads the source into one array sized from source.length() and writes that array to
		 * dest, creating or overwriting it; exceptions are printed, not thrown.
		 */
		public void copyFile(File source, File dest) {

			if (source != null && dest != null) {
				if (isEveryThingOk(source)) {
					java.io.BufferedInputStream bis = null;
					java.io.BufferedOutputStream bos = null;
					try {
						bis = new java.io.BufferedInputStream(new java.io.FileInputStream(source));
						byte[] arr = new byte[(int) source.length()];
						bis.read(arr, 0, bis.available());
						bos = new java.io.BufferedOutputStream(new java.io.FileOutputStream(dest));
						bos.write(arr, 0, arr.length);
						bos.flush();
						bis.close();
						bos.close();
					}
					catch (Exception ex) {
						System.err.println("Exception while copying file " + source.getAbsolutePath() + " as "
								+ dest.getAbsolutePath());
						ex.printStackTrace();
					}
					finally {
						try {
							if (bis != null) {
								bis.close();
							}
							if (bos != null) {
								bos.close();
							}
						}
						catch (Exception closeEx) {
							closeEx.printStackTrace();
						}
					}
				}
			}
		}
	}

	/**
	 * With three arguments they are home, locale and context. With two, the JVM default locale's
	 * toString (e.g. "de_DE") stands in for the locale. Any other count only prints the usage
	 * line.
	 */
	public static void main(String[] args) {
		if (args.length == 3) {
			new PostInstallationAction(args[0], args[1], args[2]);
		}
		else if (args.length == 2) {
			Locale locale = Locale.getDefault();
			new PostInstallationAction(args[0], locale.toString(), args[1]);
		}
		else {
			System.err.println("USAGE : PostInstallationAction <OPMgr_Home> <Language> <Context>");
		}

	}
}
