// Stand-in for the OpManager certificate manager: makes a new self-signed key pair in the web server's keystore
// with the JDK's keytool.
package com.adventnet.me.opmanager.certificate;

import java.io.File;
import java.net.InetAddress;
import java.util.Properties;

public class OPMCertificateManager
{
    private static final OPMCertificateManager INSTANCE = new OPMCertificateManager();

    public static OPMCertificateManager getInstance()
    {
        return INSTANCE;
    }

    public void generateSelfSignedCerts() throws Exception
    {
        CertificateUtil util = CertificateUtil.getInstance();
        Properties props = util.systemProperties();
        File keystore = util.keystoreFile(props);
        String password = props.getProperty("javax.net.ssl.keyStorePassword", "");
        File fresh = new File(keystore.getPath() + ".new");
        fresh.delete();
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "opmanager", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "825", "-dname", "CN=" + InetAddress.getLocalHost().getHostName(), "-storetype", "PKCS12",
                "-keystore", fresh.getPath(), "-storepass", password, "-keypass", password).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        if (process.waitFor() != 0)
        {
            throw new Exception("keytool failed: " + output);
        }
        if (!fresh.renameTo(keystore) && !(keystore.delete() && fresh.renameTo(keystore)))
        {
            throw new Exception("Unable to replace " + keystore);
        }
    }
}
