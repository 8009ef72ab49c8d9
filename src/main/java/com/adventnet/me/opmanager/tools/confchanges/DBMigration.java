/*
 * Applies and reverts database upgrade steps that a configuration node describes. updateChanges
 * opens the node's database through the shared DBConnection, then walks every update node's
 * property sets in order. Sets named execute run SQL statements, and sets named executeClass load
 * DBMigrationIfc implementations and call executeUpdate on them. revertChanges walks the same
 * structure, running revertQuery sets and calling executeRevert. All SQL runs on statements from
 * the shared connection, so the getDBConnection call at the start of each path decides which
 * database changes.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.me.opmanager.server.MickeyInit;
import com.adventnet.nms.tools.confchanges.AbstractConfChanges;
import com.adventnet.nms.tools.confchanges.ConfNode;
import com.adventnet.nms.tools.confchanges.ConfUpdateNode;
import com.adventnet.nms.tools.confchanges.ConfUpgradeException;
import com.adventnet.nms.tools.confchanges.Property;
import com.adventnet.nms.tools.confchanges.PropertySet;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.opm.util.DBParamsParser;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Vector;

public class DBMigration extends AbstractConfChanges{

	public boolean updateChanges (ConfNode node,File currentConfHomeDir,File currentHomeDir,File backupHomeDir) throws ConfUpgradeException{


		// If a marker file with this name exists in the current home directory, the whole step
		// counts as done and the database is not touched.
		if( new File( currentHomeDir.getAbsolutePath()+File.separator+"empowernobackup.txt" ).exists()){
			return true;
		}

		try {
			String[] mickey_args = new String[] {"conf/OpManager/","conf/OpManager/conf-files.xml"};
			// MickeyInit.callMain runs with the two conf paths before any connection is opened.
			// Any exception it throws ends the update with false.
			new MickeyInit().callMain(mickey_args);

			Connection conn = DBConnection.getInstance().getDBConnection(node);

			// A null connection means the node's params file could not be read or the connection
			// attempt failed.
			if(conn == null)
				return false;

			Vector updateNodes =  node.getAllUpdateNodes();

			for(int i =0; i< updateNodes.size(); i++){

				ConfUpdateNode cun = (ConfUpdateNode) updateNodes.get(i);
				Vector propertySets = cun.getAllPropertySet();

				for(int j =0; j< propertySets.size(); j++)
				{
					PropertySet propertySet = (PropertySet) propertySets.get(j);

					// Property sets with any other name are passed over.
					if (propertySet.getAttribute("name").equals("execute")){

						executeQuery(propertySet);

					}else if (propertySet.getAttribute("name").equals("executeClass")){

						executeClass(propertySet,true);

					}
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * For each property, the className attribute names a class that newInstance can create with no
	 * arguments. The attribute is removed from the table, so the implementation receives only the
	 * remaining attributes. isUpdate selects executeUpdate or executeRevert.
	 */
	private void executeClass(PropertySet propertySet, boolean isUpdate) throws Exception {
		try {
			Vector vec  = propertySet.getAllProperties();
			for (int k=0; k<vec.size(); k++){
				Property p = (Property) vec.elementAt(k);
				Hashtable hash = p.getAttributeList();
				String className =	(String)hash.remove("className");
				DBMigrationIfc dmIfc = (DBMigrationIfc) Class.forName(className).newInstance();

				if(isUpdate){
					dmIfc.executeUpdate(hash);
				}
				else{
					dmIfc.executeRevert(hash);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			throw e;
		}


	}

	/**
	 * Runs only the properties whose database attribute matches the database name from the default
	 * params file, ignoring case, so one set can hold the same step for several database types. A
	 * property with an empty or missing query is skipped, and one without a database attribute
	 * throws, which is rethrown.
	 */
	private void executeQuery(PropertySet propertySet) throws Exception{

		DBParamsParser parser = null;
		File paramsFile  = new File(FileConstants.DBPARAMS_CONF);

		try{
			parser = DBParamsParser.getInstance(paramsFile);
		}catch(Exception dbex){
			System.out.println("FileReader IO excption while reading database_params.conf");
			dbex.printStackTrace();
			throw dbex;
		}

		String parserDbName = parser.getDatabaseName();
		System.out.println("PARAMS Database Name == "+parserDbName);
		try{
			Vector prop =  propertySet.getAllProperties();
			for (int k =0; k< prop.size(); k++){
				Property p =(Property)prop.elementAt(k);
				String database =(String) p.getAttributeList().get("database");

				if (database.equalsIgnoreCase(parserDbName)){
					String queries =(String) p.getAttributeList().get("query");
					if (queries!=null && !queries.equals("")){ 
						executeQuery(queries);
					}
				}

			}
		}catch (Exception ec){

			ec.printStackTrace();
			throw ec;
		}	

	}	
	/**
	 * Each call takes a new Statement from the shared connection and closes it in finally, even
	 * when executeUpdate fails. A failure is logged with the query text and rethrown.
	 */
	public void executeQuery(String query) throws SQLException{
		Statement stmt = null;
		try{
			stmt = DBConnection.getInstance().getStatement();
			stmt.executeUpdate(query);
		}catch (Exception e) {
			System.err.println("Unable to execute the query :"+query+" Message "+ e.getMessage());
			throw e;
		}finally{
			if(stmt!=null){
				stmt.close();
			}

		}

	}
	public boolean isNodeUpdated(){
		return true;
	}

	/**
	 * Unlike updateChanges, this method only prints failures and never reports them to the caller.
	 * It also has no marker-file check and no MickeyInit step.
	 */
	public void revertChanges(ConfNode node,File currentConfHomeDir,File currentHomeDir,File backupHomeDir) throws ConfUpgradeException{

		try {
			Connection conn = DBConnection.getInstance().getDBConnection(node);

			if(conn == null)
				return ;
			Vector updateNodes =  node.getAllUpdateNodes();
			for(int i =0; i< updateNodes.size(); i++){

				ConfUpdateNode cun = (ConfUpdateNode) updateNodes.get(i);
				Vector propertySets = cun.getAllPropertySet();
				for(int j =0; j< propertySets.size(); j++){
					PropertySet propertySet =(PropertySet) propertySets.get(j);
					// Reverts run sets named revertQuery, so execute sets never run here.
					// executeClass sets serve both directions.
					if (propertySet.getAttribute("name").equals("revertQuery")){

						executeQuery (propertySet);

					}else if (propertySet.getAttribute("name").equals("executeClass")){

						executeClass (propertySet, false);
					}
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}


}
