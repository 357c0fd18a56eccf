/*
 * ServiceClientFactory builds this package-private provider around a Feign client. Both lookups
 * return the client's set unchanged, so the Feign interface alone decides the HTTP paths and how
 * the arguments travel.
 */
package cern.nxcals.service.client.providers;

import cern.nxcals.common.domain.EntityResources;
import cern.nxcals.service.client.api.EntitiesResourcesService;
import cern.nxcals.service.client.providers.feign.EntitiyResourcesClient;

import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;

/**
 * Each call makes one HTTP request through the Feign client, with nothing cached.
 */
@AllArgsConstructor
class EntitiesResourcesProvider implements EntitiesResourcesService {
    private final EntitiyResourcesClient resourcesClient;

    @Override
    public Set<EntityResources> findBySystemIdKeyValuesAndTimeWindow(long systemId, Map<String, Object> keyValues,
            long startTime, long endTime) {
        // The key values and both window bounds pass through as given, in the caller's order.
        return resourcesClient.findBySystemIdKeyValuesAndTimeWindow(systemId, keyValues, startTime, endTime);
    }

    @Override
    public Set<EntityResources> findByEntityIdAndTimeWindow(long entityId, long startTime, long endTime) {
        return resourcesClient.findByEntityIdAndTimeWindow(entityId, startTime, endTime);
    }
}
