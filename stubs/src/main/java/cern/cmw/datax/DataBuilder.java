/*
 * Stand-in for the record builder of the logging service's client library, which can't be had here.
 */
package cern.cmw.datax;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds an {@link ImmutableData} from named values; a name added again takes the later value.
 */
public final class DataBuilder {

    private final Map<String, Object> entries = new LinkedHashMap<>();

    DataBuilder() {
    }

    public DataBuilder add(String name, String value) {
        entries.put(name, value);
        return this;
    }

    public DataBuilder add(String name, long value) {
        entries.put(name, value);
        return this;
    }

    public DataBuilder add(String name, double value) {
        entries.put(name, value);
        return this;
    }

    public ImmutableData build() {
        return new ImmutableData(entries);
    }
}
