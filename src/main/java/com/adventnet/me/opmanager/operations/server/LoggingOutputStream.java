/*
 * Adapts a byte stream to a logger: bytes build up in a buffer until a newline or an outside
 * flush, then the buffered text becomes one log record at the fixed level.
 */
package com.adventnet.me.opmanager.operations.server;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An OutputStream that logs each line written to it at the given level.
 */
public class LoggingOutputStream extends OutputStream
{
    private final Logger logger;
    private final Level level;
    private final ByteArrayOutputStream line = new ByteArrayOutputStream();

    public LoggingOutputStream(Logger logger, Level level)
    {
        this.logger = logger;
        this.level = level;
    }

    @Override
    public synchronized void write(int b)
    {
        if (b == '\n')
        {
            flush();
        }
        else
        {
            line.write(b);
        }
    }

    @Override
    public synchronized void flush()
    {
        // Dropping a final \r makes CRLF lines log like LF ones; an empty result, as from a blank
        // line, is not logged.
        String text = line.toString().replaceAll("\r$", "");
        line.reset();
        if (!text.isEmpty())
        {
            logger.log(level, text);
        }
    }
}
