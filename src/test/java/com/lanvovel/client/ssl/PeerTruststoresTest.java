/*
 * Tests PeerTruststores, which keeps one truststore file per peer id under a folder. The tests
 * cover how the file name is derived, how a peer's X509Configuration is built from a base one,
 * deleting that file, and how connection errors are classified and worded. All of it works on
 * files only, except the last test, which calls SSLUtils.readKeyStore.
 */
package com.lanvovel.client.ssl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvovel.client.config.X509Configuration;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLHandshakeException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PeerTruststoresTest {
	/**
	 * JUnit creates a new empty folder for each test and deletes it afterwards.
	 */
	@TempDir
	Path dir;

	@Test
	void fileNameIsPerPeer() {
		String a = PeerTruststores.peerTruststoreFile("peers", "uuid-a");
		// The name is the folder, then truststore_, 64 lowercase hex digits and .jks. The same id
		// gives the same name again, and another id gives a different one.
		assertTrue(a.matches("peers/truststore_[0-9a-f]{64}\\.jks"), a);
		assertEquals(a, PeerTruststores.peerTruststoreFile("peers", "uuid-a"));
		assertNotEquals(a, PeerTruststores.peerTruststoreFile("peers", "uuid-b"));
	}

	@Test
	void forPeerCreatesFolderAndKeepsBaseSettings() {
		X509Configuration base = new X509Configuration("base.jks", "PKCS12", "storepass", "keypass", "PKIX");
		String peersDir = dir.resolve("peers").toString();
		// The peers folder does not exist yet, so forPeer has to create it.
		X509Configuration peer = PeerTruststores.forPeer(base, peersDir, "uuid-a");

		assertTrue(Files.isDirectory(dir.resolve("peers")));
		assertEquals(PeerTruststores.peerTruststoreFile(peersDir, "uuid-a"), peer.getKeystoreFile());
		assertEquals("PKCS12", peer.getKeystoreType());
		assertEquals("storepass", new String(peer.getKeystorePass()));
		assertEquals("keypass", new String(peer.getKeyPass()));
		assertEquals("PKIX", peer.getKeyAlgorithm());
		// A null base gives null, not a configuration.
		assertNull(PeerTruststores.forPeer(null, peersDir, "uuid-a"));
	}

	@Test
	void deletePeerTruststore() throws IOException {
		String peersDir = dir.toString();
		Files.createFile(Path.of(PeerTruststores.peerTruststoreFile(peersDir, "uuid-a")));
		assertTrue(PeerTruststores.deletePeerTruststore(peersDir, "uuid-a"));
		// The first call returns true because the file exists; the second finds none and returns
		// false instead of throwing.
		assertFalse(PeerTruststores.deletePeerTruststore(peersDir, "uuid-a"));
	}

	@Test
	void errorMessageNamesFileOnlyForCertificateErrors() {
		// The CertificateException sits two levels down the cause chain, so isCertificateError has
		// to look beyond the direct cause.
		Exception certError = new RuntimeException("handshake",
				new SSLHandshakeException("PKIX").initCause(new CertificateException("untrusted")));
		Exception other = new RuntimeException("refused", new IOException("connect"));
		String file = PeerTruststores.peerTruststoreFile("peers", "uuid-a");

		assertTrue(PeerTruststores.isCertificateError(certError));
		assertTrue(PeerTruststores.errorMessage(certError, "peers", "uuid-a", "peer-a").contains("Delete " + file));
		assertFalse(PeerTruststores.isCertificateError(other));
		// For other errors the message is the top exception's own, with no file hint.
		assertEquals("refused", PeerTruststores.errorMessage(other, "peers", "uuid-a", "peer-a"));
	}

	@Test
	void readKeyStoreOfMissingFileIsNull() {
		// A missing keystore file gives null instead of an exception.
		assertNull(SSLUtils.readKeyStore(new X509Configuration(dir.resolve("none.jks").toString(), null, "x", null, null)));
	}
}
