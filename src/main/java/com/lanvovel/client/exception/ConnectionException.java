/*
 * Unchecked NfiException holding just a message; a refused login raises it.
 */
package com.lanvovel.client.exception;

import com.lanvovel.nf2sl.service.exception.NfiException;

public class ConnectionException extends NfiException {

	public ConnectionException(String message) {
		super(message);
	}
}
