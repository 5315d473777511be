/*
 * Stand-in for the market-data vendor's Java API (see the README): one dispatch of a session, of
 * one type, holding one or more messages.
 */
package com.bloomberglp.blpapi;

import java.util.List;

public class Event {

    /**
     * The vendor API defines more event types, such as ADMIN and REQUEST_STATUS, which this stub
     * neither lists nor produces.
     */
    public enum EventType {
        SESSION_STATUS(Constants.SESSION_STATUS),
        SUBSCRIPTION_STATUS(Constants.SUBSCRIPTION_STATUS),
        RESPONSE(Constants.RESPONSE),
        PARTIAL_RESPONSE(Constants.PARTIAL_RESPONSE),
        SUBSCRIPTION_DATA(Constants.SUBSCRIPTION_DATA),
        SERVICE_STATUS(Constants.SERVICE_STATUS),
        TIMEOUT(Constants.TIMEOUT);

        /** The type numbers, as constants that a switch can use. */
        public static final class Constants {
            public static final int SESSION_STATUS = 2;
            public static final int SUBSCRIPTION_STATUS = 3;
            public static final int RESPONSE = 5;
            public static final int PARTIAL_RESPONSE = 6;
            public static final int SUBSCRIPTION_DATA = 8;
            public static final int SERVICE_STATUS = 9;
            public static final int TIMEOUT = 10;

            private Constants() {
            }
        }

        private final int intValue;

        EventType(int intValue) {
            this.intValue = intValue;
        }

        public int intValue() {
            return intValue;
        }
    }

    private final EventType eventType;
    private final List<Message> messages;

    Event(EventType eventType, List<Message> messages) {
        this.eventType = eventType;
        this.messages = messages;
    }

    public EventType eventType() {
        return eventType;
    }

    public MessageIterator messageIterator() {
        return new MessageIterator(messages.iterator());
    }

    @Override
    public String toString() {
        return "Event[" + eventType + ", " + messages.size() + " message(s)]";
    }
}
