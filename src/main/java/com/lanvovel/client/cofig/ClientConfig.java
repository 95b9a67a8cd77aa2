/*
 * Holds the settings a client needs to reach a controller: the base URI, either a password or
 * X.509 key material, optional trust settings, and endpoint paths and login parameter names. The
 * paths and parameter names are read once from the classpath resource authentication.properties
 * during construction. The constructor validates its arguments, fills in defaults and then loads
 * the resource, so every field is fixed afterwards and the getters only return stored values.
 * Whether password login is needed follows from whether a key store configuration was given.
 */
package com.lanvovel.client.cofig;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Properties;

import jakarta.ws.rs.core.UriBuilder;

import org.apache.commons.lang3.StringUtils;

public class ClientConfig implements IClientConfig {

    private static final String PROPERTIES_RESOURCE = "authentication.properties";
    private final URI controllerUri;
    private final String userName;
    private final String password;
    private final X509Configuration x509Config;
    private final X509Configuration x509TrustConfig;
    private final String aboutPath;
    private final int restApiVersion;
    private final String loginPath;
    private final String logoutPath;
    private final String userNameParam;
    private final String passwordParam;
    private final String loginPage;
    private final boolean enableClientLogging;

    /**
     * Either a key store configuration or a non-empty password is required. An empty user name
     * falls back to "admin" and an empty password is stored as null, so when x509Config is null
     * the stored password is always non-null.
     */
    public ClientConfig(URI controllerUri, String userName, String password,
                        X509Configuration x509Config, X509Configuration x509TrustConfig,
                        boolean enableClientLogging) throws IOException {
        if (controllerUri == null) {
            throw new IllegalArgumentException("NetFlow Optimizer URI is not provided");
        }
        if (x509Config == null && StringUtils.isEmpty(password)) {
            throw new IllegalArgumentException("Keystore configuration or user password is not provided");
        }
        this.controllerUri = controllerUri;
        this.userName = StringUtils.isNotEmpty(userName) ? userName : "admin";
        this.password = StringUtils.isNotEmpty(password) ? password : null;
        this.x509Config = x509Config;
        this.x509TrustConfig = x509TrustConfig;
        // Validation runs before this resource read, so bad arguments fail without any I/O. Keys
        // absent from the file leave their fields null, but a missing or non-numeric
        // connection.rest.api.version makes parseInt throw NumberFormatException.
        Properties props = loadProperties();
        this.aboutPath = props.getProperty("connection.about.path");
        this.restApiVersion = Integer.parseInt(props.getProperty("connection.rest.api.version"));
        this.loginPath = props.getProperty("connection.login.path");
        this.logoutPath = props.getProperty("connection.logout.path");
        this.userNameParam = props.getProperty("connection.login.param.user");
        this.passwordParam = props.getProperty("connection.login.param.password");
        this.loginPage = props.getProperty("connection.login.page");
        this.enableClientLogging = enableClientLogging;
    }
    
    /**
     * Each call returns a new builder, so callers can append paths to the controller URI without
     * changing it or each other's builders.
     */
    protected UriBuilder getUriBuilder() {
        return UriBuilder.fromUri(controllerUri);
    }
    
    /**
     * Uses the thread's context class loader and falls back to this class's loader only if
     * obtaining it throws. Try-with-resources closes the stream even when loading fails.
     */
    private Properties loadProperties() throws IOException {
        Properties prop = new Properties();
        ClassLoader cl;
        try {
            cl = Thread.currentThread().getContextClassLoader();
        } catch (Throwable ex) {
            cl = getClass().getClassLoader();
        }
        try (InputStream in = cl.getResourceAsStream(PROPERTIES_RESOURCE)) {
            prop.load(in);
        }
        return prop;
    }

    @Override
    public URI getControllerUri() {
        return controllerUri;
    }

    @Override
    public String getAboutPath() {
        return aboutPath;
    }

    @Override
    public int getRestApiVersion() {
        return restApiVersion;
    }

    @Override
    public String getLoginPath() {
        return loginPath;
    }

    @Override
    public String getLogoutPath() {
        return logoutPath;
    }

    @Override
    public String getUserNameParam() {
        return userNameParam;
    }

    @Override
    public String getPasswordParam() {
        return passwordParam;
    }

    @Override
    public String getLoginPage() {
        return loginPage;
    }

    /**
     * True exactly when no key store configuration was given, which is the case where the
     * constructor guaranteed a password.
     */
    @Override
    public boolean isLoginRequired() {
        return x509Config == null;
    }

    @Override
    public String getUserName() {
        return userName;
    }

    /**
     * Null when an empty password was given, which the constructor allows only together with a key
     * store configuration.
     */
    @Override
    public String getPassword() {
        return password;
    }

    @Override
    public X509Configuration getX509Config() {
        return x509Config;
    }

    /**
     * May be null, because the constructor accepts it independently of x509Config.
     */
    @Override
    public X509Configuration getX509TrustConfig() {
        return x509TrustConfig;
    }

    @Override
    public boolean isEnableClientLogging() {
        return enableClientLogging;
    }

}
