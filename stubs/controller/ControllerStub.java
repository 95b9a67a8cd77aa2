/*
 * Stand-in for the controller, a server these machines lack. It is not the controller: it knows
 * only what the client library asks of it (form login with a JSESSIONID session and an XSRF token,
 * logout, the version as XML, client certificates over HTTPS) and answers every other path with
 * 404. It reads its paths and login field names from src/main/resources/authentication.properties.
 *
 * java -cp src/main/resources stubs/controller/ControllerStub.java [options]
 *   --port N                  HTTP port on loopback (default 8080, 0 picks a free one)
 *   --user U, --password P    the one account (default admin / secret)
 *   --version V               the version it reports (default 1.0.0)
 *   --session-timeout S       idle seconds before a session times out (default 1800)
 *   --keystore F, --keystore-password P      also serve HTTPS with this key (PKCS12 or JKS)
 *   --https-port N            HTTPS port on loopback (default 8443, 0 picks a free one)
 *   --truststore F, --truststore-password P  ask for a client certificate trusted by this store
 */
package controller;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManagerFactory;

public final class ControllerStub {
	private static final int SESSION_TIMEOUT = 440;

	private final Map<String, String> options = new HashMap<>();
	private final Properties paths = new Properties();
	private final Map<String, Session> sessions = new ConcurrentHashMap<>();
	private final SecureRandom random = new SecureRandom();
	private HttpServer http;
	private HttpsServer https;

	private static final class Session {
		final String csrfToken = UUID.randomUUID().toString();
		volatile long lastAccess = System.currentTimeMillis();
	}

	public static void main(String[] args) throws Exception {
		ControllerStub stub = start(args);
		System.out.println("Controller stand-in on http://localhost:" + stub.port() + "/"
				+ (stub.https != null ? " and https://localhost:" + stub.httpsPort() + "/" : ""));
	}

	public static ControllerStub start(String... args) throws Exception {
		ControllerStub stub = new ControllerStub();
		for (int i = 0; i + 1 < args.length; i += 2) {
			stub.options.put(args[i].replaceFirst("^--", ""), args[i + 1]);
		}
		try (InputStream in = ControllerStub.class.getClassLoader().getResourceAsStream("authentication.properties")) {
			stub.paths.load(in);
		}
		InetAddress loopback = InetAddress.getLoopbackAddress();
		stub.http = HttpServer.create(new InetSocketAddress(loopback, Integer.parseInt(stub.option("port", "8080"))), 0);
		stub.http.createContext("/", stub::handle);
		stub.http.start();
		if (stub.options.containsKey("keystore")) {
			SSLContext ssl = stub.sslContext();
			stub.https = HttpsServer.create(new InetSocketAddress(loopback, Integer.parseInt(stub.option("https-port", "8443"))), 0);
			stub.https.setHttpsConfigurator(new HttpsConfigurator(ssl) {
				@Override
				public void configure(HttpsParameters params) {
					SSLParameters sslParams = ssl.getDefaultSSLParameters();
					sslParams.setWantClientAuth(stub.options.containsKey("truststore"));
					params.setSSLParameters(sslParams);
				}
			});
			stub.https.createContext("/", stub::handle);
			stub.https.start();
		}
		return stub;
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public int httpsPort() {
		return https.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
		if (https != null) {
			https.stop(0);
		}
	}

	private String option(String name, String defaultValue) {
		return options.getOrDefault(name, defaultValue);
	}

	private SSLContext sslContext() throws Exception {
		char[] keyPass = option("keystore-password", "").toCharArray();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(KeyStore.getInstance(new File(options.get("keystore")), keyPass), keyPass);
		TrustManagerFactory tmf = null;
		if (options.containsKey("truststore")) {
			tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(KeyStore.getInstance(new File(options.get("truststore")), option("truststore-password", "").toCharArray()));
		}
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), tmf != null ? tmf.getTrustManagers() : null, null);
		return ssl;
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status = answer(exchange);
		System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
		exchange.close();
	}

	private int answer(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		Map<String, String> cookies = cookies(exchange);
		String sessionId = cookies.get("JSESSIONID");
		Session session = sessionId != null ? sessions.get(sessionId) : null;
		boolean expired = session != null
				&& System.currentTimeMillis() - session.lastAccess > 1000L * Long.parseLong(option("session-timeout", "1800"));
		if (expired) {
			sessions.remove(sessionId);
		}
		if (!"GET".equals(method) && !csrfValid(exchange, cookies.get("XSRF-TOKEN"), expired ? null : session)) {
			return send(exchange, 403, null);
		}
		if (path.equals("/" + paths.getProperty("connection.login.path")) && "POST".equals(method)) {
			return login(exchange);
		}
		if (!hasClientCertificate(exchange)) {
			if (session == null || expired) {
				return redirectToLoginPage(exchange, expired ? SESSION_TIMEOUT : 302);
			}
			session.lastAccess = System.currentTimeMillis();
		}
		if (path.equals("/" + paths.getProperty("connection.about.path")) && "GET".equals(method)) {
			exchange.getResponseHeaders().set("Content-Type", "application/xml");
			return send(exchange, 200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><message><version>"
					+ option("version", "1.0.0") + "</version></message>");
		}
		if (path.equals("/" + paths.getProperty("connection.logout.path")) && "POST".equals(method)) {
			if (sessionId != null) {
				sessions.remove(sessionId);
			}
			exchange.getResponseHeaders().add("Set-Cookie", "XSRF-TOKEN=; Path=/; Max-Age=0");
			return redirectToLoginPage(exchange, 302);
		}
		return send(exchange, 404, null);
	}

	private int login(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			String[] nameValue = pair.split("=", 2);
			if (nameValue.length == 2) {
				form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
			}
		}
		if (!option("user", "admin").equals(form.get(paths.getProperty("connection.login.param.user")))
				|| !option("password", "secret").equals(form.get(paths.getProperty("connection.login.param.password")))) {
			return redirectToLoginPage(exchange, 302);
		}
		byte[] id = new byte[16];
		random.nextBytes(id);
		String sessionId = Base64.getUrlEncoder().withoutPadding().encodeToString(id);
		Session session = new Session();
		sessions.put(sessionId, session);
		exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + sessionId + "; Path=/; HttpOnly");
		exchange.getResponseHeaders().add("Set-Cookie", "XSRF-TOKEN=" + session.csrfToken + "; Path=/");
		return send(exchange, 200, null);
	}

	/**
	 * The X-XSRF-TOKEN header is base64url of KEY then (cookie XOR KEY); it must give back the
	 * XSRF-TOKEN cookie, and within a session that cookie must be the token issued for it.
	 */
	private static boolean csrfValid(HttpExchange exchange, String cookie, Session session) {
		String header = exchange.getRequestHeaders().getFirst("X-XSRF-TOKEN");
		if (cookie == null || header == null || (session != null && !session.csrfToken.equals(cookie))) {
			return false;
		}
		byte[] joined;
		try {
			joined = Base64.getUrlDecoder().decode(header);
		}
		catch (IllegalArgumentException e) {
			return false;
		}
		int half = joined.length / 2;
		byte[] token = Arrays.copyOfRange(joined, half, joined.length);
		for (int i = 0; i < half; i++) {
			token[i] ^= joined[i];
		}
		return joined.length % 2 == 0 && Arrays.equals(token, cookie.getBytes(StandardCharsets.UTF_8));
	}

	private static boolean hasClientCertificate(HttpExchange exchange) {
		if (!(exchange instanceof HttpsExchange)) {
			return false;
		}
		try {
			return ((HttpsExchange) exchange).getSSLSession().getPeerCertificates().length > 0;
		}
		catch (SSLPeerUnverifiedException e) {
			return false;
		}
	}

	private static Map<String, String> cookies(HttpExchange exchange) {
		Map<String, String> cookies = new HashMap<>();
		for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
			for (String cookie : header.split(";")) {
				String[] nameValue = cookie.trim().split("=", 2);
				if (nameValue.length == 2) {
					cookies.put(nameValue[0], nameValue[1]);
				}
			}
		}
		return cookies;
	}

	private int redirectToLoginPage(HttpExchange exchange, int status) throws IOException {
		exchange.getResponseHeaders().set("Location", paths.getProperty("connection.login.page"));
		return send(exchange, status, null);
	}

	private static int send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body != null ? body.getBytes(StandardCharsets.UTF_8) : new byte[0];
		exchange.sendResponseHeaders(status, bytes.length > 0 ? bytes.length : -1);
		if (bytes.length > 0) {
			exchange.getResponseBody().write(bytes);
		}
		return status;
	}
}
