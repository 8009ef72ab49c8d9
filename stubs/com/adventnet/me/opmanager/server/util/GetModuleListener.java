// Stand-in for the OpManager central-probe dispatcher: messages to a probe (or, with no probe, to central) are
// logged, not sent.
package com.adventnet.me.opmanager.server.util;

import java.util.logging.Logger;

import com.me.opmanager.extranet.remote.communication.fw.DataObject;

public class GetModuleListener
{
    private static final Logger LOGGER = Logger.getLogger(GetModuleListener.class.getName());
    private static final GetModuleListener INSTANCE = new GetModuleListener();

    public static GetModuleListener getInstance()
    {
        return INSTANCE;
    }

    public void sendData(String operation, DataObject data, int requestType, String probeName, int priority)
    {
        LOGGER.info("To " + (probeName == null ? "central" : "probe " + probeName) + ", " + operation + " request "
                + requestType + " (priority " + priority + "): " + data);
    }
}
