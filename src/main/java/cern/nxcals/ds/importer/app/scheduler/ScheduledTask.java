/*
 * Drives periodic data collection: once Spring has built this bean, it schedules the producer's
 * collectAndProcess for one configured transfer group on the dataCheckExecutor, first at once and
 * then at a fixed rate of batch-window seconds.
 */
package cern.nxcals.ds.importer.app.scheduler;

import cern.nxcals.ds.importer.producer.DataProducer;

import java.util.Objects;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * The <code>ScheduledTask</code> runs the data producer to collect and process data periodically.
 */
@Component
public class ScheduledTask {
    private static final Logger log = LoggerFactory.getLogger(ScheduledTask.class);

    private final ScheduledExecutorService executor;
    private final DataProducer dataProducer;
    private final int transferGroupId;

    /**
     * Seconds between run starts, defaulting to 300; as a field injection it is set before run is
     * called.
     */
    @Value("${winccoa.producer.batch.window.seconds:300}")
    private int schedulerDelay;

    @Autowired
    public ScheduledTask(@Qualifier("dataCheckExecutor") ScheduledExecutorService executor, DataProducer collector,
            @Value("${winccoa.producer.transfer.group.id}") int transferGroupId) {
        this.executor = Objects.requireNonNull(executor);
        this.dataProducer = Objects.requireNonNull(collector);
        this.transferGroupId = transferGroupId;
    }

    /**
     * Start data collection and processing with fixed rate.
     */
    @PostConstruct
    public void run() {
        // The dataCheckExecutor has a single thread, so runs never overlap; a run longer than the
        // period makes the next one start late rather than in parallel.
        this.executor.scheduleAtFixedRate(() -> {
            // Catching here matters because an exception escaping the task would cancel every
            // later scheduled execution.
            try {
                this.dataProducer.collectAndProcess(transferGroupId);
            } catch (Exception e) {
                log.error("Error while collecting and processing data", e);
            }
        }, 0L, this.schedulerDelay, TimeUnit.SECONDS);
    }
}
