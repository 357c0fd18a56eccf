/*
 * Immutable schema value pairing an id with schema JSON text; a null schema text makes the
 * constructor throw NullPointerException.
 */
package cern.nxcals.common.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.NonNull;
import lombok.Value;

@Value
class SchemaDataImpl implements SchemaData{
    long id;
    @NonNull String schemaJson;

    SchemaDataImpl(@JsonProperty("id") long id, @JsonProperty("schemaJson") @NonNull String schema) {
        this.id = id;
        this.schemaJson = schema;
    }
}
