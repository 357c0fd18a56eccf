/*
 * Starts the whole importer application on a database loaded from an SQL data file, replaces the
 * publisher with one that records each value, and waits for the transfer to catch up. Each
 * variable has a status row with its last logged and last checked stamps. The test polls until
 * every last logged stamp equals the newest event time for that variable's element across both
 * event tables. It then checks those stamps and the values that were published.
 */
package cern.nxcals.ds.importer.app;

import static org.assertj.core.api.Assertions.assertThat;

import cern.cmw.datax.ImmutableData;
import cern.nxcals.client.Publisher;
import cern.nxcals.client.Result;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ActiveProfiles;

/**
 * The properties point the datasource at an in-memory database in Oracle mode, load the example
 * rows from the data file and give the producer a 5-second batch window.
 */
@SpringBootTest(properties = {
        "spring.datasource.url=jdbc:archive-standin:mem:importer;MODE=Oracle;NON_KEYWORDS=VALUE;DB_CLOSE_DELAY=-1",
        "spring.sql.init.data-locations=file:examples/archive-data.sql",
        "winccoa.producer.batch.window.seconds=5"})
@ActiveProfiles("archive-standin")
class WinccOaOracleToNxcalsApplicationTest {

    // Static because the test configuration class is static, and copy-on-write because values may
    // be added from application threads while the test reads them.
    private static final List<ImmutableData> PUBLISHED = new CopyOnWriteArrayList<>();

    @TestConfiguration
    static class RecordingPublisher {
        @Bean
        Publisher<ImmutableData> publisher() {
            return new Publisher<ImmutableData>() {
                @Override
                public Result publish(ImmutableData value) {
                    PUBLISHED.add(value);
                    return new Result() {
                    };
                }

                @Override
                public CompletableFuture<Result> publishAsync(ImmutableData value) {
                    // Both async forms go through publish: this one returns an already completed
                    // future, the one below runs publish on the given executor.
                    return CompletableFuture.completedFuture(publish(value));
                }

                @Override
                public CompletableFuture<Result> publishAsync(ImmutableData value, Executor executor) {
                    return CompletableFuture.supplyAsync(() -> publish(value), executor);
                }

                @Override
                public void close() {
                }
            };
        }
    }

    @Autowired
    private JdbcTemplate jdbc;

    // One row per variable, ordered by id, holding its two stamps and the newest ts for its
    // element across event_a and event_b; the column keys come back upper-case, as they are read
    // below.
    private List<Map<String, Object>> stamps() {
        return jdbc.queryForList("select s.variable_id, s.last_logged_utc_stamp, s.last_checked_utc_stamp,"
                + " (select max(ts) from (select element_id, ts from event_a union all"
                + " select element_id, ts from event_b) d where d.element_id = v.element_id) newest"
                + " from nxcals_transfer_var_statuses s join meta_variables v on v.variable_id = s.variable_id"
                + " order by s.variable_id");
    }

    @Test
    void rowsArePublishedAndStampsMoved() throws Exception {
        // Polls up to 200 times at 50 ms, about 10 seconds, until each row's newest event time
        // equals its last logged stamp.
        for (int i = 0; i < 200 && stamps().stream().anyMatch(row -> !row.get("NEWEST")
                .equals(row.get("LAST_LOGGED_UTC_STAMP"))); i++) {
            Thread.sleep(50);
        }

        // The data holds three variables, and each one's last checked stamp is at or after its
        // newest event.
        assertThat(stamps()).hasSize(3).allSatisfy(row -> {
            assertThat(row.get("LAST_LOGGED_UTC_STAMP")).isEqualTo(row.get("NEWEST"));
            assertThat((java.sql.Timestamp) row.get("LAST_CHECKED_UTC_STAMP"))
                    .isAfterOrEqualTo((java.sql.Timestamp) row.get("NEWEST"));
        });
        // Seven records were published across the three variable names; PUMP1.FLOW contributed the
        // values 0.0 and 7.25.
        assertThat(PUBLISHED).hasSize(7).extracting(data -> data.get("variable_name")).containsOnly(
                "PUMP1.PRESSURE", "PUMP1.FLOW", "VALVE7.POSITION");
        assertThat(PUBLISHED).filteredOn(data -> data.get("variable_name").equals("PUMP1.FLOW"))
                .extracting(data -> data.get("value")).containsExactlyInAnyOrder(0.0, 7.25);
    }
}
