/*
 * A failed security description query, sent to the server as a DescriptionException message.
 */
package com.garnenex.bondpub.model;

public class DescriptionQueryException extends Exception {
	private static final long serialVersionUID = 1L;
}
