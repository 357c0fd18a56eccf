package cern.nxcals.common.domain;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.HashMap;
import java.util.Map;

/**
 * A partition of a system, identified by its key values.
 */
@JsonDeserialize(as = PartitionDataImpl.class)
public interface PartitionData {
    long getId();

    Map<String, Object> getKeyValues();

    /**
     * Builds a {@link PartitionData}; Jackson reads partitions through it.
     */
    @JsonPOJOBuilder(withPrefix = "")
    class Builder {
        /**
         * Stays 0 if id(..) is never called.
         */
        private long id;
        private Map<String, Object> keyValues;

        public Builder id(long id) {
            this.id = id;
            return this;
        }

        public Builder keyValues(Map<String, Object> keyValues) {
            // The copy keeps later changes to the caller's map out of the partition. A null map
            // throws NullPointerException.
            this.keyValues = new HashMap<>(keyValues);
            return this;
        }

        public PartitionData build() {
            return new PartitionDataImpl(id, keyValues);
        }
    }
}
