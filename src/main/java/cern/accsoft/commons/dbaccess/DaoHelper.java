package cern.accsoft.commons.dbaccess;

import cern.accsoft.commons.util.ArrayUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.JdbcUpdateAffectedIncorrectNumberOfRowsException;
import org.springframework.jdbc.core.PreparedStatementCallback;

/**
 * Helper class containing some very commonly needed methods.
 * 
 */
public class DaoHelper {

    /**
     * The logger.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(DaoHelper.class);

    /**
     * The utc timezone.
     */
    public static final TimeZone TIME_ZONE = TimeZone.getTimeZone("UTC");

    /**
     * The date formatters.
     */
    private static final DateFormat DATE_FORMAT =
            new SimpleDateFormat("yyyy-MM-dd HH.mm.ss.SSS") {
                // Anonymous subclass of a serializable type, so it carries its own serial version
                // id.
                private static final long serialVersionUID = 5956372484296476326L;

                {
                    // Set in the initializer so every formatted string is in UTC, not the JVM
                    // default zone. SimpleDateFormat is not thread-safe and this instance is
                    // shared by all callers.
                    setTimeZone(TIME_ZONE);
                }
            };

    /**
     * NOTE: Need max 1000 elements in a in clause!
     */
    public static final int SQL_IN_CLAUSE_MAX_COUNT = 1000;

    /**
     * the set of values believed to mean Boolean TRUE
     */
    private static final Set<String> BOOLEAN_TRUE_VALUES = new HashSet<String>(
            Arrays.asList("Y", "YES", "1", "TRUE"));

    /**
     * The thread local calendars.
     */
    private static final ThreadLocal<Calendar> THREAD_LOCAL_UTC_CALENDAR = new ThreadLocal<Calendar>() {
        // One Calendar per thread, because Calendar is mutable and JDBC drivers may modify the one
        // passed in when converting timestamps.
        @Override
        public Calendar initialValue() {
            return Calendar.getInstance(TIME_ZONE);
        }
    };

    // -------------------------------------------------------------------------
    // DAO UTILITIES
    // -------------------------------------------------------------------------

    /**
     * Assert that the expected row count is the same as the actual.
     * 
     * @param sql the SQL statement
     * @param expectedRowCount the expected row count
     * @param actualRowCount the actual row count
     */
    public static final void assertModifiedRowCount(String sql, int expectedRowCount, int actualRowCount) {
        // Any mismatch throws, whether more or fewer rows changed, so a caller expecting exactly
        // one row fails on zero or duplicates.
        if (expectedRowCount != actualRowCount) {
            throw new JdbcUpdateAffectedIncorrectNumberOfRowsException(sql, expectedRowCount, actualRowCount);
        }
    }

    /**
     * writes a list of columnNames from one table with a prefix. This prefix is used to identify them
     * 
     * @param columnNames the name of the columns
     * @param prefix the prefix
     * @return string containing the column names with the prefix
     */
    public static final String generateColumnNames(final String[] columnNames, final String prefix) {
        // Example: {"ID","NAME"} with prefix "t" gives "t.ID as t_ID, t.NAME as t_NAME ". The
        // trailing space lets the caller append the next SQL keyword directly. An empty array
        // gives just " ".
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < columnNames.length; i++) {
            if (i != 0) {
                sb.append(", ");
            }
            // prefix.columnName as prefix_columnName
            sb.append(prefix);
            sb.append(".");
            sb.append(columnNames[i]);
            sb.append(" as ");
            sb.append(prefix);
            sb.append("_");
            sb.append(columnNames[i]);
        }
        sb.append(" ");
        return sb.toString();
    }

    /**
     * <p>
     * Replaces the wildcard character '*' with the SQL equivalent '%'.
     * </p>
     * <p>
     * If the inputString is <code>null</code> or empty, then an string containing '%' is returned.
     * </p>
     * 
     * @param inputString the search string as entered by the user
     * @return the search string ready for SQL queries.
     */
    public static String applyWildcardsToSearchString(final String inputString) {
        // An empty or null search becomes "%", which with LIKE matches every non-null value. Only
        // '*' is translated; existing '%' or '_' in the input remain SQL wildcards.
        if (inputString == null || inputString.length() == 0) {
            return "%";
        }
        return inputString.replace('*', '%');
    }

    /**
     * @param ps the original prepared statement
     * @return the converted prepared statement
     */
    public static final OraclePreparedStatement convertToOraclePreparedStatement(final PreparedStatement ps) {
        if (ps instanceof OraclePreparedStatement) {
            return (OraclePreparedStatement) ps;
        }
        // A null argument also reaches this point and is reported as "[null]" instead of throwing
        // a NullPointerException.
        String psName = (ps != null ? ps.getClass().getName() : null);
        throw new RuntimeException("The specified prepared statement [" + psName
                + "] cannot be converted into OraclePreparedStatement!");
    }

    /**
     * @param con the original connection
     * @return the converted connection
     */
    public static final OracleConnection convertToOracleConnection(final Connection con) {
        if (con instanceof OracleConnection) {
            return (OracleConnection) con;
        }
        String conName = (con != null ? con.getClass().getName() : null);
        throw new RuntimeException("The specified connection [" + conName
                + "] cannot be converted into OracleConnection!");
    }

    /**
     * @param rs the original result set
     * @return the converted result set
     */
    public static OracleResultSet convertToOracleResultSet(final ResultSet rs) {
        if (rs instanceof OracleResultSet) {
            return (OracleResultSet) rs;
        }
        String rsName = (rs != null ? rs.getClass().getName() : null);
        throw new RuntimeException("The specified result set [" + rsName
                + "] cannot be converted into OracleResultSet!");
    }

    /**
     * wasNull must be checked right after the getter, because getDouble returns 0 for SQL NULL and
     * 0 must stay distinct from a missing value.
     */
    public static Double getDouble(final ResultSet rs, final String columnName) throws SQLException {
        double value = rs.getDouble(columnName);
        if (rs.wasNull()) {
            return null;
        }
        return Double.valueOf(value);
    }

    /**
     * NaN stands for SQL NULL, so callers cannot tell a stored NaN from a NULL.
     */
    public static double getDoubleOrNaN(final ResultSet rs, final String columnName) throws SQLException {
        double value = rs.getDouble(columnName);
        if (rs.wasNull()) {
            return Double.NaN;
        }
        return value;
    }

    public static double getDoubleOrNaN(final ResultSet rs, final int columnIndex) throws SQLException {
        double value = rs.getDouble(columnIndex);
        if (rs.wasNull()) {
            return Double.NaN;
        }
        return value;
    }

    public static float getFloatOrNaN(final ResultSet rs, final String columnName) throws SQLException {
        float value = rs.getFloat(columnName);
        if (rs.wasNull()) {
            return Float.NaN;
        }
        return value;
    }

    public static float getFloatOrNaN(final ResultSet rs, final int columnIndex) throws SQLException {
        float value = rs.getFloat(columnIndex);
        if (rs.wasNull()) {
            return Float.NaN;
        }
        return value;
    }

    /**
     * Returns null for SQL NULL rather than the 0 that getInt reports.
     */
    public static Integer getInteger(final ResultSet rs, final String columnName) throws SQLException {
        int value = rs.getInt(columnName);
        if (rs.wasNull()) {
            return null;
        }
        return Integer.valueOf(value);
    }

    /**
     * Case-insensitive: "y", "Yes", "1" and "true" count as true. NULL and any other text count as
     * false.
     */
    public static boolean getBoolean(final ResultSet rs, final String columnName) throws SQLException {
        String boolAsString = rs.getString(columnName);
        if (boolAsString != null) {
            return BOOLEAN_TRUE_VALUES.contains(boolAsString.toUpperCase());
        }
        return false;
    }

    public static void setBoolean(OraclePreparedStatement ops, String columnName, boolean bool) throws SQLException {
        // Writes "Y"/"N", which getBoolean reads back as true/false.
        ops.setStringAtName(columnName, bool ? "Y" : "N");
    }

    public static boolean getBoolean(final ResultSet rs, final int columnIndex) throws SQLException {
        String boolAsString = rs.getString(columnIndex);
        if (boolAsString != null) {
            return BOOLEAN_TRUE_VALUES.contains(boolAsString.toUpperCase());
        }
        return false;
    }

    public static Timestamp getUtcTimestamp(final ResultSet rs, final String columnName) throws SQLException {
        // The calendar makes the driver read the stored date-time as UTC, not as local time.
        return getTimestamp(rs, columnName, THREAD_LOCAL_UTC_CALENDAR.get());
    }

    public static Timestamp getTimestamp(final ResultSet rs, final String columnName, Calendar calendar)
            throws SQLException {
        return rs.getTimestamp(columnName, calendar);
    }

    public static Timestamp getUtcTimestamp(final ResultSet rs, final int columnIndex) throws SQLException {
        return rs.getTimestamp(columnIndex, THREAD_LOCAL_UTC_CALENDAR.get());
    }

    public static void setUtcTimestamp(OraclePreparedStatement ops, String columnName, Timestamp timestamp)
            throws SQLException {
        // Must use the same UTC calendar as the getters, or values shift by the local offset on a
        // round trip.
        ops.setTimestampAtName(columnName, timestamp, THREAD_LOCAL_UTC_CALENDAR.get());
    }

    public static String utcTimestampToString(Timestamp timestamp) {
        // Shared formatter that is not thread-safe, so concurrent calls take turns on it. A null
        // timestamp throws.
        synchronized (DATE_FORMAT) {
            return DATE_FORMAT.format(timestamp);
        }
    }

    /**
     * Oracle number range check
     * 
     */

    // Power lookup table
    private static final double powerTable[][] = { { 128., 1.E256, 1.E-256 }, { 64., 1.E128, 1.E-128 },
            { 32., 1.E64, 1.E-64 }, { 16., 1.E32, 1.E-32 }, { 8., 1.E16, 1.E-16 }, { 4., 1.E08, 1.E-08 },
            { 2., 1.E04, 1.E-04 }, { 1., 1.E02, 1.E-02 } };

    /**
     * Works out the decimal exponent of |d| by binary search over powers of ten, for example
     * 1234.5 goes to 123.45 with i=1. The exponent counts in base 100, because the table steps by
     * 10^2. Zero takes the other branch, leaves i=0 and returns true.
     * NaN compares false everywhere, leaves i=0 and returns true.
     */
    public static boolean isValueInOracleNumberRange(double d) {

        int i = 0;
        double value = Math.abs(d);
        int k;
        if (value > 0 && value < 1) // integer part is zero.
        {
            // Scales small values up by 10^(2*2^k) whenever they are at or below the matching
            // negative power, subtracting that exponent step.
            for (k = 0; k < 8; k++)
                if (powerTable[k][2] >= value) {
                    i -= (int) powerTable[k][0];
                    value *= powerTable[k][1]; // remove 2**-k
                }
            // The loop stops at value in [0.01,1), so one more factor of 100 brings it into
            // [1,100).
            if (value < 1) {
                // if this is the case, the number is 1-off to much
                i -= 1.;
                value *= powerTable[7][1];
            } // so correct
        } else // integer part is non zero
        {
            // Divides large values by each power that still fits, so value ends in [1,100) and i
            // is the base-100 exponent.
            for (k = 0; k < 8; k++)
                if (powerTable[k][1] <= value) {
                    i += (int) powerTable[k][0];
                    value *= powerTable[k][2]; // remove 2**k
                }
        }
        // The accepted base-100 exponent span is -65 to 62.
        if (i <= 62 && i >= -65) {
            return true;
        } else {
            return false;
        }
    }

    public static String inClause(String paramName, String[] values, Map<String, Object> params) {
        // A single value binds as a plain scalar with "=". Two or more bind the whole array, which
        // the database must accept as a TABLE_OF_VARCHAR collection type. An empty array also
        // takes the collection branch.
        if (values.length == 1) {
            params.put(paramName, values[0]);
            return "=:" + paramName + " ";
        } else {
            params.put(paramName, values);
            // Binding a collection avoids the SQL_IN_CLAUSE_MAX_COUNT limit on literal IN lists.
            return " in (SELECT * FROM TABLE(CAST(:" + paramName + " AS TABLE_OF_VARCHAR))) ";
        }
    }

    public static String inClauseForStrings(String paramName, Collection<String> values, Map<String, Object> params) {
        return inClause(paramName, ArrayUtils.toStringArray(values), params);
    }

    public static String inClause(String paramName, long[] values, Map<String, Object> params) {
        if (values.length == 1) {
            // Autoboxed to Long for the single-value case.
            params.put(paramName, values[0]);
            return "=:" + paramName + " ";
        } else {
            params.put(paramName, values);
            return " in (SELECT * FROM TABLE(CAST(:" + paramName + " AS TABLE_OF_NUMBER))) ";
        }
    }

    public static String inClauseForLongs(String paramName, Collection<Long> values, Map<String, Object> params) {
        return inClause(paramName, ArrayUtils.toLongArray(values), params);
    }

    /**
     * updating multiple rows at once - performace optimisation
     * 
     * To be used in conjunction with NamedParameterJdbcTemplate#update(String, Map<String, ?>,
     * PreparedStatementCallback).
     * 
     */
    public abstract static class BatchUpdateCallback implements PreparedStatementCallback<Integer> {

        /**
         * Number of statements the Oracle driver queues before it sends them to the database on
         * its own.
         */
        private static final int BATCH_SIZE = 30;

        @Override
        public final Integer doInPreparedStatement(PreparedStatement ps) throws SQLException, DataAccessException {

            final int dataSize = computeDataEntriesCount();
            // No entries means no batch setup or execution, and 0 is reported.
            if (dataSize == 0) {
                return new Integer(0);
            }

            OraclePreparedStatement ops = convertToOraclePreparedStatement(ps);

            // Must be set before the subclass adds rows, so its executeUpdate calls are queued and
            // sent every BATCH_SIZE rows.
            ops.setExecuteBatch(BATCH_SIZE);

            final int updatedRowCount = doInPreparedStatementImpl(ops);

            // Sends any rows still queued. Those counts are not included in the subclass's return
            // value, so both are added.
            final int batchRowCount = ops.sendBatch();
            // A mismatch is only logged, not thrown, so callers needing an exact count must check
            // the return value.
            if (dataSize != updatedRowCount + batchRowCount) {
                LOGGER.info("Computed data_entries_size [{}] is different from updated_row_count [{}]", Integer.valueOf(
                        dataSize), Integer.valueOf(updatedRowCount + batchRowCount));
            }
            return Integer.valueOf(updatedRowCount + batchRowCount);
        }

        /**
         * @return the number of data entries
         */
        protected abstract int computeDataEntriesCount();

        /**
         * @param ps the prepared statement.
         * @return the row count for the prepared statement
         * @throws SQLException
         * @throws DataAccessException
         */
        protected abstract int doInPreparedStatementImpl(OraclePreparedStatement ps) throws SQLException,
                DataAccessException;
    }
}
