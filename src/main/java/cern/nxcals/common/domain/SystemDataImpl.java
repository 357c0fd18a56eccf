/*
 * Immutable description of a system: its id, name and the definition strings for entity,
 * partition, time and record-version keys. Lombok's null checks make the constructor throw
 * NullPointerException for a null name or for any null definition except the record-version one.
 */
package cern.nxcals.common.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.NonNull;
import lombok.Value;

@Value
class SystemDataImpl implements SystemData {
    long id;
    @NonNull String name;
    @NonNull String entityKeyDefinitions;
    @NonNull String timeKeyDefinitions;
    @NonNull String partitionKeyDefinitions;
    String recordVersionKeyDefinitions; //It can be null

    /**
     * Partition definitions come before time definitions here, unlike the field order; Jackson
     * matches by property name, but direct Java callers must follow this parameter order.
     */
    SystemDataImpl(@JsonProperty("id") long id, @JsonProperty("name") @NonNull String name,
            @JsonProperty("entityKeyDefinitions") @NonNull String entityKeyDefinitions,
            @JsonProperty("partitionKeyDefinitions") @NonNull String partitionKeyDefinitions,
            @JsonProperty("timeKeyDefinitions") @NonNull String timeKeyDefinitions,
            @JsonProperty("recordVersionKeyDefinitions") String recordVersionKeyDefs) {
        this.id = id;
        this.name = name;
        this.entityKeyDefinitions = entityKeyDefinitions;
        this.timeKeyDefinitions = timeKeyDefinitions;
        this.partitionKeyDefinitions = partitionKeyDefinitions;
        this.recordVersionKeyDefinitions = recordVersionKeyDefs;
    }
}
