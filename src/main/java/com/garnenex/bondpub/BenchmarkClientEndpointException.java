/*
 * Raised when the benchmark web socket endpoint cannot connect to its server.
 */
package com.garnenex.bondpub;

public class BenchmarkClientEndpointException extends Exception {
	private static final long serialVersionUID = 1L;

	public BenchmarkClientEndpointException(String message, Throwable cause) {
		super(message, cause);
	}
}
