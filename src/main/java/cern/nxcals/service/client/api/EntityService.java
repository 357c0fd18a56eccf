/*
 * Declares entity lookups: one entity by system id and key values, optionally limited to a time
 * window, or a list of entities matched by a key-values expression.
 */
package cern.nxcals.service.client.api;

import cern.nxcals.common.domain.EntityData;

import java.util.List;
import java.util.Map;

public interface EntityService {

    EntityData findBySystemIdAndKeyValues(long systemId, Map<String, Object> keyValues);

    EntityData findBySystemIdKeyValuesAndTimeWindow(long systemId, Map<String, Object> keyValues, long startTime, long endTime);

    List<EntityData> findByKeyValuesLike(String keyValuesExpression);

}
