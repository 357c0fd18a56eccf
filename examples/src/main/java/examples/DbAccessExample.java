/*
 * Writes a tnsnames.ora and a password file into one temporary directory and hands the tnsnames
 * resource to DataSourceManager. It prints the settings of the UCP pool behind the data source it
 * returns, then tries a connection on a port where nothing listens. Next it checks how the manager
 * handles properties with no password at all. The DaoHelper part builds SQL fragments and checks
 * Oracle number ranges, then reads one H2 row through the ResultSet helpers. Both files must be
 * written before getDataSourceFor runs, because the manager and the password setting read them.
 */
package examples;

import cern.accsoft.commons.dbaccess.DaoHelper;
import cern.accsoft.commons.dbaccess.jdbc.DataSourceManager;
import cern.accsoft.commons.dbaccess.jdbc.DataSourceManager.DataSourceIdentifier;
import cern.accsoft.commons.dbaccess.jdbc.DataSourceProperties;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import oracle.ucp.jdbc.PoolDataSource;

import org.springframework.core.io.FileSystemResource;

/**
 * Example of the database-access library: a pooled data source for SCADAR_S, whose tnsnames entry points
 * at a local port nothing listens on, and the DaoHelper helpers over an in-memory H2 database.
 */
public class DbAccessExample {

    public static void main(String[] args) throws Exception {
        int port;
        // The socket is opened only to learn a free port, and try-with-resources closes it at
        // once. By the time of the connection attempt, nothing listens on that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Path dir = Files.createTempDirectory("tns");
        Path tnsnames = Files.write(dir.resolve("tnsnames.ora"), ("SCADAR_S = (DESCRIPTION = (ADDRESS = "
                + "(PROTOCOL = TCP)(HOST = 127.0.0.1)(PORT = " + port + ")) (CONNECT_DATA = (SERVICE_NAME = "
                + "scadar_s)))\n").getBytes());
        // The file ends with a newline; setPasswordResource in UCPDelegatingDataSource trims
        // surrounding white space from what it reads.
        Path passwordFile = Files.write(dir.resolve("password.txt"), "secret\n".getBytes());

        DataSourceManager manager = new DataSourceManager(new FileSystemResource(tnsnames));
        DataSourceProperties props = new DataSourceProperties();
        props.setUsername("scott");
        props.setPathToPasswordFile(passwordFile.toString());
        // One second, down from the default of 3 in DataSourceProperties, bounds how long
        // getConnection waits for a free connection in the attempt below.
        props.setConnectionWaitTimeout(1);
        DataSource dataSource = manager.getDataSourceFor(DataSourceIdentifier.SCADAR_S, props);
        // unwrap with PoolDataSource reaches the UCP pool itself, which exposes the URL, user and
        // pool name printed next.
        PoolDataSource pool = dataSource.unwrap(PoolDataSource.class);
        System.out.println("url: " + pool.getURL());
        System.out.println("user: " + pool.getUser());
        System.out.println("pool name: " + pool.getConnectionPoolName());
        // Prints the oracle.net.tns_admin system property beside the file names in the temporary
        // directory, so the two can be compared.
        System.out.println("oracle.net.tns_admin: " + System.getProperty("oracle.net.tns_admin") + " holds "
                + Arrays.toString(dir.toFile().list()));
        try (Connection connection = dataSource.getConnection()) {
            System.out.println("connected?");
        } catch (Exception e) {
            System.out.println("connection to 127.0.0.1:" + port + " failed:");
            // Follows getCause until it returns null, printing each wrapped exception on its own
            // line.
            for (Throwable cause = e; cause != null; cause = cause.getCause()) {
                System.out.println("  " + cause);
            }
        }
        try {
            DataSourceProperties noPassword = new DataSourceProperties();
            noPassword.setUsername("scott");
            // These properties carry a user but neither a password nor a password file. The
            // returned data source is ignored; only the IllegalArgumentException caught below
            // matters.
            manager.getDataSourceFor(DataSourceIdentifier.SCADAR_S, noPassword);
        } catch (IllegalArgumentException e) {
            System.out.println("without password: " + e.getMessage());
        }

        Map<String, Object> params = new HashMap<>();
        // The column name is written into the printed text just before the returned clause. The
        // same params map is passed to both inClause calls.
        System.out.println("in clause, one value: name" + DaoHelper.inClause("names", new String[] {"a"}, params));
        System.out.println("in clause, several values: id" + DaoHelper.inClause("ids", new long[] {1, 2, 3}, params));
        System.out.println("column names: " + DaoHelper.generateColumnNames(new String[] {"ID", "NAME"}, "t"));
        System.out.println("wildcards: " + DaoHelper.applyWildcardsToSearchString("ALICE*.VALUE"));
        // Oracle NUMBER holds magnitudes from 1e-130 to just under 1e126. So 1e100 lies inside
        // that range, 1e200 lies above it, and 1e-140 lies below its smallest non-zero magnitude.
        System.out.println("1e100 in Oracle number range: " + DaoHelper.isValueInOracleNumberRange(1e100)
                + ", 1e200: " + DaoHelper.isValueInOracleNumberRange(1e200)
                + ", 1e-140: " + DaoHelper.isValueInOracleNumberRange(1e-140));

        // The query returns one row with a decimal, a typed SQL null, a 'Y' string and a
        // timestamp. The try closes both the result set and the in-memory connection.
        try (Connection h2 = DriverManager.getConnection("jdbc:h2:mem:example");
                ResultSet rs = h2.createStatement().executeQuery("select 1.5 as v, cast(null as double) as n, "
                        + "'Y' as flag, timestamp '2026-12-12 10:00:00' as ts")) {
            // next moves onto the only row, which no column can be read before; its boolean result
            // is not checked.
            rs.next();
            System.out.println("getDouble: " + DaoHelper.getDouble(rs, "v") + ", null column: "
                    + DaoHelper.getDouble(rs, "n") + ", getBoolean('Y'): " + DaoHelper.getBoolean(rs, "flag")
                    + ", getUtcTimestamp: " + DaoHelper.getUtcTimestamp(rs, "ts").toInstant());
        }
    }
}
