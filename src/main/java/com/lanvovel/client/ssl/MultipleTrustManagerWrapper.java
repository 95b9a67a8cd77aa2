/*
 * Combines several trust managers into one that accepts a chain as soon as any of them does. The
 * managers are tried in the order given, and checking stops at the first success. Accepted issuers
 * are gathered once at construction, so issuers a delegate gains later, such as
 * AcceptFirstTrustManager after its first handshake, are not reported. When every delegate
 * rejects, the last rejection is rethrown.
 */
package com.lanvovel.client.ssl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import javax.net.ssl.X509TrustManager;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MultipleTrustManagerWrapper implements X509TrustManager {
	private static final Log log = LogFactory.getLog(MultipleTrustManagerWrapper.class);

	private final X509TrustManager[] trustManagers;
	private final Collection<X509Certificate> trustedCerts;

	public MultipleTrustManagerWrapper(X509TrustManager... trustManagers) {
		// At least one trust manager is required. Calling the constructor with a null array throws
		// NullPointerException here instead.
		if (trustManagers.length == 0) {
			throw new IllegalArgumentException("Empty trust managers list");
		}

		this.trustManagers = trustManagers;
		this.trustedCerts = new ArrayList<>();

		for (X509TrustManager tm : trustManagers) {
			Collections.addAll(trustedCerts, tm.getAcceptedIssuers());
		}
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		validate(chain, authType);

		CertificateException exc = null;

		for (X509TrustManager tm : trustManagers) {
			try {
				tm.checkClientTrusted(chain, authType);
				return;
			} catch (CertificateException e) {
				log.trace("Client chain not trusted", e);
				exc = e;
			}
		}

		// exc is always set at this point, because the constructor forbids an empty list. The
		// fallback message can safely use chain[0], since validate has already checked that the
		// chain is not empty.
		throw (exc != null) ? exc : new CertificateException("Client chain not trusted: " + chain[0]);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		validate(chain, authType);

		CertificateException exc = null;

		for (X509TrustManager tm : trustManagers) {
			try {
				tm.checkServerTrusted(chain, authType);
				return;
			} catch (CertificateException e) {
				log.trace("Server chain not trusted", e);
				exc = e;
			}
		}

		throw (exc != null) ? exc : new CertificateException("Server chain not trusted: " + chain[0]);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		// A new array is built on each call, so callers cannot change trustedCerts.
		return trustedCerts.toArray(new X509Certificate[trustedCerts.size()]);
	}

	/**
	 * An empty chain or auth type fails here with IllegalArgumentException, before any delegate is
	 * called.
	 */
	private void validate(X509Certificate[] chain, String authType) {
		if (ArrayUtils.isEmpty(chain)) {
			throw new IllegalArgumentException("Empty certificate chain");
		}
		if (StringUtils.isEmpty(authType)) {
			throw new IllegalArgumentException("Empty authentication type");
		}
	}

}
