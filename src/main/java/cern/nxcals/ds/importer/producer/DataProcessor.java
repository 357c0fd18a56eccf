/*
 * Publishes a BatchData by splitting it into sub batches of at most batchSize records, each under
 * a random UUID, and sending each one through the NxcalsPublisher. It returns one future per input
 * batch that completes when every sub batch is confirmed, or as soon as one fails. Two concurrent
 * maps keyed by the input batch id hold the pending future and the ids of the sub batches still
 * outstanding. Publisher callbacks shrink that set and complete the future when it empties.
 * Failures are reported as the cause inside BatchPublicationResult; the future itself completes
 * normally.
 */
package cern.nxcals.ds.importer.producer;

import cern.cmw.datax.ImmutableData;
import cern.nxcals.ds.importer.common.NxcalsPublisher;
import cern.nxcals.ds.importer.common.model.BatchData;
import cern.nxcals.ds.importer.common.model.BatchPublicationResult;

import com.google.common.annotations.VisibleForTesting;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class DataProcessor {
    private static final Logger log = LoggerFactory.getLogger(DataProcessor.class);

    /**
     * Pending future of each input batch id in flight; a second batch with the same id would
     * replace the first one's entry.
     */
    private final Map<Serializable, CompletableFuture<BatchPublicationResult>> resultMap = new ConcurrentHashMap<>();
    /**
     * Sub batch ids still awaiting confirmation, per input batch id.
     */
    private final Map<Serializable, Set<Serializable>> subBatchesByDataId = new ConcurrentHashMap<>();
    private final NxcalsPublisher<BatchData> publisher;
    /**
     * Taken from the property, defaulting to 1000 records per sub batch.
     */
    @Value("${winccoa.producer.batch.size:1000}")
    private int batchSize;

    public DataProcessor(NxcalsPublisher<BatchData> publisher) {
        this.publisher = publisher;
    }

    public CompletableFuture<BatchPublicationResult> process(BatchData batch) {
        //note: id is used to correlate sub batches with the processed batch
        Serializable dataId = batch.getId();
        log.debug("Processing {} items for batch id: {}", batch.getData().size(), dataId);
        if (CollectionUtils.isEmpty(batch.getData())) {
            // A null cause marks success, so an empty batch counts as published without calling
            // the publisher.
            return CompletableFuture.completedFuture(new BatchPublicationResult(dataId, null));
        }
        // need to store the handler of the publication cycle
        CompletableFuture<BatchPublicationResult> result = new CompletableFuture<>();
        // Registered before any send, so a callback arriving while the loop is still running finds
        // the handler.
        resultMap.put(dataId, result);

        List<BatchData> subBatches = createDataBatches(batch.getData());
        try {
            // The set is filled completely and registered before the first send. Otherwise a fast
            // first confirmation could empty it and complete the future while other sub batches
            // were still unsent.
            Set<Serializable> subBatchIds = ConcurrentHashMap.newKeySet();
            subBatchIds.addAll(subBatches.stream().map(BatchData::getId).collect(Collectors.toSet()));
            subBatchesByDataId.put(dataId, subBatchIds);
            for (BatchData subBatch : subBatches) {
                publisher.send(subBatch).thenAccept(publicationResult -> dataBatchProcessed(dataId, publicationResult));
            }
        } catch (InterruptedException e) {
            // Sub batches sent before the interrupt may still call back later; they find no entry
            // and only log a warning.
            log.error("Interrupted exception sending data [{}] sub batches", dataId, e);
            Thread.currentThread().interrupt(); //set back the interrupt flag for other processes to use
            subBatchesByDataId.remove(dataId);
            resultMap.remove(dataId).complete(new BatchPublicationResult(dataId, e));
        }
        return result;
    }

    private List<BatchData> createDataBatches(Collection<ImmutableData> allData) {
        List<BatchData> batchList = new ArrayList<>();
        // The collection is copied into a list for ListUtils.partition, which rejects a
        // non-positive size. Example: 2500 records with batchSize 1000 give sub batches of 1000,
        // 1000 and 500.
        for (List<ImmutableData> data : ListUtils.partition(new ArrayList<>(allData), batchSize)) {
            BatchData batch = new BatchData(UUID.randomUUID(), data);        //generate random uuid for individual batches
            batchList.add(batch);
        }
        return batchList;
    }

    private void dataBatchProcessed(Serializable dataId, BatchPublicationResult result) {
        log.debug("Finishing batch {} with exception [{}] for dataId: {}", result.getBatchId(), result.getCause(),
                dataId);
        Set<Serializable> batchIds = subBatchesByDataId.get(dataId);
        if (batchIds == null) {
            log.warn("Cannot find sub batches defined for data id: {}", dataId);
            return;
        }
        // After a failure the set is cleared and dropped, so later callbacks of the same batch
        // find no sub batches and no handler left to complete.
        if (!batchIds.isEmpty()) { // only if there is one to remove
            // Example: sub batches A, B and C. A succeeds and leaves {B, C}; B then fails, the set
            // is cleared and the future completes with B's cause without waiting for C.
            if (result.getCause() == null) {
                batchIds.remove(result.getBatchId());
            } else {
                batchIds.clear();
            }
        }
        // On success, this is reached only after the last outstanding id has been removed; the
        // result then carries a null cause.
        if (batchIds.isEmpty()) {
            log.debug("Finishing all batches for data id [{}]", dataId);
            subBatchesByDataId.remove(dataId);
            CompletableFuture<BatchPublicationResult> handler = resultMap.remove(dataId);
            // The handler may already be gone, for example after the interrupt path removed it.
            if (handler != null) {
                handler.complete(new BatchPublicationResult(dataId, result.getCause()));
            }
        }
    }

    /**
     * Lets tests override the injected size directly.
     */
    @VisibleForTesting
    void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }
}
