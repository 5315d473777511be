/*
 * Stand-in for the market-data vendor's Java API (see the README): an opened service of a session.
 * Only the reference data service takes requests, and only the ReferenceDataRequest.
 */
package com.bloomberglp.blpapi;

public class Service {
    static final String REFERENCE_DATA = "//blp/refdata";
    static final String MARKET_DATA = "//blp/mktdata";
    private static final String REFERENCE_DATA_REQUEST = "ReferenceDataRequest";

    private final String name;

    Service(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }

    public Request createRequest(String operationName) {
        if (!REFERENCE_DATA.equals(name) || !REFERENCE_DATA_REQUEST.equals(operationName))
            throw new NotFoundException(String.format("Service '%s' has no operation '%s'.", name, operationName));
        return new Request(this, operationName);
    }

    @Override
    public String toString() {
        return name;
    }
}
