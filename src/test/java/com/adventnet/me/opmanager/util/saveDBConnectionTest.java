/*
 * Covers the MYSQL, MSSQL and MSSQLEXPRESS paths of saveDBConnection, each judged by the exit code
 * that TestHome.program returns in run[0]. All the tests share one home. The MSSQLEXPRESS test
 * writes its own database_params.conf template first, because the program fills that template and
 * writes the result to conf/database_params.conf.
 */
package com.adventnet.me.opmanager.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.me.opmanager.TestHome;
import com.zoho.framework.utils.crypto.CryptoUtil;

/** saveDBConnection as the installer runs it: in the home, each run a JVM of its own, its exit code the outcome. */
class saveDBConnectionTest
{
    static File home;

    @BeforeAll
    static void makeHome() throws Exception
    {
        home = TestHome.create();
    }

    static int run(String... args) throws Exception
    {
        Object[] run = TestHome.program(home, "com.adventnet.me.opmanager.util.saveDBConnection", args);
        // run[0] is the exit code; run[1] holds the output, which these tests do not check.
        return (Integer) run[0];
    }

    @Test
    void mysqlCopiesItsConfFiles() throws Exception
    {
        TestHome.write(home, "conf/OpManager/MYSQL/mysql_params.conf", "url jdbc:mysql://127.0.0.1:3306/OpManagerDB\n");
        assertEquals(0, run("MYSQL"));
        // The MYSQL conf file is copied from conf/OpManager/MYSQL up into conf/OpManager.
        assertTrue(new File(home, "conf/OpManager/mysql_params.conf").exists());
    }

    @Test
    void mssqlChecksItsArgumentsAndReportsAFailedConnection() throws Exception
    {
        // A hyphen in the database name and a non-numeric port are both rejected with 11 before
        // any connection is tried.
        assertEquals(11, run("MSSQL", "127.0.0.1", "1433", "Opm-DB", "sa", "secret", "false"));
        assertEquals(11, run("MSSQL", "127.0.0.1", "port", "OpManagerDB", "sa", "secret", "false"));
        // Port 1 on the loopback address is expected to refuse the connection, which gives 7.
        assertEquals(7, run("MSSQL", "127.0.0.1", "1", "OpManagerDB", "sa", "secret", "false"));
    }

    @Test
    void mssqlExpressWritesTheDatabaseParameters() throws Exception
    {
        // Every value in the template is a placeholder "x", so each assertion below proves the
        // program wrote that key.
        TestHome.write(home, "conf/OpManager/MSSQL/database_params.conf", "# SQL Server\ndrivername=x\nurl=x\nusername=x\npassword=x\n");
        assertEquals(0, run("MSSQLEXPRESS", "127.0.0.1", "1433", "OpManagerDB", "sa", "secret"));
        Properties params = new Properties();
        params.load(new java.io.StringReader(TestHome.read(home, "conf/database_params.conf")));
        assertEquals("jdbc:sqlserver://127.0.0.1:1433;databaseName=OpManagerDB;", params.getProperty("url"));
        assertEquals("com.microsoft.sqlserver.jdbc.SQLServerDriver", params.getProperty("drivername"));
        assertEquals("sa", params.getProperty("username"));
        // The password is stored encrypted; decrypting it with these CryptoUtil arguments must
        // give back the plain argument.
        assertEquals("secret", CryptoUtil.decrypt(params.getProperty("password"), 2, "MLITE_ENCRYPT_DECRYPT"));
        // The persistence configuration must also be switched to mssql.
        assertTrue(TestHome.read(home, "conf/Persistence/persistence-configurations.xml").contains("<configuration name=\"DBName\" value=\"mssql\"/>"));
    }
}
