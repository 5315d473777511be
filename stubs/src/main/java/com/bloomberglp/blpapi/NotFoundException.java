/*
 * Stand-in for the market-data vendor's Java API (see the README): thrown for an element, service
 * or subscription that does not exist.
 */
package com.bloomberglp.blpapi;

public class NotFoundException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public NotFoundException(String message) {
        super(message);
    }
}
