package com.lanvovel.client;

import com.lanvovel.client.exception.ConnectionException;
import com.lanvovel.nf2sl.web.entity.VersionElement;

import jakarta.ws.rs.client.ClientRequestFilter;
import jakarta.ws.rs.client.ClientResponseFilter;
import jakarta.ws.rs.core.Response;

import org.glassfish.jersey.client.JerseyWebTarget;

public interface INfiClient {

	/**
	 * Login to controller
	 *
	 * @throws ConnectionException
	 *             - in case of authentication error
	 */
	void login() throws ConnectionException;

	/**
	 * Logout from controller
	 *
	 * @throws ConnectionException
	 *             - in case of logout error
	 */
	void logout() throws ConnectionException;

	/**
	 * @return true if user is logged in
	 */
	boolean isLoggedIn();

	/**
	 * @param response
	 *            - response from controller
	 * @return true if response contains redirect to login page
	 */
	boolean isLoginRedirect(Response response);

	/**
	 * @return the version of the controller
	 */
	VersionElement getVersion();

	/**
	 * Filters are registered on the shared client, so they apply to later requests on every
	 * target.
	 */
	void addFilter(ClientRequestFilter filter);

	void addFilter(ClientResponseFilter filter);

	/**
	 * Returns a WebResource-like object through which REST resources can be accessed,
	 * using a URL path
	 *
	 * @param path
	 *            the URL path
	 *
	 * @return the WebResource
	 */
	JerseyWebTarget getResource(String path);

	/**
	 * noContent adds _content=0 and a non-null method adds _method as query parameters; the caller
	 * still picks the HTTP verb.
	 */
	JerseyWebTarget getResource(String path, boolean noContent, String method);

}
