/*
 * Stand-in for the market-data vendor's Java API (see the README): a typed, named value. A
 * SEQUENCE that is not an array holds named child elements; an array holds values, which for a
 * SEQUENCE array are elements themselves; any other element holds one value, or none when null.
 */
package com.bloomberglp.blpapi;

import java.util.ArrayList;
import java.util.List;

public class Element {
    private final Name name;
    private final Schema.Datatype datatype;
    private final boolean array;
    private final List<Object> values = new ArrayList<>();
    private final List<Element> elements = new ArrayList<>();

    Element(String name, Schema.Datatype datatype, boolean array) {
        this.name = Name.getName(name);
        this.datatype = datatype;
        this.array = array;
    }

    /** A complex element, to which children are added. */
    static Element sequence(String name) {
        return new Element(name, Schema.Datatype.SEQUENCE, false);
    }

    /** A single value; a null value makes a null element. */
    static Element value(String name, Schema.Datatype datatype, Object value) {
        Element element = new Element(name, datatype, false);
        if (value != null) element.values.add(value);
        return element;
    }

    Element add(Element child) {
        elements.add(child);
        return this;
    }

    void addValue(Object value) {
        values.add(value);
    }

    List<Object> values() {
        return values;
    }

    public Name name() {
        return name;
    }

    public Schema.Datatype datatype() {
        return datatype;
    }

    public boolean isArray() {
        return array;
    }

    public boolean isComplexType() {
        return datatype == Schema.Datatype.SEQUENCE && !array;
    }

    public boolean isNull() {
        return !array && !isComplexType() && values.isEmpty();
    }

    public int numValues() {
        return isComplexType() ? 1 : values.size();
    }

    public int numElements() {
        return elements.size();
    }

    public Element getElement(int index) {
        return elements.get(index);
    }

    public Element getElement(Name name) {
        for (Element element : elements) {
            if (element.name.equals(name)) return element;
        }
        throw new NotFoundException(String.format("Element '%s' has no element '%s'.", this.name, name));
    }

    public boolean hasElement(Name name) {
        return hasElement(name, false);
    }

    public boolean hasElement(Name name, boolean excludeNullElements) {
        for (Element element : elements) {
            if (element.name.equals(name)) return !(excludeNullElements && element.isNull());
        }
        return false;
    }

    public String getElementAsString(Name name) {
        return getElement(name).getValueAsString();
    }

    public double getElementAsFloat64(Name name) {
        return getElement(name).getValueAsFloat64();
    }

    public Datetime getElementAsDatetime(Name name) {
        return getElement(name).getValueAsDatetime();
    }

    public Element getValueAsElement(int index) {
        return (Element) values.get(index);
    }

    public void appendValue(String value) {
        if (!array) throw new IllegalStateException(String.format("Element '%s' is not an array.", name));
        values.add(value);
    }

    /**
     * Every typed getter goes through here and then casts, so a value of another Java type fails
     * with ClassCastException. The vendor's library instead converts between types where it can,
     * and otherwise throws its own InvalidConversionException.
     */
    private Object value() {
        if (array || values.isEmpty())
            throw new IllegalStateException(String.format("Element '%s' holds no single value.", name));
        return values.get(0);
    }

    public boolean getValueAsBool() {
        return (Boolean) value();
    }

    public char getValueAsChar() {
        return (Character) value();
    }

    public float getValueAsFloat32() {
        return ((Number) value()).floatValue();
    }

    public double getValueAsFloat64() {
        return ((Number) value()).doubleValue();
    }

    public int getValueAsInt32() {
        return ((Number) value()).intValue();
    }

    public long getValueAsInt64() {
        return ((Number) value()).longValue();
    }

    public String getValueAsString() {
        return value().toString();
    }

    public Datetime getValueAsDate() {
        return (Datetime) value();
    }

    public Datetime getValueAsTime() {
        return (Datetime) value();
    }

    public Datetime getValueAsDatetime() {
        return (Datetime) value();
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        print(stringBuilder, "");
        return stringBuilder.toString();
    }

    private void print(StringBuilder out, String indent) {
        if (isComplexType()) {
            out.append(indent).append(name).append(" = {\n");
            for (Element element : elements) element.print(out, indent + "    ");
            out.append(indent).append("}\n");
        } else if (array) {
            out.append(indent).append(name).append("[] = {\n");
            for (Object value : values) {
                if (value instanceof Element) ((Element) value).print(out, indent + "    ");
                else out.append(indent).append("    ").append(value).append('\n');
            }
            out.append(indent).append("}\n");
        } else {
            out.append(indent).append(name).append(" = ").append(values.isEmpty() ? "null" : values.get(0)).append('\n');
        }
    }
}
