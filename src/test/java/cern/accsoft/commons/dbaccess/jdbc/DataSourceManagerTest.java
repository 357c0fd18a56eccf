/*
 * Checks how DataSourceManager turns a tnsnames file and data source properties into Oracle UCP
 * pool data sources. It covers pool settings, the TNS admin property, property checks, password
 * files, and copying tnsnames out of a jar, with files under a temporary directory.
 */
package cern.accsoft.commons.dbaccess.jdbc;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cern.accsoft.commons.dbaccess.jdbc.DataSourceManager.DataSourceIdentifier;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.sql.DataSource;

import oracle.ucp.jdbc.PoolDataSource;

import org.h2.jdbcx.JdbcDataSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.UrlResource;

class DataSourceManagerTest {

    private static final String TNSNAMES = "SCADAR_S = (DESCRIPTION = (ADDRESS = (PROTOCOL = TCP)(HOST = 127.0.0.1)"
            + "(PORT = 1))(CONNECT_DATA = (SERVICE_NAME = scadar_s)))\n";

    @TempDir
    Path dir;

    private DataSourceManager manager() throws Exception {
        // Writing the tnsnames file into the temporary directory gives a file resource, whose
        // directory the manager publishes as the TNS admin property.
        return new DataSourceManager(new FileSystemResource(Files.writeString(dir.resolve("tnsnames.ora"), TNSNAMES)));
    }

    private static DataSourceProperties props(String user, String password) {
        DataSourceProperties props = new DataSourceProperties();
        props.setUsername(user);
        props.setPassword(password);
        props.setMaxPoolSize(4);
        return props;
    }

    @Test
    void dataSourceForANamedDatabase() throws Exception {
        PoolDataSource pool = manager().getDataSourceFor(DataSourceIdentifier.SCADAR_S, props("scott", "tiger"))
                .unwrap(PoolDataSource.class);

        // The manager points the TNS admin property at the file's directory, and the URL carries
        // only the lower-case alias, which the thin driver looks up in that file.
        assertThat(System.getProperty(DataSourceManager.TNS_ADMIN_PROPERTY)).isEqualTo(dir.toString());
        assertThat(pool.getURL()).isEqualTo("jdbc:oracle:thin:@scadar_s");
        assertThat(pool.getUser()).isEqualTo("scott");
        assertThat(pool.getMaxPoolSize()).isEqualTo(4);
        // Pool names are user@IDENTIFIER_ followed by a number. Fast connection failover is off
        // for this identifier, though the password-file test expects it on for LHCLOG.
        assertThat(pool.getConnectionPoolName()).matches("scott@SCADAR_S_\\d+");
        assertThat(pool.getFastConnectionFailoverEnabled()).isFalse();
    }

    @Test
    void propertiesAreChecked() throws Exception {
        DataSourceManager manager = manager();

        assertThatThrownBy(() -> manager.getDataSourceFor(DataSourceIdentifier.QPSR, null))
                .hasMessage("Datasource properties must not be null");
        // A blank username counts as missing and gets the same message as a null one; an empty
        // password with no password file is rejected too.
        assertThatThrownBy(() -> manager.getDataSourceFor(DataSourceIdentifier.QPSR, props(" ", "tiger")))
                .hasMessage("Username must not be null");
        assertThatThrownBy(() -> manager.getDataSourceFor(DataSourceIdentifier.QPSR, props("scott", "")))
                .isInstanceOf(IllegalArgumentException.class)
                .hasMessage("Either password or a path to a password file must be provided");
    }

    @Test
    void passwordFileIsReadAndPoolNamesAreUnique() throws Exception {
        DataSourceManager manager = manager();
        DataSourceProperties props = props("scott", null);
        // The file ends in a newline, yet the H2 login below uses the password without it, so the
        // connection only opens if the manager drops the newline when reading.
        props.setPathToPasswordFile(Files.writeString(dir.resolve("pw"), "from-file\n").toString());

        DataSource dataSource = manager.getDataSourceFor(DataSourceIdentifier.LHCLOG, props);
        PoolDataSource first = dataSource.unwrap(PoolDataSource.class);
        PoolDataSource second = manager.getDataSourceFor(DataSourceIdentifier.LHCLOG, props)
                .unwrap(PoolDataSource.class);

        // an H2 database whose user has the file's password accepts the pool's connection
        try (Connection owner = DriverManager.getConnection("jdbc:h2:mem:pw", "scott", "from-file")) {
            // Redirecting this pool to H2 lets a real connection open without Oracle; the owner
            // connection keeps the in-memory database and its user alive meanwhile.
            first.setConnectionFactoryClassName(JdbcDataSource.class.getName());
            first.setURL("jdbc:h2:mem:pw");
            try (Connection connection = dataSource.getConnection()) {
                assertThat(connection.isValid(1)).isTrue();
            }
        }
        // Two requests with the same properties still get distinct pool names.
        assertThat(first.getConnectionPoolName()).isNotEqualTo(second.getConnectionPoolName());
        assertThat(first.getFastConnectionFailoverEnabled()).isTrue();
    }

    @Test
    void tnsnamesNotInAFileIsCopiedOut() throws Exception {
        Path jar = dir.resolve("tns.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            out.putNextEntry(new JarEntry("tnsnames.ora"));
            out.write(TNSNAMES.getBytes());
        }
        // A resource inside a jar is no file, so the manager copies it, trimmed, into the working
        // directory and points the TNS admin property there. The finally block deletes the copy so
        // later runs start clean.
        Path copy = Paths.get(System.getProperty("user.dir"), "tnsnames.ora");
        try {
            new DataSourceManager(new UrlResource("jar:" + jar.toUri() + "!/tnsnames.ora"));

            assertThat(copy).hasContent(TNSNAMES.trim());
            assertThat(System.getProperty(DataSourceManager.TNS_ADMIN_PROPERTY))
                    .isEqualTo(copy.getParent().toAbsolutePath().toString());
        } finally {
            Files.deleteIfExists(copy);
        }
    }
}
