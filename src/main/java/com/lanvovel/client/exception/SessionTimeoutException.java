/*
 * Unchecked-style exception for an expired session, with a fixed message asking the user to log in
 * again.
 */
package com.lanvovel.client.exception;

import com.lanvovel.nf2sl.service.exception.NfiException;

public class SessionTimeoutException extends NfiException {

	public SessionTimeoutException() {
		super("Session timeout, please login again");
	}
}
