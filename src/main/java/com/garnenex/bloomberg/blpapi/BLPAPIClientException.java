/*
 * Raised when the client cannot start, open or use its market-data API sessions.
 */
package com.garnenex.bloomberg.blpapi;

public class BLPAPIClientException extends Exception {
	private static final long serialVersionUID = 1L;

	public BLPAPIClientException(String message) {
		super(message);
	}

	public BLPAPIClientException(String message, Throwable cause) {
		super(message, cause);
	}
}
