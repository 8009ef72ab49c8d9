/*
 * Upgrade step that deletes platform files not matching the running JVM's bitness and operating
 * system, unless a flag file exists under the product root. updateChanges checks that flag, then
 * calls processorAndOSBasedFileCopying, which merges or drops the 64-bit folder, removes the other
 * OS's libraries and wrapper configs, and finally calls handle7zipFilesBasedOnOsAndProcessor to
 * prune the archiver tool folders. No state is shared beyond the fixed AIM_ROOT paths, and
 * revertChanges undoes nothing.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.me.opmanager.operations.util.OpmPostInvocationUtil;
import com.adventnet.nms.tools.confchanges.AbstractConfChanges;
import com.adventnet.nms.tools.confchanges.ConfNode;
import com.adventnet.nms.tools.confchanges.ConfUpgradeException;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ProcessorBasedMigration extends AbstractConfChanges 
{
    private static final Logger LOGGER = Logger.getLogger(ProcessorBasedMigration.class.getName());
    public boolean updateChanges(ConfNode product, File confpatchHome, File productRootdir, File backupdir)
            throws ConfUpgradeException 
    {
        // The file cleanup is skipped when the no-backup flag file is present
        File flagFile = new File(PureUtils.rootDir + "empowernobackup.txt");  
        if(!flagFile.exists()) {
            processorAndOSBasedFileCopying();
        }
        // Returns true whether or not the cleanup ran, and even if deletes inside it failed,
        // because those exceptions are caught and logged below.
        return true;
    }

    public boolean isNodeUpdated() {
        return true;
    }

    /**
     * Deleted files are not restored here, so a rollback leaves the pruned install as it is.
     */
    public void revertChanges(ConfNode product, File confpatchHome, File productRootdir, File backupdir)
            throws ConfUpgradeException 
    {
    }
    
    private void processorAndOSBasedFileCopying() {
        // This gives the bitness of the running JVM, not of the OS; it may be absent, and every
        // later check treats null as not 64-bit.
        String processor = System.getProperty("sun.arch.data.model");
        String os = System.getProperty("os.name").toLowerCase();
        String pathFor64BitFiles = NmsUtil.AIM_ROOT + File.separator + "64bit";
        // The 64bit folder is deleted whenever it exists. On a 64-bit JVM its contents are first
        // copied over AIM_ROOT; on any other JVM they are simply discarded.
        if (new File(pathFor64BitFiles).exists()) {
            if (null!=processor && processor.equals("64"))
            {
                OpmPostInvocationUtil.getInstance().copyDirectoryInBinaryMode(pathFor64BitFiles, NmsUtil.AIM_ROOT,true);
            }
            // A failed delete here is swallowed silently, so the OS cleanup still runs.
            try
            {
                OpmPostInvocationUtil.getInstance().deleteDirectory(pathFor64BitFiles);
            }
            catch(Exception e)
            {}
        }
        // All deletes in a branch share one try, so the first failure skips the rest of that
        // branch. An OS that starts with neither "windows" nor "linux" removes nothing here or in
        // the archiver step.
        try {
            // Windows keeps its .dll files and drops .so libraries, the na_service launcher, the
            // Linux wrapper configs and the Linux CStore extension.
            if (os.startsWith("windows")) {
                OpmPostInvocationUtil.getInstance().removeUnwatedFiles(new File(NmsUtil.AIM_ROOT + File.separator + "lib"),"so");
                OpmPostInvocationUtil.getInstance().deleteFilesWithExtenstions(NmsUtil.AIM_ROOT + File.separator +"jre"+File.separator+"lib", "so");
                OpmPostInvocationUtil.getInstance().deleteFile(NmsUtil.AIM_ROOT + File.separator + "bin" + File.separator + "na_service");
                OpmPostInvocationUtil.getInstance().deleteFile(NmsUtil.AIM_ROOT + File.separator + "conf" + File.separator + "framework_wrapper_linux.conf");
                OpmPostInvocationUtil.getInstance().deleteFile(NmsUtil.AIM_ROOT + File.separator + "conf" + File.separator + "itom_wrapper_linux.conf");
                OpmPostInvocationUtil.getInstance().deleteFile(NmsUtil.AIM_ROOT + File.separator + "conf" + File.separator + "wrapper_linux.conf");
                OpmPostInvocationUtil.getInstance().deleteDirectory(NmsUtil.AIM_ROOT + File.separator + "product_package" + File.separator + "extensions" + File.separator + "CStore" + File.separator + "linux");
            } else if (os.startsWith("linux")) {
                OpmPostInvocationUtil.getInstance().removeUnwatedFiles(new File(NmsUtil.AIM_ROOT + File.separator + "lib"),"dll");
                OpmPostInvocationUtil.getInstance().deleteFilesWithExtenstions(NmsUtil.AIM_ROOT + File.separator +"jre"+File.separator+"bin", "dll");
                OpmPostInvocationUtil.getInstance().deleteFile(NmsUtil.AIM_ROOT + File.separator + "conf" + File.separator + "framework_wrapper.conf");
                OpmPostInvocationUtil.getInstance().deleteFile(NmsUtil.AIM_ROOT + File.separator + "conf" + File.separator + "itom_wrapper.conf");
                OpmPostInvocationUtil.getInstance().deleteFile(NmsUtil.AIM_ROOT + File.separator + "conf" + File.separator + "wrapper.conf");
                OpmPostInvocationUtil.getInstance().deleteDirectory(NmsUtil.AIM_ROOT + File.separator + "product_package" + File.separator + "extensions" + File.separator + "CStore" + File.separator + "windows");
            }
        } catch( Exception e ) {
            LOGGER.log(Level.SEVERE, "ProcessorBasedMigration.processorAndOSBasedFileCopying :: Exception occurred during OS specific cleanup ", e);
        }
        // Called outside the try, so the archiver pruning runs even when the OS cleanup failed.
        handle7zipFilesBasedOnOsAndProcessor(processor, os);
    }
    
    /**
     * Keeps only the archiver binaries for this OS and bitness. For example, Windows with
     * processor "64" deletes archiver/linux and archiver/windows/x86, leaving windows/x86-64. With
     * "32" or null it deletes windows/x86-64 instead.
     */
    private void handle7zipFilesBasedOnOsAndProcessor(String processor, String os)
    {
        try
        {
            String archiverDir = NmsUtil.AIM_ROOT + File.separator + "tools" + File.separator + "archiver";
            if( (os!=null && os.startsWith("windows")) ) 
            {
                OpmPostInvocationUtil.getInstance().deleteDirectory(archiverDir + File.separator + "linux");
                // Anything other than exactly "64", including null, is handled as a 32-bit setup.
                if(processor!=null && processor.equals("64"))
                {
                    LOGGER.log(Level.INFO, "ProcessorBasedMigration.handle7zipFilesBasedOnOsAndProcessor :: Windows 64 bit setup - Hence deleting linux and windows 32 bit 7zip files ");
                    OpmPostInvocationUtil.getInstance().deleteDirectory(archiverDir + File.separator + "windows" + File.separator +"x86");
                }
                else
                {
                    LOGGER.log(Level.INFO, "ProcessorBasedMigration.handle7zipFilesBasedOnOsAndProcessor :: Windows 32 bit setup - Hence deleting linux and windows 64 bit 7zip files ");
                    OpmPostInvocationUtil.getInstance().deleteDirectory(archiverDir + File.separator + "windows" + File.separator +"x86-64");
                }
            }
            else if( (os!=null && os.startsWith("linux")) )
            {
                // Linux needs no Windows binaries at all, so the whole windows folder goes before
                // the bitness check.
                OpmPostInvocationUtil.getInstance().deleteDirectory(archiverDir + File.separator + "windows");
                if( (processor!=null && processor.equals("64")) )
                {
                    LOGGER.log(Level.INFO, "ProcessorBasedMigration.handle7zipFilesBasedOnOsAndProcessor :: Linux 64 bit setup - Hence deleting windows and linux 32 bit 7zip files ");
                    OpmPostInvocationUtil.getInstance().deleteDirectory(archiverDir + File.separator + "linux" + File.separator +"x86");
                }
                else
                {
                    LOGGER.log(Level.INFO, "ProcessorBasedMigration.handle7zipFilesBasedOnOsAndProcessor :: Linux 32 bit setup - Hence deleting windows and linux 64 bit 7zip files ");
                    OpmPostInvocationUtil.getInstance().deleteDirectory(archiverDir + File.separator + "linux" + File.separator +"x86-64");
                }
            }
        }
        catch(Exception ex)
        {
            LOGGER.log(Level.SEVERE, "ProcessorBasedMigration.handle7zipFilesBasedOnOsAndProcessor :: Exception occurred ", ex);
        }
    }
}
