/*
 * Raised when a reference data record cannot be turned into an Issue.
 */
package com.garnenex.bloomberg.blpapi;

public class BLPReferenceDataException extends Exception {
	private static final long serialVersionUID = 1L;

	public BLPReferenceDataException(String message) {
		super(message);
	}

	public BLPReferenceDataException(String message, Throwable cause) {
		super(message, cause);
	}
}
