/*
 * Checks how ClientConfig handles its arguments: the default paths and login field names it
 * exposes, refusal of a missing URI or a missing password when no X509 setting is given, and the
 * defaults it fills in when a client certificate takes the place of a password.
 */
package com.lanvovel.client.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.URI;

import org.junit.jupiter.api.Test;

class ClientConfigTest {
	private static final URI URI_ = URI.create("http://localhost:8080/");
	private static final X509Configuration X509 = new X509Configuration("client.p12", "PKCS12", "pass", null, null);

	@Test
	void loadsPathsFromProperties() throws Exception {
		ClientConfig config = new ClientConfig(URI_, "user", "secret", null, null, false);
		assertEquals("rest/about", config.getAboutPath());
		assertEquals(1, config.getRestApiVersion());
		assertEquals("login", config.getLoginPath());
		assertEquals("logout", config.getLogoutPath());
		assertEquals("username", config.getUserNameParam());
		assertEquals("password", config.getPasswordParam());
		assertEquals("/login.html", config.getLoginPage());
	}

	@Test
	void refusesMissingUriOrCredential() {
		assertThrows(IllegalArgumentException.class, () -> new ClientConfig(null, "user", "secret", null, null, false));
		// An empty password counts as missing when the X509 argument is null.
		assertThrows(IllegalArgumentException.class, () -> new ClientConfig(URI_, "user", "", null, null, false));
	}

	@Test
	void emptyUserBecomesAdminAndEmptyPasswordNull() throws Exception {
		// With an X509 setting both credentials may be empty.
		ClientConfig config = new ClientConfig(URI_, "", "", X509, null, false);
		assertEquals("admin", config.getUserName());
		assertNull(config.getPassword());
	}
}
