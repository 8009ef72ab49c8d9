/*
 * Confirms the running Java runtime suits the patch through three checks run in order, each
 * stopping on failure with its text in errorMessage. First, the version must be at least the
 * patch's expected_version. Second, AES keys must be unlimited and an EncryptAgent encryption must
 * succeed. Third, ExePpmCommonUtil must report no restricted algorithms.
 */
package com.adventnet.me.opmanager.operations.server.ppm.checks;

import com.adventnet.me.opmanager.server.util.ExePpmCommonUtil;
import com.zoho.ear.encryptagent.EncryptAgent;

import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;

public class JreChecks extends PPMPreChecks {

    private static final Logger LOGGER = Logger.getLogger(JreChecks.class.getName());

    private String errorMessage = null;

    public JreChecks() {
    }

    @Override
    protected String getProgressMsg() {
        return "Checking JRE compatibility";
    }


    @Override
    protected void invoke() throws Exception {

        if (!isCompatibleJREVersion()) {
            setExitInfo(errorMessage, true);
            return;
        }

        if (!jceStrengthCheck()) {
            setExitInfo(errorMessage, true);
            return;
        }

        // Here a true result means failure, and the message is set inline rather than by a helper.
        if(ExePpmCommonUtil.getInstance().checkJREDisabledAlgorithms())
        {
            errorMessage = "The protocols required for establishing communication and connection are restricted. Kindly contact our support team with logs for further assistance.";
            setExitInfo(errorMessage, true);
            return;
        }
    }

    @Override
    protected void preInvoke() {
    }

    @Override
    public void preExit() {
    }


    /**
     * Cipher.getMaxAllowedKeyLength returns Integer.MAX_VALUE when no key-size limit applies. Any
     * smaller value fails, as does the 0 left after NoSuchAlgorithmException. Even with the
     * unlimited value, the check still fails unless isEAREncryptionOccurs succeeds.
     */
    private boolean jceStrengthCheck() {

        int jceStrength = 0;

        try {
            jceStrength = Cipher.getMaxAllowedKeyLength("AES");
        } catch (NoSuchAlgorithmException e) {
            LOGGER.log(Level.INFO, "JreChecks.jceStrengthheck() :: Exception occured while fetching AES algorithm : ", e);
        }

        LOGGER.log(Level.INFO, "JreChecks.jceStrengthheck() :: jce strength {0}",String.valueOf(jceStrength).replaceAll("[4-9]", "*"));

        if (jceStrength == Integer.MAX_VALUE) {

            if(isEAREncryptionOccurs()){
                return true;
            }
        }


        errorMessage = "The existing JRE version is not compatible with the product. Please contact support@vendor.example with logs and jre folder.";
        return false;
    }

    /**
     * A null result or any exception from encrypt counts as failure; the encrypted text is not
     * checked further. The first argument is the Base64 encoding of the fixed input string's
     * bytes.
     */
    private boolean isEAREncryptionOccurs(){
        try{
            LOGGER.log(Level.INFO,"JreChecks.isEAREncryptionOccurs() :: Going to check whether encryption happens");
            String randomText = "DF92F771B291221BC2C52EEB32D245DB";

            String encryptedText = EncryptAgent.getInstance().encrypt(new String(Base64.getEncoder().encode(randomText.getBytes())), randomText);
            if(encryptedText == null){
                LOGGER.log(Level.INFO,"JreChecks.isEAREncryptionOccurs() :: Unable to encrypt");
                return false;
            }
        }catch(Exception e){
            LOGGER.log(Level.SEVERE, "JreChecks.isEAREncryptionOccurs() :: Exception occured while trying to perform encryption", e);
            return false;
        }
        LOGGER.log(Level.INFO,"JreChecks.isEAREncryptionOccurs() :: Encryption done successfully");
        return true;
    }

    /**
     * Identical version strings pass at once. Otherwise the major and then minor numbers are
     * compared, and a missing expected_version defaults to the running version, so it passes.
     * Example: running 1.8.0_292 against expected 1.8.0_301 gives major 8 on both sides and minor
     * 292 < 301, so it fails. Running 11.0.2 against the same expected version has major 11 > 8
     * and passes.
     */
    private boolean isCompatibleJREVersion() {

        LOGGER.log(Level.INFO, "JreChecks.isCompatibleJREVersion() :: Going to check the JRE version before upgrade");

        String existingVersion = System.getProperty("java.version");
        String expectedVersion = preCheckHandler.getPatchProps().getProperty("expected_version", existingVersion);

        LOGGER.log(Level.INFO, "JreChecks.isCompatibleJREVersion() :: Expected JRE version -> {0}", expectedVersion);
        LOGGER.log(Level.INFO, "JreChecks.isCompatibleJREVersion() :: Existing JRE version -> {0}", existingVersion);

        if (!existingVersion.equals(expectedVersion)) {

            int existingMajorVersion = getMajorVersion(existingVersion);
            int existingMinorVersion = getMinorVersion(existingVersion);

            int expectedMajorVersion = getMajorVersion(expectedVersion);
            int expectedMinorVersion = getMinorVersion(expectedVersion);

            if (existingMajorVersion < expectedMajorVersion || (existingMajorVersion == expectedMajorVersion && existingMinorVersion < expectedMinorVersion)) {
                errorMessage = "The existing JRE version is not compatible with the product. Please contact support@vendor.example with logs and jre folder.";
                LOGGER.log(Level.INFO, "JreChecks.isCompatibleJREVersion() :: JRE Version mismatch :: Existing JRE version {0} | Expected JRE version {1}", new Object[]{existingVersion, expectedVersion});
                return false;
            }
        }
        LOGGER.log(Level.INFO, "JreChecks.isCompatibleJREVersion() :: JRE Version match :: Existing JRE version {0} | Expected JRE version {1}", new Object[]{existingVersion, expectedVersion});
        return true;
    }


    /**
     * Drops the leading 1 of the older numbering, so 1.8.0_292 gives 8 and 17.0.1 gives 17; a
     * non-numeric part throws NumberFormatException.
     */
    private int getMajorVersion(String javaVersion) {
        String[] split = javaVersion.split("\\.");
        return Integer.parseInt(split[0].equals("1") ? split[1] : split[0]);
    }

    /**
     * Takes the third dot-separated part, using the text after its first underscore when one
     * appears past the start. So 1.8.0_292 gives 292, 17.0.5 gives 5, and 17 or 17.0 gives 0.
     */
    private int getMinorVersion(String javaVersion) {
        String[] split = javaVersion.split("\\.");
        String minorVersion = (split.length > 2) ? split[2] : "0";
        return Integer.parseInt(((minorVersion.indexOf("_") > 0) ? minorVersion.split("_")[1] : minorVersion));
    }
}
