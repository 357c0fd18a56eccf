package cern.nxcals.ds.importer.consumer;

import cern.nxcals.ds.importer.common.model.BatchData;
import cern.nxcals.ds.importer.common.model.BatchRecord;

import java.util.Collection;

/**
 * Channel storing record received to be published in NXCALS.
 * <p>
 */
public interface Channel<T extends BatchData, K extends BatchRecord> {
    /**
     * Send a record to the channel. This method blocks while the channel is full.
     *
     * @param batch the batch to insert inside the channel
     * @throws InterruptedException if the thread is interrupted while waiting
     */
    void put(T batch) throws InterruptedException;

    /**
     * Drains the queue into the given collection c. This operation may be more efficient than repeatedly polling this
     * queue. A failure encountered while attempting to add elements to collection c may result in elements being in
     * neither, either or both collections when the associated exception is thrown.
     *
     * @param c the target collection to add the data in the channel
     * @param maxElements the maximum number of elements to transfer
     * @return the number of elements transferred
     */
    int drainTo(Collection<? super K> c, int maxElements);
}
