/*
 * Generates SSL material by running the product's ssl_gen script through RunCmd. It uses the .bat
 * script through cmd when os.name contains "win" and the .sh script through sh otherwise. It then
 * prints the command, result, exit value and output streams, and succeeds only on exit value 0.
 * main exits with 0 on success, 2 on failure, and also 0 after printing usage when no product home
 * is given.
 */
package com.adventnet.me.opmanager.util;

import com.adventnet.nms.util.RunCmd;

public class SSLInitUtil
{
    public static void main(String[] args)
    {
        if(args.length < 1)
        {
            System.out.println("\nUsage : java com.adventnet.me.opmanager.util.SSLInitUtil <Product Home>\n");
            System.exit(0);
        }
        String homeDir = args[0];
        if(initSSL(homeDir))
        {
            System.exit(0);
        }
        else
        {
            System.exit(2);
        }
    }    
    
    public static boolean initSSL(String productHome)
    {
        String osName = System.getProperty("os.name");
        osName = osName.toLowerCase();
        
        RunCmd cmd = null;
        if(osName.indexOf("win")>-1){ // For Windows platform
            // The script path is quoted for cmd so that a product home containing spaces still
            // works.
            cmd = new RunCmd("cmd /c \""+productHome+"\\bin\\ssl_gen.bat\"");
        }
        else{ //For other platforms
            cmd = new RunCmd("sh "+productHome+"/bin/ssl_gen.sh");
        }
        cmd.run();
        System.out.println("SSL GEN : Command    : "+cmd.command);
        System.out.println("SSL GEN : Result     : "+cmd.result);
        System.out.println("SSL GEN : Exit Value : "+cmd.exitValue);
        System.out.println("SSL GEN : STDOUT     : "+cmd.stdout);
        System.out.println("SSL GEN : STDERR     : "+cmd.stderr);
        return cmd.exitValue == 0;
    }
}
