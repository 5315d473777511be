/*
 * Stand-in for the market-data vendor's Java API (see the README): the data types of elements,
 * numbered as the project's reference data handler reads them.
 */
package com.bloomberglp.blpapi;

public final class Schema {

    public enum Datatype {
        BOOL(Constants.BOOL),
        CHAR(Constants.CHAR),
        DATE(Constants.DATE),
        DATETIME(Constants.DATETIME),
        FLOAT32(Constants.FLOAT32),
        FLOAT64(Constants.FLOAT64),
        INT32(Constants.INT32),
        INT64(Constants.INT64),
        STRING(Constants.STRING),
        TIME(Constants.TIME),
        SEQUENCE(Constants.SEQUENCE);

        /** The type numbers, as constants that a switch can use. */
        public static final class Constants {
            public static final int BOOL = 0;
            public static final int CHAR = 1;
            public static final int DATE = 2;
            public static final int DATETIME = 3;
            public static final int FLOAT32 = 5;
            public static final int FLOAT64 = 6;
            public static final int INT32 = 7;
            public static final int INT64 = 8;
            public static final int STRING = 9;
            public static final int TIME = 10;
            public static final int SEQUENCE = 258;

            private Constants() {
            }
        }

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
