package com.lanvovel.client.ssl;

import com.lanvovel.client.config.X509Configuration;
import com.lanvovel.nf2sl.service.exception.NfiException;
import com.lanvovel.nf2sl.service.util.ByteUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.CertificateException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Helpers for per peer truststores which accept the certificate of the peer
 * on the first connection and pin it afterwards (see
 * {@link AcceptFirstTrustManager}).
 */
public final class PeerTruststores {
	private static final Log log = LogFactory.getLog(PeerTruststores.class);

	private PeerTruststores() {}

	/**
	 * Returns the base configuration pointed at the peer's trust store file,
	 * creating its parent directory if needed, or null when no base
	 * configuration is given.
	 */
	public static X509Configuration forPeer(X509Configuration base, String peersDir, String peerUuid) {
		if (base == null) {
			return null;
		}
		String file = peerTruststoreFile(peersDir, peerUuid);
		checkParentDirExists(file);
		return withFile(base, file);
	}

	public static String peerTruststoreFile(String peersDir, String peerUuid) {
		return peersDir + "/truststore_" + uuidHash(StringUtils.defaultString(peerUuid)) + ".jks";
	}

	/**
	 * Deletes the peer's trust store so the certificate of the peer is
	 * accepted again on the next connection.
	 */
	public static boolean deletePeerTruststore(String peersDir, String peerUuid) {
		File file = new File(peerTruststoreFile(peersDir, peerUuid));
		if (!file.exists()) {
			return false;
		}
		if (file.delete()) {
			log.info("Peer truststore deleted: " + file.getPath());
			return true;
		}
		log.warn("Peer truststore delete failed: " + file.getPath());
		return false;
	}

	/**
	 * Augments message of a failed peer connection with the pinning hint and
	 * the path of the trust store to delete, when the cause is a certificate
	 * validation failure.
	 */
	public static String errorMessage(Throwable error, String peersDir, String peerUuid, String peerName) {
		String message = error.getMessage() != null ? error.getMessage() : error.toString();
		if (!isCertificateError(error)) {
			return message;
		}
		return message + ". The certificate of the peer isn't trusted: it is accepted on the first"
				+ " connection and pinned. Delete " + peerTruststoreFile(peersDir, peerUuid)
				+ " to accept the certificate of " + peerName + " again.";
	}

	public static boolean isCertificateError(Throwable error) {
		Throwable t = error;
		while (t != null && t != t.getCause()) {
			if (t instanceof CertificateException) {
				return true;
			}
			t = t.getCause();
		}
		return false;
	}

	private static X509Configuration withFile(X509Configuration base, String file) {
		String pass = base.getKeystorePass() != null ? new String(base.getKeystorePass()) : null;
		String keyPass = base.getKeyPass() != null ? new String(base.getKeyPass()) : null;
		return new X509Configuration(file, base.getKeystoreType(), pass, keyPass, base.getKeyAlgorithm());
	}

	private static void checkParentDirExists(String filePath) {
		File parent = new File(filePath).getParentFile();
		if (parent == null || parent.isDirectory()) {
			return;
		}
		if (!parent.mkdirs() && !parent.isDirectory()) {
			throw new NfiException("Unable to create directory: " + parent);
		}
	}

	private static String uuidHash(String peerUuid) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			return ByteUtils.byteArrayToString(md.digest(peerUuid.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException("Unable to get uuid hash", e);
		}
	}
}
