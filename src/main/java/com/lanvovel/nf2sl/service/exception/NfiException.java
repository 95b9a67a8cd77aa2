package com.lanvovel.nf2sl.service.exception;

/**
 * Unchecked failure of the client or its TLS setup.
 */
public class NfiException extends RuntimeException {

	public NfiException(String message) {
		super(message);
	}

	public NfiException(String message, Throwable cause) {
		super(message, cause);
	}
}
