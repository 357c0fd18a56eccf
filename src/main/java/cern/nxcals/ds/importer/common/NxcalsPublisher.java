package cern.nxcals.ds.importer.common;

import cern.nxcals.ds.importer.common.model.BatchData;
import cern.nxcals.ds.importer.common.model.BatchPublicationResult;

import java.util.concurrent.CompletableFuture;

/**
 * Publishes data to NXCALS
 *
 * @param <T> Type of published batches
 */
public interface NxcalsPublisher<T extends BatchData> {
    /**
     * Sends the published batch of data to Nxcals
     * @param batchData Batch of data
     * @return A future object to know when the data have been sent
     */
    CompletableFuture<BatchPublicationResult> send(T batchData) throws InterruptedException;
}
