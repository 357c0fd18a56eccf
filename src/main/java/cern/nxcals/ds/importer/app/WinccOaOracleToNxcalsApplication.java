/*
 * Boots the importer as a Spring Boot application with scheduling enabled, scanning the app,
 * consumer, producer and common packages so their components share one context; once run returns
 * the started context, stop is called on it straight away.
 */
package cern.nxcals.ds.importer.app;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.ApplicationPidFileWriter;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Main class to run the WinCC OA to NXCALS importing application.
 */
@SpringBootApplication
@EnableScheduling
@ComponentScan(basePackages = {"cern.nxcals.ds.importer.app", "cern.nxcals.ds.importer.consumer",
        "cern.nxcals.ds.importer.producer", "cern.nxcals.ds.importer.common"})
public class WinccOaOracleToNxcalsApplication {
    private static final Logger log = LoggerFactory.getLogger(WinccOaOracleToNxcalsApplication.class);

    public static void main(String[] args) {
        SpringApplication app = new SpringApplication(WinccOaOracleToNxcalsApplication.class);
        // Writes the process id to a file during startup, so outside tools can find the running
        // process.
        app.addListeners(new ApplicationPidFileWriter());
        app.run(args).stop();
    }
}
