/*
 * Stand-in for the market-data vendor's Java API (see the README): hands the stand-in's own log
 * messages, at or above the registered level, to one registered callback.
 */
package com.bloomberglp.blpapi;

import java.util.logging.Level;

public final class Logging {

    public interface Callback {
        void onMessage(long threadId, Level level, Datetime dateTime, String loggerName, String message);
    }

    private static volatile Callback callback;
    private static volatile Level callbackLevel = Level.OFF;

    private Logging() {
    }

    public static void registerCallback(Callback callback, Level level) {
        Logging.callback = callback;
        Logging.callbackLevel = level;
    }

    static void log(Level level, String loggerName, String message) {
        Callback registered = callback;
        if (registered != null && callbackLevel != Level.OFF && level.intValue() >= callbackLevel.intValue())
            registered.onMessage(Thread.currentThread().getId(), level, Datetime.now(), loggerName, message);
    }
}
