package cern.nxcals.ds.importer.common.model;

import cern.cmw.datax.ImmutableData;

import java.io.Serializable;

import lombok.NonNull;
import lombok.Value;

/**
 * One record of a batch, with the id of its batch.
 */
@Value
public class BatchRecord {
    /**
     * The same id as its BatchData, so confirmations reach that batch's counter.
     */
    @NonNull Serializable batchId;
    @NonNull ImmutableData data;
}
