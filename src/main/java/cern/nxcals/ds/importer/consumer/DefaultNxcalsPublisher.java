package cern.nxcals.ds.importer.consumer;

import cern.cmw.datax.ImmutableData;
import cern.nxcals.client.IllegalRecordRuntimeException;
import cern.nxcals.client.Publisher;
import cern.nxcals.ds.importer.common.NxcalsPublisher;
import cern.nxcals.ds.importer.common.Utils;
import cern.nxcals.ds.importer.common.model.BatchData;
import cern.nxcals.ds.importer.common.model.BatchPublicationResult;
import cern.nxcals.ds.importer.common.model.BatchRecord;

import com.google.common.annotations.VisibleForTesting;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * Default NXCALS publisher implementation using a {@link Channel} to put the data.
 * <p>
 */
@Component
public class DefaultNxcalsPublisher implements NxcalsPublisher<BatchData> {

    private static final Logger log = LoggerFactory.getLogger(DefaultNxcalsPublisher.class);

    private final Channel<BatchData, BatchRecord> channel;
    /**
     * Keyed by batch id, so only one batch per id can be in flight at a time; entries live until
     * the batch completes or fails.
     */
    private final Map<Serializable, CompletableFuture<BatchPublicationResult>> batchTasks = new ConcurrentHashMap<>();
    /**
     * Counts records of each batch not yet confirmed by NXCALS; reaching zero completes the
     * matching future in batchTasks.
     */
    private final Map<Serializable, AtomicInteger> batchRecordsToProcess = new ConcurrentHashMap<>();
    /**
     * A single thread drains the channel, so readAndPublish calls never overlap.
     */
    private final ScheduledExecutorService channelReader = Executors
            .newScheduledThreadPool(1, Utils.createThreadFactory("channelReader-%d"));

    private final Publisher<ImmutableData> nxcalsPublisher;
    private final Supplier<Integer> drainSizeSupplier;
    private final Executor nxcalsExecutor;
    private final Executor ingestionHandler;
    private final PublisherStatsCollector statsCollector;

    /**
     * Create the default NXCALS publisher.
     *
     * @param channel the channel to use to queue the data before putting in NXCALS
     * @param nxcalsPublisher the NXCALS publisher
     * @param drainSizeSupplier the drain supplier to determine how many records to drain from the channel
     * @param nxcalsExecutor the executor to route the calls to NXCALS
     * @param ingestionHandler the executor to be used to manage the future which are results of the publications to NXCALS
     * @param statsCollector stats collector instance to store measurements
     */
    public DefaultNxcalsPublisher(Channel<BatchData, BatchRecord> channel, Publisher<ImmutableData> nxcalsPublisher,
                                  @Qualifier(value = "nxcalsExecutorQueueRemainingSizeSupplier") Supplier<Integer> drainSizeSupplier,
                                  @Qualifier(value = "nxcalsExecutor") Executor nxcalsExecutor,
                                  @Qualifier(value = "nxcalsHandler") Executor ingestionHandler,
                                  PublisherStatsCollector statsCollector) {
        this.nxcalsPublisher = Objects.requireNonNull(nxcalsPublisher);
        this.channel = Objects.requireNonNull(channel);
        this.drainSizeSupplier = drainSizeSupplier;
        this.nxcalsExecutor = nxcalsExecutor;
        this.ingestionHandler = ingestionHandler;
        this.statsCollector = statsCollector;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CompletableFuture<BatchPublicationResult> send(BatchData batch) throws InterruptedException {
        Objects.requireNonNull(batch);

        CompletableFuture<BatchPublicationResult> task = new CompletableFuture<>();
        Serializable batchId = batch.getId();

        // Check if batch has no records to process
        if (CollectionUtils.isEmpty(batch.getData())) {
            log.info("No data found to be sent inside the batch: {}", batchId);
            task.complete(new BatchPublicationResult(batchId, null));
            return task;
        }

        // Add the task to the tasks map
        CompletableFuture<BatchPublicationResult> existingTask = batchTasks.putIfAbsent(batchId, task);
        // A duplicate id is refused rather than merged, since the counter and future are shared
        // per id.
        if (existingTask != null) {
            throw new IllegalStateException(
                    "Cannot process batch as there's already an unprocessed batch with the same id: " + batchId);
        }

        statsCollector.batch();

        // Add the number of records to process
        batchRecordsToProcess.put(batchId, new AtomicInteger(batch.getData().size()));

        // Write the data on the channel (blocking operation in case of full channel)
        channel.put(batch);
        return task;
    }

    /**
     * Start the collection of data from the channel and trigger the transfer to NXCALS.
     */
    @PostConstruct
    public void start() {
        // Any exception is caught, because an uncaught one would cancel all later runs of a
        // fixed-rate task.
        channelReader.scheduleAtFixedRate(() -> {
            try {
                // Call the data reader
                readAndPublish();
            } catch (Exception e) {
                log.error("This must not happen! Exception while reading from the channel", e);
            }
        }, 0L, 1, TimeUnit.SECONDS);
    }

    /**
     * Shutdown the thread used to read and publish to NXCALS.
     */
    @PreDestroy
    public void shutdown() {
        channelReader.shutdown();
    }

    /**
     * This methods uses the drained size to read at which rate to ingest the data (for rate control) and publishes
     * asynchronously to NXCALS all the records read.
     */
    @VisibleForTesting
    void readAndPublish() {
        List<BatchRecord> toTransfer = new LinkedList<>();
        // The drain is capped by the free space of the NXCALS executor queue, e.g. 100000 capacity
        // with 99000 queued tasks drains at most 1000 records, so submissions should not be
        // rejected.
        Integer drainSize = drainSizeSupplier.get();
        int toTransferSize = channel.drainTo(toTransfer, drainSize);
        log.debug("Publishing {} records to nxcals", toTransferSize);
        for (BatchRecord record : toTransfer) {
            // Publish each record to NXCALS
            publishToNxcals(record);
        }
    }

    /**
     * Publish asynchronously the record to NXCALS.
     *
     * @param record the record to push to NXCALS
     */
    private void publishToNxcals(BatchRecord record) {
        statsCollector.sendRecord();
        try {
            // We need to capture the error first as it might occur at a higher level and we never get the result
            //future as the exception is thrown!
            nxcalsPublisher.publishAsync(record.getData(), nxcalsExecutor).whenCompleteAsync((result, error) -> {
                if (error != null) {
                    log.warn("Got exception while publishing to NXCALS {}", error);
                    handleException(record, error);
                } else {
                    log.trace("Record {} sucessfully sent to NXCALS", record);
                    markRecordAsSent(record);
                }
            }, ingestionHandler);
            //hanging here would mean a lot of problems so we need only to catch proper rejection from the NXCALS
            //publisher worker and in such case just retry
        } catch (RejectedExecutionException e) {
            log.error("Request has been rejected, retrying (this must not happen as long as the "
                    + "drain size supplier is properly implemented!)", e);
            // Requeued on the handler pool because put may block while the channel is full, which
            // would stall the reader thread that frees it.
            ingestionHandler.execute(() -> republish(record));
        }
    }

    /**
     * Republish the record to NXCALS. Note that this operation can block in case the input queue is full, since the
     * producer is now this class itself.
     *
     * @param record the record to be reintroduced inside the channel
     */
    private void republish(BatchRecord record) {
        statsCollector.retryRecord();
        try {
            // Resubmit task to channel
            channel.put(new BatchData(record.getBatchId(), Collections.singletonList(record.getData())));
        } catch (InterruptedException e) {
            log.error("Interrupted while republishing to NXCALS", e);
            Thread.currentThread().interrupt();
            // Called from handler threads, so this ends that task; the record is then lost and its
            // batch future never completes.
            throw new IllegalThreadStateException(e.getMessage());
        }
    }

    /**
     * Mark a record as sent. If all the records from the batch are sent will trigger the publication future.
     *
     * @param record the sent record
     */
    private void markRecordAsSent(BatchRecord record) {
        statsCollector.sentRecord();
        Serializable batchId = record.getBatchId();
        AtomicInteger counter = batchRecordsToProcess.get(batchId);
        // Use the decrement to mark as sent
        if (counter != null && counter.decrementAndGet() == 0) {
            // Batch fully processed
            log.debug("Batch {} fully processed", batchId);
            //remove references to the left objects to help GC
            batchRecordsToProcess.remove(batchId);
            CompletableFuture<BatchPublicationResult> task = batchTasks.remove(batchId);
            // Complete the task
            task.complete(new BatchPublicationResult(batchId, null));
        }
    }

    /**
     * Handle a publication error: the record is republished if possible, otherwise the corresponding future is
     * completed with a result carrying the error.
     *
     * @param record the source record being processed
     * @param e the error provided by the NXCALS result
     */
    private void handleException(BatchRecord record, Throwable e) {
        Serializable batchId = record.getBatchId();
        if (canRePublishFor(e)) {
            log.debug("Republishing data to NXCALS for batch {} due to {}", batchId, e);
            republish(record);
        } else {
            log.error("Cannot republish data to NXCALS for batch {} due to ", batchId, e);
            // After a failure the counter is removed, so confirmations still in flight for other
            // records of this batch find no counter.
            batchRecordsToProcess.remove(batchId);
            CompletableFuture<BatchPublicationResult> task = batchTasks.remove(batchId);
            // Complete with the error
            if (task != null) {
                task.complete(new BatchPublicationResult(batchId, e));
            }
        }
    }

    /**
     * Check if it makes sense to republish for the current type of exception thrown.
     * @param e exception thrown from the publish thread
     * @return true if we can handle this exception by republishing, false otherwise
     */
    private boolean canRePublishFor(Throwable e) {
        // The whole cause chain is checked, since the error from the future may wrap the real one.
        for (Throwable tmp = e; tmp != null; tmp = tmp.getCause()) {
            // These errors come from the data or from the publisher state, so a retry would fail
            // again; any other error is retried with no limit.
            if (tmp instanceof IllegalRecordRuntimeException || tmp instanceof IllegalStateException || tmp instanceof IllegalArgumentException) {
                return false;
            }
        }

        return true;
    }
}
