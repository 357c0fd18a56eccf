package cern.nxcals.common.domain;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * The field of an entity that a variable stands for, from one stamp (nanoseconds, UTC) to another;
 * ordered newest first.
 */
@JsonDeserialize(as = VariableConfigDataImpl.class)
public interface VariableConfigData extends Comparable<VariableConfigData> {
    long getEntityId();

    String getFieldName();

    /**
     * Boxed stamps admit null, unlike the primitive entity id.
     */
    Long getValidFromStamp();

    Long getValidToStamp();
}
