package cern.nxcals.ds.importer.producer;

import cern.nxcals.common.concurrent.AutoCloseableLock;
import cern.nxcals.ds.importer.common.model.BatchData;
import cern.nxcals.ds.importer.common.model.BatchPublicationResult;
import cern.nxcals.ds.importer.producer.BatchProvider.Batch;
import cern.nxcals.ds.importer.producer.BatchProvider.PublicationTime;
import cern.nxcals.ds.importer.producer.dao.MetadataDAO;
import cern.nxcals.ds.importer.producer.model.Metadata;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.util.concurrent.Striped;

import java.io.Serializable;
import java.time.Clock;
import java.time.Instant;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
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
import java.util.stream.Collectors;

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
    /**
     * Per metadata state IDLE -> SENDING_DATA -> SENDING_DONE -> IDLE; the compare-and-set below
     * lets only one run per metadata at a time.
     */
    private final Map<Metadata, AtomicReference<ProcessingState>> processingMetadata = new ConcurrentHashMap<>();
    private final Map<Serializable, Metadata> metadataByBatchId = new ConcurrentHashMap<>();
    private final Map<Metadata, Set<PublicationTime>> metadataBatches = new ConcurrentHashMap<>();
    private final Map<Metadata, Instant> metadataStamps = new ConcurrentHashMap<>();
    /**
     * Confirmed batches whose variable stamps wait for every earlier window to be confirmed too.
     */
    private final Map<Metadata, Set<Batch>> confirmedBatches = new ConcurrentHashMap<>();
    private final Set<Metadata> lockedMetadata = ConcurrentHashMap.newKeySet();

    /**
     * Lock stripes keyed by metadata serialise fetching batches against updating stamps for the
     * same metadata.
     */
    private final Striped<Lock> metadataLocks = Striped.lazyWeakLock(1000);
    private final Executor processingExecutor;
    private final Executor updateExecutor;
    private final DataProcessor dataProcessor;
    private final MetadataDAO metadataDAO;
    private final BatchProvider batchManager;
    private final Clock clock;
    @Value("${winccoa.producer.batch.window.seconds:300}")
    private int timeWindowSeconds;

    @Autowired
    public DataProducer(@Qualifier("producerExecutor") Executor processingExecutor,
            @Qualifier("stateUpdater") Executor updateExecutor,
            DataProcessor dataProcessor, MetadataDAO metadataDAO, BatchProvider batchManager) {
        this(processingExecutor, updateExecutor, dataProcessor, metadataDAO, batchManager, Clock.systemDefaultZone());
    }

    @VisibleForTesting
    DataProducer(Executor processingExecutor, Executor updateExecutor, DataProcessor dataProcessor,
            MetadataDAO metadataDAO, BatchProvider batchManager, Clock clock) {
        this.processingExecutor = Objects.requireNonNull(processingExecutor);
        this.updateExecutor = Objects.requireNonNull(updateExecutor);
        this.dataProcessor = Objects.requireNonNull(dataProcessor);
        this.metadataDAO = Objects.requireNonNull(metadataDAO);
        this.batchManager = Objects.requireNonNull(batchManager);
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
            return; // cannot do anything
        }
        // One aligner shared by all metadata of the group, so their windows line up to the same
        // boundaries.
        MetaDataQueryToTimeAligner aligner = new MetaDataQueryToTimeAligner(metadata, timeWindowSeconds);

        for (Metadata md : metadata) {
            // If a run is still active, this metadata is skipped rather than queued.
            if (!processingMetadata.computeIfAbsent(
                    md, k -> new AtomicReference<>(ProcessingState.IDLE)
            ).compareAndSet(ProcessingState.IDLE, ProcessingState.SENDING_DATA)) {
                log.info("Processing of data of {} is currently ongoing", md);
                continue;
            }

            if (md.getLockedDue() != null) {
                log.warn("Cannot process data of {} as it seems to be locked due to ", md, md.getLockedDue());
                // Resets state to IDLE since the compare-and-set above already claimed it.
                // A later call can then pick this metadata up again once its lock is cleared.
                processingMetadata.get(md).set(ProcessingState.IDLE);
                continue;
            }
            //need to remove previously locked field if the system works OK now
            // The DAO reports no lock, so an earlier in-memory failure flag must not stop the new
            // loop.
            lockedMetadata.remove(md);
            log.info("Processing data of {} since {}", md, md.getLastCheckedUtcStamp());
            CompletableFuture.supplyAsync(() -> collectAndProcess(md, aligner), processingExecutor)
                    .exceptionally(e -> {
                        // the windows sent before the failure are still awaited; the next run starts again after them
                        log.error("Failed processing data of {}", md, e);
                        return ProcessingState.SENDING_DONE;
                    })
                    .thenAcceptAsync((state) -> {
                        /*The only way to indicate here we finished so we can update state is to use this enum.
                        Otherwise we can be updated after publications futures fail, or succeed but DB was not updated yet and
                        right logic to handle remain publications that are ongoing.*/
                        processingMetadata.get(md).set(state);
                        tryToFinishProcessingOf(md);
                    }, processingExecutor);
        }
    }

    private ProcessingState collectAndProcess(Metadata md, MetaDataQueryToTimeAligner aligner) {
        Instant from = md.getLastCheckedUtcStamp();
        Instant to = aligner.getInitialToTime(md);
        Instant now = clock.instant();
        // Only whole windows are fetched; a window ending in the future waits for a later call.
        if (to.isAfter(now)) {
            //nothing to process until the end of the first time window has passed
            log.info("Finished processing of {} until: {} as the next checked time {} is after current stamp {}",
                    md, from, to, now);
            return ProcessingState.IDLE;
        }
        //cache stamps at the start but only update them when the data is published
        metadataStamps.merge(md, md.getLastCheckedUtcStamp(), (previous, current) -> current);
        long counter = 0;
        // process consecutive time windows until now or until the metadata gets locked
        // Only windows that already ended are sent, and the clock is re-read each pass so the loop
        // catches up to now. It stops early once a publication failure marks the metadata as
        // locked.
        for (; to.isBefore(clock.instant()) && !lockedMetadata.contains(md); to = aligner.getNextToTime(from)) {
            //remember that the 'lastCheckedUtcStamp' in metadata object should be regarded as 'published until ~the time'
            Batch batch = getBatchFor(md.checkedAt(metadataStamps.get(md)), from, to);
            BatchData batchData = batch.getBatchData();
            counter += batchData.getData().size();

            //need to correlate the batch id to the metadata since the publication result doesn't contain the necessary
            //info
            metadataByBatchId.put(batchData.getId(), md);
            // The window stays pending until its publication is confirmed. This set decides when
            // the persisted stamp may advance and when processing counts as finished.
            metadataBatches.computeIfAbsent(md, k -> ConcurrentHashMap.newKeySet())
                    .add(batch.getPublicationTime());
            log.debug("Sending {} records to processor for {} from {} to {}",
                    batchData.getData().size(), md, from, to);
            dataProcessor.process(batchData)
                    .thenAcceptAsync((result) -> handlePublicationResult(result, batch), updateExecutor);
            from = to;
        }
        log.info("Sent all [{}] records for {} between {} and {}", counter, md, md.getLastCheckedUtcStamp(), from);
        // mark that this metadata has all data sent and needs only an update to database
        return ProcessingState.SENDING_DONE;
    }

    /**
     * Reads under the same stripe lock used for the stamp update, so a fetch never overlaps a
     * database update for this metadata.
     */
    private Batch getBatchFor(Metadata md, Instant from, Instant to) {
        try (AutoCloseableLock ignored = getLockFor(md)) {
            return batchManager.getBatchFor(md, from, to);
        }
    }

    private void handlePublicationResult(BatchPublicationResult result, Batch batch) {
        //remove the metadata on the way to avoid leaks
        Metadata md = metadataByBatchId.remove(result.getBatchId());
        log.debug("Handling publication result for metadata: {} until {}", md, batch.getPublicationTime());
        if (result.getCause() != null) {
            //publication failed, lock the metadata so that no further data of it gets processed
            log.error("Got exception while publishing data for {}", md, result.getCause());

            // Adding to lockedMetadata stops the send loop; the database lock keeps the metadata
            // from being picked up by later runs.
            // The lock is persisted with the last confirmed stamp.
            lockedMetadata.add(md);
            md.setLockedDue(result.getCause());
            metadataDAO.lockMetadata(md, metadataStamps.get(md));
        }
        if (lockedMetadata.contains(md)) {
            // A locked table's stamps stay at its lock: this window and the confirmed ones waiting
            // behind a failed one leave metadataBatches, so the run returns to IDLE through
            // tryToFinishProcessingOf and, once the lock is cleared, the next run sends them again.
            metadataBatches.get(md).removeIf(pt -> pt.isDone() || pt.equals(batch.getPublicationTime()));
            tryToFinishProcessingOf(md);
            return; // the publication status must not be updated for failed batches
        }

        updatePublicationStatus(batch, md);
    }

    private void updatePublicationStatus(Batch batch, Metadata md) {
        // A sorted snapshot by 'until' is needed to find the contiguous finished prefix.
        NavigableSet<PublicationTime> publications = new TreeSet<>(metadataBatches.get(md));
        // The last element at or below this batch's time is this batch's own entry, since entries
        // with equal 'until' are equal.
        NavigableSet<PublicationTime> publicationsByGiven = publications.headSet(batch.getPublicationTime(), true);
        //don't remove from map right away since it may happen that some of 'older' batches did not
        //get published yet and their results will finish after this one, causing inconsistent db state
        //so let's follow the 'last contiguous' approach
        publicationsByGiven.last().done(); //current publication is done
        confirmedBatches.computeIfAbsent(md, k -> ConcurrentHashMap.newKeySet()).add(batch);
        // E.g. windows ending at 10:05, 10:10 and 10:15 with only the first and last done gives
        // 10:05; the 10:15 entry waits for 10:10.
        PublicationTime finishedPublication = getFinishedPublicationTime(publications);
        if (finishedPublication == null) {
            return; //no updates possible
        }
        // stamp until which the data was actually published
        Instant to = finishedPublication.getUntil(); //it is 'highest finished' time

        log.debug("Updating last logged stamp for metadata: {} to {}", md, to);
        try (AutoCloseableLock ignored = getLockFor(md)) {
            //need to ensure the db has been updated before updating the batchManager
            metadataDAO.updateMetadata(md, metadataStamps.get(md), to);
            // the stamps of every confirmed batch up to 'to', oldest first, so a newer stamp is never overwritten
            List<Batch> confirmed = confirmedBatches.get(md).stream()
                    .filter(b -> !b.getPublicationTime().getUntil().isAfter(to))
                    .sorted(Comparator.comparing(Batch::getPublicationTime)).collect(Collectors.toList());
            confirmed.forEach(batchManager::updateBatchInfo);
            confirmedBatches.get(md).removeAll(confirmed);
            metadataStamps.merge(md, to, (previous, current) -> current);
        } // lock is released as soon as update is done
        // remove all publications up to 'finishedPublication' inclusive
        // Only the confirmed prefix is dropped; later done windows wait until the gap before them
        // is filled.
        metadataBatches.get(md).removeAll(publications.headSet(finishedPublication, true));
        tryToFinishProcessingOf(md);
    }

    private void tryToFinishProcessingOf(Metadata md) {
        //check if there are any batches in progress
        if (processingMetadata.get(md).get() == ProcessingState.SENDING_DONE) {
            Set<PublicationTime> batches = metadataBatches.get(md);
            if (!CollectionUtils.isEmpty(batches)) {        //need to wait more since batches are sent concurrently
                return;
            }
            // if we finished sending data and there are no waiting publications, then we are done
            Instant to = metadataStamps.get(md);
            log.info("Finished processing metadata of {} until: {}", md, to);
            metadataBatches.remove(md);
            metadataStamps.remove(md);
            confirmedBatches.remove(md);
            processingMetadata.get(md).set(ProcessingState.IDLE);
        }
    }

    /**
     * Returns the highest time in the leading run of done entries, or null if the first one is
     * still pending.
     */
    private PublicationTime getFinishedPublicationTime(NavigableSet<PublicationTime> publications) {
        PublicationTime toUpdate = null;
        for (PublicationTime pt : publications) {
            if (pt.isDone()) {
                toUpdate = pt;
                continue; //check further
            }
            break; //stop checking further as soon as just one is not finished at this point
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

    private enum ProcessingState {
        IDLE,
        SENDING_DATA,
        SENDING_DONE
    }
}
