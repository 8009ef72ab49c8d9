// Stand-in for the NCM REST API: adds an SNMP profile to NCMSharedProfile and its NCMProfileProps rows, holding the
// authentication and privacy protocols as NCM's protocol codes.
package com.adventnet.ncm.api;

import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

public class RESTApiQueryUtil
{
    private static final Logger LOGGER = Logger.getLogger(RESTApiQueryUtil.class.getName());
    private static final RESTApiQueryUtil INSTANCE = new RESTApiQueryUtil();
    private static final Map<String, String> PROPERTY_NAMES = Map.of("port", "SnmpPort", "username", "UserName",
            "context", "ContextName", "authProtocol", "AuthProtocol", "privProtocol", "PrivProtocol", "authPwd", "AuthPassword",
            "privPwd", "PrivPassword", "readCommunity", "ReadCommunity", "writeCommunity", "WriteCommunity");
    /** NCM's codes of the protocols; none is 0. */
    private static final Map<String, String> PROTOCOL_CODES = Map.of("MD5", "21", "SHA", "22", "AES-128", "49", "DES", "50");

    public static RESTApiQueryUtil getInstance()
    {
        return INSTANCE;
    }

    /** The new profile's id, or -1 when it could not be added. */
    public long addSNMPProfile(Properties prop)
    {
        try
        {
            Row profile = new Row("NCMSharedProfile");
            profile.set("PROFILENAME", prop.getProperty("credentialName"));
            profile.set("DESCRIPTION", prop.getProperty("description"));
            profile.set("ISSNMPPROFILE", true);
            DataObject dobj = new WritableDataObject();
            dobj.addRow(profile);
            DataAccess.add(dobj);
            Object profileId = profile.get("PROFILEID");

            dobj = new WritableDataObject();
            dobj.addRow(property(profileId, "SnmpVersion", "v3".equals(prop.getProperty("version")) ? "3" : "1"));
            for (Map.Entry<String, String> name : PROPERTY_NAMES.entrySet())
            {
                String value = prop.getProperty(name.getKey());
                if (value != null)
                {
                    value = name.getKey().endsWith("Protocol") ? PROTOCOL_CODES.getOrDefault(value, "0") : value;
                    dobj.addRow(property(profileId, name.getValue(), value));
                }
            }
            DataAccess.add(dobj);
            return ((Number) profileId).longValue();
        }
        catch (Exception e)
        {
            LOGGER.log(Level.WARNING, "Unable to add the SNMP profile " + prop.getProperty("credentialName"), e);
            return -1;
        }
    }

    private static Row property(Object profileId, String name, String value)
    {
        Row row = new Row("NCMProfileProps");
        row.set("PROFILEID", profileId);
        row.set("PROPERTYNAME", name);
        row.set("PROPERTYVALUE", value);
        return row;
    }
}
