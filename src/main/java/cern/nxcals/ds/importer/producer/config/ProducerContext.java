package cern.nxcals.ds.importer.producer.config;

import cern.nxcals.ds.importer.common.Utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Configuration of the executors of the data producer.
 */
@Configuration
public class ProducerContext {

    /**
     * Four threads by default. Continuations of the runs also execute on this pool.
     */
    @Value("${winccoa.producer.threads.count:4}")
    private int producerNumberOfThreads;

    /**
     * The executor reading the tables' windows and sending them.
     *
     * @return the executor
     */
    @Bean(destroyMethod = "shutdown")
    public ExecutorService producerExecutor() {
        // A fixed pool queues extra tasks without bound instead of rejecting them.
        return Executors.newFixedThreadPool(producerNumberOfThreads, Utils.createThreadFactory("producer-%d"));
    }

    /**
     * The executor handling the publication results; a single thread keeps the stamp updates in order.
     *
     * @return the executor
     */
    @Bean(destroyMethod = "shutdown")
    public ExecutorService stateUpdater() {
        // shutdown lets queued tasks run but accepts no new ones.
        return Executors.newSingleThreadExecutor(Utils.createThreadFactory("state-updater-%d"));
    }
}
