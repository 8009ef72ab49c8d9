/*
 * Reads a whole file into a string, or writes a string over a whole file, both as UTF-8; writing
 * replaces any earlier content.
 */
package com.adventnet.me.opmanager.util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class InstallationUtil
{
	public static String readFileContent(String fileName) throws Exception
	{
		return new String(Files.readAllBytes(new File(fileName).toPath()), StandardCharsets.UTF_8);
	}

	public static void writeFileContent(String fileName, String content) throws Exception
	{
		Files.write(new File(fileName).toPath(), content.getBytes(StandardCharsets.UTF_8));
	}
}
