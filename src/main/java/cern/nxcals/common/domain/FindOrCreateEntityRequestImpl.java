/*
 * Immutable request carrying the entity key values, partition key values and schema text used to
 * find or create an entity. Jackson reads it through the interface's builder, and the not-empty
 * constraints apply only when a bean validator checks it.
 */
package cern.nxcals.common.domain;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.HashMap;
import java.util.Map;

import javax.validation.constraints.NotEmpty;

import lombok.AllArgsConstructor;
import lombok.Value;

@Value
@AllArgsConstructor
@JsonDeserialize(builder = FindOrCreateEntityRequest.Builder.class)
class FindOrCreateEntityRequestImpl implements FindOrCreateEntityRequest {
    
    @NotEmpty
    private Map<String, Object> entityKeyValues;

    @NotEmpty
    private Map<String, Object> partitionKeyValues;

    @NotEmpty
    private String schema;

    /**
     * Returns a fresh copy on each call, so a caller can change the map without touching the
     * request.
     */
    @Override
    public Map<String, Object> getEntityKeyValues() {
        return new HashMap<>(entityKeyValues);
    }

    @Override
    public Map<String, Object> getPartitionKeyValues() {
        return new HashMap<>(partitionKeyValues);
    }
}
