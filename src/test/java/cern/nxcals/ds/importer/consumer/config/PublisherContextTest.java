/*
 * Loads the publisher configuration under the local profile in a context runner and checks its
 * beans: a channel whose gauge counts queued records, an executor with a supplier of its free
 * queue space, and a publisher whose async call returns an already completed future. It also
 * checks that no bean named nxcalsPublisher exists.
 */
package cern.nxcals.ds.importer.consumer.config;

import static org.assertj.core.api.Assertions.assertThat;

import cern.cmw.datax.ImmutableData;
import cern.nxcals.client.Publisher;
import cern.nxcals.ds.importer.common.model.BatchData;
import cern.nxcals.ds.importer.common.model.BatchRecord;
import cern.nxcals.ds.importer.consumer.Channel;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

class PublisherContextTest {

    /**
     * One publisher thread and an executor queue of 10 are what make the remaining-size figure
     * below come out at 8.
     */
    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withUserConfiguration(PublisherContext.class)
            .withBean(MeterRegistry.class, SimpleMeterRegistry::new)
            .withPropertyValues("spring.profiles.active=local", "nxcals.publisher.datasource.system=WINCCOA",
                    "nxcals.publisher.threads.count=1", "nxcals.publisher.queue.size=10");

    @Test
    @SuppressWarnings("unchecked")
    void beansOfTheLocalProfile() {
        runner.run(context -> {
            Channel<BatchData, BatchRecord> channel = context.getBean(Channel.class);
            channel.put(new BatchData("b1", List.of(ImmutableData.builder().add("a", 1L).build(),
                    ImmutableData.builder().add("a", 2L).build())));
            // The gauge counts the records on the channel, so one batch of two gives 2.
            assertThat(context.getBean(MeterRegistry.class).get("winccoa.consumer").gauge().value()).isEqualTo(2);

            Supplier<Integer> remaining = context.getBean("nxcalsExecutorQueueRemainingSizeSupplier", Supplier.class);
            ExecutorService executor = context.getBean("nxcalsExecutor", ExecutorService.class);
            CountDownLatch release = new CountDownLatch(1);
            // With one thread, the first blocking task takes the thread and the other two wait in
            // the queue of 10, leaving 8 places.
            for (int i = 0; i < 3; i++) {
                executor.execute(() -> {
                    try {
                        release.await();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                });
            }
            assertThat(remaining.get()).isEqualTo(8);
            // Releasing the latch lets the three blocked tasks end.
            release.countDown();

            Publisher<ImmutableData> publisher = context.getBean(Publisher.class);
            // The future is already complete right after the call, so this publisher does not wait
            // on the executor.
            assertThat(publisher.publishAsync(ImmutableData.builder().build(), executor)).isCompleted();
            assertThat(context).doesNotHaveBean("nxcalsPublisher");
        });
    }
}
