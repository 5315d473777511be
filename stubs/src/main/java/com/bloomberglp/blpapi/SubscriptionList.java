/*
 * Stand-in for the market-data vendor's Java API (see the README): the subscriptions of one
 * subscribe or unsubscribe call.
 */
package com.bloomberglp.blpapi;

import java.util.ArrayList;

public class SubscriptionList extends ArrayList<Subscription> {
    private static final long serialVersionUID = 1L;

    public SubscriptionList(int initialCapacity) {
        super(initialCapacity);
    }
}
