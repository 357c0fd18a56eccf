package cern.nxcals.common.domain;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * A system of the logging service and the definitions of its keys.
 */
@JsonDeserialize(as = SystemDataImpl.class)
public interface SystemData {
    long getId();

    String getName();

    /**
     * Each key definition is kept as a plain string and is not parsed here.
     */
    String getEntityKeyDefinitions();

    String getTimeKeyDefinitions();

    String getPartitionKeyDefinitions();

    String getRecordVersionKeyDefinitions();
}
