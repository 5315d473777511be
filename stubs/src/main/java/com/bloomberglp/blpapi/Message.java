/*
 * Stand-in for the market-data vendor's Java API (see the README): one message of an event, with
 * its type, the correlation ID it answers, the service it came from and its elements.
 */
package com.bloomberglp.blpapi;

/**
 * The vendor's Message has more accessors, such as getElementAsInt32, which this stub lacks.
 */
public class Message {

    private final Name messageType;
    private final CorrelationID correlationID;
    private final Service service;
    private final Element element;

    Message(CorrelationID correlationID, Service service, Element element) {
        this.messageType = element.name();
        this.correlationID = correlationID;
        this.service = service;
        this.element = element;
    }

    public Name messageType() {
        return messageType;
    }

    public CorrelationID correlationID() {
        return correlationID;
    }

    public Service service() {
        return service;
    }

    public Element asElement() {
        return element;
    }

    public int numElements() {
        return element.numElements();
    }

    public boolean hasElement(Name name) {
        return element.hasElement(name);
    }

    public boolean hasElement(Name name, boolean excludeNullElements) {
        return element.hasElement(name, excludeNullElements);
    }

    public Element getElement(Name name) {
        return element.getElement(name);
    }

    public String getElementAsString(Name name) {
        return element.getElementAsString(name);
    }

    public double getElementAsFloat64(Name name) {
        return element.getElementAsFloat64(name);
    }

    public Datetime getElementAsDatetime(Name name) {
        return element.getElementAsDatetime(name);
    }

    @Override
    public String toString() {
        return "Message[" + correlationID + "]\n" + element;
    }
}
