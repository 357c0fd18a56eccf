package cern.nxcals.service.client.domain;

import java.util.Map;

import lombok.NonNull;
import lombok.Value;

/**
 * The key values that identify an entity or a partition.
 */
@Value
public class KeyValues {
    /**
     * Lombok's NonNull makes the generated constructor throw NullPointerException on a null map.
     */
    @NonNull Map<String, Object> keyValues;
}
