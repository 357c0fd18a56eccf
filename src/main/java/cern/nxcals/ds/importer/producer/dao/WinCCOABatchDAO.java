/*
 * Reads archived numeric samples for one metadata entry (a data table, a transfer group and a
 * last-checked stamp) within a time window, and writes back per-variable last-logged stamps.
 * getData runs a query on the named data table joined to the transfer-variables view and maps each
 * row with the shared stateless DataMapper. updateStamps sends one JDBC batch update through the
 * same injected NamedParameterJdbcTemplate. The two methods share no state beyond that template.
 */
package cern.nxcals.ds.importer.producer.dao;

import avro.shaded.com.google.common.collect.ImmutableMap;

import cern.nxcals.ds.importer.producer.model.Metadata;
import cern.nxcals.ds.importer.producer.model.VariableData;
import cern.nxcals.ds.importer.producer.model.VariableStamp;
import cern.nxcals.ds.importer.producer.model.VariableStatus;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.core.namedparam.SqlParameterSourceUtils;
import org.springframework.stereotype.Component;

import static java.time.Duration.ofMillis;

@Component
@Slf4j
public class WinCCOABatchDAO implements DataDAO {

    private static final DataMapper DATA_MAPPER = new DataMapper();

    /**
     * The window is half-open, (from, to], so a run whose from equals the previous to reads no row
     * twice. Only variables whose last-checked stamp equals the one in the metadata are joined, so
     * rows of variables already moved to another stamp are left out. The case expression turns NaN
     * and infinite numbers into SQL null.
     */
    private static final String DATA_QUERY
            = "select d.element_id, d.ts utc_stamp, v.data_table_name application_arcgroup, " +
            "     (case when d.value_number is not nan and d.value_number is not infinite then d.value_number end) value, " +
            "     v.variable_id, v.variable_name, v.variable_status " +
            "from #table# d " +
            " join v_nxcals_transfer_variables v on v.element_id = d.element_id " +
            "where v.data_table_name = :tableName " +
            "and v.data_transfer_group_id = :groupId " +
            "and v.last_checked_utc_stamp = :checked  " +
            " and d.ts > :from  " +
            " and d.ts <= :to ";

    private static final String DATA_STAMPS_UPDATE
            = "update nxcals_transfer_var_statuses " +
            " set last_logged_utc_stamp = :stamp " +
            "where variable_id = :variableId ";

    @Autowired
    private NamedParameterJdbcTemplate jdbcTemplate;

    @Override
    public List<VariableData> getData(Metadata md, Instant from, Instant to) {
        String tableName = md.getDataTableName();
        // The table name is put into the text because a table name cannot be a bind parameter;
        // #table# appears once, in the from clause.
        String query = DATA_QUERY.replace("#table#", tableName);
        Map<String, Object> params = new ImmutableMap.Builder<String, Object>()
                .put("tableName", tableName)
                .put("groupId", md.getGroupId())
                .put("from", Timestamp.from(from))
                .put("to", Timestamp.from(to))
                .put("checked", Timestamp.from(md.getLastCheckedUtcStamp()))
                .build();

        long queryStart = System.currentTimeMillis();
        // DATA_MAPPER builds each row; an empty result gives an empty list.
        List<VariableData> data = jdbcTemplate.query(query, params, DATA_MAPPER);
        Duration queryTime = ofMillis(System.currentTimeMillis() - queryStart);

        log.debug("Obtained {} records for {} between {} and {} in {} ms", data.size(), md, from, to, queryTime.toMillis());

        return data;
    }

    @Override
    public void updateStamps(Collection<VariableStamp> stamps) {
        // An empty collection makes no call.
        batchUpdateOf(() -> stamps, DATA_STAMPS_UPDATE);
    }

    private <T> void batchUpdateOf(Supplier<Collection<T>> supplier, String query) {
        Collection<T> data = supplier.get();

        if (CollectionUtils.isEmpty(data)) {
            return;
        }

        // createBatch builds one parameter source per element; for plain objects Spring reads bean
        // properties, so each VariableStamp must expose stamp and variableId to fill the update's
        // named parameters.
        SqlParameterSource[] stampsBatch = SqlParameterSourceUtils.createBatch(data.toArray());
        jdbcTemplate.batchUpdate(query, stampsBatch);
    }

    private static class DataMapper implements RowMapper<VariableData> {

        @Override
        public VariableData mapRow(ResultSet rs, int rowNum) throws SQLException {
            // A null value column, which the query produces for NaN or infinity, comes back from
            // getDouble as 0. valueOf throws if variable_status holds a name that is not a
            // VariableStatus constant.
            return VariableData.builder()
                    .variableId(rs.getLong("variable_id"))
                    .name(rs.getString("variable_name"))
                    .group(rs.getString("application_arcgroup"))
                    .stamp(rs.getTimestamp("utc_stamp").toInstant())
                    .value(rs.getDouble("value"))
                    .status(VariableStatus.valueOf(rs.getString("variable_status")))
                    .build();
        }

    }
}
