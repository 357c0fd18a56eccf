package cern.nxcals.ds.importer.app.config;

import cern.nxcals.ds.importer.common.Utils;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The <code>TaskSchedulerConfiguration</code> sets up all the components to schedule data collecting.
 */
@Configuration
public class TaskSchedulerConfiguration {
    private static final Logger log = LoggerFactory.getLogger(TaskSchedulerConfiguration.class);

    /**
     * Set up a {@link ScheduledExecutorService} that will be running the periodic data collection.
     *
     * @return a {@link ScheduledExecutorService} executor
     */
    @Bean(destroyMethod = "shutdown")
    public ScheduledExecutorService dataCheckExecutor() {
        // A single thread means collection runs never overlap. A run that is slow pushes the
        // following runs back instead of running them in parallel.
        return Executors.newSingleThreadScheduledExecutor(Utils.createThreadFactory("data-checker-%d"));
    }
}
