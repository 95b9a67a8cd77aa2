/*
 * Stores the key store path, type, passwords and key manager algorithm for X.509 client
 * authentication. When type or algorithm is null, the library defaults are filled in.
 */
package com.lanvovel.client.cofig;

import java.security.KeyStore;
import java.util.regex.Matcher;

import javax.net.ssl.KeyManagerFactory;

public class X509Configuration {

    private final String keystoreFile;
    private final String keystoreType;
    private final char[] keystorePass;
    private final char[] keyPass;
    private final String keyAlgorithm;

    /**
     * keystoreFile and keystorePass must be non-null because methods are called on them directly,
     * while a null keyPass stays null. With user.home set to "/home/u", "~/ks.p12" becomes
     * "/home/u/ks.p12", and quoteReplacement keeps backslashes in a Windows home path literal.
     */
    public X509Configuration(String keystoreFile, String keystoreType,
            String keystorePass, String keyPass, String keyAlgorithm) {
        // expand a leading "~" to the user's home directory
        this.keystoreFile = keystoreFile.replaceFirst("^~", Matcher.quoteReplacement(System.getProperty("user.home")));
        this.keystoreType = (keystoreType != null ? keystoreType : KeyStore.getDefaultType());
        this.keystorePass = keystorePass.toCharArray();
        this.keyPass = (keyPass != null ? keyPass.toCharArray() : null);
        this.keyAlgorithm = (keyAlgorithm != null ? keyAlgorithm : KeyManagerFactory.getDefaultAlgorithm());
    }

    public String getKeystoreFile() {
        return keystoreFile;
    }

    public String getKeystoreType() {
        return keystoreType;
    }

    /**
     * Returns the stored array itself rather than a copy.
     */
    public char[] getKeystorePass() {
        return keystorePass;
    }

    public char[] getKeyPass() {
        return keyPass;
    }

    public String getKeyAlgorithm() {
        return keyAlgorithm;
    }

}
