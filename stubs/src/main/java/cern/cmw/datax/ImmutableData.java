/*
 * Stand-in for the record type of the logging service's client library, which can't be had here: a
 * record of named values.
 */
package cern.cmw.datax;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A record of named values, in the order they were added.
 */
public final class ImmutableData {

    private final Map<String, Object> entries;

    ImmutableData(Map<String, Object> entries) {
        this.entries = Collections.unmodifiableMap(new LinkedHashMap<>(entries));
    }

    public static DataBuilder builder() {
        return new DataBuilder();
    }

    /**
     * @return the value of that name, null if there is none
     */
    public Object get(String name) {
        return entries.get(name);
    }

    public int getEntryCount() {
        return entries.size();
    }

    @Override
    public String toString() {
        return entries.toString();
    }
}
