// Stand-in for the Zoho EAR encryption agent: encrypts a text with the given key, reversibly (AES-GCM).
package com.zoho.ear.encryptagent;

import com.zoho.framework.utils.crypto.CryptoUtil;

public class EncryptAgent
{
    private static final EncryptAgent INSTANCE = new EncryptAgent();

    public static EncryptAgent getInstance()
    {
        return INSTANCE;
    }

    public String encrypt(String key, String text) throws Exception
    {
        return CryptoUtil.encrypt(text, 2, key);
    }
}
