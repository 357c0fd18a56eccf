package cern.nxcals.ds.importer.producer;

import cern.nxcals.common.concurrent.AutoCloseableLock;
import cern.nxcals.ds.importer.common.model.BatchDataX;
import cern.nxcals.ds.importer.common.model.BatchPublicationResult;
import cern.nxcals.ds.importer.producer.dao.BatchDAO;
import cern.nxcals.ds.importer.producer.dao.BatchDAO.Batch;
import cern.nxcals.ds.importer.producer.dao.BatchDAO.PublicationTime;
import cern.nxcals.ds.importer.producer.dao.MetadataDAO;
import cern.nxcals.ds.importer.producer.model.Metadata;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.util.concurrent.Striped;

import java.io.Serializable;
import java.time.Clock;
import java.time.Instant;
import java.util.Collection;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class DataProducer {
    private static final Logger log = LoggerFactory.getLogger(DataProducer.class);

    private enum ProcessingState {IDLE, SENDING_DATA, SENDING_DONE}

    private final Map<Metadata, AtomicReference<ProcessingState>> processingMetadata = new ConcurrentHashMap<>();
    private final Map<Serializable, Metadata> metadataByBatchId = new ConcurrentHashMap<>();
    private final Map<Metadata, Set<PublicationTime>> metadataBatches = new ConcurrentHashMap<>();
    private final Map<Metadata, Instant> metadataStamps = new ConcurrentHashMap<>();
    private final Set<Metadata> lockedMetadata = ConcurrentHashMap.newKeySet();
    private final Striped<Lock> metadataLocks = Striped.lazyWeakLock(1000);

    private final Executor processingExecutor;
    private final Executor updateExecutor;
    private final DataProcessor dataProcessor;
    private final MetadataDAO metadataDAO;
    private final BatchDAO batchDAO;
    private final Clock clock;

    @Value("${winccoa.producer.batch.window.seconds:300}")
    private int timeWindowSeconds;

    @Autowired
    public DataProducer(
            @Qualifier("producerExecutor") Executor processingExecutor,
            @Qualifier("stateUpdater") Executor updateExecutor,
            DataProcessor dataProcessor,
            MetadataDAO metadataDAO, BatchDAO batchDAO) {
        this(processingExecutor, updateExecutor, dataProcessor, metadataDAO, batchDAO,
                Clock.systemDefaultZone());
    }

    @VisibleForTesting
    DataProducer(Executor processingExecutor,
            Executor updateExecutor, DataProcessor dataProcessor, MetadataDAO metadataDAO,
            BatchDAO batchDAO,
            Clock clock) {
        this.processingExecutor = Objects.requireNonNull(processingExecutor);
        this.updateExecutor = Objects.requireNonNull(updateExecutor);
        this.dataProcessor = Objects.requireNonNull(dataProcessor);
        this.metadataDAO = Objects.requireNonNull(metadataDAO);
        this.batchDAO = Objects.requireNonNull(batchDAO);
        this.clock = Objects.requireNonNull(clock);
    }

    /**
     * Entry point for one group. Each metadata runs at most one collection at a time, guarded by
     * its state. It moves IDLE -> SENDING_DATA, then SENDING_DONE, and returns to IDLE only once
     * every batch it sent is confirmed.
     */
    public void collectAndProcess(int groupId) {
        Collection<Metadata> metadata = metadataDAO.getMetadata(groupId);

        if (CollectionUtils.isEmpty(metadata)) {
            log.warn("No metadata found for group id: {}", groupId);
            return;
        }
        MetaDataQueryToTimeAligner aligner = new MetaDataQueryToTimeAligner(metadata, timeWindowSeconds);
        for (Metadata md : metadata) {
            if (!processingMetadata.computeIfAbsent(md, k -> new AtomicReference<>(ProcessingState.IDLE))
                    .compareAndSet(ProcessingState.IDLE, ProcessingState.SENDING_DATA)) {
                log.info("Processing of data of {} is currently ongoing", md);
                continue;
            }
            // Reset to IDLE so that a later call can pick this metadata up again once its lock is
            // cleared.
            if (md.getLockedDue() != null) {
                log.warn("Cannot process data of {} as it seems to be locked due to ", md, md.getLockedDue());
                processingMetadata.get(md).set(ProcessingState.IDLE);
                continue;
            }
            // The DAO reports no lock, so an earlier in-memory failure flag must not stop the new
            // loop.
            lockedMetadata.remove(md);

            log.info("Processing data of {} since {}", md, md.getLastCheckedUtcStamp());
            CompletableFuture.supplyAsync(() -> collectAndProcess(md, aligner), processingExecutor)
                    .thenAcceptAsync(state -> {
                        /*The only way to indicate here we finished so we can update state is to use this enum.
                        Otherwise we can be updated after publications futures fail, or succeed but DB was not updated yet and
                        right logic to handle remain publications that are ongoing.*/
                        processingMetadata.get(md).set(state);
                        tryToFinishProcessingOf(md);
                    }, processingExecutor);
        }
    }

    private ProcessingState collectAndProcess(Metadata md,
            MetaDataQueryToTimeAligner aligner) {
        Instant from = md.getLastCheckedUtcStamp();
        Instant to = aligner.getInitialToTime(md);
        Instant now = clock.instant();

        // Even the first window has not ended yet, so there is nothing complete to send.
        if (to.isAfter(now)) {
            log.info("Finished processing of {} until: {} as the next checked time {} is after current stamp {}", md,
                    from, to, now);
            return ProcessingState.IDLE;
        }
        metadataStamps.merge(md, md.getLastCheckedUtcStamp(), (o2, n) -> n);
        long counter = 0L;
        // Only windows that already ended are sent, and the clock is re-read each pass so the loop
        // catches up to now. It stops early once a publication failure marks the metadata as
        // locked.
        while (to.isBefore(clock.instant()) && !lockedMetadata.contains(md)) {
            BatchDAO.Batch batch = getBatchFor(md.checkedAt(metadataStamps.get(md)), from, to);
            BatchDataX batchData = DefaultBatchConverter.INSTANCE.apply(batch.getBatchData());
            counter += batchData.getData().size();
            metadataByBatchId.put(batchData.getId(), md);
            // The window stays pending until its publication is confirmed. This set decides when
            // the persisted stamp may advance and when processing counts as finished.
            metadataBatches.computeIfAbsent(md, k -> ConcurrentHashMap.newKeySet()).add(batch.getPublicationTime());
            log.debug("Sending {} records to processor for {} from {} to {}", batchData.getData().size(), md, from, to);
            dataProcessor.process(batchData).thenAcceptAsync(result -> handlePublicationResult(result, batch),
                    updateExecutor);
            from = to;
            to = aligner.getNextToTime(from);
        }
        log.info("Sent all [{}] records for {} between {} and {}", counter, md,
                md.getLastCheckedUtcStamp(), from);
        return ProcessingState.SENDING_DONE;
    }

    /**
     * Reads under the same stripe lock used for the stamp update, so a fetch never overlaps a
     * database update for this metadata.
     */
    private Batch getBatchFor(Metadata md, Instant from, Instant to) {
        try (AutoCloseableLock lock = getLockFor(md)) {
            return batchDAO.getBatchFor(md, from, to);
        }
    }

    private void handlePublicationResult(BatchPublicationResult result, Batch batch) {
        Metadata md = metadataByBatchId.remove(result.getBatchId());
        log.debug("Handling publication result for metadata: {} until {}", md, batch.getPublicationTime());
        if (result.getCause() != null) {
            log.error("Got exception while publishing data for {}", md, result.getCause());
            // The flag ends the sending loop, and the lock is persisted with the last confirmed
            // stamp.
            lockedMetadata.add(md);
            md.setLockedDue(result.getCause());
            metadataDAO.lockMetadata(md, metadataStamps.get(md));
        } else {
            updatePublicationStatus(batch, md);
        }
    }

    private void updatePublicationStatus(Batch batch,
            Metadata md) {
        // This sorted copy is a snapshot; the inclusive headSet's last element is the stored
        // instance equal by until to this batch's.
        NavigableSet<PublicationTime> publications = new TreeSet<>(metadataBatches.get(md));
        NavigableSet<PublicationTime> publicationsByGiven = publications
                .headSet(batch.getPublicationTime(), true);
        publicationsByGiven.last().done();
        // The stamp advances only over a contiguous run of done windows from the earliest. If
        // 10:05 is done, 10:10 pending and 10:15 done, it moves to 10:05.
        PublicationTime finishedPublication = getFinishedPublicationTime(publications);
        if (finishedPublication == null) {
            return;
        }
        Instant to = finishedPublication.getUntil();
        log.debug("Updating last logged stamp for metadata: {} to {}", md, to);
        try (AutoCloseableLock lock = getLockFor(md)) {
            metadataDAO.updateMetadata(md, metadataStamps.get(md), to);
            batchDAO.updateBatchInfo(batch);
            metadataStamps.merge(md, to, (o1, n) -> n);
        }
        // Only the confirmed prefix is dropped; later done windows wait until the gap before them
        // is filled.
        metadataBatches.get(md).removeAll(publications.headSet(finishedPublication, true));
        tryToFinishProcessingOf(md);
    }

    private void tryToFinishProcessingOf(Metadata md) {
        if (processingMetadata.get(md).get() == ProcessingState.SENDING_DONE) {
            Set<PublicationTime> batches = metadataBatches.get(md);
            if (!CollectionUtils.isEmpty(batches)) {
                return;
            }
            Instant to = metadataStamps.get(md);
            log.info("Finished processing metadata of {} until: {}", md, to);
            metadataBatches.remove(md);
            metadataStamps.remove(md);
            // if we finished sending data and there are no waiting publications, then we are done
            processingMetadata.get(md).set(ProcessingState.IDLE);
        }
    }

    /**
     * Returns the last element of the leading run of done publications, or null when the earliest
     * one is still pending.
     */
    private PublicationTime getFinishedPublicationTime(NavigableSet<PublicationTime> publications) {
        PublicationTime toUpdate = null;
        for (PublicationTime pt : publications) {
            if (!pt.isDone()) {
                break;
            }
            toUpdate = pt;
        }
        return toUpdate;
    }

    @VisibleForTesting
    void setTimeWindowSeconds(int timeWindowSeconds) {
        this.timeWindowSeconds = timeWindowSeconds;
    }

    /**
     * The 1000 stripes are shared, so different metadata can map to the same lock. A null name is
     * rejected.
     */
    private AutoCloseableLock getLockFor(Object name) {
        Objects.requireNonNull(name);
        return AutoCloseableLock.getFor(metadataLocks.get(name));
    }
}
