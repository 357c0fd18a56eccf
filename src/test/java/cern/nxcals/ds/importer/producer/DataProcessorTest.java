/*
 * Checks that the processor splits a batch into sub-batches of the configured size, sends each one
 * to the publisher, and joins their futures into one result for the whole batch. The mocked
 * publisher records each sub-batch it receives and returns a new, uncompleted future for it. Each
 * test then completes those futures by hand, in any order, to see when the batch's future
 * completes and with what cause.
 */
package cern.nxcals.ds.importer.producer;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import cern.cmw.datax.ImmutableData;
import cern.nxcals.ds.importer.common.NxcalsPublisher;
import cern.nxcals.ds.importer.common.model.BatchData;
import cern.nxcals.ds.importer.common.model.BatchPublicationResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

class DataProcessorTest {

    @SuppressWarnings("unchecked")
    private final NxcalsPublisher<BatchData> publisher = mock(NxcalsPublisher.class);
    /**
     * Kept in step with results: entry i of results is the future returned for entry i of sent.
     */
    private final List<BatchData> sent = new ArrayList<>();
    private final List<CompletableFuture<BatchPublicationResult>> results = new ArrayList<>();
    private final DataProcessor processor = new DataProcessor(publisher);

    DataProcessorTest() throws InterruptedException {
        // With a size of 2, five records go out as sub-batches of 2, 2 and 1.
        processor.setBatchSize(2);
        // The stubbing sits in the constructor, and JUnit builds a new instance for each test, so
        // every test starts with empty lists. The constructor declares InterruptedException
        // because send itself can throw it.
        when(publisher.send(any())).thenAnswer(call -> {
            sent.add(call.getArgument(0));
            results.add(new CompletableFuture<>());
            return results.get(results.size() - 1);
        });
    }

    /**
     * Record i holds one entry "i" with value i, and the batch id is always "batch".
     */
    private static BatchData batch(int records) {
        return new BatchData("batch", IntStream.range(0, records)
                .mapToObj(i -> ImmutableData.builder().add("i", (long) i).build()).collect(Collectors.toList()));
    }

    /**
     * The result carries the id of the sub-batch that was sent; a null cause means success.
     */
    private void complete(int subBatch, Throwable cause) {
        results.get(subBatch).complete(new BatchPublicationResult(sent.get(subBatch).getId(), cause));
    }

    @Test
    void batchIsSentInSubBatchesAndCompletesWhenAllAre() {
        CompletableFuture<BatchPublicationResult> result = processor.process(batch(5));

        assertThat(sent).extracting(b -> b.getData().size()).containsExactly(2, 2, 1);
        complete(0, null);
        complete(2, null);
        // Sub-batches 0 and 2 are done but 1 is still pending, so the batch must not be done yet.
        assertThat(result).isNotDone();
        complete(1, null);
        assertThat(result).isCompletedWithValue(new BatchPublicationResult("batch", null));
        // A batch with no records completes at once as a success under its own id.
        assertThat(processor.process(new BatchData("empty", List.of())))
                .isCompletedWithValue(new BatchPublicationResult("empty", null));
    }

    @Test
    void firstFailedSubBatchFailsTheBatch() throws Exception {
        CompletableFuture<BatchPublicationResult> result = processor.process(batch(4));
        IllegalStateException cause = new IllegalStateException("refused");

        // Four records make two sub-batches. The failure of sub-batch 1 comes first, and the batch
        // result is expected to carry that cause under the batch id.
        complete(1, cause);
        complete(0, null);

        assertThat(result).isCompletedWithValue(new BatchPublicationResult("batch", cause));

        // When send throws, the test expects a completed result holding the exception as its
        // cause, not an exceptionally completed future.
        when(publisher.send(any())).thenThrow(new InterruptedException());
        assertThat(processor.process(batch(1)).get().getCause()).isInstanceOf(InterruptedException.class);
        // Clears the thread's interrupt flag so that it does not carry over into later tests on
        // this thread.
        Thread.interrupted();
    }
}
