/*
 * Tests the batch publisher: a batch's records go on a channel, each readAndPublish call drains
 * some of them and sends them through the client on a thread pool, and the batch's future
 * completes once every record is confirmed or one is refused. A client written for the test
 * records each value and answers with a future chosen by the test. publishUntilDone keeps calling
 * readAndPublish until the batch future is done, since draining only happens in that call.
 * Micrometer counters on a simple registry show accepted batches and sent, confirmed and retried
 * records.
 */
package cern.nxcals.ds.importer.consumer;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cern.cmw.datax.ImmutableData;
import cern.nxcals.client.IllegalRecordRuntimeException;
import cern.nxcals.client.Publisher;
import cern.nxcals.client.Result;
import cern.nxcals.ds.importer.common.model.BatchData;
import cern.nxcals.ds.importer.common.model.BatchPublicationResult;

import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DefaultNxcalsPublisherTest {

    /**
     * Two threads publish and one thread handles outcomes; both pools are shut down after each
     * test so that futures left pending do not keep threads running.
     */
    private final ExecutorService nxcalsExecutor = Executors.newFixedThreadPool(2);
    private final ExecutorService handler = Executors.newSingleThreadExecutor();
    private final SimpleMeterRegistry registry = new SimpleMeterRegistry();
    /**
     * Values are added from pool threads, so the list is synchronized.
     */
    private final List<ImmutableData> published = Collections.synchronizedList(new ArrayList<>());
    /**
     * Read through a supplier lambda each time records are drained, so a test can change it after
     * the publisher is built.
     */
    private int drainSize = 100;

    @AfterEach
    void shutdown() {
        nxcalsExecutor.shutdownNow();
        handler.shutdownNow();
    }

    /**
     * A publisher of the test's own: records what it is given and answers with the outcome given.
     */
    private DefaultNxcalsPublisher publisher(Function<ImmutableData, CompletableFuture<Result>> outcome) {
        Publisher<ImmutableData> nxcals = new Publisher<ImmutableData>() {
            @Override
            public Result publish(ImmutableData value) {
                return publishAsync(value).join();
            }

            @Override
            public CompletableFuture<Result> publishAsync(ImmutableData value) {
                published.add(value);
                return outcome.apply(value);
            }

            @Override
            public CompletableFuture<Result> publishAsync(ImmutableData value, java.util.concurrent.Executor e) {
                // Runs the recording publish on the given executor and passes its outcome, success
                // or failure, into a future that is returned at once.
                CompletableFuture<Result> future = new CompletableFuture<>();
                e.execute(() -> publishAsync(value).whenComplete((result, error) -> {
                    if (error != null) {
                        future.completeExceptionally(error);
                    } else {
                        future.complete(result);
                    }
                }));
                return future;
            }

            @Override
            public void close() {
            }
        };
        // Each call builds a new publisher that shares this test's registry, executors and
        // recording list.
        return new DefaultNxcalsPublisher(new BlockingQueueChannel(10), nxcals, () -> drainSize, nxcalsExecutor,
                handler, new PublisherStatsCollector(registry));
    }

    private static BatchData batch(String id, int records) {
        return new BatchData(id, IntStream.range(0, records)
                .mapToObj(i -> ImmutableData.builder().add("index", (long) i).build()).collect(Collectors.toList()));
    }

    private static BatchPublicationResult publishUntilDone(DefaultNxcalsPublisher publisher,
            CompletableFuture<BatchPublicationResult> future) throws Exception {
        // Up to 500 rounds of 10 ms, about 5 seconds; every round drains queued records to the
        // client, which is what moves the batch forward.
        for (int i = 0; i < 500 && !future.isDone(); i++) {
            publisher.readAndPublish();
            Thread.sleep(10);
        }
        return future.get(1, TimeUnit.SECONDS);
    }

    private double count(String name, String state) {
        // With a state, the counter is looked up by name and state tag; Micrometer creates a
        // missing counter at zero.
        return state == null ? registry.counter(name).count() : registry.counter(name, "state", state).count();
    }

    @Test
    void batchCompletesOnceEachRecordIsPublished() throws Exception {
        DefaultNxcalsPublisher publisher = publisher(data -> CompletableFuture.completedFuture(new Result() {
        }));

        BatchPublicationResult result = publishUntilDone(publisher, publisher.send(batch("b1", 3)));

        // A null cause means the batch succeeded.
        assertThat(result).isEqualTo(new BatchPublicationResult("b1", null));
        assertThat(published).hasSize(3);
        assertThat(count("winccoa.consumer.batches", null)).isEqualTo(1);
        assertThat(count("winccoa.consumer.records", "sent")).isEqualTo(3);
        assertThat(count("winccoa.consumer.records", "confirmed")).isEqualTo(3);
        assertThat(count("winccoa.consumer.records", "retried")).isZero();
    }

    @Test
    void emptyBatchCompletesAtOnceAndAnIdInFlightIsRefused() throws Exception {
        // Records never complete here, so b1 stays in flight for the rest of the test.
        DefaultNxcalsPublisher publisher = publisher(data -> new CompletableFuture<>());

        // An empty batch completes inside send, without any draining.
        assertThat(publisher.send(new BatchData("empty", List.of())).getNow(null))
                .isEqualTo(new BatchPublicationResult("empty", null));
        publisher.send(batch("b1", 1));
        // A second send with an id still pending throws IllegalStateException, and only one batch
        // is counted across the three sends.
        assertThatThrownBy(() -> publisher.send(batch("b1", 1))).isInstanceOf(IllegalStateException.class);
        assertThat(count("winccoa.consumer.batches", null)).isEqualTo(1);
    }

    @Test
    void recordFailingForAPassingReasonIsPublishedAgain() throws Exception {
        // The value is added to published before this function runs, so the size is 1 only on the
        // first attempt: that attempt fails with a plain RuntimeException, which counts as
        // passing, and the retry succeeds.
        DefaultNxcalsPublisher publisher = publisher(data -> published.size() == 1
                ? CompletableFuture.failedFuture(new RuntimeException("connection lost"))
                : CompletableFuture.completedFuture(new Result() {
                }));

        assertThat(publishUntilDone(publisher, publisher.send(batch("b1", 1))).getCause()).isNull();
        assertThat(published).hasSize(2);
        assertThat(count("winccoa.consumer.records", "retried")).isEqualTo(1);
    }

    @Test
    void refusedRecordCompletesItsBatchWithTheCause() throws Exception {
        // An IllegalRecordRuntimeException, or a RuntimeException whose cause is an
        // IllegalArgumentException, ends the batch with that same exception as its cause, and
        // neither is retried.
        IllegalRecordRuntimeException refused = new IllegalRecordRuntimeException("no values");
        RuntimeException wrapped = new RuntimeException(new IllegalArgumentException("bad field"));
        DefaultNxcalsPublisher refusing = publisher(data -> CompletableFuture.failedFuture(refused));
        DefaultNxcalsPublisher wrapping = publisher(data -> CompletableFuture.failedFuture(wrapped));

        assertThat(publishUntilDone(refusing, refusing.send(batch("b1", 2))).getCause()).isSameAs(refused);
        assertThat(publishUntilDone(wrapping, wrapping.send(batch("b2", 1))).getCause()).isSameAs(wrapped);
        assertThat(count("winccoa.consumer.records", "retried")).isZero();
    }

    @Test
    void drainTakesNoMoreThanTheSupplierAllows() throws Exception {
        DefaultNxcalsPublisher publisher = publisher(data -> new CompletableFuture<>());
        // Set after the publisher is built, which works because the supplier reads the field on
        // each drain: one drain of the 5 records sends only 2.
        drainSize = 2;
        publisher.send(batch("b1", 5));

        publisher.readAndPublish();

        assertThat(count("winccoa.consumer.records", "sent")).isEqualTo(2);
    }
}
