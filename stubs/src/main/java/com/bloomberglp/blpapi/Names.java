/*
 * Stand-in for the market-data vendor's Java API (see the README): the message type names that
 * the project's handlers compare with.
 */
package com.bloomberglp.blpapi;

public final class Names {
    public static final Name SESSION_TERMINATED = Name.getName("SessionTerminated");
    public static final Name SESSION_STARTUP_FAILURE = Name.getName("SessionStartupFailure");

    private Names() {
    }
}
