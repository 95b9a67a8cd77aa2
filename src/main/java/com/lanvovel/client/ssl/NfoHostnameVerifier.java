package com.lanvovel.client.ssl;

import com.lanvovel.client.config.X509Configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.conn.util.InetAddressUtils;

/**
 * Hostname verification for the TLS connection to Optimizer. Two paths:
 *
 * <p>
 * <b>{@link #getInstance() Default}:</b> subject matching delegated to
 * {@link DefaultHostnameVerifier}; a single self-signed peer certificate is
 * accepted without matching.
 *
 * <p>
 * <b>{@link #forTruststore(X509Configuration) Per truststore}:</b> the same
 * matching, plus a saved peer identity fallback when the presented name is an
 * IP literal: accepted when the truststore pins the same certificate, or when
 * a concrete DNS name (DNS SAN or subject CN, no wildcard, IP literal or
 * loopback name) of the saved leaf certificate verifies against the presented
 * certificate.
 */
public class NfoHostnameVerifier implements HostnameVerifier {
	private static final Log log = LogFactory.getLog(NfoHostnameVerifier.class);

	private static final NfoHostnameVerifier INSTANCE = new NfoHostnameVerifier(null);

	private final DefaultHostnameVerifier verifier;
	private final X509Configuration trustConfig;

	public static NfoHostnameVerifier getInstance() {
		return INSTANCE;
	}

	/**
	 * Returns the shared default verifier when no truststore is configured,
	 * otherwise a verifier sharing the default verification instance with the
	 * saved peer identity fallback enabled.
	 */
	public static NfoHostnameVerifier forTruststore(X509Configuration trustConfig) {
		return trustConfig == null ? INSTANCE : new NfoHostnameVerifier(trustConfig);
	}

	private NfoHostnameVerifier(X509Configuration trustConfig) {
		this.trustConfig = trustConfig;
		this.verifier = trustConfig != null ? INSTANCE.verifier
				: hostnameVerificationDisabled() ? null : new DefaultHostnameVerifier();
	}

	@Override
	public boolean verify(String hostname, SSLSession session) {
		// hostname verification disabled via -Dnfo.ssl.disableHostnameVerification
		if (verifier == null) {
			return true;
		}

		try {
			Certificate[] certs = session.getPeerCertificates();
			X509Certificate x509 = (X509Certificate) certs[0];

			// single self-signed peer certificate
			if (certs.length == 1 && isSelfSigned(x509)) {
				return true;
			}

			try {
				verifier.verify(hostname, x509);
				return true;
			} catch (SSLException mismatch) {
				// saved peer identity fallback only for IP-literal host names
				if (isIpLiteral(hostname) && matchesSavedPeerIdentity(x509)) {
					if (log.isDebugEnabled()) {
						log.debug("IP-name fallback for saved peer identity at " + hostname);
					}
					return true;
				}
				throw mismatch;
			}
		} catch (SSLException ex) {
			if (log.isDebugEnabled()) {
				log.debug("Certificate validation failed: " + ex);
			}
			return false;
		}
	}

	private static boolean isIpLiteral(String hostname) {
		if (hostname == null) {
			return false;
		}
		String address = hostname;

		// IPv6 literals may arrive bracketed
		if (address.startsWith("[") && address.endsWith("]")) {
			address = address.substring(1, address.length() - 1);
		}

		return InetAddressUtils.isIPv4Address(address) || InetAddressUtils.isIPv6Address(address);
	}

	private boolean matchesSavedPeerIdentity(X509Certificate leaf) {
		if (trustConfig == null || trustConfig.getKeystoreFile() == null) {
			return false;
		}
		try {
			File file = new File(trustConfig.getKeystoreFile());
			if (!file.isFile()) {
				return false;
			}
			try (InputStream in = new FileInputStream(file)) {
				KeyStore ks = KeyStore.getInstance(trustConfig.getKeystoreType());
				ks.load(in, trustConfig.getKeystorePass());
				// the presented certificate itself is pinned in the truststore
				Enumeration<String> aliases = ks.aliases();
				while (aliases.hasMoreElements()) {
					String alias = aliases.nextElement();
					if (ks.isCertificateEntry(alias) && leaf.equals(ks.getCertificate(alias))) {
						return true;
					}
				}
				// otherwise match the presented certificate against concrete names of the saved leaf
				Certificate saved = ks.getCertificate(AcceptFirstTrustManager.chainAlias(0));
				if (ks.isCertificateEntry(AcceptFirstTrustManager.chainAlias(0))
						&& saved instanceof X509Certificate) {
					X509Certificate savedLeaf = (X509Certificate) saved;
					// a CA certificate is not a server identity - reject it
					if (savedLeaf.getBasicConstraints() < 0) {
						for (String reference : savedDnsNames(savedLeaf)) {
							try {
								verifier.verify(reference, leaf);
								return true;
							} catch (SSLException ignore) {
								// named differently - try the next name
							}
						}
					}
				}
			}
		} catch (Exception e) {
			log.warn("Peer hostname fallback could not read the saved identity: " + e);
		}
		return false;
	}

	private static Set<String> savedDnsNames(X509Certificate saved)
			throws CertificateParsingException, NamingException {
		Set<String> names = new LinkedHashSet<>();
		// when the certificate has DNS/IP SANs, subject CNs are not consulted
		boolean hasDnsOrIpSan = false;
		Collection<List<?>> sans = saved.getSubjectAlternativeNames();
		if (sans != null) {
			for (List<?> san : sans) {
				// GeneralName entries: [type, value]
				if (san != null && san.size() >= 2) {
					if (Integer.valueOf(2).equals(san.get(0))) {
						hasDnsOrIpSan = true;
						if (san.get(1) instanceof String) {
							addConcreteDnsName(names, (String) san.get(1));
						}
					} else if (Integer.valueOf(7).equals(san.get(0))) {
						hasDnsOrIpSan = true;
					}
				}
			}
		}
		if (!hasDnsOrIpSan) {
			// no DNS/IP SANs: only the most specific RDN carrying a CN is consulted
			List<Rdn> rdns = new LdapName(saved.getSubjectX500Principal().getName()).getRdns();
			for (int i = rdns.size() - 1; i >= 0; i--) {
				Attribute cn = rdns.get(i).toAttributes().get("cn");
				if (cn != null) {
					Object value = cn.get();
					if (value instanceof String) {
						addConcreteDnsName(names, (String) value);
					}
					break;
				}
			}
		}
		return names;
	}

	private static void addConcreteDnsName(Set<String> names, String value) {
		if (value == null || value.isEmpty() || value.indexOf('*') >= 0) {
			return;
		}
		// IP literals and loopback names cannot identify a peer
		if (isIpLiteral(value) || isLoopbackName(value)) {
			return;
		}
		names.add(value);
	}

	private static boolean isLoopbackName(String name) {
		String n = name.toLowerCase(Locale.ROOT);
		if (n.endsWith(".")) {
			n = n.substring(0, n.length() - 1);
		}
		return n.equals("localhost") || n.endsWith(".localhost") || n.equals("localhost.localdomain");
	}

	public static boolean isSelfSigned(X509Certificate cert) {
		try {
			if (!Objects.equals(cert.getIssuerX500Principal(), cert.getSubjectX500Principal())) {
				return false;
			}
			cert.verify(cert.getPublicKey());
			return true;
		}
		catch (Throwable t) {
			return false;
		}
	}

	private static boolean hostnameVerificationDisabled() {
		try {
			// hostname verification can be disabled (-Dnfo.ssl.disableHostnameVerification=true)
			String prop = System.getProperty("nfo.ssl.disableHostnameVerification");
			return prop != null && (prop.isEmpty() || Boolean.parseBoolean(prop));
		}
		catch (Exception ex) {
			log.warn("Property disableHostnameVerification get failed", ex);
		}
		return false;
	}
}
