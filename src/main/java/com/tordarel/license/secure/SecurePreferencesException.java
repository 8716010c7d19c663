/*
 * Checked exception raised when the secure preferences store cannot be set up or used; every
 * constructor only forwards its arguments to Exception.
 */
package com.tordarel.license.secure;

public class SecurePreferencesException extends Exception {
	private static final long serialVersionUID = 1L;

	public SecurePreferencesException() {
		super();
	}

	public SecurePreferencesException(String message, Throwable cause, boolean enableSuppression,
			boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

	public SecurePreferencesException(String message, Throwable cause) {
		super(message, cause);
	}

	public SecurePreferencesException(String message) {
		super(message);
	}

	public SecurePreferencesException(Throwable cause) {
		super(cause);
	}

}
