/*
 * Stand-in for the market-data vendor's Java API (see the README): a name of an element or message
 * type. Name.getName interns, so names from it can be compared with ==.
 */
package com.bloomberglp.blpapi;

import java.util.concurrent.ConcurrentHashMap;

public class Name {
    private static final ConcurrentHashMap<String, Name> names = new ConcurrentHashMap<>();

    private final String name;

    public Name(String name) {
        this.name = name;
    }

    public static Name getName(String name) {
        return names.computeIfAbsent(name, Name::new);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Name && ((Name) o).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
