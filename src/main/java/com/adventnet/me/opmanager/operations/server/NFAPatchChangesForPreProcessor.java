package com.adventnet.me.opmanager.operations.server;

/**
 * NetFlow facts the pre-checks need before the PPM is applied.
 */
public class NFAPatchChangesForPreProcessor
{
    private static NFAPatchChangesForPreProcessor nfaPatchChangesForPreProcessor = null;

    public static synchronized NFAPatchChangesForPreProcessor getInstance()
    {
        if (nfaPatchChangesForPreProcessor == null)
        {
            nfaPatchChangesForPreProcessor = new NFAPatchChangesForPreProcessor();
        }
        return nfaPatchChangesForPreProcessor;
    }

    /**
     * True on the central server of a NetFlow distributed setup.
     */
    public boolean isNFACentralServer()
    {
        return NFAPatchChangesForPostProcessor.getInstance().isNetFlowDECentral();
    }
}
