/*
 * Immutable partition value made of an id and its key values, read by Jackson through the
 * interface's builder; the getter returns a fresh map copy.
 */
package cern.nxcals.common.domain;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.HashMap;
import java.util.Map;

import javax.validation.constraints.NotEmpty;

import lombok.Value;

@Value
@JsonDeserialize(builder = PartitionData.Builder.class)
class PartitionDataImpl implements PartitionData {
    long id;
    @NotEmpty Map<String, Object> keyValues;

    @Override public Map<String, Object> getKeyValues() {
        return new HashMap<>(keyValues);
    }
}
