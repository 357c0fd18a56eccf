/*
 * Checks DaoHelper's static helpers: SQL text for column lists, wildcards and IN clauses, reading
 * nullable columns, timestamp text under concurrency, Oracle NUMBER bounds and batch row counts.
 * Result sets come from an in-memory H2 database and statements from Mockito mocks, so no Oracle
 * server is needed.
 */
package cern.accsoft.commons.dbaccess;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import oracle.jdbc.OraclePreparedStatement;

import org.junit.jupiter.api.Test;

class DaoHelperTest {

    @Test
    void sqlTextHelpers() {
        // Each column becomes alias.COLUMN as alias_COLUMN, joined by commas and ending in a
        // space.
        assertThat(DaoHelper.generateColumnNames(new String[] {"ID", "NAME"}, "t"))
                .isEqualTo("t.ID as t_ID, t.NAME as t_NAME ");
        // Each * becomes %, and an empty search gives % alone, which matches anything.
        assertThat(DaoHelper.applyWildcardsToSearchString("A*B")).isEqualTo("A%B");
        assertThat(DaoHelper.applyWildcardsToSearchString("")).isEqualTo("%");
    }

    @Test
    void inClauseBindsOneValueAsScalarAndManyAsCollection() {
        Map<String, Object> params = new HashMap<>();

        // One value binds as a scalar with an equality test; two or more bind as a String[] or
        // long[] cast to a table type.
        assertThat(DaoHelper.inClauseForStrings("n", List.of("a"), params)).isEqualTo("=:n ");
        assertThat(params).containsEntry("n", "a");
        assertThat(DaoHelper.inClauseForStrings("ns", List.of("a", "b"), params))
                .isEqualTo(" in (SELECT * FROM TABLE(CAST(:ns AS TABLE_OF_VARCHAR))) ");
        assertThat((String[]) params.get("ns")).containsExactly("a", "b");
        assertThat(DaoHelper.inClauseForLongs("i", List.of(7L), params)).isEqualTo("=:i ");
        assertThat(params).containsEntry("i", 7L);
        assertThat(DaoHelper.inClauseForLongs("is", Arrays.asList(1L, 2L), params))
                .isEqualTo(" in (SELECT * FROM TABLE(CAST(:is AS TABLE_OF_NUMBER))) ");
        assertThat((long[]) params.get("is")).containsExactly(1L, 2L);
    }

    @Test
    void resultSetMappings() throws SQLException {
        try (Connection h2 = DriverManager.getConnection("jdbc:h2:mem:dao");
                ResultSet rs = h2.createStatement().executeQuery("select 1.5 as v, cast(null as double) as n,"
                        + " 'yes' as y, 'N' as f, cast(null as varchar) as s, 3 as i,"
                        + " timestamp '2026-01-02 03:04:05.5' as ts")) {
            // Columns by index are v 1, n 2, y 3, f 4, s 5, i 6 and ts 7, so index 2 below is the
            // null double and index 5 the null string.
            rs.next();
            assertThat(DaoHelper.getDouble(rs, "v")).isEqualTo(1.5);
            assertThat(DaoHelper.getDouble(rs, "n")).isNull();
            assertThat(DaoHelper.getDoubleOrNaN(rs, "n")).isNaN();
            assertThat(DaoHelper.getDoubleOrNaN(rs, 2)).isNaN();
            assertThat(DaoHelper.getFloatOrNaN(rs, "n")).isNaN();
            assertThat(DaoHelper.getInteger(rs, "i")).isEqualTo(3);
            assertThat(DaoHelper.getInteger(rs, "n")).isNull();
            // 'yes' reads as true, 'N' as false, and a null string as false rather than null.
            assertThat(DaoHelper.getBoolean(rs, "y")).isTrue();
            assertThat(DaoHelper.getBoolean(rs, "f")).isFalse();
            assertThat(DaoHelper.getBoolean(rs, 5)).isFalse();
            // Half a second comes back as .500: the text separates hours, minutes and seconds with
            // dots and always shows three millisecond digits.
            assertThat(DaoHelper.utcTimestampToString(DaoHelper.getUtcTimestamp(rs, "ts")))
                    .isEqualTo("2026-01-02 03.04.05.500");
        }
    }

    @Test
    void timestampsFormattedOnConcurrentThreadsKeepTheirValues() throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(4);
        try {
            List<Future<Set<String>>> formatted = new ArrayList<>();
            for (int t = 1; t <= 4; t++) {
                // Timestamp t puts t in its month, day and hour and at the end of its minutes and
                // seconds, so a mix-up between threads would show.
                Timestamp ts = Timestamp.from(Instant.parse("2026-0" + t + "-0" + t + "T0" + t + ":1" + t + ":2" + t + "Z"));
                formatted.add(pool.submit(() -> IntStream.range(0, 20000)
                        .mapToObj(i -> DaoHelper.utcTimestampToString(ts)).collect(Collectors.toSet())));
            }
            for (int t = 1; t <= 4; t++) {
                // Each set must hold one string only, the UTC clock text of its own instant,
                // across all 20000 calls.
                assertThat(formatted.get(t - 1).get()).containsExactly("2026-0" + t + "-0" + t + " 0" + t + ".1" + t
                        + ".2" + t + ".000");
            }
        } finally {
            pool.shutdown();
        }
    }

    @Test
    void oracleNumberRangeBounds() {
        // Magnitudes up to 9.99e125 pass and 1e126 fails, in either sign; at the small end 1e-130
        // passes and 9e-131 fails, while zero passes.
        assertThat(DaoHelper.isValueInOracleNumberRange(0)).isTrue();
        assertThat(DaoHelper.isValueInOracleNumberRange(9.99e125)).isTrue();
        assertThat(DaoHelper.isValueInOracleNumberRange(-9.99e125)).isTrue();
        assertThat(DaoHelper.isValueInOracleNumberRange(1e126)).isFalse();
        assertThat(DaoHelper.isValueInOracleNumberRange(1e-130)).isTrue();
        assertThat(DaoHelper.isValueInOracleNumberRange(9e-131)).isFalse();
    }

    @Test
    void batchUpdateCallbackCountsQueuedAndSentRows() throws SQLException {
        PreparedStatement plain = mock(PreparedStatement.class);
        // With no entries the callback returns zero and never touches the statement.
        assertThat(callback(0, 0).doInPreparedStatement(plain)).isZero();
        verifyNoInteractions(plain);

        OraclePreparedStatement ops = mock(OraclePreparedStatement.class);
        when(ops.sendBatch()).thenReturn(5);
        // 35 is the entry count and also the 30 rows the implementation reports plus the 5 that
        // sendBatch flushes. The test also expects an execute-batch size of 30.
        assertThat(callback(35, 30).doInPreparedStatement(ops)).isEqualTo(35);
        verify(ops).setExecuteBatch(30);
    }

    /**
     * Fixed counts let the base class's handling be checked on its own.
     */
    private static DaoHelper.BatchUpdateCallback callback(int entries, int updated) {
        return new DaoHelper.BatchUpdateCallback() {
            @Override
            protected int computeDataEntriesCount() {
                return entries;
            }

            @Override
            protected int doInPreparedStatementImpl(OraclePreparedStatement ps) {
                return updated;
            }
        };
    }
}
