package cern.nxcals.common.domain;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import lombok.Value;

/**
 * An entity of a system: its key values, its partition, its current schema and the stamp
 * (nanoseconds, UTC) its first history starts at.
 */
@Value
public class EntityData {
    long id;
    long systemId;
    Map<String, Object> entityKeyValues;
    PartitionData partitionData;
    SchemaData schemaData;
    /**
     * Boxed, so it is null when the stamp is absent. The primitive id and systemId become 0 when
     * missing from JSON.
     */
    Long firstHistoryStamp;

    @JsonCreator
    public EntityData(@JsonProperty("id") long id, @JsonProperty("systemId") long systemId,
            @JsonProperty("entityKeyValues") Map<String, Object> entityKeyValues,
            @JsonProperty("partitionData") PartitionData partitionData,
            @JsonProperty("schemaData") SchemaData schemaData,
            @JsonProperty("firstHistoryStamp") Long firstHistoryStamp) {
        this.id = id;
        this.systemId = systemId;
        // The map is kept as given, not copied, so later changes by the caller show through.
        this.entityKeyValues = entityKeyValues;
        this.partitionData = partitionData;
        this.schemaData = schemaData;
        this.firstHistoryStamp = firstHistoryStamp;
    }
}
