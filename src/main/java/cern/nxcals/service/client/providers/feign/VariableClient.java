/*
 * Declares the Feign client for the variable endpoints. Four GETs on /variables differ only in
 * which query parameters are filled: name, name expression, description expression, or name with a
 * time window. One PUT sends a variable as JSON and returns the server's result. The GETs declare
 * no Accept header, unlike the PUT.
 */
package cern.nxcals.service.client.providers.feign;

import cern.nxcals.common.domain.VariableData;

import feign.Headers;
import feign.Param;
import feign.RequestLine;

import java.util.List;

public interface  VariableClient {

    @RequestLine(value="GET /variables?name={name}")
    VariableData findByVariableName(@Param("name") String variableName);

    @RequestLine(value="GET /variables?nameExpression={nameExpression}")
    List<VariableData> findByNameLike(@Param("nameExpression") String nameExpression);

    @RequestLine(value="GET /variables?descriptionExpression={descriptionExpression}")
    List<VariableData> findByDescriptionLike(@Param("descriptionExpression") String descriptionExpression);

    /**
     * Uses the same name parameter as the plain name lookup; the added startTime and endTime query
     * parameters are what set the two requests apart.
     */
    @RequestLine(value="GET /variables?name={name}&startTime={startTime}&endTime={endTime}")
    VariableData findByVariableNameAndTimeWindow(@Param("name") String variableName, @Param("startTime") long startTime,
            @Param("endTime") long endTime);

    /**
     * The unannotated variable is the JSON request body.
     */
    @RequestLine(value="PUT /variables/registerOrUpdateVariableFor")
    @Headers({"Accept: application/json", "Content-Type: application/json"})
    VariableData registerOrUpdateVariableFor(VariableData variableData);

}
