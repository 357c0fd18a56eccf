/*
 * Holds the URL paths as string constants; derived paths append a suffix to a base constant, so
 * changing a base such as ENTITIES also changes every path built from it.
 */
package cern.nxcals.common.web;

/**
 * Constant endpoints names available in the system.
 */
public final class Endpoints {

    public static final String ENTITIES = "/entities";
    public static final String ENTITY_EXTEND_FIRST_HISTORY = ENTITIES + "/extendFirstHistoryData";
    public static final String ENTITY_UPDATE = ENTITIES + "/update";
    public static final String COMPACTION = "/compaction";
    public static final String COMPACTION_SHOULD_COMPACT = COMPACTION + "/shouldCompact";
    public static final String RESOURCES = "/resources";
    public static final String PARTITIONS = "/partitions";
    public static final String SCHEMAS = "/schemas";
    /**
     * Resolves to "/schemas/{schemaId}", where the braced segment is a placeholder for the schema
     * id.
     */
    public static final String SCHEMA_WITH_ID = SCHEMAS + "/{schemaId}";
    public static final String SYSTEMS = "/systems";
    public static final String SYSTEM_WITH_ID = SYSTEMS + "/{id}";
    public static final String VARIABLES = "/variables";
    public static final String VARIABLE_REGISTER_OR_UPDATE = VARIABLES + "/registerOrUpdateVariableFor";

    /**
     * The private constructor keeps this constants-only holder from being instantiated.
     */
    private Endpoints() {

    }
}
