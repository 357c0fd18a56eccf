package cern.nxcals.ds.importer.common.model;

import java.io.Serializable;

import lombok.Value;

/**
 * The outcome of a batch's publication: the cause it failed with, null on success.
 */
@Value
public class BatchPublicationResult {
    Serializable batchId;
    /**
     * A null cause is the only sign of success; there is no flag.
     */
    Throwable cause;
}
