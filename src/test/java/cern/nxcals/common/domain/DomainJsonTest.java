/*
 * Checks that the domain types read back from JSON through their interface types with Jackson,
 * that variable configs sort newest first, that key-value maps are copied both in and out, and
 * that the lock wrapper releases its lock when the guarded block throws. roundTrip writes a value
 * to a JSON string and reads it back as the requested type, so each test passes only if Jackson
 * can build a concrete object for that interface.
 */
package cern.nxcals.common.domain;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cern.nxcals.common.concurrent.AutoCloseableLock;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.locks.ReentrantLock;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

class DomainJsonTest {

    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * Uses one ObjectMapper with default settings; equality with the original after the round trip
     * is the check.
     */
    private <T> T roundTrip(T value, Class<T> type) throws Exception {
        return mapper.readValue(mapper.writeValueAsString(value), type);
    }

    @Test
    void valuesReadBackThroughTheirInterfaces() throws Exception {
        SystemData system = new SystemDataImpl(1, "WINCCOA", "{e}", "{p}", "{t}", null);
        SchemaData schema = new SchemaDataImpl(2, "{\"type\":\"record\"}");
        PartitionData partition = new PartitionData.Builder().id(3).keyValues(Map.of("class", "PUMP")).build();
        EntityResources resources = new EntityResourcesImpl(4, "{\"device\":\"P1\"}", system, partition, schema,
                new ResourceData(Set.of("/data/1")));
        // A TreeSet needs the configs to be comparable; these two belong to entity 4, one valid
        // from 100 to 200 and one from 200 with no end.
        VariableData variable = new VariableDataImpl("V1", "pressure", 10L, new TreeSet<>(
                List.of(new VariableConfigDataImpl(4, "value", 100L, 200L), new VariableConfigDataImpl(4, "v", 200L, null))));
        FindOrCreateEntityRequest request = new FindOrCreateEntityRequest.Builder()
                .entityKeyValues(Map.of("device", "P1")).partitionKeyValues(Map.of("class", "PUMP")).schema("{}")
                .build();
        EntityData entity = new EntityData(4, 1, Map.of("device", "P1"), partition, schema, 100L);

        assertThat(roundTrip(system, SystemData.class)).isEqualTo(system);
        assertThat(roundTrip(schema, SchemaData.class)).isEqualTo(schema);
        assertThat(roundTrip(partition, PartitionData.class)).isEqualTo(partition);
        assertThat(roundTrip(resources, EntityResources.class)).isEqualTo(resources);
        assertThat(roundTrip(variable, VariableData.class)).isEqualTo(variable);
        assertThat(roundTrip(request, FindOrCreateEntityRequest.class)).isEqualTo(request);
        assertThat(roundTrip(entity, EntityData.class)).isEqualTo(entity);
        // A schema JSON lacking its schema text fails while the object is built, with
        // NullPointerException as the root cause.
        assertThatThrownBy(() -> mapper.readValue("{\"id\":1}", SchemaData.class))
                .hasRootCauseInstanceOf(NullPointerException.class);
    }

    @Test
    void configsAreOrderedNewestFirstWithANullStartLast() {
        // a has no start and ends at 1000, b covers 1000 to 2000, and c starts at 2000 with no
        // end.
        VariableConfigData open = new VariableConfigDataImpl(1, "a", null, 1000L);
        VariableConfigData older = new VariableConfigDataImpl(1, "b", 1000L, 2000L);
        VariableConfigData newer = new VariableConfigDataImpl(1, "c", 2000L, null);

        // Configs sort by start time, latest first, with a null start placed last: c at 2000, b at
        // 1000, then a.
        assertThat(new TreeSet<>(List.of(older, open, newer))).containsExactly(newer, older, open);
    }

    @Test
    void keyValuesAreHandedOutAsCopies() {
        // A mutable map, so that changing it later would show in any object that kept this same
        // instance.
        Map<String, Object> keyValues = new HashMap<>(Map.of("class", "PUMP"));
        PartitionData partition = new PartitionData.Builder().id(3).keyValues(keyValues).build();
        FindOrCreateEntityRequest request = new FindOrCreateEntityRequest.Builder().entityKeyValues(keyValues)
                .partitionKeyValues(keyValues).schema("{}").build();
        // Changing the source map and every map a getter returns leaves the stored values alone,
        // which shows the builders copy in and the getters copy out.
        keyValues.put("added", 1);
        partition.getKeyValues().put("added", 1);
        request.getEntityKeyValues().put("added", 1);
        request.getPartitionKeyValues().put("added", 1);

        assertThat(partition.getKeyValues()).containsOnlyKeys("class");
        assertThat(request.getEntityKeyValues()).containsOnlyKeys("class");
        assertThat(request.getPartitionKeyValues()).containsOnlyKeys("class");
    }

    @Test
    void lockIsReleasedOnAnException() {
        ReentrantLock lock = new ReentrantLock();

        assertThatThrownBy(() -> {
            // getFor takes the lock at once and close releases it, so leaving the block by
            // throwing still unlocks.
            try (AutoCloseableLock taken = AutoCloseableLock.getFor(lock)) {
                assertThat(lock.isHeldByCurrentThread()).isTrue();
                throw new IllegalStateException("failed");
            }
        }).hasMessage("failed");
        // isLocked looks at every thread, not only this one, so this shows the lock was fully
        // released.
        assertThat(lock.isLocked()).isFalse();
    }
}
