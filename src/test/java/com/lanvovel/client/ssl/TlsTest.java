/*
 * Starts three HTTPS controllers from keystores that keytool builds in a shared temp folder, and
 * connects NfiClient to them under different trust settings. These cover the JVM's default
 * truststore, per-peer truststores that pin the first chain seen, a client certificate, and
 * addresses that don't match the certificate name. The last tests call SSLUtils helpers directly
 * against the same servers. Each test that pins a chain uses its own peer id, so its truststore
 * file is not shared with other tests.
 */
package com.lanvovel.client.ssl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvovel.client.NfiClient;
import com.lanvovel.client.config.ClientConfig;
import com.lanvovel.client.config.X509Configuration;
import com.lanvovel.nf2sl.service.exception.NfiException;

import controller.ControllerStub;

import jakarta.ws.rs.ProcessingException;

import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * TLS connections to the controller stand-in over HTTPS, with keystores made by keytool.
 */
class TlsTest {
	private static final String PASS = "changeit";
	/**
	 * forPeer keeps this type and password but puts the peer's own file in place of the keystore
	 * name.
	 */
	private static final X509Configuration BASE = new X509Configuration("unused", "PKCS12", PASS, null, null);

	@TempDir
	static Path dir;
	private static String peersDir;
	/** self-signed controller for localhost that also asks for a client certificate */
	private static ControllerStub selfSigned;
	/** another self-signed certificate for localhost */
	private static ControllerStub other;
	/** certificate for controller.test issued by a small CA */
	private static ControllerStub caIssued;

	@BeforeAll
	static void startControllers() throws Exception {
		peersDir = dir.resolve("peers").toString();
		// Two self-signed certificates for the same name with different keys, so a truststore
		// pinned to one refuses the other.
		keyPair("self.p12", "controller", "CN=localhost", "-ext", "SAN=dns:localhost");
		keyPair("other.p12", "controller", "CN=localhost", "-ext", "SAN=dns:localhost");
		// bc:c marks the certificate as a CA, so path validation accepts it as the issuer of the
		// controller.test certificate.
		keyPair("ca.p12", "ca", "CN=Test CA", "-ext", "bc:c");
		keyPair("issued.p12", "controller", "CN=controller.test");
		keytool("-certreq", "-keystore", "issued.p12", "-storepass", PASS, "-alias", "controller", "-file", "issued.csr");
		// The CA signs the request for two days with a SAN naming only controller.test, so neither
		// localhost nor an IP address matches it.
		keytool("-gencert", "-keystore", "ca.p12", "-storepass", PASS, "-alias", "ca", "-infile", "issued.csr",
				"-outfile", "issued.crt", "-ext", "SAN=dns:controller.test", "-validity", "2");
		exportCert("ca.p12", "ca", "ca.crt");
		// The CA certificate goes in first, because keytool installs a signed reply on a key only
		// if it can chain the reply to a certificate it already holds.
		keytool("-importcert", "-keystore", "issued.p12", "-storepass", PASS, "-alias", "ca", "-file", "ca.crt", "-noprompt");
		keytool("-importcert", "-keystore", "issued.p12", "-storepass", PASS, "-alias", "controller", "-file", "issued.crt");
		keyPair("client.p12", "client", "CN=client");
		exportCert("client.p12", "client", "client.crt");
		// Only the client's certificate goes into clients.p12, as a trusted entry; selfSigned
		// checks client certificates against that store.
		keytool("-importcert", "-keystore", "clients.p12", "-storepass", PASS, "-alias", "client", "-file", "client.crt", "-noprompt");

		// The stub only wants a client certificate and does not require one, so clients without a
		// certificate still connect to selfSigned.
		selfSigned = https("self.p12", "--truststore", dir.resolve("clients.p12").toString(), "--truststore-password", PASS);
		other = https("other.p12");
		caIssued = https("issued.p12");
	}

	@AfterAll
	static void stopControllers() {
		selfSigned.stop();
		other.stop();
		caIssued.stop();
	}

	private static String keytool(String... args) throws Exception {
		// Uses the keytool of the JVM running the tests, so no PATH setup is needed.
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
		command.addAll(List.of(args));
		// Runs in the temp folder so the bare file names above resolve there, and merges stderr
		// into stdout.
		Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
		String out = new String(process.getInputStream().readAllBytes());
		// Output is read before waitFor so a full pipe can't block keytool. A non-zero exit fails
		// the setup with that output as the message.
		assertEquals(0, process.waitFor(), out);
		return out;
	}

	private static void keyPair(String store, String alias, String dname, String... ext) throws Exception {
		// EC keys valid for two days; ext appends any -ext options.
		List<String> args = new ArrayList<>(List.of("-genkeypair", "-keystore", store, "-storepass", PASS, "-alias", alias,
				"-keyalg", "EC", "-dname", dname, "-validity", "2"));
		args.addAll(List.of(ext));
		keytool(args.toArray(new String[0]));
	}

	private static void exportCert(String store, String alias, String file) throws Exception {
		keytool("-exportcert", "-rfc", "-keystore", store, "-storepass", PASS, "-alias", alias, "-file", file);
	}

	private static ControllerStub https(String keystore, String... more) throws Exception {
		// Port 0 on both listeners lets the OS choose. The password secret matches the one config
		// sends, and extra options go last.
		List<String> args = new ArrayList<>(List.of("--port", "0", "--https-port", "0", "--password", "secret",
				"--keystore", dir.resolve(keystore).toString(), "--keystore-password", PASS));
		args.addAll(List.of(more));
		return ControllerStub.start(args.toArray(new String[0]));
	}

	private static ClientConfig config(String host, ControllerStub stub, X509Configuration x509, X509Configuration trust) throws Exception {
		// With an X509 setting the password is null, so the client relies on its certificate
		// instead of a form login.
		return new ClientConfig(URI.create("https://" + host + ":" + stub.httpsPort() + "/"), "admin",
				x509 == null ? "secret" : null, x509, trust, false);
	}

	private static X509Configuration trust(String peer) {
		return PeerTruststores.forPeer(BASE, peersDir, peer);
	}

	private static SSLSession dummySession(ControllerStub stub) throws Exception {
		// Handshakes directly through the dummy context of SSLUtils, which succeeds against the
		// self-signed server with no trust setup, and returns the session so its peer certificates
		// can be read.
		try (SSLSocket socket = (SSLSocket) SSLUtils.getDummySslContext().getSocketFactory().createSocket("localhost", stub.httpsPort())) {
			socket.startHandshake();
			return socket.getSession();
		}
	}

	@Test
	void withoutTrustConfigurationTheJvmTrustStoreRefusesTheController() throws Exception {
		NfiClient client = new NfiClient(config("localhost", selfSigned, null, null));
		ProcessingException e = assertThrows(ProcessingException.class, client::getVersion);
		// With no trust setting the JVM truststore is used. It lacks the self-signed certificate,
		// so the handshake fails and the error counts as a certificate error.
		assertTrue(PeerTruststores.isCertificateError(e));
	}

	@Test
	void trustOnFirstUsePinsTheControllerChain() throws Exception {
		X509Configuration trust = trust("tofu");
		Path file = Path.of(trust.getKeystoreFile());
		// The first use writes the peer's truststore with the server's chain, readable and
		// writable by its owner only. The second client connects using that saved file.
		assertEquals("1.0.0", new NfiClient(config("localhost", selfSigned, null, trust)).getVersion().getVersion());
		assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(file)));
		assertEquals("1.0.0", new NfiClient(config("localhost", selfSigned, null, trust)).getVersion().getVersion());

		ProcessingException e = assertThrows(ProcessingException.class,
				() -> new NfiClient(config("localhost", other, null, trust)).getVersion());
		assertTrue(PeerTruststores.isCertificateError(e));
		assertTrue(PeerTruststores.errorMessage(e, peersDir, "tofu", "other").contains("Delete " + file));

		assertTrue(PeerTruststores.deletePeerTruststore(peersDir, "tofu"));
		// Once the file is deleted, the next connection pins the chain of other instead.
		assertEquals("1.0.0", new NfiClient(config("localhost", other, null, trust)).getVersion().getVersion());
	}

	@Test
	void clientCertificateReplacesLogin() throws Exception {
		X509Configuration x509 = new X509Configuration(dir.resolve("client.p12").toString(), "PKCS12", PASS, PASS, null);
		NfiClient client = new NfiClient(config("localhost", selfSigned, x509, trust("client-cert")));
		assertEquals("1.0.0", client.getVersion().getVersion());
		// The stub skips the session check when the TLS peer sent certificates, so getVersion
		// succeeds although the client never logged in.
		assertFalse(client.isLoggedIn());

		X509Configuration missing = new X509Configuration(dir.resolve("missing.p12").toString(), "PKCS12", PASS, PASS, null);
		// A keystore path that doesn't exist already fails in the constructor, as an NfiException.
		NfiException e = assertThrows(NfiException.class, () -> new NfiClient(config("localhost", selfSigned, missing, null)));
		assertTrue(e.getMessage().startsWith("X509 certificate configuration failed"), e.getMessage());
	}

	@Test
	void hostnameVerificationAcceptsSelfSignedAndRefusesOtherNameByIp() throws Exception {
		// By IP, the self-signed certificate, whose SAN names only localhost, is still accepted.
		assertEquals("1.0.0", new NfiClient(config("127.0.0.1", selfSigned, null, trust("ip-self"))).getVersion().getVersion());

		ProcessingException e = assertThrows(ProcessingException.class,
				() -> new NfiClient(config("127.0.0.1", caIssued, null, trust("ip-issued"))).getVersion());
		// The CA-issued certificate names only controller.test. Connecting by IP fails, and not as
		// a certificate error, so the name check refuses it rather than chain trust.
		assertFalse(PeerTruststores.isCertificateError(e));
	}

	@Test
	void peerClientReachesCaIssuedControllerByIpThroughSavedIdentity() throws Exception {
		// forPeer reaches, by IP, the same CA-issued server that the plain client above could not.
		NfiClient peer = NfiClient.forPeer(config("127.0.0.1", caIssued, null, trust("peer")));
		assertEquals("1.0.0", peer.getVersion().getVersion());
	}

	@Test
	void sslContextHelpers() throws Exception {
		X509Certificate cert = (X509Certificate) dummySession(selfSigned).getPeerCertificates()[0];
		exportCert("self.p12", "controller", "self.crt");
		// keytool prints the SHA1 fingerprint as uppercase hex with colons. The regex keeps that
		// value, the colons are dropped, and both sides are compared in lowercase.
		String fingerprint = keytool("-printcert", "-file", "self.crt").replaceAll("(?s).*SHA1: ([0-9A-F:]+).*", "$1").replace(":", "");
		assertEquals(fingerprint.toLowerCase(), SSLUtils.sha1(cert).toLowerCase());

		KeyStore ks = KeyStore.getInstance("PKCS12");
		// load(null, null) initialises an empty keystore; setCertificateEntry fails on one that
		// was never loaded.
		ks.load(null, null);
		ks.setCertificateEntry("controller", cert);
		URL url = new URL("https://localhost:" + selfSigned.httpsPort() + "/rest/about");
		// This changes the process-wide default SSL context, so the finally block restores it
		// whatever happens.
		SSLUtils.configureDefaultSslContext(ks, BASE);
		try {
			// 302 is the stub's redirect to the login page, seen because redirects are not
			// followed. Getting it proves the handshake trusted the single certificate in ks.
			assertEquals(302, status(url));
		}
		finally {
			SSLUtils.restoreDefaultSslContext();
		}
		// After the restore, the JVM's default trust refuses the self-signed certificate again.
		assertThrows(SSLHandshakeException.class, () -> status(url));
	}

	private static int status(URL url) throws Exception {
		HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
		// Without this the connection would follow the 302 and report the status of the followed
		// request instead.
		connection.setInstanceFollowRedirects(false);
		try {
			return connection.getResponseCode();
		}
		finally {
			connection.disconnect();
		}
	}

	@Test
	void allowAllHostnameVerifierAnswersAsThePlatformDefault() throws Exception {
		SSLSession session = dummySession(selfSigned);
		// Only equality with the platform verifier is checked, for localhost, which the
		// certificate's SAN names.
		assertEquals(HttpsURLConnection.getDefaultHostnameVerifier().verify("localhost", session),
				AllowAllHostnameVerifier.getInstance().verify("localhost", session));
	}
}
