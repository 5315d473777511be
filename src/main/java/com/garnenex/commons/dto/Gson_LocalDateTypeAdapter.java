/*
 * Gson adapter that writes LocalDate as its ISO-8601 string and parses that string back, with JSON
 * null mapping to Java null in both directions. The security description endpoint's Gson
 * registers it.
 */
package com.garnenex.commons.dto;

import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;

/**
 * Gson {@link TypeAdapter} for reading and writing {@code LocalDate} values.
 */
public
class Gson_LocalDateTypeAdapter extends TypeAdapter<LocalDate> {

    @Override
    public
    void write(
        JsonWriter jsonWriter,
        LocalDate  localDate)
        throws IOException {

        if (localDate == null) {
            jsonWriter.nullValue();
            return;
        }
        jsonWriter.value(localDate.toString());
    }

    @Override
    public
    LocalDate read(JsonReader jsonReader)
        throws IOException {

        switch (jsonReader.peek()) {
            case NULL:
                jsonReader.nextNull();
                return null;
            case STRING:
                try {
                    return LocalDate.parse(jsonReader.nextString());
                } catch (DateTimeParseException e) {
                    throw new JsonSyntaxException(e);
                }
            default:
                throw new JsonSyntaxException("Invalid LocalDate: " + jsonReader.getPath());
        }
    }
}
