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
        // The pid and nanoTime together keep names apart across parallel test JVMs and repeated
        // calls, so a failed drop never blocks a later run.
        String db = "opm_test_" + ProcessHandle.current().pid() + "_" + System.nanoTime();
        // Connects through the postgres database, because the new one doesn't exist yet.
        execute("postgres", "CREATE DATABASE " + db);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try
            {
                // FORCE ends sessions still open on the database, which would otherwise stop the
                // drop.
                execute("postgres", "DROP DATABASE IF EXISTS " + db + " WITH (FORCE)");
            }
            catch (Exception e)
            {
                // left for the server to keep; the name is unique
            }
        }));
        File params = new File(home, "conf/database_params.conf");
        // Only the exact URL SERVER + "postgres" is rewritten; if the copied conf spells it
        // differently, the file is left as is and the home points at the shared database.
        Files.writeString(params.toPath(), Files.readString(params.toPath()).replace(SERVER + "postgres", SERVER + db));
        return home;
    }

    /** Runs the Update Manager stand-in in the home, in a JVM of its own, as the product does; answers exit code and output. */
    public static Object[] updateManager(File home, String... args) throws Exception
    {
        return program(home, "com.adventnet.tools.update.installer.UpdateManager", args);
    }

    /** Runs a program in the home, in a JVM of its own; leading -D arguments go to the JVM. Answers exit code and output. */
    public static Object[] program(File home, String mainClass, String... args) throws Exception
    {
        java.util.List<String> command = new java.util.ArrayList<>(java.util.List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "-Dserver.home=" + home));
        int i = 0;
        // Only a leading run of -D arguments goes to the JVM; a -D after the first other argument
        // reaches main unchanged.
        while (i < args.length && args[i].startsWith("-D"))
        {
            command.add(args[i++]);
        }
        command.add(mainClass);
        command.addAll(java.util.Arrays.asList(args).subList(i, args.length));
        // stderr is merged into stdout, so the returned output holds both.
        Process process = new ProcessBuilder(command).directory(home).redirectErrorStream(true).start();
        // The output is read to its end before waitFor, so a child that fills the pipe is not left
        // blocked.
        String output = new String(process.getInputStream().readAllBytes());
        return new Object[] {process.waitFor(), output};
    }

    /** The messages logged from now on by the named logger (the stand-ins log what they would send). */
    public static java.util.List<String> messagesOf(String loggerName)
    {
        // Synchronized because publish may be called from any thread that logs.
        java.util.List<String> messages = java.util.Collections.synchronizedList(new java.util.ArrayList<>());
        // The handler stays attached for the rest of the JVM, and each call adds one more.
        java.util.logging.Logger.getLogger(loggerName).addHandler(new java.util.logging.Handler()
        {
            public void publish(java.util.logging.LogRecord record)
            {
                messages.add(record.getMessage());
            }

            public void flush()
            {
            }

            public void close()
            {
            }
        });
        return messages;
    }

    public static void sql(String... statements) throws Exception
    {
        for (String statement : statements)
        {
            com.adventnet.db.api.RelationalAPI.getInstance().execute(statement);
        }
    }

    /** The first column of a query's rows, as text. */
    public static java.util.List<String> column(String query) throws Exception
    {
        java.util.List<String> values = new java.util.ArrayList<>();
        try (Connection connection = com.adventnet.db.api.RelationalAPI.getInstance().getConnection();
             Statement statement = connection.createStatement(); java.sql.ResultSet rs = statement.executeQuery(query))
        {
            while (rs.next())
            {
                values.add(rs.getString(1));
            }
        }
        return values;
    }

    /** A home with its own database holding the tables of the home's data dictionaries, as an installed product has. */
    public static File createWithTables() throws Exception
    {
        File home = createWithDatabase();
        System.setProperty("server.dir", home.getPath());
        com.adventnet.persistence.PersistenceInitializer.initialize();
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
        // Without stubs/home, the home holds only the empty conf/OpManager.
        if (template.isDirectory())
        {
            FileUtils.copyDirectory(template, home);
        }
        new File(home, "conf/OpManager").mkdirs();
        // This sets the property for this JVM only; programs started through program() get it as a
        // -D instead.
        System.setProperty("server.home", home.getAbsolutePath());
        return home;
    }

    public static File write(File home, String path, String content) throws Exception
    {
        File file = new File(home, path);
        // Missing parent directories are created, so tests can write nested paths in one call.
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), content);
        return file;
    }

    public static String read(File home, String path) throws Exception
    {
        return Files.readString(Path.of(home.getPath(), path));
    }
}
