/*
 * Raised when the security description web socket endpoint cannot connect to its server.
 */
package com.garnenex.bondpub;

public class SecurityDescriptionClientEndpointException extends Exception {
	private static final long serialVersionUID = 1L;

	public SecurityDescriptionClientEndpointException(String message, Throwable cause) {
		super(message, cause);
	}
}
