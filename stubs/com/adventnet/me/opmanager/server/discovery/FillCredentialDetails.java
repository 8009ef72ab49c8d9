// Stand-in for the OpManager credential store: adds an SNMP credential to CredentialManager and its
// SnmpCredentialDetails or SNMPV3CREDENTIALDETAILS row.
package com.adventnet.me.opmanager.server.discovery;

import java.util.Properties;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

public class FillCredentialDetails
{
    public void updateCredentials(Properties prop, String operation) throws Exception
    {
        if (!"add".equals(operation))
        {
            throw new IllegalArgumentException("Unsupported operation " + operation);
        }
        String name = prop.getProperty("credentialName");
        if (!DataAccess.get("CredentialManager", new Criteria(new Column("CredentialManager", "CREDENTIALNAME"), name, 0)).isEmpty())
        {
            throw new Exception("Credential " + name + " already exists");
        }
        Row credential = new Row("CredentialManager");
        credential.set("CREDENTIALNAME", name);
        credential.set("DESCRIPTION", prop.getProperty("description"));
        credential.set("TYPE", prop.getProperty("credentialType"));
        DataObject dobj = new WritableDataObject();
        dobj.addRow(credential);
        DataAccess.add(dobj);

        boolean v3 = "v3".equals(prop.getProperty("version"));
        Row details = new Row(v3 ? "SNMPV3CREDENTIALDETAILS" : "SnmpCredentialDetails");
        details.set("CREDENTIALID", credential.get("CREDENTIALID"));
        details.set("PORT", prop.getProperty("port"));
        if (v3)
        {
            details.set("USERNAME", prop.getProperty("username"));
            details.set("CONTEXTNAME", prop.getProperty("contextname"));
            details.set("AUTHPROTOCOL", prop.getProperty("authProtocol"));
            details.set("PRIVPROTOCOL", prop.getProperty("privProtocol"));
            details.set("AUTHPASSWORD", prop.getProperty("authPwd"));
            details.set("PRIVPASSWORD", prop.getProperty("privPwd"));
        }
        else
        {
            details.set("READCOMMUNITY", prop.getProperty("readCommunity"));
            details.set("WRITECOMMUNITY", prop.getProperty("writeCommunity"));
        }
        dobj = new WritableDataObject();
        dobj.addRow(details);
        DataAccess.add(dobj);
    }
}
