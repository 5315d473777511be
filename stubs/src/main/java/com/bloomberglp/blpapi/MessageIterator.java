/*
 * Stand-in for the market-data vendor's Java API (see the README): walks the messages of an event.
 */
package com.bloomberglp.blpapi;

import java.util.Iterator;

public class MessageIterator implements Iterator<Message> {
    private final Iterator<Message> messages;

    MessageIterator(Iterator<Message> messages) {
        this.messages = messages;
    }

    @Override
    public boolean hasNext() {
        return messages.hasNext();
    }

    @Override
    public Message next() {
        return messages.next();
    }
}
