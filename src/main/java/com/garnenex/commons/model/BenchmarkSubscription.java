/*
 * A request from the benchmark web socket to subscribe to or unsubscribe from the market data of
 * a list of securities (CUSIPs).
 */
package com.garnenex.commons.model;

import java.util.List;

public class BenchmarkSubscription {
  private final SubscriptionAction subscriptionAction;
  private final List<String> subscriptionElements;

  public BenchmarkSubscription(SubscriptionAction subscriptionAction, List<String> subscriptionElements) {
    this.subscriptionAction = subscriptionAction;
    this.subscriptionElements = subscriptionElements;
  }

  public SubscriptionAction getSubscriptionAction() {
    return subscriptionAction;
  }

  public List<String> getSubscriptionElements() {
    return subscriptionElements;
  }
}
