package cern.nxcals.common.domain;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks for the entity with these key values, in the partition with these key values, to be found or
 * created with this schema.
 */
@JsonDeserialize(as = FindOrCreateEntityRequestImpl.class)
public interface FindOrCreateEntityRequest {
    Map<String, Object> getEntityKeyValues();

    Map<String, Object> getPartitionKeyValues();

    String getSchema();

    /**
     * Builds a {@link FindOrCreateEntityRequest}; Jackson reads requests through it.
     */
    @JsonPOJOBuilder(withPrefix = "")
    class Builder {
        /**
         * withPrefix "" lets Jackson match JSON property names straight to the builder methods,
         * such as "schema" to schema(..).
         */
        private Map<String, Object> entityKeyValues;
        private Map<String, Object> partitionKeyValues;
        private String schema;

        public Builder entityKeyValues(Map<String, Object> entityKeyValues) {
            // The copy keeps later changes to the caller's map out of the request. A null map
            // throws NullPointerException.
            this.entityKeyValues = new HashMap<>(entityKeyValues);
            return this;
        }

        public Builder partitionKeyValues(Map<String, Object> partitionKeyValues) {
            this.partitionKeyValues = new HashMap<>(partitionKeyValues);
            return this;
        }

        public Builder schema(String schema) {
            this.schema = schema;
            return this;
        }

        public FindOrCreateEntityRequest build() {
            // Fields whose builder method was never called are passed on as null.
            return new FindOrCreateEntityRequestImpl(entityKeyValues, partitionKeyValues, schema);
        }
    }
}
