/*
 * Runs a one-off migration of business-view maps and logical groups between an MSP probe and the
 * central server. On a probe, syncMSPMapsData starts one background thread per instance; that
 * thread checks the last successful patch build against a threshold and sends the central server a
 * request carrying only an isMSPMigration flag. On the central server, processMSPMetaDataMigration
 * resolves the probe's customer and reads its MSPGroupedInfo rows keyed by MO name. Names ending
 * in "_bv" are sent to the probe as map device and link lists; all other names are sent as group
 * definitions with their members or rules. Every step catches its own exceptions and prints them,
 * so one failed map or group does not stop the rest.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.commlayer.RequestDispatcher;
import com.adventnet.me.opmanager.server.util.GetModuleListener;
import com.adventnet.me.opmanager.server.util.LogicalGroupUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.itomee.OpmeeCacheHandler;
import com.me.opmanager.itomee.OpmeeHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class MSPMapsDataMigration
{
	
	/**
	 * Stays null until the first syncMSPMapsData call and is never cleared, so each instance
	 * starts at most one migration thread.
	 */
	private Thread mspMapsDataThread = null;
	/**
	 * Migration runs only when the installed build is below this value: a previous build of 126000
	 * migrates, while 126166 or later skips.
	 */
	private static int migrationBuildNumber = 126166;

	/**
	 * Runs the work on a separate thread so the caller is not blocked; calls made after the thread
	 * field is set do nothing.
	 */
	public void syncMSPMapsData(){
		
		if(mspMapsDataThread == null){
	    	
	        OpManagerLogger.printLog(1, "Maps MSP Data Migration Invoked .......");
	        
	        Runnable runnableObj = ()-> {
		    	syncMSPDataToProbe();
		    };
		    mspMapsDataThread = new Thread( runnableObj );
		    mspMapsDataThread.start();		      
			      
		 }
	}
	
	private void syncMSPDataToProbe(){
	
		try
		{
			
			// The build check comes before the probe check and may throw; any exception lands in
			// the catch below, so the migration is just skipped.
			if( buildCheckForMSPMigration() ) {
				
				OpManagerLogger.printLog(1, "Maps MSP Data Migration process started .......");
				
				if( NmsUtil.isMSPProbe ) {
					sendRequestToCentral();
					
					OpManagerLogger.printLog(1, "Maps MSP Data Migration Ended .......");
				} else {
						
					OpManagerLogger.printLog(1, "Maps MSP Data Migration Skipped .......");
				}
				
			} else {
				
				OpManagerLogger.printLog(1, "MSP Data Migration Skipping due to version not matching ..");
			}
			
		}catch(Exception ex){
			ex.printStackTrace();
		}
				
	}
	
	/**
	 * Builds the request from a Properties object holding only the migration flag; send failures
	 * are printed, not rethrown, so the thread ends quietly.
	 */
	private void sendRequestToCentral(){
		
		try{
			
			Properties props = new Properties();
			props.put("isMSPMigration", "true");
			
			DataObject dObj = new DataObject();
			dObj.setObjectData(props);
			
			GetModuleListener.getInstance().sendData("add", dObj, 558, null, 1);
			
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Returns MO name to {customerId, probeId, moId} for rows matching both IDs; on a query error
	 * it returns whatever was collected, possibly an empty map, never null.
	 */
	private HashMap<String, Map<String,Long>> getMoDataToSync(Long customerId, Long probeId){
		
		HashMap<String, Map<String,Long>> moNameVsProps = new HashMap<String, Map<String,Long>>();
		
		try{
			
			SelectQuery moDO = new SelectQueryImpl( new Table("MSPGroupedInfo") );
			moDO.addSelectColumn(new Column("MSPGroupedInfo", "*"));
			moDO.setCriteria( 
					new Criteria(new Column("MSPGroupedInfo", "CUSTOMERID"),customerId, QueryConstants.EQUAL)
					.and(new Criteria(new Column("MSPGroupedInfo", "PROBEID"),probeId, QueryConstants.EQUAL))
			);
			
			com.adventnet.persistence.DataObject dObj = DataAccess.get(moDO);
			Iterator dRows = dObj.getRows("MSPGroupedInfo");
			while(dRows.hasNext()){
				
				Row row = (Row) dRows.next();
				Map<String,Long> moProps = new HashMap<String,Long>();
				
				moProps.put("customerId", (Long)row.get("CUSTOMERID"));
				moProps.put("probeId", (Long)row.get("PROBEID"));
				moProps.put("moId", (Long)row.get("MOID"));
				
				// Keyed by MONAME, so when two rows share a name the later row replaces the
				// earlier one.
				moNameVsProps.put((String)row.get("MONAME"), moProps);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	
		return moNameVsProps;
	}
	
	/**
	 * Reads the first InstalledPatchDetails row from the SUCCESS patch details; a null data object
	 * means no migration, and a non-numeric BUILD_NUMBER throws to the caller.
	 */
	private boolean buildCheckForMSPMigration() throws Exception{
		
		com.adventnet.persistence.DataObject buildNumberDO = APIDBUtil.getInstance().getInstalledPatchDetailsDO("SUCCESS");
        
        if(buildNumberDO!=null){                        
            Row ipdRow = buildNumberDO.getFirstRow("InstalledPatchDetails");                
            int previousBuildNumber = Integer.parseInt(ipdRow.get("BUILD_NUMBER").toString());
            
                if(previousBuildNumber<migrationBuildNumber){                                              
                    return true;
                }                                            
        }
        
        return false;
	}
	
	/**
	 * Acts only on the central server: probe name gives the probe ID, which gives the customer ID,
	 * which together select the rows to push back to that probe.
	 */
	public void processMSPMetaDataMigration(String probeName){
		
		try{
			
			if(NmsUtil.isMSPCentral){
				
				OpManagerLogger.printLog(1, "request received from Probe name .. "+probeName);
				
				Long probeId = OpmeeHandler.getInstance().getProbeIDForProbeName(probeName);
				Long customerId = OpmeeHandler.getInstance().getCustomerIDForProbe(probeId);
				HashMap<String, Map<String,Long>> mspDataToSync = getMoDataToSync(customerId, probeId);
				
				if(mspDataToSync != null && !mspDataToSync.isEmpty()){
					
					for(String moName : mspDataToSync.keySet()){
						
						// The suffix picks the path: "Core_bv" is sent as a business-view map,
						// while "Routers" is sent as a logical group.
						if(moName.endsWith("_bv")){
							
							OpManagerLogger.printLog(1, "BV MSP Data Migration Started for BV ......."+moName );
							syncBvToProbe(moName, mspDataToSync.get(moName));
							OpManagerLogger.printLog(1, "BV MSP Data Migration Ended for BV......."+moName );
							
						}else{
							
							OpManagerLogger.printLog(1, "Groups MSP Data Migration Started for Groups ......."+moName );
							syncGroupsToProbe(moName, mspDataToSync.get(moName));
							OpManagerLogger.printLog(1, "Groups MSP Data Migration Ended for Groups......."+moName );
						}
					}
					
				}else{
					OpManagerLogger.printLog(1, "NO BV or Group available for sync from Central..");
				}
				
			}else{
				OpManagerLogger.printLog(1, "Skipping for probe..");
			}
			
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
	}
	
	/**
	 * The map request is built before the role and ID checks; a null result from
	 * getMapPropertiesToSync means the map lookup failed, so nothing is sent. The probe name from
	 * the cache is the send target.
	 */
	private void syncBvToProbe(String moName, Map<String,Long> moProps){
		
		try{
			
			Long probeId = moProps.get("probeId");
			Long customerId = moProps.get("customerId");
			Properties reqProps = getBVRequestProp(moName);
			
			if(NmsUtil.isMSPCentral && probeId != null && customerId != null){
				
				Properties propsToSync = getMapPropertiesToSync(reqProps);
				if(propsToSync == null){
					return;
				}
				
				DataObject dObj = new DataObject();
				dObj.setObjectData(propsToSync);
				
				OpmeeCacheHandler probeCache = new OpmeeCacheHandler();
				String probeName = probeCache.get(probeId.longValue());
				
				GetModuleListener.getInstance().sendData("add", dObj, 553, probeName, 1);
			}
			
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	private void syncGroupsToProbe(String groupName, Map<String,Long> moProps){
		
		try{
		
			Long probeId = moProps.get("probeId");
			Long customerId = moProps.get("customerId");
			// A null group result means building the group failed; the guard below then skips
			// sending it.
			Properties reqProps = getGroupsPropToSync(groupName, customerId, probeId);
			
			if(NmsUtil.isMSPCentral && probeId != null && customerId != null && reqProps != null){
	        	
				DataObject dObj = new DataObject();
				dObj.setObjectData(reqProps);
				
				OpmeeCacheHandler probeCache = new OpmeeCacheHandler();
				String probeName = probeCache.get(probeId.longValue());
				
				GetModuleListener.getInstance().sendData("add", dObj, 554, probeName, 1);
	        }
			
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Strips from the last "_bv" and adds the netmap suffix unless already present: "Core_bv"
	 * gives "Core_bview.netmap", and "Core_bview.netmap_bv" gives "Core_bview.netmap".
	 */
	private Properties getBVRequestProp(String moName){
		
		Properties requestProps = new Properties();
		
		try{
			
			String temp = null;
			String bvName = moName.substring(0,moName.lastIndexOf("_bv"));
			
			if(!bvName.contains("_bview.netmap")){
				
				temp = bvName.concat("_bview.netmap");
				OpManagerLogger.printLog(1, "BV MSP Data Migration .. BV name to sync......."+temp );
				requestProps.setProperty("mapName",temp );
			}else{
				requestProps.setProperty("mapName",bvName );
			}
			
			
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		return requestProps;
	}
	
	/**
	 * Fetches the map's objects and splits them into devices and links for the probe; returns null
	 * on any exception, including a missing className or allMapObjects list, which callers treat
	 * as skip.
	 */
	private Properties getMapPropertiesToSync(Properties reqProps){
		
		Properties propsToSync = new Properties();
		
		try{
			
			Properties responseProps = RequestDispatcher.getInstance().getResultForRequest(reqProps,119,0);
			
			// Removed rather than read, so the full object list is not carried along; only
			// mapProperties is copied from the response.
			List allMapObjects = (List)responseProps.remove("allMapObjects");
			List deviceProps = new ArrayList();
			List linkProps = new ArrayList();
			int len = allMapObjects.size();
			
			for(int i=0 ; i<len ; i++)
	        {
				Properties prop = (Properties)allMapObjects.get(i);
				// Any class name containing "MapLink" counts as a link and loses its parentName;
				// everything else is treated as a device.
				if(prop.getProperty("className").indexOf("MapLink")!=-1)
	            {
	                prop.remove("parentName");
	                linkProps.add(prop);
	            }
	            else
	            {
	                deviceProps.add(prop);
	            }
	        }
			
			propsToSync.put("addedDevices", deviceProps);
			propsToSync.put("addedLinks", linkProps);
			propsToSync.put("mapProperties", responseProps.get("mapProperties"));
			
		}catch(Exception ex){
			ex.printStackTrace();
			return null;
		}
		
		return propsToSync;
	}
	
	/**
	 * Rewrites the stored group properties into the form sent to the probe; returns null on any
	 * exception so the caller skips this group.
	 */
	private Properties getGroupsPropToSync(String groupName, Long customerID, Long probeID){
		
		Properties tempProps = null;
		
		try{
			
			tempProps = LogicalGroupUtil.getInstance().getGroupProps(groupName);
			
			tempProps.remove("groupID");
			tempProps.remove("groupName");
			// The display name replaces both groupName and displayName; groupID is dropped, and
			// groupType is set again below from getGroupType.
			tempProps.put("groupName", (String)tempProps.get("groupDisplayName"));
			tempProps.put("displayName", (String)tempProps.get("groupDisplayName"));
			tempProps.remove("groupDisplayName");
			tempProps.remove("groupType");
			
			String groupType = LogicalGroupUtil.getInstance().getGroupType(groupName);                        
			tempProps.put("groupType", groupType);
			
			if( LogicalGroupUtil.getInstance().getIsEnabled(groupName) )
            {
                tempProps.put("isEnabled",true);
            }
            else
            {
                tempProps.put("isEnabled",false);
            }
			
			String selectedMembers = getSelectedMemberDetails(groupName, groupType);
			
			tempProps.put("selectedMembers", selectedMembers);
			// IDs are stored as strings, so a null ID becomes the text "null".
			tempProps.put("customerID", String.valueOf(customerID));
			tempProps.put("probeID", String.valueOf(probeID));
			
			Properties ruleMap = getRuleSet(groupName);
			
			// Rule-based groups send selectionType 2 with their rules; otherwise selectionType 1
			// and the member list is also stored under a key equal to the group type string.
			if( ruleMap != null && !ruleMap.isEmpty() ) {
				
				tempProps.put("logicalForm", ruleMap.get("logicalForm"));
				tempProps.put("selectionType", 2);
				tempProps.put("ruleSet", ruleMap.get("rules"));
			}else {
				tempProps.put("selectionType", 1);
				tempProps.put(groupType, selectedMembers);
			}
			
		}catch(Exception ex){
			ex.printStackTrace();
			return null;
		}
		
		return tempProps;
	}
	
	/**
	 * Joins the NAME column of ManagedObject member rows with commas; returns "" when there are no
	 * members or on error.
	 */
	private String getSelectedMemberDetails(String groupName, String groupType)
    {
		String toRet = "";
        try
        {    
            com.adventnet.persistence.DataObject getGroupDO = LogicalGroupUtil.getInstance().getMembersDO(groupName,LogicalGroupUtil.getInstance().getTableNamefromType(groupType));

            if( !getGroupDO.isEmpty() )
            { 
            	StringBuilder members = new StringBuilder("");
               	
                Iterator groupRow = getGroupDO.getRows("ManagedObject");
                while( groupRow.hasNext() )
                {
                    Row r = (Row) groupRow.next();
                    String moName = String.valueOf(r.get("NAME"));
                    
                    members.append(moName).append(",");
                }
                
               	String temp = members.toString();
               	// Drops the trailing comma: members A and B build "A,B," and return "A,B".
               	toRet = temp.substring(0,temp.length()-1);    
            }
        }
        catch(Exception ex)
        {
        	ex.printStackTrace();
        }
        
        return toRet ;
    }
	
	/**
	 * Returns an empty Properties when the group has no rules or the lookup fails; the caller
	 * checks for that to choose static membership.
	 */
	private Properties getRuleSet( String groupName )
    {    
        Properties toRet = new Properties(); 
        try
        {
            com.adventnet.persistence.DataObject dObj = LogicalGroupUtil.getInstance().getRulesDO(groupName);  
            
            if( dObj != null && !dObj.isEmpty() )
            { 
            	Vector ruleList = new Vector();
                String ruleLogic = String.valueOf( (Integer)dObj.getFirstValue("RULESETREPRESENTATION", "REPRESENTATION") );
               
                // REPRESENTATION 1 means "and"; any other value, including a missing one that
                // becomes "null", means "or".
                if( ruleLogic.equalsIgnoreCase("1") )
                {
                    ruleLogic = "and";
                }
                else
                {
                    ruleLogic = "or";
                }
                toRet.put("logicalForm",ruleLogic);        
                 
                Iterator typeIter =  dObj.getRows("RULEDEFINITION");
                while( typeIter.hasNext() )
                {
                	Properties temp = new Properties();
                    Row typeRow = (Row)typeIter.next();
                    
                    temp.put("key",String.valueOf( typeRow.get("RULEKEYID")));
                    temp.put("operator",(Integer) typeRow.get("OPERATORID")); 
                    temp.put("value",(String) typeRow.get("RULEVALUE"));
                    ruleList.add(temp);                                        
                }            
                // Nests as rules → {rules → {PROPERTIES → list of {key, operator, value}}}, and
                // the caller forwards the outer "rules" entry as ruleSet.
                Properties propMap = new Properties();
                Properties tempMap = new Properties();
                propMap.put("PROPERTIES", ruleList);
                tempMap.put("rules",propMap);
                toRet.put("rules", tempMap);                
            }
        }
        catch(Exception ex)
        {
        	ex.printStackTrace();
        }
        
        return toRet;
    }
	
}
