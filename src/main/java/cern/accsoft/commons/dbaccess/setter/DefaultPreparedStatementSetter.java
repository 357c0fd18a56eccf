package cern.accsoft.commons.dbaccess.setter;

import cern.accsoft.commons.dbaccess.DaoHelper;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;

import org.springframework.jdbc.core.PreparedStatementSetter;

/**
 * This class can be used as a facade to setup prepared statements.
 * 
 * The parameters are set by name. Only the value types handled in {@link #setValues(PreparedStatement)} are
 * supported; any other type causes an {@link IllegalArgumentException}.
 */
public class DefaultPreparedStatementSetter implements PreparedStatementSetter {

    private final Map<String, Object> params;

    private String stringsArrayTypeName = "TABLE_OF_VARCHAR";
    private String numbersArrayTypeName = "TABLE_OF_NUMBER";

    /**
     * Creates an instance with an empty parameter map. Parameters can be added later using the
     * {@link #put(String, Object)} method.
     */
    public DefaultPreparedStatementSetter() {
        this(new HashMap<String, Object>());
    }

    /**
     * Creates an instance holding a single parameter.
     */
    public DefaultPreparedStatementSetter(String name, Object value) {
        // Sized for the single entry added next.
        this(new HashMap<String, Object>(5));
        put(name, value);
    }

    /**
     * @param params the parameter map from parameter names to parameter values.
     * @see #put(String, Object)
     */
    public DefaultPreparedStatementSetter(Map<String, ? extends Object> params) {
        // The caller's map is kept, not copied, so later put and remove calls change it, and the
        // unchecked cast lets put add values of any type.
        this.params = (Map<String, Object>) params;
    }

    public void put(String name, Object value) {
        params.put(name, value);
    }

    public Object remove(String name) {
        return params.remove(name);
    }

    /**
     * {@inheritDoc}
     */
    public void setValues(PreparedStatement ps) throws SQLException {
        // The statement and its connection must be the Oracle driver's own classes, not pool
        // wrappers, or these casts throw ClassCastException; named binding and array creation need
        // them.
        OracleConnection oCon = (OracleConnection) ps.getConnection();
        OraclePreparedStatement ops = (OraclePreparedStatement) ps;
        // A null value matches no instanceof test and ends in the IllegalArgumentException, so SQL
        // NULL cannot be bound through this setter.
        for (Map.Entry<String, Object> e : params.entrySet()) {
            Object value = e.getValue();
            // Order matters: array checks precede the scalar Long check, and a Date subclass such
            // as java.sql.Timestamp takes the Date branch and is rebuilt from its milliseconds.
            if (value instanceof String) {
                ops.setStringAtName(e.getKey(), (String) value);
            } else if (value instanceof String[]) {
                ops.setArrayAtName(e.getKey(), oCon.createOracleArray(stringsArrayTypeName, e.getValue()));
            } else if (value instanceof long[] || value instanceof Long[]) {
                // Both primitive long[] and boxed Long[] map to the NUMBER collection type; int[]
                // or double[] are not accepted.
                ops.setArrayAtName(e.getKey(), oCon.createOracleArray(numbersArrayTypeName, e.getValue()));
            } else if (value instanceof Date) {
                // Only millisecond precision survives, since the Timestamp is built from
                // getTime().
                DaoHelper.setUtcTimestamp(ops, e.getKey(), new Timestamp(((Date) value).getTime()));
            } else if (value instanceof Long) {
                ops.setLongAtName(e.getKey(), (Long) value);
            } else if (value instanceof Double) {
                ops.setDoubleAtName(e.getKey(), (Double) value);
            } else if (value instanceof Byte) {
                ops.setByteAtName(e.getKey(), (Byte) value);
            } else if (value instanceof Short) {
                ops.setShortAtName(e.getKey(), (Short) value);
            } else if (value instanceof Integer) {
                ops.setIntAtName(e.getKey(), (Integer) value);
            } else if (value instanceof Float) {
                ops.setFloatAtName(e.getKey(), (Float) value);
            } else {
                throw new IllegalArgumentException("Unsupported value type for entry: " + e.getKey() + "->"
                        + e.getValue());
            }
        }
    }

    /**
     * @param stringsArrayTypeName the name of the custom VARCHAR array. may be specified unqualified. Defaults to
     *            <code>TABLE_OF_VARCHAR</code>
     */
    public void setStringsArrayTypeName(String stringsArrayTypeName) {
        this.stringsArrayTypeName = stringsArrayTypeName;
    }

    /**
     * @param numbersArrayTypeName the name of the custem NUMBER array. may be specified unqualified. Defaults to
     *            <code>TABLE_OF_NUMBER</code>
     */
    public void setNumbersArrayTypeName(String numbersArrayTypeName) {
        this.numbersArrayTypeName = numbersArrayTypeName;
    }
}
