/*
 * ServiceClientFactory builds this package-private provider around one Feign EntityClient, and
 * every method forwards to it and returns the decoded entity data as is. Most calls pass their
 * arguments in the order received. The find-or-create by ids and the history extension reorder
 * them, and the find-or-create by key values first packs them into a request body.
 */
package cern.nxcals.service.client.providers;

import cern.nxcals.common.domain.EntityData;
import cern.nxcals.common.domain.FindOrCreateEntityRequest;
import cern.nxcals.service.client.api.internal.InternalEntityService;
import cern.nxcals.service.client.domain.KeyValues;
import cern.nxcals.service.client.providers.feign.EntityClient;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;

/**
 * Each call makes one HTTP request through the Feign client, with nothing cached.
 */
@AllArgsConstructor
class EntityProvider implements InternalEntityService {
    private final EntityClient entityClient;

    @Override
    public EntityData findBySystemIdAndKeyValues(long systemId, Map<String, Object> keyValues) {
        return entityClient.findBySystemIdAndKeyValues(systemId, keyValues);
    }

    @Override
    public EntityData findBySystemIdKeyValuesAndTimeWindow(long systemId, Map<String, Object> keyValues,
            long startTime, long endTime) {
        return entityClient.findBySystemIdKeyValuesAndTimeWindow(systemId, keyValues, startTime, endTime);
    }

    @Override
    public List<EntityData> findByKeyValuesLike(String keyValuesExpression) {
        return entityClient.findByKeyValuesLike(keyValuesExpression);
    }

    @Override
    public EntityData findOrCreateEntityFor(long systemId, Long entityId, Long partitionId, String schema, Long from) {
        // The client takes the start stamp before the schema, the reverse of this method's
        // parameters; keep the swap if either signature changes.
        return entityClient.findOrCreateEntityFor(systemId, entityId, partitionId, from, schema);
    }

    /**
     * The partition's key values are the first ones, the entity's the second.
     */
    @Override
    public EntityData findOrCreateEntityFor(long systemId, KeyValues keyValues, KeyValues entityKeyValues,
            String schema, long recordVersion) {
        // The builder copies both maps into new HashMaps, so later changes to the caller's maps do
        // not reach the request. KeyValues rejects a null map when it is built, so neither copy
        // starts from null.
        FindOrCreateEntityRequest request = new FindOrCreateEntityRequest.Builder()
                .entityKeyValues(entityKeyValues.getKeyValues()).partitionKeyValues(keyValues.getKeyValues())
                .schema(schema).build();
        // The record version travels beside the request body, not inside it.
        return entityClient.findOrCreateEntityFor(systemId, recordVersion, request);
    }

    @Override
    public EntityData extendEntityFirstHistoryDataFor(long entityId, String schema, long from) {
        // Here too the client wants the stamp before the schema.
        return entityClient.extendEntityFirstHistoryDataFor(entityId, from, schema);
    }

    @Override
    public EntityData findByEntityIdAndTimeWindow(long entityId, long startTime, long endTime) {
        return entityClient.findByEntityIdAndTimeWindow(entityId, startTime, endTime);
    }

    @Override
    public List<EntityData> updateEntities(List<EntityData> entities) {
        return entityClient.updateEntities(entities);
    }

    @Override
    public EntityData findById(long entityId) {
        return entityClient.findById(entityId);
    }

    @Override
    public List<EntityData> findAllByIdIn(List<Long> entityIds) {
        return entityClient.findAllByIdIn(entityIds);
    }
}
