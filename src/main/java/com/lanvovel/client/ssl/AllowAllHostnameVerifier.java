package com.lanvovel.client.ssl;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Hostname verifier delegating to the platform's default hostname check.
 *
 */
public class AllowAllHostnameVerifier implements HostnameVerifier {

    /** Platform default verifier, captured when this class is loaded */
    private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

    /** Default instance of the verifier */
    private static final AllowAllHostnameVerifier INSTANCE = new AllowAllHostnameVerifier();

    /**
     * The constructor is private, so this shared instance is the only one.
     */
    public static AllowAllHostnameVerifier getInstance() {
        return INSTANCE;
    }

    private AllowAllHostnameVerifier() {
        // singleton
    }

    @Override
    public boolean verify(final String hostname, final SSLSession sslSession) {
        // With no platform verifier, or one that is this instance, every host is rejected rather
        // than delegated, so verify never calls itself.
        if (PLATFORM_VERIFIER == null || PLATFORM_VERIFIER == this) {
            return false;
        }
        return PLATFORM_VERIFIER.verify(hostname, sslSession);
    }
}
