package cern.nxcals.ds.importer.consumer;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;

import org.springframework.stereotype.Component;

/**
 * Counts the publisher's batches and records in the application's meter registry.
 */
@Component
public class PublisherStatsCollector {

    private final Counter batches;
    private final Counter recordsSent;
    private final Counter recordsRetried;
    private final Counter recordsConfirmed;

    public PublisherStatsCollector(MeterRegistry registry) {
        // All record counters share one meter name and differ only by the state tag, so they can
        // be summed or split.
        batches = registry.counter("winccoa.consumer.batches");
        recordsSent = registry.counter("winccoa.consumer.records", "state", "sent");
        recordsRetried = registry.counter("winccoa.consumer.records", "state", "retried");
        recordsConfirmed = registry.counter("winccoa.consumer.records", "state", "confirmed");
    }

    /** A batch was accepted for publication. */
    public void batch() {
        batches.increment();
    }

    /** A record was handed to the logging service's publisher. */
    public void sendRecord() {
        // Counted per attempt, so a retried record counts again.
        recordsSent.increment();
    }

    /** A record is put back in the channel after a passing failure. */
    public void retryRecord() {
        recordsRetried.increment();
    }

    /** The logging service confirmed a record. */
    public void sentRecord() {
        // Counts confirmations under the confirmed state, while sendRecord counts hand-overs.
        recordsConfirmed.increment();
    }
}
