package com.adventnet.me.opmanager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;

/** A throwaway product installation for one test JVM: a copy of stubs/home, named by server.home. */
public class TestHome
{
    public static File create() throws Exception
    {
        File home = Files.createTempDirectory("opm-home").toFile();
        File template = new File("stubs/home");
        if (template.isDirectory())
        {
            FileUtils.copyDirectory(template, home);
        }
        new File(home, "conf/OpManager").mkdirs();
        System.setProperty("server.home", home.getAbsolutePath());
        return home;
    }

    public static File write(File home, String path, String content) throws Exception
    {
        File file = new File(home, path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), content);
        return file;
    }

    public static String read(File home, String path) throws Exception
    {
        return Files.readString(Path.of(home.getPath(), path));
    }
}
