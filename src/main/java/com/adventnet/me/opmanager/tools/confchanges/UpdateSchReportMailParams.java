/*
 * Localizes scheduled-report mail text in the database during a migration. It first loads the
 * EnglishToNative properties file for the LOCALE_LANGUAGE/LOCALE_COUNTRY system properties into
 * NmsUtil's resource bundle, so that NmsUtil.GetString returns localized strings. It then sets
 * SUBJECT on every ScheduleReports row, sets MESSAGE to one string for schedules listed in
 * ScheduleMailSettings, and finally sets MESSAGE to another string for schedules listed in
 * SchedulePublish. Because the publish step runs last, a schedule that appears in both tables ends
 * up with the publish message. executeRevert does nothing.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.nms.util.CommonUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;

import java.io.File;
import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Hashtable;

public class UpdateSchReportMailParams implements DBMigrationIfc
{
    public void executeUpdate(Hashtable prop)
    {
        Statement stmt = null;
        ResultSet rs = null;
        String query = "";
        String ids = "";
        // True once at least one id has been read, so that an empty "()" IN list is never sent. It
        // is reset after the mail-settings step so that the publish step starts again from false.
        Boolean dataAvailable = false;

        try
        {
            // A failure to load the locale file is only printed; the database updates still run.
            String localePropertiesFileName = FileConstants.HTML_DIR+"EnglishToNative_"+System.getProperty("LOCALE_LANGUAGE")+"_"+System.getProperty("LOCALE_COUNTRY")+".properties";
            InputStream inputstream = CommonUtil.openFile(new File(localePropertiesFileName));
            NmsUtil.initializeResourceBundle(inputstream);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        try
        {
            stmt = DBConnection.getInstance().getStatement();
            // To update the subject of all scheduled reports
            try
            {
                query = "UPDATE ScheduleReports set SUBJECT='"+ escapeSql(NmsUtil.GetString("webclient.admin.schedulerep.mailsub"))+"'";
                stmt.executeUpdate(query);
            }
            catch(Exception e)
            {e.printStackTrace();}
            
             // To update the message of the reports having mail settings
             try
            {
                query = "select distinct SCHEDULEID from ScheduleMailSettings";
                rs = stmt.executeQuery(query);
                ids = "(";
                while(rs.next())
                {
                    dataAvailable = true;
                    String id = rs.getInt("SCHEDULEID")+"";
                    ids = ids+id+",";
                }
                if (dataAvailable)
                {
                    // Drops the trailing comma and closes the list; for ids 3 and 7, "(3,7,"
                    // becomes "(3,7)".
                    ids = ids.substring(0, (ids.length()-1))+")";
                    String updQry = "UPDATE ScheduleReports set MESSAGE ='"+escapeSql(NmsUtil.GetString("webclient.admin.schedulerep.mailmes5"))+"' where SCHEDULEID in "+ids;
                    stmt.executeUpdate(updQry);
                    dataAvailable = false;
                }
            }
            catch(Exception e)
            {e.printStackTrace();}
            
            query = "select distinct scheduleid from SchedulePublish";
            // Running a new query on the same Statement closes its previous ResultSet under JDBC
            // rules, which is why rs can be reassigned here.
            rs = stmt.executeQuery(query);
            ids = "(";
            while(rs.next())
            {
                dataAvailable = true;
                String id = rs.getInt("SCHEDULEID")+"";
                ids = ids+id+",";
            }
            if (dataAvailable)
            {
                ids = ids.substring(0, (ids.length()-1))+")";
                String updQry = "UPDATE ScheduleReports set MESSAGE ='"+escapeSql(NmsUtil.GetString("webclient.admin.schedulerep.mailmes4"))+"' where SCHEDULEID in "+ids;
                stmt.executeUpdate(updQry);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            // Closes only the last ResultSet and the shared Statement, and errors during close are
            // ignored.
            try
            {
                if (rs != null)
                {
                    rs.close();
                }
                if (stmt != null)
                {
                    stmt.close();
                }
            }
            catch( Exception e) {}
        }
    }

    // Doubles single quotes so the value can be placed inside an SQL string literal
    private static String escapeSql(String value)
    {
        return value == null ? null : value.replace("'", "''");
    }

    public void executeRevert(Hashtable args) {}
}
