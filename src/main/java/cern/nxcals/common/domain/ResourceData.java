package cern.nxcals.common.domain;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

import lombok.Value;

/**
 * The places holding the data of an entity.
 */
@Value
public class ResourceData {
    Set<String> hdfsPaths;

    @JsonCreator
    public ResourceData(@JsonProperty("hdfsPaths") Set<String> hdfsPaths) {
        // The set is kept as given, not copied. It is null when absent from the JSON.
        this.hdfsPaths = hdfsPaths;
    }
}
