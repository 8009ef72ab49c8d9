// Stand-in for the OpManager request dispatcher. It serves the map request (119): the symbols of the map named
// mapName, from the MapSymbol table.
package com.adventnet.me.opmanager.server.commlayer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

public class RequestDispatcher
{
    private static final RequestDispatcher INSTANCE = new RequestDispatcher();

    public static RequestDispatcher getInstance()
    {
        return INSTANCE;
    }

    public Properties getResultForRequest(Properties request, int requestType, int priority) throws Exception
    {
        if (requestType != 119)
        {
            throw new IllegalArgumentException("Unknown request " + requestType);
        }
        String mapName = request.getProperty("mapName");
        List<Properties> symbols = new ArrayList<>();
        Iterator<Row> rows = DataAccess.get("MapSymbol", new Criteria(new Column("MapSymbol", "MAPNAME"), mapName, 0)).getRows("MapSymbol");
        while (rows.hasNext())
        {
            Row row = rows.next();
            Properties symbol = new Properties();
            symbol.setProperty("name", (String) row.get("NAME"));
            symbol.setProperty("className", (String) row.get("CLASSNAME"));
            if (row.get("PARENTNAME") != null)
            {
                symbol.setProperty("parentName", (String) row.get("PARENTNAME"));
            }
            symbols.add(symbol);
        }
        Properties mapProperties = new Properties();
        mapProperties.setProperty("mapName", mapName);
        Properties response = new Properties();
        response.put("allMapObjects", symbols);
        response.put("mapProperties", mapProperties);
        return response;
    }
}
