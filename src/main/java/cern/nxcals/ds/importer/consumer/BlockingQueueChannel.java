package cern.nxcals.ds.importer.consumer;

import cern.cmw.datax.ImmutableData;
import cern.nxcals.ds.importer.common.model.BatchData;
import cern.nxcals.ds.importer.common.model.BatchRecord;

import java.util.Collection;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Implementation of a {@link Channel} using a {@link BlockingQueue}. The queue can be bounded or unbounded.
 *
 */
public class BlockingQueueChannel implements Channel<BatchData, BatchRecord> {

    private final BlockingQueue<BatchRecord> queue;

    /**
     * Create a blocking queue channel using a specific queue.
     *
     * @param queue the backed blocking queue
     */
    public BlockingQueueChannel(BlockingQueue<BatchRecord> queue) {
        // The given queue is used as is, so its capacity decides whether put blocks.
        this.queue = queue;
    }

    /**
     * Create a bounded queue of the given size.
     *
     * @param size the queue size
     */
    public BlockingQueueChannel(int size) {
        this.queue = new ArrayBlockingQueue<>(size);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void put(BatchData batch) throws InterruptedException {
        Objects.requireNonNull(batch);
        for (ImmutableData data : batch.getData()) {
            // Each record of the batch is queued on its own, so a batch larger than the free space
            // blocks part way, leaving its first records already visible to readers.
            queue.put(new BatchRecord(batch.getId(), data));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int drainTo(Collection<? super BatchRecord> c, int maxElements) {
        // Never blocks: returns 0 on an empty queue, and moves at most maxElements records.
        return queue.drainTo(c, maxElements);
    }
}
