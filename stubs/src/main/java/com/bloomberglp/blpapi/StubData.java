/*
 * Part of the stand-in for the market-data vendor's Java API (see the README): the data file that
 * its sessions answer from. "fields" types the reference data fields and "realtimeFields" the
 * market data fields (a type name, or for a SEQUENCE array an object typing its sub-elements);
 * "referenceData" holds a record per security ("/isin/...") or, to answer with a security error,
 * a record holding only a "securityError" object of error parts; "marketData" holds a list of
 * events per topic ("/cusip/..."), replayed "replayIntervalMillis" apart.
 */
package com.bloomberglp.blpapi;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

final class StubData {
    private final long replayIntervalMillis;
    private final JsonObject fields;
    private final JsonObject realtimeFields;
    private final JsonObject referenceData;
    private final JsonObject marketData;

    private StubData(JsonObject root) {
        replayIntervalMillis = root.get("replayIntervalMillis").getAsLong();
        fields = root.getAsJsonObject("fields");
        realtimeFields = root.getAsJsonObject("realtimeFields");
        referenceData = root.getAsJsonObject("referenceData");
        marketData = root.getAsJsonObject("marketData");
    }

    /** Throws IOException, or a runtime exception from Gson, for a file that can't be used. */
    static StubData read(String fileName) throws IOException {
        try (Reader reader = Files.newBufferedReader(Path.of(fileName))) {
            return new StubData(JsonParser.parseReader(reader).getAsJsonObject());
        }
    }

    long replayIntervalMillis() {
        return replayIntervalMillis;
    }

    /** One securityData entry: the requested fields the record has, or a security error. */
    Element securityData(String security, List<Object> requestedFields) {
        Element entry = Element.sequence("securityData")
                .add(Element.value("security", Schema.Datatype.STRING, security));
        JsonObject record = referenceData.has(security) ? referenceData.getAsJsonObject(security) : null;
        if (record == null) {
            return entry.add(errorInfo("securityError", "BAD_SEC", "INVALID_SECURITY", "Unknown or invalid security"));
        }
        if (record.has("securityError")) {
            Element error = Element.sequence("securityError");
            for (Map.Entry<String, JsonElement> part : record.getAsJsonObject("securityError").entrySet())
                error.add(Element.value(part.getKey(), Schema.Datatype.STRING, part.getValue().getAsString()));
            return entry.add(error);
        }
        Element fieldData = Element.sequence("fieldData");
        Element fieldExceptions = new Element("fieldExceptions", Schema.Datatype.SEQUENCE, true);
        for (Object requested : requestedFields) {
            String field = (String) requested;
            if (fields.has(field)) {
                if (record.has(field)) fieldData.add(element(field, fields.get(field), record.get(field)));
            } else {
                String subcategory = realtimeFields.has(field) ? "NOT_APPLICABLE_TO_REF_DATA" : "INVALID_FIELD";
                fieldExceptions.addValue(Element.sequence("fieldExceptions")
                        .add(Element.value("fieldId", Schema.Datatype.STRING, field))
                        .add(errorInfo("errorInfo", "BAD_FLD", subcategory, "Field not valid for reference data")));
            }
        }
        return entry.add(fieldData).add(fieldExceptions);
    }

    /** The events of a topic, or null for a topic the file does not know. */
    JsonArray marketData(String topic) {
        return marketData.has(topic) ? marketData.getAsJsonArray(topic) : null;
    }

    /** One market data message, typed by "realtimeFields"; fields it doesn't type are left out. */
    Element marketDataEvents(JsonObject event) {
        Element message = Element.sequence("MarketDataEvents");
        for (Map.Entry<String, JsonElement> field : event.entrySet()) {
            if (realtimeFields.has(field.getKey()))
                message.add(element(field.getKey(), realtimeFields.get(field.getKey()), field.getValue()));
        }
        return message;
    }

    private static Element errorInfo(String name, String category, String subcategory, String message) {
        return Element.sequence(name)
                .add(Element.value("source", Schema.Datatype.STRING, "stub"))
                .add(Element.value("code", Schema.Datatype.INT32, -1))
                .add(Element.value("category", Schema.Datatype.STRING, category))
                .add(Element.value("subcategory", Schema.Datatype.STRING, subcategory))
                .add(Element.value("message", Schema.Datatype.STRING, message));
    }

    private static Element element(String name, JsonElement type, JsonElement value) {
        if (type.isJsonObject()) {
            Element array = new Element(name, Schema.Datatype.SEQUENCE, true);
            for (JsonElement row : value.getAsJsonArray()) {
                Element rowElement = Element.sequence(name);
                for (Map.Entry<String, JsonElement> subType : type.getAsJsonObject().entrySet()) {
                    JsonElement subValue = row.getAsJsonObject().get(subType.getKey());
                    if (subValue != null) rowElement.add(element(subType.getKey(), subType.getValue(), subValue));
                }
                array.addValue(rowElement);
            }
            return array;
        }
        Schema.Datatype datatype = Schema.Datatype.valueOf(type.getAsString());
        return Element.value(name, datatype, value.isJsonNull() ? null : convert(datatype, value));
    }

    private static Object convert(Schema.Datatype datatype, JsonElement value) {
        switch (datatype) {
            case BOOL:
                return value.getAsBoolean();
            case CHAR:
                return value.getAsString().charAt(0);
            case FLOAT32:
                return value.getAsFloat();
            case FLOAT64:
                return value.getAsDouble();
            case INT32:
                return value.getAsInt();
            case INT64:
                return value.getAsLong();
            case DATE:
            case TIME:
            case DATETIME:
                return Datetime.parse(datatype, value.getAsString());
            default:
                return value.getAsString();
        }
    }
}
