// Stand-in for the Web NMS SAXErrorHandler: logs warnings, fails the parse on errors.
package com.adventnet.nms.extranet.utils.server;

import java.util.logging.Logger;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class SAXErrorHandler implements ErrorHandler
{
    private static final Logger LOGGER = Logger.getLogger(SAXErrorHandler.class.getName());

    public void warning(SAXParseException e)
    {
        LOGGER.warning(e.getMessage());
    }

    public void error(SAXParseException e) throws SAXException
    {
        throw e;
    }

    public void fatalError(SAXParseException e) throws SAXException
    {
        throw e;
    }
}
