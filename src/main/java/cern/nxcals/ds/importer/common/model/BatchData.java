package cern.nxcals.ds.importer.common.model;

import cern.cmw.datax.ImmutableData;

import java.io.Serializable;
import java.util.Collection;

import lombok.NonNull;
import lombok.Value;

/**
 * A batch of records to publish, with the id its publication is known by.
 */
@Value
public class BatchData {
    /**
     * Serves as a map key, so its equals and hashCode matter.
     */
    @NonNull Serializable id;
    @NonNull Collection<ImmutableData> data;
}
