// Stand-in for the Mickey post-processor base: install runs preInstall, installPatch and postInstall; installPatch
// brings the database up to the home's data dictionaries, after checking that the database answers (unless
// skipStateValidation); revert runs preRevert, then revertPatch.
package com.adventnet.persistence;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.db.api.RelationalAPI;
import com.zoho.cp.TxMgr;

public class DefaultPostProcessor extends DefaultPreProcessor
{
    private static final Logger LOGGER = Logger.getLogger(DefaultPostProcessor.class.getName());

    public int install(Properties props)
    {
        try
        {
            int status = preInstall(props);
            if (status != 1)
            {
                return status;
            }
            if (!skipStateValidation())
            {
                RelationalAPI.getInstance().getConnection().close();
            }
            installPatch(props);
            postInstall(props, status);
            return status;
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Post-processing failed", e);
            errorMsg = e.getMessage();
            return 2;
        }
    }

    public int revert(Properties props)
    {
        try
        {
            int status = preRevert(props);
            if (status == 1)
            {
                revertPatch(props);
            }
            return status;
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Post-processing of the revert failed", e);
            errorMsg = e.getMessage();
            return 2;
        }
    }

    public void installPatch(Properties props) throws Exception
    {
        initMickeyAndApplyMedataDDChanges();
    }

    public void postInstall(Properties props, int returnVal) throws Exception
    {
        updateConfigProps(System.getProperty("server.home"));
    }

    /** Whether to install without first checking that the database answers. */
    protected boolean skipStateValidation()
    {
        return false;
    }

    /** Copies conf/system_properties.conf to conf/configuration.properties. */
    protected void updateConfigProps(String serverHome) throws Exception
    {
        File source = new File(serverHome, "conf" + File.separator + "system_properties.conf");
        if (source.exists())
        {
            Files.copy(source.toPath(), new File(serverHome, "conf" + File.separator + "configuration.properties").toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    public void revertPatch(Properties props) throws Exception
    {
    }

    /** Creates the tables of the data dictionaries, unless META_DD_XML_CHANGES_DONE says they are done. */
    protected boolean initMickeyAndApplyMedataDDChanges() throws Exception
    {
        ((TxMgr) DataAccess.getTransactionManager()).setTransactionTimeout(getTransactionTimeoutInSeconds());
        if (Boolean.getBoolean("META_DD_XML_CHANGES_DONE"))
        {
            LOGGER.info("Data-dictionary changes are done already");
            return false;
        }
        PersistenceInitializer.initialize();
        return true;
    }

    public int getTransactionTimeoutInSeconds()
    {
        return 300;
    }
}
