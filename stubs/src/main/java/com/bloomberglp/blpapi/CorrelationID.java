/*
 * Stand-in for the market-data vendor's Java API (see the README): ties a request or subscription
 * to the messages that answer it. Equal when both wrap equal objects, or are the same generated
 * number.
 */
package com.bloomberglp.blpapi;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

public class CorrelationID {
    private static final AtomicLong lastGenerated = new AtomicLong();

    private final Object object;
    private final boolean generated;

    public CorrelationID(Object object) {
        this.object = object;
        this.generated = false;
    }

    /** A generated ID, for a request sent without one. */
    CorrelationID() {
        this.object = lastGenerated.incrementAndGet();
        this.generated = true;
    }

    public Object object() {
        return object;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CorrelationID)) return false;
        CorrelationID other = (CorrelationID) o;
        return generated == other.generated && Objects.equals(object, other.object);
    }

    @Override
    public int hashCode() {
        return Objects.hash(generated, object);
    }

    @Override
    public String toString() {
        return (generated ? "CorrelationID[generated " : "CorrelationID[") + object + "]";
    }
}
