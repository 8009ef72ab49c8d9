// Stand-in for the Web NMS RunCmd: runs one command line and keeps its outcome and output.
package com.adventnet.nms.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class RunCmd
{
    public String command;
    public boolean result;
    public int exitValue = -1;
    public String stdout = "";
    public String stderr = "";

    public RunCmd(String command)
    {
        this.command = command;
    }

    public void run()
    {
        try
        {
            Process process = new ProcessBuilder(command.trim().split("\\s+")).start();
            ByteArrayOutputStream err = new ByteArrayOutputStream();
            Thread errReader = new Thread(() -> copy(process.getErrorStream(), err));
            errReader.start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(process.getInputStream(), out);
            exitValue = process.waitFor();
            errReader.join();
            stdout = out.toString();
            stderr = err.toString();
            result = exitValue == 0;
        }
        catch (Exception e)
        {
            stderr = String.valueOf(e.getMessage());
            result = false;
        }
    }

    private static void copy(InputStream in, ByteArrayOutputStream out)
    {
        try
        {
            in.transferTo(out);
        }
        catch (Exception e)
        {
            // the process went away: what was read stays
        }
    }
}
