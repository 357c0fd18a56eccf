/*
 * Immutable variable value made of a name, description, creation time and its configurations.
 * Jackson builds it through the annotated constructor, which stores the given set as is.
 */
package cern.nxcals.common.domain;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonManagedReference;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.SortedSet;

import lombok.Value;

@Value
class VariableDataImpl implements VariableData {

    String variableName;
    String description;
    Long creationTimeUtc;

    /**
     * Jackson writes this set as the forward side of a managed reference; a matching back
     * reference on the element type, if declared, is skipped when writing and refilled when
     * reading.
     */
    @JsonManagedReference
    SortedSet<VariableConfigData> variableConfigData;

    @JsonCreator
    VariableDataImpl(@JsonProperty("variableName") String variableName, @JsonProperty("description") String description,
            @JsonProperty("creationTimeUtc") Long creationTimeUtc,
            @JsonProperty("variableConfigData") SortedSet<VariableConfigData> variableConfigData) {
        this.variableName = variableName;
        this.description = description;
        this.creationTimeUtc = creationTimeUtc;
        this.variableConfigData = variableConfigData;
    }
}
