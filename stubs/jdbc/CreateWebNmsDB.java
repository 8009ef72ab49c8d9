// Stand-in for the Web NMS CreateWebNmsDB: creates the product database named in a JDBC URL when it is missing.
package jdbc;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.logging.Logger;

import com.adventnet.nms.util.FileConstants;
import com.adventnet.opm.util.DBParamsParser;

public class CreateWebNmsDB
{
    private static final Logger LOGGER = Logger.getLogger(CreateWebNmsDB.class.getName());

    /** args: NMS_HOME <home> URL <jdbc url> EXIT <true|false>. */
    public static void main(String[] args) throws Exception
    {
        String url = null;
        for (int i = 0; i + 1 < args.length; i += 2)
        {
            if ("URL".equals(args[i]))
            {
                url = args[i + 1];
            }
        }
        DBParamsParser params = DBParamsParser.getInstance(new File(FileConstants.DBPARAMS_CONF));
        String dbName = params.getProductDBName();
        String serverUrl = url.substring(0, url.lastIndexOf('/') + 1) + "postgres";
        try (Connection connection = DriverManager.getConnection(serverUrl, params.getUserName(), params.getPassword());
             Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("SELECT 1 FROM pg_database WHERE datname = '" + dbName.replace("'", "''") + "'"))
        {
            if (!rs.next())
            {
                statement.execute("CREATE DATABASE \"" + dbName + "\"");
                LOGGER.info("Created database " + dbName);
            }
        }
    }

    /** The bundled MySQL server is not part of this installation: there is no mysqld to stop. */
    public static void stopMysqld()
    {
        LOGGER.info("No bundled MySQL server runs");
    }
}
