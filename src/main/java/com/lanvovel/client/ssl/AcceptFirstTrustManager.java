/*
 * Trusts the server certificate chain seen on first use. If the trust store file exists at
 * construction, a delegate trust manager is built from it immediately. Otherwise the first
 * checkServerTrusted call writes the whole chain to a new store under aliases tomcat0, tomcat1 and
 * so on, builds the delegate from that store, and validates the same chain with it. After that,
 * every chain is checked by the delegate alone. Client-side checks are not supported.
 */
package com.lanvovel.client.ssl;

import com.lanvovel.client.config.X509Configuration;
import com.lanvovel.nf2sl.service.exception.NfiException;
import com.lanvovel.nf2sl.service.util.PathUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Trust manager which accepts the tomcat certificate chain of the first
 * connection, saves it to the trust store and uses it later for verification.
 */
public class AcceptFirstTrustManager implements X509TrustManager {
	private static final Log log = LogFactory.getLog(AcceptFirstTrustManager.class);

	private final X509Configuration trustConf;

	private X509TrustManager trustManager = null;

	/**
	 * Position 0 is the leaf certificate, so chainAlias(0) is "tomcat0". NfoHostnameVerifier looks
	 * up the saved leaf under that alias.
	 */
	public static String chainAlias(int position) {
		return "tomcat" + position;
	}

	public AcceptFirstTrustManager(X509Configuration trustConf) {
		this.trustConf = trustConf;

		File trustStoreFile = new File(trustConf.getKeystoreFile());
		if (trustStoreFile.isFile()) {
			// trust store already exists, use it
			trustManager = SSLUtils.getTrustManager(SSLUtils.readKeyStore(trustConf), trustConf);
		}
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) {
		throw new NotImplementedException("Unexpected checkClientTrusted invocation");
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		if (ArrayUtils.isEmpty(chain)) {
			throw new IllegalArgumentException("Empty chain");
		}
		if (StringUtils.isEmpty(authType)) {
			throw new IllegalArgumentException("Empty authentication type");
		}

		// The delegate is created only once. Later chains are checked against the stored
		// certificates and are never saved.
		if (trustManager == null) {
			KeyStore ks = saveKeyStore(chain);
			trustManager = SSLUtils.getTrustManager(ks, trustConf);
		}
		trustManager.checkServerTrusted(chain, authType);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		// Before any store exists, this returns an empty array rather than null.
		return trustManager != null ? trustManager.getAcceptedIssuers() : new X509Certificate[0];
	}

	private KeyStore saveKeyStore(X509Certificate[] chain) {
		File trustStoreFile = new File(trustConf.getKeystoreFile());
		// If the file appeared since construction, its contents are used and the presented chain
		// is not written.
		if (trustStoreFile.exists()) {
			log.warn("truststore file already exists: " + trustStoreFile.getPath());
			return SSLUtils.readKeyStore(trustConf);
		}

		try {
			KeyStore ks = KeyStore.getInstance(trustConf.getKeystoreType());
			// Loading with null arguments initialises an empty key store, which must happen before
			// entries can be added.
			ks.load(null, null);

			int i = 0;
			for (X509Certificate cert : chain) {
				printCertificate(cert);
				ks.setCertificateEntry(chainAlias(i++), cert);
			}

			try (OutputStream out = new FileOutputStream(trustStoreFile)) {
				ks.store(out, trustConf.getKeystorePass());
			}

			// The new store file is restricted to owner read and write.
			PathUtils.setOwnerRW(trustStoreFile.toPath(), log);

			return ks;
		} catch (Exception e) {
			// Every failure is wrapped in NfiException. Since checkServerTrusted declares only
			// CertificateException, NfiException must be unchecked.
			throw new NfiException("Trusted certificate chain store failed", e);
		}
	}

	private void printCertificate(X509Certificate cert) {
		if (log.isInfoEnabled()) {
			// The fingerprint stays null and is logged as "null" if the SHA-1 computation fails.
			String fingerprint = null;
			try {
				fingerprint = SSLUtils.sha1(cert);
			} catch (NoSuchAlgorithmException | CertificateEncodingException e) {
				log.warn(e.getMessage(), e);
			}
			log.info("Accept tomcat certificate: " + "\nSubject: " + cert.getSubjectDN().toString() + "\nIssuer: "
					+ cert.getIssuerDN().toString() + "\nValid From: " + cert.getNotBefore() + " until: "
					+ cert.getNotAfter() + "\nFingerprint (sha1): " + fingerprint);
		}
	}
}
