/*
 * Validates an installation's patch state before an upgrade pack is applied. preInvoke first
 * deletes an empty Patch/ppm.err file. invoke then runs three checks in order and stops at the
 * first failure: a leftover applied-pack marker, moving old patch directories out of lib/fix, and
 * the flags in doxml.properties. Each check sets the shared errorMessage field before reporting
 * failure, and invoke passes that message to setExitInfo.
 */
package com.adventnet.me.opmanager.operations.server.ppm.checks;

import com.adventnet.nms.util.FileConstants;

import java.io.File;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PatchChecks extends PPMPreChecks {

    private static final Logger LOGGER =  Logger.getLogger(PatchChecks.class.getName());
    /**
     * Written only by the check methods and read by invoke, so it carries the reason for whichever
     * check stopped the run.
     */
    private String errorMessage = null; 

    @Override
    protected String getProgressMsg() {
        return "Validating existing patches";
    }

    @Override
    protected void invoke() throws Exception {

        // Order matters: renaming only happens once the marker check passes, and the doxml flags
        // are read only after renaming succeeds.
        if(isPreviousPPMApplied()) {
            setExitInfo(errorMessage, true);
            return;
        }
        
        if(!isOldPatchesRenamed()) {
            setExitInfo(errorMessage, true);
            return;
        }
        
        if(!checkOldDOMigrationProperties()) {
            setExitInfo(errorMessage, true);
            return;
        }
    }
    
    private boolean isPreviousPPMApplied() {
        // The marker in the home directory blocks the run. The message tells the user to start the
        // server, or, when the primary server properties file exists, to start the secondary
        // server instead.
        if(new File(preCheckHandler.getHomeDir()+File.separator+"ppm-applied.txt").exists()) {
            errorMessage = "Please start the server before applying the patch."; 
            if(new File(FileConstants.PRIMARYSERVER_PROPERTIES).exists()) {
                errorMessage = "Please shutdown the primary server completely and start the secondary server before applying the patch.";  
            }
            return true;
        }
        return false;
    }

    private boolean isOldPatchesRenamed() {

        try {
            String renamePatchPath = null;
            if(preCheckHandler.isWindows()) {
                renamePatchPath = preCheckHandler.getHomeDir() + File.separator + "conf" + File.separator + "OpManager" + File.separator + "application" + File.separator + "scripts" + File.separator + "RenamePatch.vbs";

            } else {
                renamePatchPath = preCheckHandler.getHomeDir() + File.separator + "bin" + File.separator + "RenamePatches.sh";
            }

            // When the platform's rename script is present, the method reports success without
            // moving anything.
            if(new File(renamePatchPath).exists()) {
                LOGGER.log(Level.INFO, "PPMPreprocessor.isOldPatchesRenamed() :: RenamePatch.vbs exists. Hence skipping isOldPatchesRenamed()");
                return true;
            }  else {
                LOGGER.log(Level.INFO, "PatchChecks.isOldPatchesRenamed() :: RenamePatch.vbs/.sh doesn't exists. Hence proceeding with isOldPatchesRenamed()");
            }  

            String sourceLocation = preCheckHandler.getHomeDir()+File.separator+"lib"+File.separator+"fix";
            String checkLocation = preCheckHandler.getHomeDir()+File.separator+"classes";

            // listFiles returns null when lib/fix is missing or is not a directory.
            File[] patchFiles = new File(sourceLocation).listFiles();

            // no lib/fix directory means there are no old patches to rename
            if(patchFiles != null) {
                // For example, with build number 123, lib/fix/P1 becomes classes/P1_lib_123, and
                // an existing classes/P1 becomes classes/P1_classes_123.
                for(File patchFile : patchFiles) {
                    if(patchFile.exists()) {
                        String patchrootDir = patchFile.getName();
                        String classPatchPath = checkLocation + File.separator + patchrootDir;
                        File classFolder = new File(classPatchPath);

                        //rename patch dir under lib/fix folder
                        File newLibFolder = new File(checkLocation + File.separator + patchrootDir + "_lib_" + preCheckHandler.getCurrentBuildNumber());

                        // The lib rename is attempted before the classes folder is checked. If the
                        // classes rename then fails, the lib directory has already been moved when
                        // the exception is thrown.
                        boolean libRename = patchFile.renameTo(newLibFolder);

                        //if patch already applied, rename the extracted class folder before applying
                        if(classFolder.exists()) {
                            LOGGER.log(Level.INFO, "PatchChecks.isOldPatchesRenamed() ::: Patch Directory " + patchrootDir + " exists under classes and lib");
                            File newClassFolder = new File(checkLocation + File.separator + patchrootDir + "_classes_" + preCheckHandler.getCurrentBuildNumber());
                            boolean classRename = classFolder.renameTo(newClassFolder);

                            if(classRename && libRename) {
                                LOGGER.log(Level.INFO, "PatchChecks.isOldPatchesRenamed() ::: Renamed Patch Directory " + patchrootDir + " under lib and classes");
                            } 
                            else{ 
                                LOGGER.log(Level.INFO, "PatchChecks.isOldPatchesRenamed() ::: Unable to rename Patch Directory. Status : Classes - " + classRename + " lib - " + libRename);
                                // A throw ends the loop, and entries renamed earlier keep their
                                // new names. The catch below turns the throw into a false result.
                                throw new Exception("Unable to rename Patch Directory " + patchrootDir);
                            }
                        } else {
                            LOGGER.log(Level.INFO, "PatchChecks.isOldPatchesRenamed() ::: Patch Directory " + patchrootDir + " exists only under lib. Rename Status : " + libRename);
                            if(!libRename) {
                                throw new Exception("Unable to rename Patch Directory " + patchrootDir);
                            }
                        }
                    }

                }
            }
            return true;
        }               
        catch(Exception ex) {
            // Every exception in the block, not only a failed rename, is reported with this
            // permission message.
            errorMessage = "You do not have the administrator permission or full control access to '"+ preCheckHandler.getHomeDir() +"' directory  to install the upgrade pack";  
            LOGGER.log(Level.SEVERE, "PatchChecks.isOldPatchesRenamed(). Error occurred.", ex);
        }

        return false;

    }
    
    private boolean checkOldDOMigrationProperties() {
        String doXmlPropsFile = preCheckHandler.getHomeDir()+File.separator+"conf"+File.separator+"OpManager"+File.separator+"doxml.properties";
        Properties doXmlProps = preCheckHandler.loadProperties(doXmlPropsFile);
        LOGGER.log(Level.INFO, "checkOldDOMigrationProperties() : doXmlPropsFile props :" + doXmlProps);
        // Every value must equal exactly "true". The first key with any other value fails the
        // check, and a file with no keys passes.
        Iterator ite = doXmlProps.keySet().iterator();
        while (ite.hasNext()) {
            String element = ite.next().toString();
            if(!doXmlProps.getProperty(element).equals("true")){
                LOGGER.log(Level.INFO, "Error :" + element + " not populated...!!!");
                errorMessage = "Previous patches are not applied properly. Please contact helpdesk@vendor.example.";
                return false;
            }
            LOGGER.log(Level.INFO, element + " populated ");
        }

        return true;
    }
    @Override
    public void preExit() {
    }

    @Override
    protected void preInvoke() {
        // Runs before invoke, so ppm.err is cleaned up before any check can fail.
        deletePPMErrFile();
    }

    private void deletePPMErrFile() {
        try {
            // Only a zero-length ppm.err is removed. A file with content is kept.
            File ppmErrFile = new File(this.preCheckHandler.getHomeDir()+File.separator+"Patch"+File.separator+"ppm.err");
            boolean exists=ppmErrFile.exists();
            // length() also returns 0 for a missing file, which is why the delete condition also
            // requires exists.
            long length=ppmErrFile.length();
            LOGGER.log(Level.INFO, "PatchChecks.deletePPMErrFile() ppm.err exists :: " + exists + " ::  size :: " + length);
            if(exists && length==0){
                ppmErrFile.delete();
                LOGGER.info("ppm.err file deleted.");
            }            
        } catch (Exception ex) {
            // Failures here are logged and swallowed, so cleanup never stops the checks from
            // running.
            LOGGER.log(Level.SEVERE, "Exception occured while deleting ppm.err file :: {0} "+ex.getMessage());
        }
    }

}
