/*
 * Exercises the clients that ServiceClientFactory builds for the variable, entity,
 * entity-resources and compaction services. Each client is pointed at the URL of a
 * MetadataServiceStandIn that is started before each test and stopped after it, so every test
 * starts with no stored variables or entities. The tests check registration, lookups by name,
 * pattern, id and time window, entity creation and updates, resources for a time window, and the
 * compaction decision.
 */
package cern.nxcals.service.client.providers;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cern.nxcals.common.domain.EntityData;
import cern.nxcals.common.domain.EntityResources;
import cern.nxcals.common.domain.VariableConfigData;
import cern.nxcals.common.domain.VariableData;
import cern.nxcals.service.client.api.internal.InternalEntityService;
import cern.nxcals.service.client.api.internal.InternalVariableService;
import cern.nxcals.service.client.domain.KeyValues;
import cern.nxcals.service.stub.MetadataServiceStandIn;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.ObjectMapper;

class ServiceClientFactoryTest {

    private MetadataServiceStandIn service;

    @BeforeEach
    void start() throws Exception {
        service = MetadataServiceStandIn.start(0);
    }

    @AfterEach
    void stop() {
        service.stop();
    }

    /**
     * Builds the variable from JSON with Jackson. It has two configurations: entity 7 valid from
     * 100 to 200, and entity 8 from 200 with no end.
     */
    private static VariableData variable(String name, String description) throws Exception {
        return new ObjectMapper().readValue("{\"variableName\":\"" + name + "\",\"description\":\"" + description
                + "\",\"variableConfigData\":[{\"entityId\":7,\"fieldName\":\"value\",\"validFromStamp\":100,"
                + "\"validToStamp\":200},{\"entityId\":8,\"fieldName\":\"value\",\"validFromStamp\":200}]}",
                VariableData.class);
    }

    @Test
    void variablesAreRegisteredAndFound() throws Exception {
        // The value returned by registration is what later lookups are compared against.
        InternalVariableService variables = ServiceClientFactory.createVariableService(service.getUrl());
        VariableData pressure = variables.registerOrUpdateVariableFor(variable("PUMP.PRESSURE", "pump pressure"));
        variables.registerOrUpdateVariableFor(variable("VALVE.STATE", "valve state"));

        assertThat(variables.findByVariableName("PUMP.PRESSURE")).isEqualTo(pressure);
        // An unknown name returns null, while a null name is expected to throw.
        assertThat(variables.findByVariableName("NONE")).isNull();
        // "%.%" is a LIKE pattern, and both names contain a dot.
        assertThat(variables.findByNameLike("%.%")).hasSize(2);
        assertThat(variables.findByDescriptionLike("valve%")).extracting(VariableData::getVariableName)
                .containsExactly("VALVE.STATE");
        // The window from 0 to 150 overlaps only entity 7's configuration (100 to 200); entity 8's
        // starts at 200.
        assertThat(variables.findByVariableNameAndTimeWindow("PUMP.PRESSURE", 0, 150).getVariableConfigData())
                .extracting(VariableConfigData::getEntityId).containsExactly(7L);
        assertThatThrownBy(() -> variables.findByVariableName(null)).isInstanceOf(NullPointerException.class);
    }

    @Test
    void entitiesAreFoundOrCreatedAndFoundBack() {
        InternalEntityService entities = ServiceClientFactory.createEntityService(service.getUrl());
        Map<String, Object> keyValues = Map.of("device", "PUMP_1");
        // Creates an entity in system 1 with partition keys class=PUMP, entity keys device=PUMP_1
        // and schema-1, at time 1000.
        EntityData entity = entities.findOrCreateEntityFor(1L, new KeyValues(Map.of("class", "PUMP")),
                new KeyValues(keyValues), "schema-1", 1000L);

        assertThat(entity.getEntityKeyValues()).isEqualTo(keyValues);
        assertThat(entity.getPartitionData().getKeyValues()).containsEntry("class", "PUMP");
        assertThat(entity.getSchemaData().getSchemaJson()).isEqualTo("schema-1");
        // The same keys and schema at a later time return the existing entity rather than a new
        // one.
        assertThat(entities.findOrCreateEntityFor(1L, new KeyValues(Map.of("class", "PUMP")),
                new KeyValues(keyValues), "schema-1", 2000L)).isEqualTo(entity);
        assertThat(entities.findById(entity.getId())).isEqualTo(entity);
        assertThat(entities.findAllByIdIn(List.of(entity.getId()))).containsExactly(entity);
        assertThat(entities.findBySystemIdAndKeyValues(1L, keyValues)).isEqualTo(entity);
        // The same key values under system 2 match nothing.
        assertThat(entities.findBySystemIdAndKeyValues(2L, keyValues)).isNull();
        assertThat(entities.findByKeyValuesLike("%PUMP_%")).containsExactly(entity);
        // The entity's history starts at 1000, so a window ending at 500 finds nothing, while one
        // ending at 1500 finds it.
        assertThat(entities.findByEntityIdAndTimeWindow(entity.getId(), 0, 500)).isNull();
        assertThat(entities.findBySystemIdKeyValuesAndTimeWindow(1L, keyValues, 0, 1500)).isEqualTo(entity);

        // Moves the entity's first history stamp back from 1000 to 400.
        EntityData extended = entities.extendEntityFirstHistoryDataFor(entity.getId(), "schema-1", 400L);
        assertThat(extended.getFirstHistoryStamp()).isEqualTo(400L);
        // This overload selects the entity and partition by id, and a new schema at 3000 becomes
        // the entity's schema.
        assertThat(entities.findOrCreateEntityFor(1L, entity.getId(), entity.getPartitionData().getId(), "schema-2",
                3000L).getSchemaData().getSchemaJson()).isEqualTo("schema-2");
        // Only the id and the new key values are set; the update is expected to return the entity
        // with device=PUMP_2.
        EntityData renamed = new EntityData(entity.getId(), 1L, Map.of("device", "PUMP_2"), null, null, null);
        assertThat(entities.updateEntities(List.of(renamed))).extracting(EntityData::getEntityKeyValues)
                .containsExactly(Map.of("device", "PUMP_2"));
    }

    @Test
    void resourcesAndCompaction(@TempDir Path dir) throws Exception {
        EntityData entity = ServiceClientFactory.createEntityService(service.getUrl()).findOrCreateEntityFor(1L,
                new KeyValues(Map.of("class", "PUMP")), new KeyValues(Map.of("device", "P")), "schema", 1000L);

        // The window from 1000 to 2000 covers the entity's first stamp, giving one resource entry
        // with the entity's id, its schema and at least one path.
        Set<EntityResources> resources = ServiceClientFactory.createEntitiesResourcesService(service.getUrl())
                .findByEntityIdAndTimeWindow(entity.getId(), 1000L, 2000L);
        assertThat(resources).singleElement().satisfies(r -> {
            assertThat(r.getId()).isEqualTo(entity.getId());
            assertThat(r.getSchemaData()).isEqualTo(entity.getSchemaData());
            assertThat(r.getResourcesData().getHdfsPaths()).isNotEmpty();
        });
        // A window ending at 999 lies before the entity's first stamp of 1000, so no resources are
        // returned.
        assertThat(ServiceClientFactory.createEntitiesResourcesService(service.getUrl())
                .findBySystemIdKeyValuesAndTimeWindow(1L, Map.of("device", "P"), 0, 999L)).isEmpty();

        // With one file in the directory the service says no compaction is needed; after a second
        // file is added it says yes.
        Files.writeString(dir.resolve("part-0"), "a");
        assertThat(ServiceClientFactory.createCompactionService(service.getUrl()).shouldCompact(dir.toString()))
                .isFalse();
        Files.writeString(dir.resolve("part-1"), "b");
        assertThat(ServiceClientFactory.createCompactionService(service.getUrl()).shouldCompact(dir.toString()))
                .isTrue();
    }
}
