/*
 * Immutable value holding one entity's id, its key values as a string, and its system, partition,
 * schema and resource data. Jackson builds it through the annotated constructor, matching each
 * JSON property by name; the constructor checks nothing, so any missing object property arrives as
 * null.
 */
package cern.nxcals.common.domain;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Value;

@Value
class EntityResourcesImpl implements EntityResources {
    long id;
    String entityKeyValues;
    SystemData systemData;
    PartitionData partitionData;
    SchemaData schemaData;
    ResourceData resourcesData;

    @JsonCreator
    EntityResourcesImpl(@JsonProperty("id") long id, @JsonProperty("entityKeyValues") String entityKeyValues,
            @JsonProperty("systemData") SystemData systemData, @JsonProperty("partitionData") PartitionData partitionData,
            @JsonProperty("schemaData") SchemaData schemaData, @JsonProperty("resourcesData") ResourceData resourcesData) {
        this.id = id;
        this.entityKeyValues = entityKeyValues;
        this.systemData = systemData;
        this.partitionData = partitionData;
        this.schemaData = schemaData;
        this.resourcesData = resourcesData;
    }
}
