/*
 * Stand-in for the market-data vendor's Java API (see the README): a date, time or date and time
 * value, parsed from its ISO-8601 text in the stand-in's data file.
 */
package com.bloomberglp.blpapi;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class Datetime {
    private final OffsetDateTime value;
    private final String text;

    private Datetime(OffsetDateTime value, String text) {
        this.value = value;
        this.text = text;
    }

    /** Dates and times without an offset are taken at UTC. */
    static Datetime parse(Schema.Datatype datatype, String text) {
        switch (datatype) {
            case DATE:
                return new Datetime(LocalDate.parse(text).atStartOfDay().atOffset(ZoneOffset.UTC), text);
            case TIME:
                return new Datetime(LocalTime.parse(text).atDate(LocalDate.EPOCH).atOffset(ZoneOffset.UTC), text);
            default:
                return new Datetime(OffsetDateTime.parse(text), text);
        }
    }

    static Datetime now() {
        OffsetDateTime now = OffsetDateTime.now(ZoneOffset.UTC);
        return new Datetime(now, now.toString());
    }

    /** A new calendar each call, in the value's own offset. */
    public Calendar calendar() {
        GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone(value.getOffset()));
        calendar.setTimeInMillis(value.toInstant().toEpochMilli());
        return calendar;
    }

    @Override
    public String toString() {
        return text;
    }
}
