package com.adventnet.me.opmanager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.apache.commons.io.FileUtils;

/** A throwaway product installation for one test JVM: a copy of stubs/home, named by server.home. */
public class TestHome
{
    private static final String SERVER = "jdbc:postgresql://127.0.0.1:5432/";

    /** A home whose database_params.conf names a new database of its own, dropped when the JVM ends. */
    public static File createWithDatabase() throws Exception
    {
        File home = create();
        String db = "opm_test_" + ProcessHandle.current().pid() + "_" + System.nanoTime();
        execute("postgres", "CREATE DATABASE " + db);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try
            {
                execute("postgres", "DROP DATABASE IF EXISTS " + db + " WITH (FORCE)");
            }
            catch (Exception e)
            {
                // left for the server to keep; the name is unique
            }
        }));
        File params = new File(home, "conf/database_params.conf");
        Files.writeString(params.toPath(), Files.readString(params.toPath()).replace(SERVER + "postgres", SERVER + db));
        return home;
    }

    public static void execute(String db, String sql) throws Exception
    {
        try (Connection connection = DriverManager.getConnection(SERVER + db, "postgres", "");
             Statement statement = connection.createStatement())
        {
            statement.execute(sql);
        }
    }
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
