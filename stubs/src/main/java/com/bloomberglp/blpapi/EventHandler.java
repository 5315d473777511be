/*
 * Stand-in for the market-data vendor's Java API (see the README): receives a session's events on
 * the session's own dispatch thread.
 */
package com.bloomberglp.blpapi;

public interface EventHandler {
    void processEvent(Event event, Session session);
}
