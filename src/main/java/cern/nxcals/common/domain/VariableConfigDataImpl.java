/*
 * Immutable configuration tying an entity field to a validity window given by nanosecond stamps,
 * either of which may be null. Its natural order sorts configs by start stamp, newest first.
 */
package cern.nxcals.common.domain;

import cern.nxcals.common.utils.TimeUtils;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.Comparator;

import lombok.Value;

@Value
class VariableConfigDataImpl implements VariableConfigData {
    long entityId;
    String fieldName;
    Long validFromStamp;
    Long validToStamp;

    @JsonCreator
    VariableConfigDataImpl(@JsonProperty("entityId") long entityId, @JsonProperty("fieldName") String fieldName,
            @JsonProperty("validFromStamp") Long validFromStamp, @JsonProperty("validToStamp") Long validToStamp) {
        this.entityId = entityId;
        this.fieldName = fieldName;
        this.validFromStamp = validFromStamp;
        this.validToStamp = validToStamp;
    }

    /**
     * A null start counts as the epoch, so it sorts after any config whose start converts to a
     * later instant. Only the start is compared, so two configs with equal starts compare as equal
     * and a sorted set keeps just one of them.
     */
    @Override
    public int compareTo(VariableConfigData o) {
        return Comparator.<Instant>reverseOrder()
                .compare(validFromStamp == null ? Instant.EPOCH : TimeUtils.getInstantFromNanos(validFromStamp),
                        o.getValidFromStamp() == null ? Instant.EPOCH : TimeUtils.getInstantFromNanos(o.getValidFromStamp()));
    }
}
