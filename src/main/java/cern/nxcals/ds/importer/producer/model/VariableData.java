/*
 * Immutable reading of one variable: id, name, group, numeric value, timestamp and registration
 * status, with Lombok-generated getters, builder, equality and toString.
 */
package cern.nxcals.ds.importer.producer.model;

import java.time.Instant;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;

/**
 * Outside this package, instances come only from the builder; a null name, group, stamp or status
 * throws.
 */
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Builder
@EqualsAndHashCode
@ToString
public class VariableData {

    @Getter
    private final long variableId;

    @Getter
    @NonNull
    private final String name;

    @Getter
    @NonNull
    private final String group;

    @Getter
    private final double value;

    @NonNull
    @Getter
    private final Instant stamp;

    @NonNull
    @Getter
    private final VariableStatus status;
}
