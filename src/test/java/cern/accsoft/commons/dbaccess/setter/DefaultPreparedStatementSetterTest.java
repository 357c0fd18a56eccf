/*
 * Checks that the named-parameter setter binds each supported Java value through the matching
 * by-name setter of an Oracle statement, and refuses any other value type. Both tests use a mocked
 * OraclePreparedStatement whose getConnection returns a mocked OracleConnection, because the
 * setter builds SQL arrays through that connection.
 */
package cern.accsoft.commons.dbaccess.setter;

import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.sql.Array;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;

import org.junit.jupiter.api.Test;

class DefaultPreparedStatementSetterTest {

    /**
     * JUnit Jupiter creates a new test instance for each test method by default, so each test gets
     * fresh mocks with no stubs or recorded calls from another test.
     */
    private final OraclePreparedStatement ops = mock(OraclePreparedStatement.class);
    private final OracleConnection connection = mock(OracleConnection.class);

    @Test
    void everyValueTypeIsBoundByName() throws SQLException {
        // The setter reaches the connection through the statement to create arrays, so this stub
        // must be in place before setValues runs.
        when(ops.getConnection()).thenReturn(connection);
        Array strings = mock(Array.class);
        Array numbers = mock(Array.class);
        String[] names = {"a", "b"};
        long[] ids = {1L, 2L};
        // String arrays are created under the type name set on the setter and long arrays under
        // TABLE_OF_NUMBER; the stubs match the very array instances put in the map.
        when(connection.createOracleArray("MY_VARCHARS", names)).thenReturn(strings);
        when(connection.createOracleArray("TABLE_OF_NUMBER", ids)).thenReturn(numbers);
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("s", "text");
        params.put("names", names);
        params.put("ids", ids);
        params.put("d", new Date(1000L));
        params.put("l", 5L);
        params.put("dbl", 1.5);
        params.put("b", (byte) 1);
        params.put("sh", (short) 2);
        params.put("i", 3);
        params.put("f", 2.5f);
        DefaultPreparedStatementSetter setter = new DefaultPreparedStatementSetter(params);
        // The string-array stub only answers for this type name, so this call has to come before
        // setValues for the names entry to bind to the stubbed array.
        setter.setStringsArrayTypeName("MY_VARCHARS");

        setter.setValues(ops);

        verify(ops).setStringAtName("s", "text");
        verify(ops).setArrayAtName("names", strings);
        verify(ops).setArrayAtName("ids", numbers);
        // A Date is bound as a Timestamp with the same milliseconds, here 1000, and the Calendar
        // passed with it is matched with any().
        verify(ops).setTimestampAtName(eq("d"), eq(new Timestamp(1000L)), any(Calendar.class));
        verify(ops).setLongAtName("l", 5L);
        verify(ops).setDoubleAtName("dbl", 1.5);
        verify(ops).setByteAtName("b", (byte) 1);
        verify(ops).setShortAtName("sh", (short) 2);
        verify(ops).setIntAtName("i", 3);
        verify(ops).setFloatAtName("f", 2.5f);
    }

    @Test
    void unsupportedValueIsRefused() throws SQLException {
        when(ops.getConnection()).thenReturn(connection);
        // Boolean is not among the handled types; the message shows the entry as key, an arrow,
        // then the value's toString.
        DefaultPreparedStatementSetter setter = new DefaultPreparedStatementSetter("flag", Boolean.TRUE);

        assertThatThrownBy(() -> setter.setValues(ops)).isInstanceOf(IllegalArgumentException.class)
                .hasMessage("Unsupported value type for entry: flag->true");
    }
}
