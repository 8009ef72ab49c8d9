// Stand-in for the Mickey pre-processor base: install runs preInstall, then installPatch when it answered 1;
// revert runs preRevert.
package com.adventnet.persistence;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.tools.update.PrePostProcessInterface;

public class DefaultPreProcessor implements PrePostProcessInterface
{
    private static final Logger LOGGER = Logger.getLogger(DefaultPreProcessor.class.getName());
    protected String errorMsg;

    public int install(Properties props)
    {
        try
        {
            int status = preInstall(props);
            if (status == 1)
            {
                installPatch(props);
            }
            return status;
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Pre-processing failed", e);
            errorMsg = e.getMessage();
            return 2;
        }
    }

    public int revert(Properties props)
    {
        try
        {
            return preRevert(props);
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Pre-processing of the revert failed", e);
            errorMsg = e.getMessage();
            return 2;
        }
    }

    public int preInstall(Properties props) throws Exception
    {
        return 1;
    }

    public void installPatch(Properties props) throws Exception
    {
    }

    public int preRevert(Properties props) throws Exception
    {
        return 1;
    }

    public String getErrorMsg()
    {
        return errorMsg;
    }

    public Object[] getFilesToModify()
    {
        return null;
    }

    public boolean isFilesToBeBackedUp()
    {
        return true;
    }
}
