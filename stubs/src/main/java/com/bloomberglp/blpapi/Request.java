/*
 * Stand-in for the market-data vendor's Java API (see the README): a reference data request, with
 * the 'securities' and 'fields' arrays that the caller fills.
 */
package com.bloomberglp.blpapi;

public class Request {
    private final Service service;
    private final Element element;

    Request(Service service, String operationName) {
        this.service = service;
        this.element = Element.sequence(operationName)
                .add(new Element("securities", Schema.Datatype.STRING, true))
                .add(new Element("fields", Schema.Datatype.STRING, true));
    }

    Service service() {
        return service;
    }

    public Element getElement(Name name) {
        return element.getElement(name);
    }

    @Override
    public String toString() {
        return element.toString();
    }
}
