package cern.nxcals.ds.importer.producer.model;

import java.sql.Timestamp;

import lombok.NonNull;
import lombok.Value;

/**
 * The stamp of the last logged value of a variable.
 */
@Value
public class VariableStamp {
    /**
     * Renaming these fields breaks the named parameters of the stamp update.
     */
    private final long variableId;

    @NonNull
    private final Timestamp stamp;
}
