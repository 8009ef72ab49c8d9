// Stand-in for the Update Manager's console: what the installer tells its user.
package com.adventnet.tools.update.installer;

public class ConsoleOut
{
    public static void println(String message)
    {
        System.out.println(message);
    }
}
