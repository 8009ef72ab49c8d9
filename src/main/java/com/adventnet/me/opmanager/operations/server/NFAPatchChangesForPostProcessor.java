/*
 * Answers edition and deployment-mode questions for a NetFlow install and applies one-time
 * post-install changes. The edition comes from the proType system property and the working mode
 * from WORKING_MODE in conf/netflow/nfa.properties. Collector and build data are read from and
 * written to the Collector_Properties and System_Properties tables through DataAccess. One shared
 * instance from getInstance keeps the working mode after the first successful read.
 * installTrayIcon rewrites the brand properties, runs trayIcon.bat twice through runCommand, and
 * stores a trayIconStatus row so that later calls skip the work.
 */
package com.adventnet.me.opmanager.operations.server;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Logger;

public class NFAPatchChangesForPostProcessor
{
    /**
     * Shared instance, created lazily and assigned only while holding the class lock.
     */
    private static NFAPatchChangesForPostProcessor nfaPatchChangesForPostProcessor = null;
    private static final Logger LOGGER = Logger.getLogger("com.adventnet.NFAPostProcessor");
    /**
     * -1 means the mode has not been read yet; it stays -1 when reading or parsing fails, so the
     * next call reads the file again.
     */
    private int workingMode = -1;

    /**
     * The fast path returns without locking, and the second null check inside the lock stops two
     * racing threads from each creating an instance.
     */
    public static NFAPatchChangesForPostProcessor getInstance() {
        if (nfaPatchChangesForPostProcessor != null) {
            return nfaPatchChangesForPostProcessor;
        }
        synchronized (NFAPatchChangesForPostProcessor.class) {
            if (nfaPatchChangesForPostProcessor == null) {
                nfaPatchChangesForPostProcessor = new NFAPatchChangesForPostProcessor();
            }
        }
        return nfaPatchChangesForPostProcessor;
    }
    
    public boolean isInternalCollecor()
    {
      try
        {
            final String collProp = "Collector_Properties";
            final String collID = "COLLECTOR_ID";
                       
            // Loads every Collector_Properties row sorted by COLLECTOR_ID ascending, so rows are
            // checked lowest id first.
            final SelectQuery confSel = new SelectQueryImpl(new Table(collProp));
            confSel.addSelectColumn(new Column(collProp, "*"));
            confSel.addSortColumn(new SortColumn(new Column(collProp, collID), true));
          
            final DataObject confDataObj = DataAccess.get(confSel);
            // true as soon as any collector row is marked internal
            for(Iterator confIter = confDataObj.getRows(collProp);confIter.hasNext();)
            {
              Row colPropRow = (Row) confIter.next();
              boolean isInternalColl = (Boolean) colPropRow.get("IS_INTERNAL_COLL");
              LOGGER.info("isInternal collector=="+isInternalColl);
              if(isInternalColl)
              {
                return true;
              }
            }
        }
        catch (final DataAccessException e) {
            // A database failure is printed, and the method falls through to false, which is the
            // same answer as an empty table.
            e.printStackTrace();
        }
      return false;
    }
    
    public boolean isNetFlow()
    {
      // An unset proType gives null, and the constant-first equals then returns false instead of
      // throwing.
      String edition = System.getProperty("proType");
      if(("NETFLOW").equals(edition) || ("NFADE").equals(edition))
      {
        return true;
      }
        return false;
    }
    
    private int getWorkingMode() {
        if (workingMode != -1) {
            return workingMode;
        }

        LOGGER.info("Getting working mode..!!");
        // Resolved under PureUtils.rootDir with the platform separator, for example
        // root/conf/netflow/nfa.properties.
        String opmPath = PureUtils.rootDir + File.separator + "conf" + File.separator + "netflow" + File.separator + "nfa.properties";
        FileInputStream fis = null;
        
      try {
            fis = new FileInputStream(opmPath);
            Properties p = new Properties();
            p.load(fis);
            // A missing WORKING_MODE key passes null to parseInt, which throws
            // NumberFormatException; the catch below keeps workingMode at -1.
            workingMode = Integer.parseInt(p.getProperty("WORKING_MODE"));
      }
      catch (Exception ee) {
          ee.printStackTrace();
      }
      finally {
          try {
              if (fis != null) {
                  fis.close();
              }
          }
          catch (Exception ee) {
              ee.printStackTrace();
          }
      }
      LOGGER.info("NFA workingMode = " + workingMode);
      return workingMode;
      
    }
    
    public boolean isNetFlowDE() {
        // Both 1 and 2 count as distributed. With WORKING_MODE=2, this method and
        // isNetFlowDECollector return true and isNetFlowDECentral returns false.
        return (isNetFlow() && (getWorkingMode() == 1L || getWorkingMode() == 2L));
    }
    
    public boolean isNetFlowDECollector() {
        return (isNetFlow() && getWorkingMode() == 2L);
    }
    
    public boolean isNetFlowDECentral() {
        return (isNetFlow() && getWorkingMode() == 1L);
    }
    
    public void installTrayIcon()
    {
      FileOutputStream defaultRebrandOutput = null;
      try
      {
        String osName = System.getProperty("os.name");
        DataObject obj = DataAccess.get("SYSTEM_PROPERTIES",new Criteria(new Column("SYSTEM_PROPERTIES","PARAMETER"),"trayIconStatus",QueryConstants.EQUAL));
        // Runs only on Windows and only while no trayIconStatus row exists; the row inserted at
        // the end makes every later call skip the whole block.
        if(osName.startsWith("Win") && obj.isEmpty()){
          LOGGER.info("NetFlowTrayIcon.exe is not present in system_properties");
          String productHome = PureUtils.rootDir + File.separator;
          if(isNetFlow())
          {
            File defaultRebrandFile = new File(productHome+"conf"+File.separator+"OpManager"+File.separator+"DefaultBrandProps.properties");
            Properties defaultBrandProps = new Properties();
            // The existing brand properties are loaded first, so store writes them all back with
            // only trayDisplayName changed. The input stream closes before the output stream
            // truncates the same file.
            try (FileInputStream defaultBrandPropsInput = new FileInputStream(defaultRebrandFile)) {
                defaultBrandProps.load(defaultBrandPropsInput);
            }
            int trayIconType = 6;
            defaultBrandProps.setProperty("trayDisplayName", "ManageEngine NetFlow Analyzer");
            // Opening this stream empties the file at once; it is closed in the finally block even
            // if a later step throws.
            defaultRebrandOutput = new FileOutputStream(defaultRebrandFile);
            defaultBrandProps.store(defaultRebrandOutput,null);
            
            ArrayList<String> commands = new ArrayList<String>();
            commands.add(productHome+"bin"+File.separator+"trayIcon.bat");
            commands.add("-r");
            commands.add("1");

            // The result of this first run is ignored; only the shortcut command below decides
            // whether the status row is stored.
            runCommand(commands,productHome+"bin");
                        
            // The old executable is removed between the two script runs.
            deleteFile(productHome + "bin" + File.separator + "OpManagerTrayIcon.exe");
            
            commands = new ArrayList<String>();
            commands.add(productHome + "bin" + File.separator + "trayIcon.bat");
            commands.add("-shortcut");
            commands.add("" + trayIconType);
            
            boolean result = runCommand(commands, productHome + "bin");
            if(result){
              // Inserting a new row is enough because the query above found no row with this
              // parameter.
              Row row = new Row("SYSTEM_PROPERTIES");
              row.set("CATEGORY","Application");
              row.set("PARAMETER","trayIconStatus");
              row.set("PARAMVALUE","true");
  
              DataObject dobj = DataAccess.constructDataObject();
              dobj.addRow(row);
              DataAccess.add(dobj);
            }
            else {
                LOGGER.info("Error installing tray icon");
                System.err.println("Error installing tray icon");
            }
          }
        }
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
      finally
      {
        try {
            if (defaultRebrandOutput != null) {
                defaultRebrandOutput.close();
            }
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
    }
    
    private boolean runCommand(ArrayList<String> command,String workingDir) {
        try {
            System.out.println("Running command "+command);
            LOGGER.info("command :" + command);
            ProcessBuilder pb = new ProcessBuilder(command);
            pb.directory(new File(workingDir));
            // Output is discarded and the error pipe is closed on this side, so nothing has to be
            // read from the child while waiting for it to finish.
            pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
            final Process p = pb.start();
            p.getErrorStream().close();
            
            long now = System.currentTimeMillis();

            // Waits at most 90 000 ms, polling every 10 ms. Past the deadline, destroy is called
            // on each pass until the process ends, and then exit code 0 means success. Any
            // exception, including an interrupted sleep, gives false.
            long timeoutInMillis = 90000L;
            long finish = now + timeoutInMillis;
            while (isAlive(p)) {
              Thread.sleep(10);
              if (System.currentTimeMillis() > finish){
                p.destroy();
              }
            }
            return p.exitValue() == 0;
        }
        catch(Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * exitValue throws IllegalThreadStateException while the process is still running, so a throw
     * means the process is alive.
     */
    private boolean isAlive(Process p) {
        try {
          p.exitValue();
          return false;
        }
        catch (IllegalThreadStateException e) {
          return true;
        }
    }
    
    /**
     * Exceptions go to stderr and are not rethrown.
     */
    private void deleteFile(String file) {
        try {
            new File(file).delete();
            LOGGER.info("Deleted OpManagerTrayIcon.exe");
        }
        catch (Exception e) {
            System.err.println("Unable to delete file : " + file);
        }
    }
    
    public void handleFileChanges(int buildNumber,boolean isWindows) throws Exception
    {
    }

    public void updateNPSBuildNo(String buildno) throws Exception
    {
        // Sets PARAMVALUE on the NPS_PPM_BUILD row. If no such row exists, nothing changes, and
        // database errors propagate to the caller.
        UpdateQueryImpl upQry = new UpdateQueryImpl("System_Properties");
        upQry.setUpdateColumn("PARAMVALUE", buildno);
        upQry.setCriteria(new Criteria(new Column("System_Properties","PARAMETER"),"NPS_PPM_BUILD",QueryConstants.EQUAL));
        DataAccess.update(upQry);
        LOGGER.info("Updated NPS PPM Build no :: "+buildno);
    }
   
}
