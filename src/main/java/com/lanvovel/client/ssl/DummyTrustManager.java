/*
 * One shared X509TrustManager, reached through getInstance, whose two check methods return without
 * throwing, so any chain passes. getAcceptedIssuers returns a new empty array, which names no
 * issuers for a peer to choose certificates by.
 */
package com.lanvovel.client.ssl;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trust manager which trusts every certificate chain.
 */
public class DummyTrustManager implements X509TrustManager {

	private static final DummyTrustManager INSTANCE = new DummyTrustManager();

	public static DummyTrustManager getInstance() {
		return INSTANCE;
	}

	private DummyTrustManager() {
		// singleton
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) {
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) {
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return new X509Certificate[0];
	}
}
