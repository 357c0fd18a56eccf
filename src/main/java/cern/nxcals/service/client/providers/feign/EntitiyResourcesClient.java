/*
 * Declares the Feign client for the resources endpoint. A POST carries key values as the JSON
 * body, with system id and time window in the query. A GET carries the entity id and time window
 * only in the query.
 */
package cern.nxcals.service.client.providers.feign;

import cern.nxcals.common.domain.EntityResources;

import feign.Headers;
import feign.Param;
import feign.RequestLine;

import java.util.Map;
import java.util.Set;

public interface EntitiyResourcesClient {

    @RequestLine(value = "POST /resources?systemId={systemId}&startTime={startTime}&endTime={endTime}")
    @Headers("Content-Type: application/json")
    Set<EntityResources> findBySystemIdKeyValuesAndTimeWindow( @Param("systemId") long systemId, Map<String, Object> keyValues,
            @Param("startTime") long startTime, @Param("endTime") long endTime);

    /**
     * No body and no Content-Type header here; all three values travel as query parameters.
     */
    @RequestLine(value =
            "GET /resources?entityId={entityId}&startTime={startTime}&endTime={endTime}")
    Set<EntityResources> findByEntityIdAndTimeWindow(@Param("entityId") long entityId, @Param("startTime") long startTime,
            @Param("endTime") long endTime);



}
