package com.adventnet.nms.tools.confchanges;

/**
 * Raised when a change of a conf-change file cannot be applied or reverted.
 */
public class ConfUpgradeException extends Exception
{
    public ConfUpgradeException(String message)
    {
        super(message);
    }
}
