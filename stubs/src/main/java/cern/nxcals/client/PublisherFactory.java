/*
 * Stand-in for the publisher factory of the logging service's client library, which can't be had here.
 * Its publisher is the logging service's plain stand-in: it stores each record by logging it with the
 * name of its system.
 */
package cern.nxcals.client;

import cern.cmw.datax.ImmutableData;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates publishers to the logging service.
 */
public final class PublisherFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(PublisherFactory.class);

    private PublisherFactory() {
    }

    public static PublisherFactory newInstance() {
        return new PublisherFactory();
    }

    /**
     * @param system the system the records are stored for
     * @param converter turns a value into the record to store
     */
    public <V> Publisher<V> createPublisher(String system, Function<V, ImmutableData> converter) {
        return new Publisher<V>() {
            private final Result stored = new Result() {
            };

            @Override
            public Result publish(V value) {
                ImmutableData record = converter.apply(value);
                if (record == null || record.getEntryCount() == 0) {
                    throw new IllegalRecordRuntimeException("Record with no values refused for system " + system);
                }
                LOGGER.info("Stored for system {}: {}", system, record);
                return stored;
            }

            @Override
            public CompletableFuture<Result> publishAsync(V value) {
                return CompletableFuture.supplyAsync(() -> publish(value));
            }

            @Override
            public CompletableFuture<Result> publishAsync(V value, Executor executor) {
                return CompletableFuture.supplyAsync(() -> publish(value), executor);
            }

            @Override
            public void close() {
            }
        };
    }
}
