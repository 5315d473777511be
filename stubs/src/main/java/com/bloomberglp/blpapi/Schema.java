/*
 * Stand-in for the market-data vendor's Java API (see the README): the data types of elements,
 * numbered as the project's reference data handler reads them.
 */
package com.bloomberglp.blpapi;

public final class Schema {

    public enum Datatype {
        BOOL(0), CHAR(1), DATE(2), DATETIME(3), FLOAT32(5), FLOAT64(6), INT32(7), INT64(8), STRING(9), TIME(10), SEQUENCE(258);

        private final int intValue;

        Datatype(int intValue) {
            this.intValue = intValue;
        }

        public int intValue() {
            return intValue;
        }
    }

    private Schema() {
    }
}
