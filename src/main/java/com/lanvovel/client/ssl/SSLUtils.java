/*
 * Builds TLS SSLContext objects and can install them as the process-wide default for both
 * SSLContext and HttpsURLConnection. A keystore is loaded by readKeyStore and turned into an
 * X509TrustManager by getTrustManager. configureDefaultSslContext wraps that manager together with
 * the platform default one and installs the result. restoreDefaultSslContext reinstalls the
 * platform trust alone. sha1 separately digests a certificate's encoded form.
 */
package com.lanvovel.client.ssl;

import com.lanvovel.client.config.X509Configuration;
import com.lanvovel.nf2sl.service.exception.NfiException;
import com.lanvovel.nf2sl.service.util.ByteUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class SSLUtils {

    private SSLUtils() {
    }

    public static SSLContext getDummySslContext() throws GeneralSecurityException {
        // No key managers are passed, so this context offers no client certificate.
        return configureSslContext(null, new TrustManager[]{DummyTrustManager.getInstance()});
    }

    public static SSLContext configureSslContext(KeyManager[] keyManagers,
                                                 TrustManager[] trustManagers)
            throws GeneralSecurityException {
        SSLContext ctx = SSLContext.getInstance("TLS");
        // Null key managers mean no client credentials, and a null SecureRandom lets the provider
        // pick its default source.
        ctx.init(keyManagers, trustManagers, null);

        return ctx;
    }

    public static void configureDefaultSslContext(KeyStore ks, X509Configuration customCacerts)
            throws GeneralSecurityException {
        X509TrustManager defaultTm = getDefaultTrustManager();
        X509TrustManager customTm = getTrustManager(ks, customCacerts);
        // The platform trust manager and the keystore-based one are handed to the wrapper
        // together, so the platform trust is not simply replaced.
        X509TrustManager tm = new MultipleTrustManagerWrapper(defaultTm, customTm);
        SSLContext context = configureSslContext(null, new TrustManager[]{tm});
        // Both defaults are set because HttpsURLConnection keeps its own default socket factory.
        // Setting only SSLContext would leave connections already using a factory on the old
        // trust.
        SSLContext.setDefault(context);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    /**
     * Drops any custom trust and reinstalls only the platform trust store, in the same two places
     * configureDefaultSslContext writes.
     */
    public static void restoreDefaultSslContext() throws GeneralSecurityException {
        X509TrustManager tm = getDefaultTrustManager();
        SSLContext context = configureSslContext(null, new TrustManager[]{tm});
        SSLContext.setDefault(context);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    private static X509TrustManager getDefaultTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory fall back to the platform's default trust store.
            factory.init((KeyStore) null);
            for (TrustManager tm : factory.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
        } catch (Exception e) {
            throw new NfiException("Default trust manager get failed", e);
        }

        // Reached only when the factory returned no X509TrustManager at all.
        throw new NfiException("Default trust manager not found");
    }

    public static KeyStore readKeyStore(final X509Configuration conf) {
        try (final InputStream ksInput = new FileInputStream(conf.getKeystoreFile())) {
            KeyStore ks = KeyStore.getInstance(conf.getKeystoreType());
            ks.load(ksInput, conf.getKeystorePass());
            return ks;

        } catch (final FileNotFoundException e) {
            // A missing file yields null rather than an exception. Passing that null on to
            // getTrustManager throws a NullPointerException, so callers must check it first.
            return null;

        } catch (final Exception ex) {
            // Every other failure, such as a wrong password or type, is wrapped with the file
            // name.
            throw new NfiException(conf.getKeystoreFile() + " read failed", ex);
        }
    }

    public static X509TrustManager getTrustManager(final KeyStore ks,
                                                   final X509Configuration conf) {
        if (ks == null) {
            throw new NullPointerException("null keystore: " + conf.getKeystoreFile());
        }

        try {
            // The algorithm comes from the configuration and must be a TrustManagerFactory
            // algorithm name. An unknown one is wrapped in the NfiException below.
            TrustManagerFactory factory = TrustManagerFactory.getInstance(conf.getKeyAlgorithm());
            factory.init(ks);
            for (TrustManager tm : factory.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }

        } catch (Exception e) {
            throw new NfiException(
                    "X509TrustManager initialization failed: " + conf.getKeystoreFile(), e);
        }

        throw new NfiException("X509TrustManager not found: " + conf.getKeystoreFile());
    }

    public static String sha1(Certificate cert)
            throws NoSuchAlgorithmException, CertificateEncodingException {
        // Digests the certificate's encoded bytes, leaving the text formatting to ByteUtils.
        return ByteUtils.byteArrayToString(MessageDigest.getInstance("sha-1").digest(cert.getEncoded()));
    }
}
