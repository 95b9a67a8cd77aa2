/*
 * Tests NfiClient against one ControllerStub shared by the class, which accepts admin/secret and
 * reports version 9.8.7. Each test builds its own client. Response filters added through addFilter
 * record the status, cookies or headers of every exchange, so the assertions see the whole request
 * sequence, including logins the client makes on its own. A test that needs other stub settings
 * starts and stops a second stub itself. The jsessionid and csrfToken fields are read directly.
 */
package com.lanvovel.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvovel.client.config.ClientConfig;
import com.lanvovel.client.exception.ConnectionException;

import controller.ControllerStub;

import jakarta.ws.rs.client.ClientResponseFilter;
import jakarta.ws.rs.core.Response;

import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class NfiClientTest {
	private static ControllerStub controller;

	@BeforeAll
	static void startController() throws Exception {
		// Port 0 lets the OS pick a free port; port() reports the one chosen.
		controller = ControllerStub.start("--port", "0", "--user", "admin", "--password", "secret", "--version", "9.8.7");
	}

	@AfterAll
	static void stopController() {
		controller.stop();
	}

	/**
	 * Builds a plain HTTP client with no X509 or trust settings; only the password varies between
	 * tests.
	 */
	private static NfiClient client(ControllerStub stub, String password) throws Exception {
		return new NfiClient(new ClientConfig(URI.create("http://localhost:" + stub.port() + "/"), "admin", password, null, null, false));
	}

	/** Records the status of every response the client sees. */
	private static List<Integer> statuses(NfiClient client) {
		// A CopyOnWriteArrayList lets the filter add entries while the test reads the list later
		// without extra locking.
		List<Integer> statuses = new CopyOnWriteArrayList<>();
		// The cast gives the lambda its target type, so it runs once per response, after the
		// status is known.
		client.addFilter((ClientResponseFilter) (request, response) -> statuses.add(response.getStatus()));
		return statuses;
	}

	@Test
	void login() throws Exception {
		NfiClient client = client(controller, "secret");
		client.login();
		assertTrue(client.isLoggedIn());

		NfiClient wrong = client(controller, "wrong");
		// The stub answers wrong credentials with a 302 to the login page, and login reports that
		// as this exception.
		assertEquals("Login failed", assertThrows(ConnectionException.class, wrong::login).getMessage());
		assertFalse(wrong.isLoggedIn());
	}

	@Test
	void versionLogsInAgainWithoutSessionOrAfterTimeout() throws Exception {
		NfiClient client = client(controller, "secret");
		List<Integer> statuses = statuses(client);
		assertEquals("9.8.7", client.getVersion().getVersion());
		// No session yet: GET about gets 302, the client logs in (200) and repeats the GET (200).
		assertEquals(List.of(302, 200, 200), statuses);

		ControllerStub shortSessions = ControllerStub.start("--port", "0", "--password", "secret", "--session-timeout", "1");
		try {
			NfiClient timedOut = client(shortSessions, "secret");
			timedOut.login();
			// Recording starts after login, so the list holds only the exchanges of getVersion.
			List<Integer> timedOutStatuses = statuses(timedOut);
			Thread.sleep(1500);
			assertEquals("1.0.0", timedOut.getVersion().getVersion());
			// After the 1.5 s sleep the stub finds lastAccess more than 1000 ms old, drops the
			// session and answers 440 instead of 302. The client then logs in and repeats the GET.
			// This stub was started without --version, so it reports its default 1.0.0.
			assertEquals(List.of(440, 200, 200), timedOutStatuses);
		}
		finally {
			shortSessions.stop();
		}
	}

	@Test
	void logout() throws Exception {
		NfiClient client = client(controller, "secret");
		client.login();
		client.logout();
		assertFalse(client.isLoggedIn());
		assertNull(client.jsessionid);

		List<Integer> statuses = statuses(client);
		assertEquals("9.8.7", client.getVersion().getVersion());
		// With no JSESSIONID cookie the client gets the same sequence as a new one: 302, login,
		// then the GET.
		assertEquals(List.of(302, 200, 200), statuses);
	}

	@Test
	void cookiesAndCsrf() throws Exception {
		NfiClient client = client(controller, "secret");
		List<String> sentCookies = new CopyOnWriteArrayList<>();
		client.addFilter((ClientResponseFilter) (request, response) -> sentCookies.add(request.getHeaderString("Cookie")));
		client.login();
		// The first recorded request is the login POST. Stripping everything up to XSRF-TOKEN=
		// leaves the token the client made itself before any session existed.
		String localToken = sentCookies.get(0).replaceFirst(".*XSRF-TOKEN=", "");
		String issuedToken = client.csrfToken.getValue();
		// The session's token comes from the stub's Set-Cookie at login, so it differs from the
		// one the client sent.
		assertNotEquals(localToken, issuedToken);

		// a non-GET request in the session: CSRF passes (not 403), the session is sent (not 302)
		try (Response response = client.getResource("rest/other").request().post(null)) {
			// The stub has no rest/other, so 404 rather than 403 or 302 shows that the POST
			// carried a matching X-XSRF-TOKEN header and a live session.
			assertEquals(404, response.getStatus());
		}
		assertEquals("JSESSIONID=" + client.jsessionid.getValue() + "; XSRF-TOKEN=" + issuedToken, sentCookies.get(1));

		// the logout answer clears the token; the next non-GET request makes a new one
		try (Response response = client.getResource("logout").request().post(null)) {
			assertEquals(302, response.getStatus());
		}
		// The logout answer sets XSRF-TOKEN with Max-Age=0, which makes the client drop its token.
		assertNull(client.csrfToken);
		// Login is a POST, so it passes the CSRF check only if the client makes a new token now.
		client.login();
		assertTrue(client.isLoggedIn());
	}

	@Test
	void restTargets() throws Exception {
		NfiClient client = client(controller, "secret");
		URI base = URI.create("http://localhost:" + controller.port() + "/");
		assertEquals(base.resolve("rest/other"), client.getResource("rest/other").getUri());
		// A true flag with a method appends _content=0&_method=...; false with null adds no query
		// at all.
		assertEquals("_content=0&_method=DELETE", client.getResource("rest/other", true, "DELETE").getUri().getQuery());
		assertNull(client.getResource("rest/other", false, null).getUri().getQuery());

		client.login();
		// This is a real GET, so no CSRF header is needed and the stub ignores the _method query.
		// The 404 shows that the session from login was accepted.
		try (Response response = client.getResource("rest/other", true, "PUT").request().get()) {
			assertEquals(404, response.getStatus());
		}
	}

	@Test
	void filters() throws Exception {
		NfiClient client = client(controller, "secret");
		client.addFilter(new HTTPHeaderFilter("X-Test", "one"));
		List<String> seen = new CopyOnWriteArrayList<>();
		client.addFilter((ClientResponseFilter) (request, response) ->
				seen.add(request.getHeaderString("X-Test") + " " + response.getStatus()));

		client.getResource("rest/about").request().get().close();
		client.getResource("rest/other").request().get().close();
		// Each request yields exactly one 302 carrying the added header, so raw getResource
		// requests get no automatic login, unlike getVersion.
		assertEquals(List.of("one 302", "one 302"), seen);
	}

	@Test
	void messageBodyWorkersSetByFirstRequest() throws Exception {
		// Any single request is enough; the client itself is not kept.
		client(controller, "secret").getResource("rest/about").request().get().close();
		assertNotNull(MessageBodyWorkersHolder.getWorkers());
	}
}
