/*
 * Extends the public entity service with internal operations: lookup by id, by a list of ids or by
 * id and time window, batch update, extending an entity's first history data, and two
 * find-or-create variants. One variant takes system, entity and partition ids with a schema and
 * start, and the other takes key values and entity key values with a schema and record version.
 */
package cern.nxcals.service.client.api.internal;

import cern.nxcals.common.domain.EntityData;
import cern.nxcals.service.client.api.EntityService;
import cern.nxcals.service.client.domain.KeyValues;

import java.util.List;

public interface InternalEntityService extends EntityService {

    EntityData findOrCreateEntityFor(long systemId, Long entityId, Long partitionId, String schema, Long from);

    EntityData findOrCreateEntityFor(long systemId, KeyValues keyValues, KeyValues entityKeyValues,
            String schema, long recordVersion);

    EntityData extendEntityFirstHistoryDataFor(long entityId, String schema, long from);

    EntityData findByEntityIdAndTimeWindow(long entityId, long startTime, long endTime);

    List<EntityData> updateEntities(List<EntityData> entities);

    EntityData findById(long entityId);

    List<EntityData> findAllByIdIn(List<Long> entityIds);


}
