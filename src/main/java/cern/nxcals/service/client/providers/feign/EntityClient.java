/*
 * Declares the Feign client for the entity endpoints, where each method maps to one HTTP request
 * whose path and query are filled from @Param values. Lookups by key values use POST so the map
 * can travel as a JSON body, while lookups by id or expression use GET. Find-or-create, history
 * extension and batch update use PUT. The two findOrCreateEntityFor overloads share the PUT
 * /entities path and differ in their query parameters and body.
 */
package cern.nxcals.service.client.providers.feign;

import cern.nxcals.common.domain.EntityData;
import cern.nxcals.common.domain.FindOrCreateEntityRequest;

import feign.Body;
import feign.Headers;
import feign.Param;
import feign.RequestLine;

import java.util.List;
import java.util.Map;

public interface EntityClient {

    /**
     * The unannotated map becomes the JSON request body; Feign allows only one such body parameter
     * per method.
     */
    @RequestLine(value="POST /entities?systemId={systemId}")
    @Headers({"Accept: application/json", "Content-Type: application/json"})
    EntityData findBySystemIdAndKeyValues(@Param("systemId") long systemId, Map<String, Object> keyValues);

    /**
     * Same path and body as the lookup above; the added start and end times are what set the two
     * requests apart.
     */
    @RequestLine(value="POST /entities?systemId={systemId}&startTime={startTime}&endTime={endTime}")
    @Headers({"Accept: application/json", "Content-Type: application/json"})
    EntityData findBySystemIdKeyValuesAndTimeWindow(@Param("systemId") long systemId, Map<String, Object> keyValues,
            @Param("startTime") long startTime, @Param("endTime") long endTime);

    @RequestLine(value="GET /entities?keyValuesExpression={keyValuesExpression}")
    @Headers({"Accept: application/json"})
    List<EntityData> findByKeyValuesLike(@Param("keyValuesExpression") String keyValuesExpression);

    /**
     * Sends the request object as the JSON body, with system id and record timestamp as query
     * parameters.
     */
    @RequestLine(value="PUT /entities?systemId={systemId}&recordTimestamp={recordTimestamp}")
    @Headers({"Accept: application/json", "Content-Type: application/json"})
    EntityData findOrCreateEntityFor(@Param("systemId") long systemId, @Param("recordTimestamp") long recordTimestamp, FindOrCreateEntityRequest request);

    @RequestLine(value = "PUT /entities/extendFirstHistoryData?entityId={entityId}&from={from}")
    @Headers({"Accept: application/json"})
    @Body("{schema}")
    EntityData extendEntityFirstHistoryDataFor(@Param("entityId")long entityId, @Param("from")long from, @Param("schema")String schema);

    /**
     * The Java parameter named from is bound to the recordTimestamp query parameter, and the
     * schema again becomes the raw body.
     */
    @RequestLine(value = "PUT /entities?systemId={systemId}&entityId={entityId}&partitionId={partitionId}&recordTimestamp={recordTimestamp}")
    @Headers({"Accept: application/json"})
    @Body("{schema}")
    EntityData findOrCreateEntityFor(@Param("systemId") long systemId, @Param("entityId")long entityId, @Param("partitionId")long partitionId, @Param("recordTimestamp")long from, @Param("schema") String schema);

    @RequestLine(value="GET /entities?entityId={entityId}&startTime={startTime}&endTime={endTime}")
    @Headers({"Accept: application/json"})
    EntityData findByEntityIdAndTimeWindow(@Param("entityId") long entityId, @Param("startTime") long startTime,
            @Param("endTime") long endTime);

    /**
     * The whole list is sent as one JSON body, and the server's list is returned.
     */
    @RequestLine(value="PUT /entities/update")
    @Headers({"Content-Type: application/json", "Accept: application/json"})
    List<EntityData> updateEntities(List<EntityData> entities);

    /**
     * The id fills a path segment here rather than a query parameter.
     */
    @RequestLine(value="GET /entities/{entityId}")
    @Headers({"Accept: application/json"})
    EntityData findById(@Param("entityId") long entityId);

    /**
     * The list of ids is expanded by Feign into the ids query parameter, so the URL length grows
     * with the list.
     */
    @RequestLine(value="GET /entities?ids={entityIds}")
    @Headers({"Accept: application/json"})
    List<EntityData> findAllByIdIn(@Param("entityIds")List<Long> entityIds);
}
