// Stand-in for the OpManager certificate helpers: reads the web server's keystore, named with its password in
// conf/system_properties.conf (javax.net.ssl.keyStore, javax.net.ssl.keyStorePassword).
package com.adventnet.me.opmanager.certificate;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Properties;

import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.PureUtils;

public class CertificateUtil
{
    private static final CertificateUtil INSTANCE = new CertificateUtil();

    public static CertificateUtil getInstance()
    {
        return INSTANCE;
    }

    Properties systemProperties() throws Exception
    {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(FileConstants.SYSTEM_PROPERTIES))
        {
            props.load(in);
        }
        return props;
    }

    File keystoreFile(Properties props)
    {
        File file = new File(props.getProperty("javax.net.ssl.keyStore"));
        return file.isAbsolute() ? file : new File(PureUtils.rootDir, file.getPath());
    }

    /** Whether the keystore's certificate is issued by its own subject. */
    public Boolean isSelfSigned() throws Exception
    {
        Properties props = systemProperties();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystoreFile(props)))
        {
            keyStore.load(in, props.getProperty("javax.net.ssl.keyStorePassword", "").toCharArray());
        }
        for (Enumeration<String> aliases = keyStore.aliases(); aliases.hasMoreElements();)
        {
            X509Certificate cert = (X509Certificate) keyStore.getCertificate(aliases.nextElement());
            if (cert != null)
            {
                return cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal());
            }
        }
        return false;
    }
}
