/*
 * Adds one fixed header name and value to each request passing through this filter.
 */
package com.lanvovel.client;

import jakarta.ws.rs.client.ClientRequestContext;
import jakarta.ws.rs.client.ClientRequestFilter;

import java.io.IOException;

public class HTTPHeaderFilter implements ClientRequestFilter {

	private final String header, value;

	public HTTPHeaderFilter(String header, String value) {
		this.header = header;
		this.value = value;
	}

	@Override
	public void filter(ClientRequestContext request) throws IOException {
		// add appends rather than replaces, so values already set for this header stay alongside.
		request.getHeaders().add(header, value);

	}

}
