package cern.nxcals.common.domain;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * A schema of entity records, as JSON text.
 */
@JsonDeserialize(as = SchemaDataImpl.class)
public interface SchemaData {
    /**
     * The id under which the schema is stored; the JSON text is kept unparsed.
     */
    long getId();

    String getSchemaJson();
}
