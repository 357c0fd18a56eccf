/*
 * Runs the SQL of the metadata and batch DAOs against an in-memory H2 database in Oracle mode.
 * Connections go through ArchiveDatabaseDriver, which rewrites the Oracle NaN and infinity
 * predicates that H2 lacks. Each test gets a fresh database built from schema.sql plus a fixture
 * of variables, transfer statuses and rows in table event_a. The tests cover which tables
 * getMetadata reports, which rows fall inside a window, and how stamps and locks are written back.
 */
package cern.nxcals.ds.importer.producer.dao;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cern.nxcals.ds.importer.producer.model.Metadata;
import cern.nxcals.ds.importer.producer.model.VariableData;
import cern.nxcals.ds.importer.producer.model.VariableStamp;
import cern.nxcals.ds.importer.producer.model.VariableStatus;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The DAOs' SQL on the stand-in archive database, prepared from the shipped schema.
 */
class ArchiveDaoTest {

    private static final Instant T0 = Instant.parse("2026-01-01T00:00:00Z");

    private final WinCCOAMetadataDAO metadataDAO = new WinCCOAMetadataDAO();
    private final WinCCOABatchDAO dataDAO = new WinCCOABatchDAO();
    private NamedParameterJdbcTemplate jdbc;

    @BeforeEach
    void setUp() {
        // A random database name gives each test its own database. DB_CLOSE_DELAY=-1 keeps the
        // in-memory data while connections are closed and reopened, and NON_KEYWORDS=VALUE lets
        // "value" be used as a column name.
        DriverManagerDataSource dataSource = new DriverManagerDataSource("jdbc:archive-standin:mem:" + UUID.randomUUID()
                + ";MODE=Oracle;NON_KEYWORDS=VALUE;DB_CLOSE_DELAY=-1");
        // Loading this class runs its static block, which registers the driver with DriverManager
        // for the archive-standin URL prefix.
        dataSource.setDriverClassName("cern.nxcals.ds.importer.stub.ArchiveDatabaseDriver");
        new ResourceDatabasePopulator(new ClassPathResource("schema.sql")).execute(dataSource);
        jdbc = new NamedParameterJdbcTemplate(dataSource);
        // The DAOs are created with new rather than injected, so their private jdbcTemplate fields
        // are set by reflection.
        ReflectionTestUtils.setField(metadataDAO, "jdbcTemplate", jdbc);
        ReflectionTestUtils.setField(dataDAO, "jdbcTemplate", jdbc);
        // Variables 1 to 3 have 1 in the column that getMetadata(1) selects on, and variable 4 has
        // 2. event_a rows join to variables through the element id in the third column: 101 is
        // P.PRESSURE, 102 is P.FLOW, 301 is OTHER.
        String[] sql = {"create table event_a (element_id number(19), ts timestamp, value_number binary_double)",
            "insert into meta_variables values (1, 'P.PRESSURE', 101, 'EVENT_A', 1, 'NEW')",
            "insert into meta_variables values (2, 'P.FLOW', 102, 'EVENT_A', 1, 'REGISTERED_ENTITY')",
            "insert into meta_variables values (3, 'V.POSITION', 201, 'EVENT_B', 1, 'NEW')",
            "insert into meta_variables values (4, 'OTHER', 301, 'EVENT_A', 2, 'NEW')",
            "insert into nxcals_transfer_var_statuses values (1, timestamp '2026-01-01 00:00:00', null, null)",
            "insert into nxcals_transfer_var_statuses values (2, timestamp '2026-01-01 00:00:00', null, null)",
            "insert into nxcals_transfer_var_statuses values (3, timestamp '2026-01-01 00:00:02', null, null)",
            "insert into nxcals_transfer_var_statuses values (4, timestamp '2026-01-01 00:00:00', null, null)",
            "insert into event_a values (101, timestamp '2026-01-01 00:00:00', 1)",
            "insert into event_a values (101, timestamp '2026-01-01 00:00:01', 1.5)",
            "insert into event_a values (102, timestamp '2026-01-01 00:00:02', 'NaN')",
            "insert into event_a values (102, timestamp '2026-01-01 00:00:03', '-Infinity')",
            "insert into event_a values (101, timestamp '2026-01-01 00:00:05', 2.5)",
            "insert into event_a values (101, timestamp '2026-01-01 00:00:06', 3)",
            "insert into event_a values (301, timestamp '2026-01-01 00:00:04', 9)"};
        for (String statement : sql) {
            jdbc.getJdbcTemplate().execute(statement);
        }
    }

    /**
     * Returns one status column as strings, ordered by variable id, so position n holds variable
     * n.
     */
    private List<String> column(String column) {
        return jdbc.getJdbcTemplate().queryForList("select " + column + " from nxcals_transfer_var_statuses"
                + " order by variable_id", String.class);
    }

    @Test
    void metadataIsOneRowPerTableAndStamp() {
        // EVENT_A has two variables with the same stamp but yields one entry. The EVENT_B entry is
        // compared with T0 even though its stamp is T0+2, so this assertion depends on Metadata
        // equality ignoring the stamp.
        assertThat(metadataDAO.getMetadata(1)).containsExactlyInAnyOrder(new Metadata(1, "EVENT_A", T0),
                new Metadata(1, "EVENT_B", T0)).extracting(Metadata::getLastCheckedUtcStamp)
                .containsExactlyInAnyOrder(T0, T0.plusSeconds(2));
    }

    @Test
    void windowRowsExcludeItsStartAndReadNanAndInfinityAsNull() {
        // Of event_a's rows, those at 0 s (the window start) and 6 s (after the end) are left out,
        // as is element 301, which belongs to the variable with the other id. Rows at 1, 2, 3 and
        // 5 s remain, so the end is inclusive.
        List<VariableData> rows = dataDAO.getData(new Metadata(1, "EVENT_A", T0), T0, T0.plusSeconds(5));

        assertThat(rows).extracting(VariableData::getVariableId, VariableData::getName, VariableData::getGroup,
                VariableData::getStamp, VariableData::getValue).containsExactlyInAnyOrder(
                        org.assertj.core.groups.Tuple.tuple(1L, "P.PRESSURE", "EVENT_A", T0.plusSeconds(1), 1.5),
                        org.assertj.core.groups.Tuple.tuple(2L, "P.FLOW", "EVENT_A", T0.plusSeconds(2), 0.0),
                        org.assertj.core.groups.Tuple.tuple(2L, "P.FLOW", "EVENT_A", T0.plusSeconds(3), 0.0),
                        org.assertj.core.groups.Tuple.tuple(1L, "P.PRESSURE", "EVENT_A", T0.plusSeconds(5), 2.5));
        // The status text REGISTERED_ENTITY of P.FLOW is read into the VariableStatus enum.
        assertThat(rows).extracting(VariableData::getStatus).contains(VariableStatus.REGISTERED_ENTITY);
        // The stored checked stamp of EVENT_A's variables is T0, so a Metadata stamped T0+1
        // matches none of them and returns no rows, even for the same window.
        assertThat(dataDAO.getData(new Metadata(1, "EVENT_A", T0.plusSeconds(1)), T0, T0.plusSeconds(5))).isEmpty();
    }

    @Test
    void stampsAndLocksAreWritten() {
        Metadata md = new Metadata(1, "EVENT_A", T0);

        // Writes the last logged stamp for variable 1 only.
        dataDAO.updateStamps(List.of(new VariableStamp(1, Timestamp.from(T0.plusSeconds(5)))));
        // Moves the checked stamp from T0 to T0+5 for variables 1 and 2. Variable 3 (EVENT_B) and
        // variable 4 (the other id) keep their stamps.
        assertThat(metadataDAO.updateMetadata(md, T0, T0.plusSeconds(5)).getLastCheckedUtcStamp())
                .isEqualTo(T0.plusSeconds(5));
        assertThat(column("last_logged_utc_stamp")).containsExactly("2026-01-01 00:00:05", null, null, null);
        assertThat(column("last_checked_utc_stamp")).containsExactly("2026-01-01 00:00:05",
                "2026-01-01 00:00:05", "2026-01-01 00:00:02", "2026-01-01 00:00:00");

        // Locking is expected to fail while the Metadata carries no cause.
        assertThatThrownBy(() -> metadataDAO.lockMetadata(md, T0.plusSeconds(5)))
                .isInstanceOf(IllegalArgumentException.class);
        md.setLockedDue(new IllegalStateException("refused"));
        // The cause's message is written as locked_due for both EVENT_A variables of id 1, and the
        // returned Metadata keeps the same cause.
        assertThat(metadataDAO.lockMetadata(md, T0.plusSeconds(5)).getLockedDue()).isSameAs(md.getLockedDue());
        assertThat(column("locked_due")).containsExactly("refused", "refused", null, null);
        // a locked table is no longer transferred
        assertThat(metadataDAO.getMetadata(1)).extracting(Metadata::getDataTableName).containsExactly("EVENT_B");
    }
}
