/*
 * Read-only view of the client connection settings: controller address, REST paths and API
 * version, login form names, credentials, X.509 key and trust settings, and the logging flag.
 */
package com.lanvovel.client.config;

import java.net.URI;

public interface IClientConfig {
	URI getControllerUri();

	String getAboutPath();

	int getRestApiVersion();

	String getLoginPath();

	String getLogoutPath();

	String getLoginPage();

	boolean isLoginRequired();

	String getUserNameParam();

	String getPasswordParam();

	String getUserName();

	String getPassword();

	X509Configuration getX509Config();

	X509Configuration getX509TrustConfig();

	boolean isEnableClientLogging();
}
