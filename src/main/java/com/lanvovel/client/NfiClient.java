package com.lanvovel.client;

import com.lanvovel.client.config.IClientConfig;
import com.lanvovel.client.config.X509Configuration;
import com.lanvovel.client.exception.ConnectionException;
import com.lanvovel.client.exception.SessionTimeoutException;
import com.lanvovel.client.ssl.AcceptFirstTrustManager;
import com.lanvovel.client.ssl.NfoHostnameVerifier;
import com.lanvovel.client.ssl.SSLUtils;
import com.lanvovel.nf2sl.service.exception.NfiException;
import com.lanvovel.nf2sl.web.entity.NfiRestMessage;
import com.lanvovel.nf2sl.web.entity.VersionElement;

import jakarta.ws.rs.client.ClientRequestContext;
import jakarta.ws.rs.client.ClientRequestFilter;
import jakarta.ws.rs.client.ClientResponseContext;
import jakarta.ws.rs.client.ClientResponseFilter;
import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.core.Cookie;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.NewCookie;
import jakarta.ws.rs.core.Response;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.glassfish.jersey.client.ClientProperties;
import org.glassfish.jersey.client.HttpUrlConnectorProvider;
import org.glassfish.jersey.client.JerseyClient;
import org.glassfish.jersey.client.JerseyClientBuilder;
import org.glassfish.jersey.client.JerseyWebTarget;
import org.glassfish.jersey.internal.util.collection.MultivaluedStringMap;
import org.glassfish.jersey.logging.LoggingFeature;

/**
 *
 * Sends REST requests to the controller
 *
 */
public class NfiClient implements INfiClient {

	protected final Log log = LogFactory.getLog(getClass());

	/** connection timeout in milliseconds */
	private static final int CONNECTION_TIMEOUT_MS = 10_000;
	/** read timeout in milliseconds */
	private static final int READ_TIMEOUT_MS = 60_000;

	/**
	 * Volatile because the request and response filters read and replace these on request threads,
	 * outside the synchronized login and logout.
	 */
	protected volatile Cookie jsessionid;
	protected volatile Cookie csrfToken;
	private volatile boolean loggedIn;

	protected final SSLContext sslContext;
	protected final JerseyClient client;
	protected final IClientConfig config;
	private final SecureRandom secureRandom = new SecureRandom();

	/**
	 * Create REST client for accessing the NFI REST API.
	 *
	 * @param config
	 *            - client configuration
	 *
	 * @throws NfiException
	 *             - in case of SSL configuration error
	 */
	public NfiClient(IClientConfig config) {
		// Uses the shared hostname verifier rather than one built from the trust configuration.
		this(config, false);
	}

	/**
	 * Create an NFI client for outgoing peer-to-peer requests, using a hostname verifier
	 * built from the trust configuration.
	 *
	 * @param config
	 *            - client configuration
	 *
	 * @throws NfiException
	 *             - in case of SSL configuration error
	 */
	public static NfiClient forPeer(IClientConfig config) {
		return new NfiClient(config, true);
	}

	/**
	 * Create REST client for accessing the NFI REST API.
	 *
	 * @param config
	 *            - client configuration
	 * @param allowPeerIpNameFallback
	 *            - if set to true a hostname verifier built from the trust configuration is
	 *              used instead of the default one
	 *
	 * @throws NfiException
	 *             - in case of SSL configuration error
	 */
    protected NfiClient(IClientConfig config, boolean allowPeerIpNameFallback) {
		this.config = config;
		try {
			// Must be built before the builder, and before getConnection reads it.
			sslContext = configureSslContext();

			JerseyClientBuilder bld = new JerseyClientBuilder()
					.sslContext(sslContext)
					.hostnameVerifier(allowPeerIpNameFallback ? NfoHostnameVerifier.forTruststore(config.getX509TrustConfig()) :
						NfoHostnameVerifier.getInstance())
					.property(ClientProperties.FOLLOW_REDIRECTS, Boolean.FALSE);
			if (config.isEnableClientLogging()) {
				log.debug("Rest client logging enabled");
				bld.register(LoggingFeature.class);
			}


			client = bld.register(new JsessionidCookieFilter())
					.register(JerseyClientInitListener.class)
					.property(ClientProperties.CONNECT_TIMEOUT, CONNECTION_TIMEOUT_MS)
					.property(ClientProperties.READ_TIMEOUT, READ_TIMEOUT_MS)
					.build();

			// This cast assumes the default HttpUrlConnector provider. The factory applies
			// sslContext to each connection.
			HttpUrlConnectorProvider provider = (HttpUrlConnectorProvider) client.getConfiguration().getConnectorProvider();
			provider.connectionFactory(this::getConnection);
			log.info("ConnectionService initialized");

		}
		catch (GeneralSecurityException e) {
			throw new NfiException("SSL configuration failed: " + e.getMessage(), e);
		}
	}

	/**
	 * Only HTTPS connections get the socket factory, which presents the client certificate. Plain
	 * HTTP is left unchanged.
	 */
	private HttpURLConnection getConnection(URL url) throws IOException {
		HttpURLConnection con  = (HttpURLConnection) url.openConnection();
		if (con instanceof HttpsURLConnection) {
			((HttpsURLConnection) con).setSSLSocketFactory(sslContext.getSocketFactory());
		}
		return con;
	}

	private SSLContext configureSslContext() throws GeneralSecurityException {
		return SSLUtils.configureSslContext(getKeyManagers(), getTrustManagers());
	}

	/**
	 * Returns null when there is no X509 configuration, so no client certificate is offered.
	 */
	private KeyManager[] getKeyManagers() {
		if (config.getX509Config()!=null) {
			X509Configuration x509Conf=config.getX509Config();

			try (InputStream input= new FileInputStream(x509Conf.getKeystoreFile()) ) {
				// load keyStore
				KeyStore keystore= KeyStore.getInstance(x509Conf.getKeystoreType());
				keystore.load(input, x509Conf.getKeystorePass());
				KeyManagerFactory keyFactory= KeyManagerFactory.getInstance(x509Conf.getKeyAlgorithm());
				keyFactory.init(keystore, x509Conf.getKeyPass());
				return keyFactory.getKeyManagers();
			}
			catch (Exception e) {
				// Any failure, including a missing keystore file, becomes an unchecked
				// NfiException.
				throw new NfiException("X509 certificate configuration failed: " + e.getMessage(), e);
			}
		}
		return null;
	}

	private TrustManager[] getTrustManagers() {
		TrustManager tm;
		// only first certificate (that represents controller) is accepted
		if (config.getX509TrustConfig()!=null) {
			tm= new AcceptFirstTrustManager(config.getX509TrustConfig());
		}
		else {
			// certificates are validated by the platform default trust store
			try {
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				// A null keystore makes the factory use the JVM default trust store.
				tmf.init((KeyStore) null);
				return tmf.getTrustManagers();
			}
			catch (GeneralSecurityException e) {
				throw new NfiException("Default trust configuration failed: " + e.getMessage(), e);
			}
		}
		return new TrustManager[] {tm};
	}

	/**
	 * Login to controller
	 *
	 * @throws ConnectionException
	 *             - in case of authentication error
	 */
	@Override
	public synchronized void login() throws ConnectionException {
		log.debug("About to login "+config.getUserName());
		MultivaluedMap<String, String> form = new MultivaluedStringMap();
		form.putSingle(config.getUserNameParam(), config.getUserName());
		form.putSingle(config.getPasswordParam(), config.getPassword());

		// Any response other than a redirect to the login page counts as a successful login.
		try (Response response = getResource(config.getLoginPath()).request(MediaType.APPLICATION_XML_TYPE)
				.post(Entity.entity(form, MediaType.APPLICATION_FORM_URLENCODED_TYPE))) {
			if (isLoginRedirect(response))
				throw new ConnectionException("Login failed");
			loggedIn = true;
			log.info("Login successfully: user=" + config.getUserName() + " url="+config.getControllerUri());
		}
	}

	/**
	 * Logout from controller
	 *
	 * @throws ConnectionException
	 *             - in case of logout error
	 */
	@Override
	public synchronized void logout() throws ConnectionException {
		try (Response response = getResource(config.getLogoutPath()).request().post(null)) {
			// Logout counts as done only when the server redirects to the login page. Otherwise
			// the cookies and state are kept.
			if (!isLoginRedirect(response)) {
				throw new ConnectionException("Logout failed");
			}
			jsessionid = null;
			csrfToken = null;
			loggedIn = false;
			log.info("Logout successfully: user=" + config.getUserName() + " url="+config.getControllerUri());
		}
	}

	/**
	 * @return true if user is logged in
	 */
	@Override
	public boolean isLoggedIn() {
		return loggedIn;
	}

	/**
	 * @param response
	 *            - response from controller
	 * @return true if response contains redirect to login page
	 */
	@Override
	public boolean isLoginRedirect(Response response) {
		// Both 302 and 440 count, but only with a Location whose path starts with the login page.
		// As a side effect, loggedIn is cleared.
		if (response.getStatus()==Response.Status.FOUND.getStatusCode()
				|| response.getStatus()== 440) {
			URI location=response.getLocation();
			if (location!=null && location.getPath().startsWith(config.getLoginPage())) {
				loggedIn = false;
				return true;
			}
		}
		return false;
	}

	/**
	 * @return the version of the controller, or null if unknown
	 */
	@Override
	public VersionElement getVersion() {
		try {
			return requestVersion();
		}
		catch (SessionTimeoutException e) {
			// try once again after login
			login();
			return requestVersion();
		}
	}

	private VersionElement requestVersion() {
		// read a version of the controller
		try (Response response = getResource(config.getAboutPath()).request(MediaType.APPLICATION_XML_TYPE).get()) {
			// Any status below 300 is read as a message whose content must be a VersionElement.
			if (response.getStatus() < 300) {
				NfiRestMessage<?> msg=response.readEntity(NfiRestMessage.class);
				return (VersionElement) msg.getContent();
			}
			if (this.isLoginRedirect(response)) {
				throw new SessionTimeoutException();
			}
			log.warn("Version unknown, response status: " + response.getStatus());
			return null;
		}
	}

	@Override
	public void addFilter(ClientRequestFilter filter) {
		this.client.register(filter);
	}

	@Override
	public void addFilter(ClientResponseFilter filter) {
		this.client.register(filter);
	}

	/**
	 * Returns a WebResource-like object through which REST resources can be accessed,
	 * using a URL path.
	 *
	 * @param path
	 *            the URL path
	 *
	 * @return the WebResource
	 */
	@Override
	public JerseyWebTarget getResource(String path) {
		return client.target(config.getControllerUri()).path(path);
	}

	@Override
	public JerseyWebTarget getResource(String path, boolean noContent, String method) {
		JerseyWebTarget resource = getResource(path);
		if (noContent) {
			resource = resource.queryParam("_content", "0");
		}
		if (method != null) {
			resource = resource.queryParam("_method", method);
		}
		return resource;
	}

	/**
	 * Precondition: csrfToken is not null. The random mask changes on every call, so the header
	 * value differs per request, while XORing the two halves gives back the cookie. For example, a
	 * 36-byte UUID token yields 72 bytes, which is 96 base64url characters.
	 */
	protected String buildCsrfHeader() {
		// XOR cookie with random KEY and send -> base64(KEY, XOR(KEY, 'cookie'))
		byte[] token = csrfToken.getValue().getBytes(StandardCharsets.UTF_8);

		byte[] randomBytes = new byte[token.length];
		secureRandom.nextBytes(randomBytes);
		for (int i = 0; i < token.length; i++) {
			token[i] ^= randomBytes[i];
		}
		byte[] joinedBytes = ArrayUtils.addAll(randomBytes, token);
		return Base64.getUrlEncoder().encodeToString(joinedBytes);
	}

	private class JsessionidCookieFilter implements ClientRequestFilter, ClientResponseFilter {
		@Override
		public void filter(ClientRequestContext request) {
			// GET requests neither create a token nor carry the CSRF header.
			boolean noCsrf = "GET".equals(request.getMethod());
			// Generate a CSRF token if missing and the request is not a GET
			if (csrfToken == null && !noCsrf) {
				// If the server has not yet sent one, a local token is made. A later XSRF-TOKEN
				// Set-Cookie replaces it.
				csrfToken = new Cookie.Builder("XSRF-TOKEN")
						.value(UUID.randomUUID().toString()).build();
			}

			StringBuilder cookies = new StringBuilder();
			if (jsessionid != null) {
				cookies.append(jsessionid.getName()).append('=').append(jsessionid.getValue());
			}
			if (csrfToken != null) {
				if (cookies.length() > 0) {
					cookies.append("; ");
				}
				cookies.append(csrfToken.getName()).append('=').append(csrfToken.getValue());
			}
			if (cookies.length() > 0) {
				// putSingle replaces any Cookie header set earlier on the request.
				request.getHeaders().putSingle("Cookie", cookies.toString());
			}

			// Send CSRF header with non-GET requests
			if (!noCsrf && csrfToken != null) {
				request.getHeaders().add("X-XSRF-TOKEN", buildCsrfHeader());
			}
		}

		@Override
		public void filter(ClientRequestContext request, ClientResponseContext response) {
			if (response.getCookies() != null) {
				for (NewCookie c : response.getCookies().values()) {
					// Names match case-insensitively. JSESSIONID is stored even when its value is
					// empty.
					if ("JSESSIONID".equalsIgnoreCase(c.getName())) {
						jsessionid = new Cookie.Builder(c.getName()).value(c.getValue()).build();
					}
					else if ("XSRF-TOKEN".equalsIgnoreCase(c.getName())) {
						if (StringUtils.isNotEmpty(c.getValue())) {
							csrfToken = new Cookie.Builder(c.getName()).value(c.getValue()).build();
						}
						else {
							// An empty XSRF-TOKEN clears the token, so the next non-GET request
							// generates a new one.
							csrfToken = null;
						}
					}
					else if (log.isDebugEnabled()) {
						log.debug("Set-Cookie: " + c);
					}
				}
			}
		}
	}
}
