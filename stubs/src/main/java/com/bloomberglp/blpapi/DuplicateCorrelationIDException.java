/*
 * Stand-in for the market-data vendor's Java API (see the README): thrown when a subscription
 * reuses the correlation ID of one that is still active.
 */
package com.bloomberglp.blpapi;

public class DuplicateCorrelationIDException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public DuplicateCorrelationIDException(String message) {
        super(message);
    }
}
