/*
 * Stand-in for the market-data vendor's Java API (see the README): walks a snapshot of a session's
 * subscriptions.
 */
package com.bloomberglp.blpapi;

import java.util.Iterator;

public class SubscriptionIterator implements Iterator<Subscription> {
    private final Iterator<Subscription> subscriptions;

    SubscriptionIterator(Iterator<Subscription> subscriptions) {
        this.subscriptions = subscriptions;
    }

    @Override
    public boolean hasNext() {
        return subscriptions.hasNext();
    }

    @Override
    public Subscription next() {
        return subscriptions.next();
    }
}
