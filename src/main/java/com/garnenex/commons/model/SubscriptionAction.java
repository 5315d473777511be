/*
 * What a benchmark subscription request asks for.
 */
package com.garnenex.commons.model;

public enum SubscriptionAction {
  SUBSCRIBE, UNSUBSCRIBE
}
