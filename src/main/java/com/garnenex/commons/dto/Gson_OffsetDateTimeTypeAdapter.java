/*
 * Gson adapter that writes OffsetDateTime as its ISO-8601 string and parses that string back, with
 * JSON null mapping to Java null in both directions. The client endpoint's Gson registers it.
 */
package com.garnenex.commons.dto;

import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;

/**
 * Gson {@link TypeAdapter} for reading and writing {@code OffsetDateTime} values.
 */
public
class Gson_OffsetDateTimeTypeAdapter extends TypeAdapter<OffsetDateTime> {

    @Override
    public
    void write(
        JsonWriter     jsonWriter,
        OffsetDateTime offsetDateTime)
        throws IOException {

        if (offsetDateTime == null) {
            jsonWriter.nullValue();
            return;
        }
        // toString always includes the offset (Z for UTC), which is the form OffsetDateTime.parse
        // reads back.
        jsonWriter.value(offsetDateTime.toString());
    }

    @Override
    public
    OffsetDateTime read(JsonReader jsonReader)
        throws IOException {

        switch (jsonReader.peek()) {
            case NULL:
                // The null token must be consumed, or the reader would stay on it and fail at the
                // next read.
                jsonReader.nextNull();
                return null;
            case STRING:
                try {
                    return OffsetDateTime.parse(jsonReader.nextString());
                } catch (DateTimeParseException e) {
                    // Malformed text becomes Gson's JsonSyntaxException, with the parse error as
                    // its cause.
                    throw new JsonSyntaxException(e);
                }
            default:
                // Numbers, booleans, objects and arrays are rejected, and the message carries the
                // JSON path of the bad value.
                throw new JsonSyntaxException("Invalid OffsetDateTime: " + jsonReader.getPath());
        }
    }
}
