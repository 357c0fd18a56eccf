/*
 * Jackson reads a variable into VariableDataImpl; the configurations come as a SortedSet, so their
 * order is set by their own compareTo and not by insertion.
 */
package cern.nxcals.common.domain;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.SortedSet;

/**
 * A variable and its configurations, newest first.
 */
@JsonDeserialize(as = VariableDataImpl.class)
public interface VariableData {
    String getVariableName();

    String getDescription();

    Long getCreationTimeUtc();

    SortedSet<VariableConfigData> getVariableConfigData();
}
