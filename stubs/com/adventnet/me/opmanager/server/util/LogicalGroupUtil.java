// Stand-in for the OpManager logical-group helpers, answering from the LOGICALGROUP, LOGICALGROUPMEMBERS,
// RULESETREPRESENTATION and RULEDEFINITION tables.
package com.adventnet.me.opmanager.server.util;

import java.util.Properties;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

public class LogicalGroupUtil
{
    private static final LogicalGroupUtil INSTANCE = new LogicalGroupUtil();

    public static LogicalGroupUtil getInstance()
    {
        return INSTANCE;
    }

    private Row group(String groupName) throws Exception
    {
        return DataAccess.get("LOGICALGROUP", new Criteria(new Column("LOGICALGROUP", "NAME"), groupName, 0)).getFirstRow("LOGICALGROUP");
    }

    public Properties getGroupProps(String groupName) throws Exception
    {
        Row row = group(groupName);
        Properties props = new Properties();
        props.put("groupID", row.get("GROUPID"));
        props.put("groupName", row.get("NAME"));
        props.put("groupDisplayName", row.get("DISPLAYNAME"));
        props.put("groupType", row.get("GROUPTYPE"));
        return props;
    }

    public String getGroupType(String groupName) throws Exception
    {
        return (String) group(groupName).get("GROUPTYPE");
    }

    public boolean getIsEnabled(String groupName) throws Exception
    {
        return Boolean.TRUE.equals(group(groupName).get("ISENABLED"));
    }

    /** The table of the group's members: the managed objects. */
    public String getTableNamefromType(String groupType)
    {
        return "ManagedObject";
    }

    public DataObject getMembersDO(String groupName, String tableName) throws Exception
    {
        SelectQuery query = new SelectQueryImpl(new Table("LOGICALGROUPMEMBERS"));
        query.addSelectColumn(new Column(tableName, "*"));
        query.addJoin(new Join("LOGICALGROUPMEMBERS", tableName, new String[] {"MOID"}, new String[] {"MOID"}, Join.INNER_JOIN));
        query.setCriteria(new Criteria(new Column("LOGICALGROUPMEMBERS", "GROUPID"), group(groupName).get("GROUPID"), 0));
        return DataAccess.get(query);
    }

    public DataObject getRulesDO(String groupName) throws Exception
    {
        Object groupId = group(groupName).get("GROUPID");
        SelectQuery query = new SelectQueryImpl(new Table("RULESETREPRESENTATION"));
        query.addSelectColumn(new Column("RULESETREPRESENTATION", "*"));
        query.addSelectColumn(new Column("RULEDEFINITION", "*"));
        query.addJoin(new Join("RULESETREPRESENTATION", "RULEDEFINITION", new String[] {"GROUPID"}, new String[] {"GROUPID"}, Join.LEFT_JOIN));
        query.setCriteria(new Criteria(new Column("RULESETREPRESENTATION", "GROUPID"), groupId, 0));
        return DataAccess.get(query);
    }
}
