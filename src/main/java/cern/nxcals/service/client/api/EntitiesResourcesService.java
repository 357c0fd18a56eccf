/*
 * Declares lookups of entity resources within a time window, found either by system id plus a map
 * of key values or by a single entity id.
 */
package cern.nxcals.service.client.api;

import cern.nxcals.common.domain.EntityResources;

import java.util.Map;
import java.util.Set;

public interface EntitiesResourcesService {

    Set<EntityResources> findBySystemIdKeyValuesAndTimeWindow(long systemId, Map<String, Object> keyValues, long startTime,
            long endTime);

    Set<EntityResources> findByEntityIdAndTimeWindow(long entityId, long startTime, long endTime);
    

}
