/*
 * Declares variable lookups by exact name, with or without a time window, lookups by name or
 * description expression, and a call that registers or updates a variable.
 */
package cern.nxcals.service.client.api;

import cern.nxcals.common.domain.VariableData;

import java.util.List;

public interface VariableService {

    VariableData findByVariableName(String variableName);

    VariableData findByVariableNameAndTimeWindow(String variableName, long startTime, long endTime);

    List<VariableData> findByNameLike(String nameExpression);

    List<VariableData> findByDescriptionLike(String descriptionExpression);

    VariableData registerOrUpdateVariableFor(VariableData variableData);
    
}
