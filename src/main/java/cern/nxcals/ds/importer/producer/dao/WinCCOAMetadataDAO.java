/*
 * Keeps per-table transfer progress for a transfer group, meaning which data tables hold its
 * variables and up to which UTC stamp they were last checked. getMetadata lists each distinct
 * stamp and table pair of a group. updateMetadata moves the variables of one pair from an old
 * stamp to a new one and returns the pair with its new stamp. lockMetadata stores a failure text
 * against the variables of a pair. Both writes match rows by table, group and current stamp, so
 * the caller passes the stamp it last read.
 */
package cern.nxcals.ds.importer.producer.dao;

import avro.shaded.com.google.common.collect.ImmutableMap;

import cern.nxcals.ds.importer.producer.model.Metadata;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.Collection;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

import static java.util.Collections.singletonMap;

@Component
@Slf4j
public class WinCCOAMetadataDAO implements MetadataDAO {

    /**
     * A table whose variables hold different last-checked stamps yields one row per stamp, and
     * each row becomes its own Metadata.
     */
    private static final String META_DATA_QUERY = "select distinct last_checked_utc_stamp last_checked_utc_stamp, data_table_name " +
            "  from v_nxcals_transfer_variables " +
            " where data_transfer_group_id = :groupId " +
            " group by last_checked_utc_stamp, data_table_name";

    /**
     * The atStamp condition makes the move conditional: variables whose stamp was already changed
     * are not touched, and the update then counts zero rows.
     */
    private static final String META_DATA_UPDATE = "update nxcals_transfer_var_statuses l " +
            "   set l.last_checked_utc_stamp = :toStamp " +
            " where l.variable_id in ( " +
            "      select variable_id " +
            "        from v_nxcals_transfer_variables " +
            "       where data_table_name = :tableName " +
            "         and data_transfer_group_id = :groupId " +
            "    ) " +
            "  and last_checked_utc_stamp = :atStamp ";

    /**
     * Only the lock text is set; the last-checked stamp stays as it is, so the same table, group
     * and stamp still select these variables.
     */
    private static final String META_DATA_LOCK = "update nxcals_transfer_var_statuses l " +
            "   set l.locked_due = :lockDue " +
            " where l.variable_id in ( " +
            "      select variable_id " +
            "        from v_nxcals_transfer_variables " +
            "       where data_table_name = :tableName " +
            "         and data_transfer_group_id = :groupId " +
            "    ) " +
            "  and last_checked_utc_stamp = :atStamp ";
    @Autowired
    private NamedParameterJdbcTemplate jdbcTemplate;

    @Override
    public Collection<Metadata> getMetadata(int groupId) {
        // A new mapper per call carries the group id, which the query does not return.
        return jdbcTemplate.query(META_DATA_QUERY, singletonMap("groupId", groupId), new MetadataMapper(groupId));
    }

    @Override
    @Transactional
    public Metadata updateMetadata(Metadata md, Instant at, Instant to) {
        String tableName = md.getDataTableName();
        int groupId = md.getGroupId();

        Map<String, Object> params = new ImmutableMap.Builder<String, Object>()
                .put("tableName", tableName)
                .put("groupId", md.getGroupId())
                .put("atStamp", Timestamp.from(at))
                .put("toStamp", Timestamp.from(to))
                .build();

        // rows is only logged; the returned Metadata carries the new stamp whether or not any row
        // matched.
        int rows = jdbcTemplate.update(META_DATA_UPDATE, params);

        log.debug("Timestamp updated for {} rows: {} to {} ", rows, tableName, to);
        return new Metadata(groupId, tableName, to);
    }

    @Override
    public Metadata lockMetadata(Metadata md, Instant at) {
        // The lock needs a cause, whose message becomes the stored text.
        if (md.getLockedDue() == null) {
            throw new IllegalArgumentException("Cannot lock md without reason specified");
        }

        String tableName = md.getDataTableName();
        // With a null message the cause's class name is stored instead, for example
        // java.lang.NullPointerException.
        String msg = (md.getLockedDue().getMessage() != null) ? md.getLockedDue().getMessage() : md.getLockedDue().getClass().getName();
        int groupId = md.getGroupId();

        // abbreviate caps the text at 4000 characters, ending it with an ellipsis when it is
        // longer, so the stored text never exceeds 4000.
        Map<String, Object> params = new ImmutableMap.Builder<String, Object>()
                .put("tableName", tableName)
                .put("groupId", md.getGroupId())
                .put("atStamp", Timestamp.from(at))
                .put("lockDue", StringUtils.abbreviate(msg, 4000))
                .build();

        jdbcTemplate.update(META_DATA_LOCK, params);

        log.debug("Table {} locked at {} due {} ", tableName, at, msg);

        // The returned Metadata keeps the given at stamp and the same cause, so the caller still
        // sees why the pair was locked.
        Metadata ret = new Metadata(groupId, tableName, at);
        ret.setLockedDue(md.getLockedDue());
        return ret;
    }

    private static class MetadataMapper implements RowMapper<Metadata> {
        private final int groupId;

        MetadataMapper(int groupId) {
            this.groupId = groupId;
        }

        @Override
        public Metadata mapRow(ResultSet rs, int rowNum) throws SQLException {
            String tableName = rs.getString("data_table_name");
            Instant checkedStamp = rs.getTimestamp("last_checked_utc_stamp").toInstant();

            return new Metadata(groupId, tableName, checkedStamp);
        }
    }
}
