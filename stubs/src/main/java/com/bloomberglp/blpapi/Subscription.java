/*
 * Stand-in for the market-data vendor's Java API (see the README): one market data topic and the
 * correlation ID its messages carry. The stand-in sends every field its data file holds for the
 * topic, so the requested fields are not kept.
 */
package com.bloomberglp.blpapi;

import java.util.List;

public class Subscription {
    private final String security;
    private final CorrelationID correlationID;

    public Subscription(String security, List<String> fields, CorrelationID correlationID) {
        this(security, correlationID);
    }

    public Subscription(String security, CorrelationID correlationID) {
        this.security = security;
        this.correlationID = correlationID;
    }

    String security() {
        return security;
    }

    public CorrelationID correlationID() {
        return correlationID;
    }
}
