package cern.nxcals.ds.importer.consumer.config;

import cern.cmw.datax.ImmutableData;
import cern.nxcals.client.Publisher;
import cern.nxcals.client.PublisherFactory;
import cern.nxcals.client.Result;
import cern.nxcals.ds.importer.common.Utils;
import cern.nxcals.ds.importer.common.model.BatchData;
import cern.nxcals.ds.importer.common.model.BatchRecord;
import cern.nxcals.ds.importer.consumer.BlockingQueueChannel;
import cern.nxcals.ds.importer.consumer.Channel;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tags;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

/**
 * Configuration for all publisher configurations.
 */
@Configuration
public class PublisherContext {

    private static final Logger log = LoggerFactory.getLogger(PublisherContext.class);

    @Value("${nxcals.publisher.blocking.channel.size:50000}")
    private int blockingChannelSize;

    @Value("${nxcals.publisher.datasource.system}")
    private String nxcalsSystem;

    @Value("${nxcals.publisher.threads.count:10}")
    private int nxcalsExecutorNumberOfThreads;

    @Value("${nxcals.publisher.queue.size:100000}")
    private int nxcalsExecutorQueueSize;

    @Value("${nxcals.publisher.handler.threads.count:2}")
    private int nxcalsHandlerNumberOfThreads;

    /**
     * Create the default channel for this instance.
     */
    @Bean
    public Channel<BatchData, BatchRecord> blockingBoundedQueueWithMetrics(MeterRegistry registry) {
        // The gauge reports the number of records waiting in the channel; the queue is bounded so
        // producers block rather than grow memory.
        BlockingQueue<BatchRecord> queue = registry
                .gaugeCollectionSize("winccoa.consumer", Tags.of("channel", "size"),
                        new ArrayBlockingQueue<>(blockingChannelSize));

        return new BlockingQueueChannel(queue);
    }

    /**
     * If we are running in local mode, then a fake NXCALS publisher will be used to mock any publication.
     * <p>
     * Be aware that with this publisher albeit all the transfer is working fine, no data is actually sent to NXCALS.
     *
     * @return the fake NXCALS publisher
     */
    @Bean
    @Profile({ "local" })
    public Publisher<ImmutableData> fakePublisher() {
        //Use a fake/mocked publisher
        return new Publisher<ImmutableData>() {
            // Every call returns the same empty result and completes at once, so every record is
            // counted as sent.
            private final Result RESULT = new Result() {
            };

            @Override
            public Result publish(ImmutableData payload) {
                log.trace("Fake publication of {}", payload);
                return RESULT;
            }

            @Override
            public CompletableFuture<Result> publishAsync(ImmutableData payload) {
                log.trace("Fake publication of {}", payload);
                return CompletableFuture.completedFuture(RESULT);
            }

            @Override
            public CompletableFuture<Result> publishAsync(ImmutableData payload, Executor executor) {
                log.trace("Fake publication of {}", payload);
                return CompletableFuture.completedFuture(RESULT);
            }

            public void close() throws IOException {
            }
        };
    }

    /**
     * Create the actual NXCALS publisher.
     *
     * @return the NXCALS publisher
     */
    @Bean
    @Profile({ "nxcals-pro", "nxcals-testbed" })
    public Publisher<ImmutableData> nxcalsPublisher() {
        return PublisherFactory.newInstance().createPublisher(nxcalsSystem, Function.identity());
    }

    /**
     * Add the executor for the publishers.
     *
     * @return the executor
     */
    @Bean(destroyMethod = "shutdown")
    public ExecutorService nxcalsExecutor() {
        // Fixed size pool: core and maximum are equal, so the keep-alive never applies to core
        // threads, which time out only if allowed to.
        return new ThreadPoolExecutor(nxcalsExecutorNumberOfThreads, nxcalsExecutorNumberOfThreads, 2,
                TimeUnit.MINUTES, nxcalsExecutorQueue(), Utils.createThreadFactory("nxcals-executor-%d"));
    }

    /**
     * The queue is an abitrary large number since the real queue is the one from the consumer and it is only an
     * implementation issue.
     *
     * @return the queue for the nxcals executor, sized by configuration
     */
    @Bean
    @SuppressWarnings("rawtypes")
    BlockingQueue nxcalsExecutorQueue() {
        // A bounded queue makes the executor reject tasks when full; the drain size supplier reads
        // its free space to avoid that.
        return new ArrayBlockingQueue<>(nxcalsExecutorQueueSize);
    }

    /**
     * Provide a supplier for the remaining NXCALS queue size
     *
     * @return function so that client can use this without depending on the executor
     */
    @Bean
    public Supplier<Integer> nxcalsExecutorQueueRemainingSizeSupplier() {
        // Calls the bean method, which in a Spring configuration class returns the same queue as
        // the executor uses, so the remaining capacity matches that executor.
        return () -> nxcalsExecutorQueue().remainingCapacity();
    }

    /**
     * Create an executor which will handle the result of the publication when we have the Result.
     *
     * @return the executor for the NXCALS handler
     */
    @Bean(destroyMethod = "shutdown")
    public ExecutorService nxcalsHandler() {
        // With an unbounded queue the pool never grows past one thread, so the handler thread
        // count above one has no effect.
        return new ThreadPoolExecutor(1, nxcalsHandlerNumberOfThreads, 2, TimeUnit.MINUTES, new LinkedBlockingDeque<>(),
                Utils.createThreadFactory("nxcals-handler-%d"));
    }
}
