package cern.nxcals.common.domain;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * An entity with its system, partition, schema and the resources holding its data.
 */
@JsonDeserialize(as = EntityResourcesImpl.class)
public interface EntityResources {
    long getId();

    /**
     * Here the key values are a String, unlike the Map in EntityData.
     */
    String getEntityKeyValues();

    SystemData getSystemData();

    PartitionData getPartitionData();

    SchemaData getSchemaData();

    ResourceData getResourcesData();
}
