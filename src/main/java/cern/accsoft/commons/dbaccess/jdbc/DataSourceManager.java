/*
 * Prepares JVM-wide Oracle settings at construction and then builds a new connection pool for each
 * request. The constructor sets java.security.egd on Linux when it is unset. It then picks a
 * tnsnames.ora source, preferring /etc/tnsnames.ora on Linux, and points oracle.net.tns_admin at
 * the directory holding that file, copying non-file resources to disk first. getDataSourceFor
 * validates the properties and builds a UCPDelegatingDataSource. Its URL, connection factory and
 * fast connection failover come from the identifier, and its pool settings and credentials come
 * from the properties. A static counter keeps pool names distinct across all instances.
 */
package cern.accsoft.commons.dbaccess.jdbc;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sql.DataSource;

import oracle.jdbc.pool.OracleDataSource;
import oracle.jdbc.replay.OracleDataSourceImpl;

import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.PathResource;
import org.springframework.core.io.Resource;
import org.springframework.util.ResourceUtils;
import org.springframework.util.StringUtils;

/**
 * 
 * Util class to create properly configured DataSource instances.
 * 
 * 
 */
public class DataSourceManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(DataSourceManager.class);

    /**
     * Generate unique names
     */
    private static final AtomicInteger generator = new AtomicInteger(0);

    static final String LINUX_TNSNAMES_ORA_LOCATION = "/etc/tnsnames.ora";
    /**
     * The constructor sets this system property to a directory, not a file, so the thin driver can
     * resolve the aliases that getUrlFor builds.
     */
    static final String TNS_ADMIN_PROPERTY = "oracle.net.tns_admin";
    /**
     * Value applied to java.security.egd on Linux only when that property has no value yet.
     */
    static final String DEV_URANDOM_FILE_PATH = "file:///dev/./urandom";

    static final String JAVA_SECURITY_EGD = "java.security.egd";

    /**
     * The ONS string is either a node list or empty, and an empty string turns fast connection
     * failover off. Every constant here passes false for replay, so each one gets the plain
     * OracleDataSource factory.
     */
    public enum DataSourceIdentifier implements DataSourceIdentifierSpec {
        ACC_SETTINGS_DB("nodes=node-a1.example:6200,node-a2.example:6200", false),
        ACCCON("nodes=node-a1.example:6200,node-a2.example:6200", false),
        EDMSDB("", false),
        DEVDB11("", false),
        DEVDB12("", false),
        MEASDB("nodes=node-b1.example:6200,node-b2.example:6200", false),
        LHCLOG("nodes=node-c1.example:6200,node-c2.example:6200", false),
        LASERDB("nodes=node-d1.example:6200,node-d2.example:6200", false),
        TIMDB("", false),
        ACCDB("", false),
        DBABCO("nodes=node-a1.example:6200,node-a2.example:6200", false),
        ACCINT("", false),
        INTDB11("", false),
        DEVDB11_NXCALS("", false),
        QPSR("", false),
        SCADAR_S("", false);

        private final String onsService;
        private final boolean supportReplay;

        DataSourceIdentifier(String onsService, boolean supportReplay) {
            this.onsService = onsService;
            this.supportReplay = supportReplay;
        }

        @Override
        public String getOnsService() {
            return onsService;
        }

        @Override
        public boolean supportReplay() {
            return supportReplay;
        }

    }

    /**
     * The tnsnames argument may be null only on Linux when /etc/tnsnames.ora exists; otherwise
     * getTnsnamesResource throws IllegalArgumentException.
     */
    public DataSourceManager(Resource tnsnamesOraLocation) {
        setSecurityEgdIfNeeded();

        Resource tnsnamesResource = getTnsnamesResource(tnsnamesOraLocation);

        try {

            // Resources with a file URL are used where they lie. Any other resource, such as a
            // classpath entry, is copied to disk first, because tns_admin must name a real
            // directory.
            String path =
                    ResourceUtils.isFileURL(tnsnamesResource.getURL()) ? getFilePathFrom(tnsnamesResource)
                            : copyAndGetPathFrom(tnsnamesResource);
            // This is a JVM-wide property, so the last instance constructed decides which tnsnames
            // directory every pool uses.
            System.setProperty(TNS_ADMIN_PROPERTY, path);

        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private String copyAndGetPathFrom(Resource tnsnamesResource) throws IOException {
        try (InputStream in = tnsnamesResource.getInputStream()) {
            Path destination = getTnsnamesDestination();
            // REPLACE_EXISTING overwrites any tnsnames.ora already in the destination directory.
            Files.copy(in, destination, StandardCopyOption.REPLACE_EXISTING);

            // The parent is null only for a single-element relative path; in that case the path
            // itself is made absolute and returned.
            Path toReturn = (destination.getParent() != null ? destination.getParent() : destination);
            return toReturn.toAbsolutePath().toString();
        }
    }

    private Path getTnsnamesDestination() {
        // On Linux the copy lands in the working directory, elsewhere in the temporary directory.
        String property = SystemUtils.IS_OS_LINUX ? "user.dir" : "java.io.tmpdir";
        return Paths.get(System.getProperty(property), "tnsnames.ora");
    }

    private Resource getTnsnamesResource(Resource defaultValue) {
        // On Linux, an existing /etc/tnsnames.ora wins even when the caller passed a resource.
        if (SystemUtils.IS_OS_LINUX && Files.exists(Paths.get(LINUX_TNSNAMES_ORA_LOCATION))) {
            LOGGER.info("About to use default tnsnames file from {}", LINUX_TNSNAMES_ORA_LOCATION);
            return new PathResource(LINUX_TNSNAMES_ORA_LOCATION);
        }
        if (defaultValue == null) {
            throw new IllegalArgumentException("Tnsnames.ora location must be provided");
        }
        return defaultValue;
    }

    private void setSecurityEgdIfNeeded() {
        if (!SystemUtils.IS_OS_LINUX) {
            return;
        }

        String javaSecurityEgdValue = System.getProperty(JAVA_SECURITY_EGD);
        // A value the caller already set is only logged and is never overridden.
        if (javaSecurityEgdValue == null) {
            LOGGER.info("Setting {} property to {}", JAVA_SECURITY_EGD, DEV_URANDOM_FILE_PATH);
            System.setProperty(JAVA_SECURITY_EGD, DEV_URANDOM_FILE_PATH);
        } else {
            LOGGER.info("Using {} property already set to {}", JAVA_SECURITY_EGD, javaSecurityEgdValue);
        }
    }

    private String getFilePathFrom(Resource resource) throws IOException {
        File file = resource.getFile();
        // Returns the directory containing the file, falling back to the file's own absolute path
        // when it has no parent.
        return file.getParentFile() != null ? file.getParentFile().getAbsolutePath() : file.getAbsolutePath();
    }


    /**
     * Synchronized so that pool creation and the shared name counter stay ordered across threads.
     * A new pool is built on each call, so callers should keep the returned DataSource instead of
     * calling repeatedly.
     * 
     * @param identifier
     * @param props must not be null and it should at least contain username. If not password if supplied a
     *            password file will be loaded.
     * @return
     * @throws SQLException
     */
    public synchronized DataSource getDataSourceFor(DataSourceIdentifierSpec identifier, DataSourceProperties props)
            throws SQLException {

        if (props == null) {
            throw new IllegalArgumentException("Datasource properties must not be null");
        }
        // A username that is empty or only whitespace is rejected here, before any pool object is
        // created.
        if (!StringUtils.hasText(props.getUsername())) {
            throw new IllegalArgumentException("Username must not be null");
        }

        return createDataSource(identifier, props);
    }

    private UCPDelegatingDataSource createDataSource(DataSourceIdentifierSpec identifier, DataSourceProperties props)
            throws SQLException {

        // Creation and initialisation are split so that the URL, factory and failover settings are
        // fixed before the pool and credential values are applied.
        UCPDelegatingDataSource ds = createDataSourceFrom(identifier);
        initDataSource(identifier, props, ds);
        return ds;
    }

    private void initDataSource(DataSourceIdentifierSpec identifier, DataSourceProperties props,
            UCPDelegatingDataSource ds) throws SQLException {

        // Every pool setting is copied from the properties as-is, with no range checks here.
        ds.setAbandonedConnectionTimeout(props.getAbandonedConnectionTimeout());
        ds.setConnectionWaitTimeout(props.getConnectionWaitTimeout());
        ds.setConnectionProperties(props.getConnectionProperties());
        ds.setInactiveConnectionTimeout(props.getInactiveConnectionTimeout());
        ds.setInitialPoolSize(props.getInitialPoolSize());
        ds.setMaxConnectionReuseCount(props.getMaxConnectionReuseCount());
        ds.setMaxConnectionReuseTime(props.getMaxConnectionReuseTime());
        ds.setMaxPoolSize(props.getMaxPoolSize());
        ds.setMaxStatements(props.getMaxStatements());
        ds.setMinPoolSize(props.getMinPoolSize());
        // A non-empty password takes precedence over a password file. When neither is given, the
        // exception comes after the earlier setters have run, and the half-configured pool is
        // discarded.
        if (!StringUtils.isEmpty(props.getPassword())) {
            ds.setPassword(props.getPassword());
        } else if (props.getPathToPasswordFile() != null) {
            ds.setPasswordResource(props.getPathToPasswordFile());
        } else {
            throw new IllegalArgumentException(
                    "Either password or a path to a password file must be provided");
        }
        // For example, user "app" with ACCDB when the counter reaches 3 gives "app@ACCDB_3". The
        // identifier is rendered through its toString, which for the enum is its name.
        ds.setPoolName(props.getUsername() + "@" + identifier + "_" + generator.incrementAndGet());
        ds.setTimeToLiveConnectionTimeout(props.getTimeToLiveConnectionTimeout());
        ds.setUser(props.getUsername());
        ds.setTimeoutCheckInterval(props.getTimeoutCheckInterval());
    }

    private UCPDelegatingDataSource createDataSourceFrom(DataSourceIdentifierSpec identifier) throws SQLException {
        UCPDelegatingDataSource ds = new UCPDelegatingDataSource();
        ds.setUrl(getUrlFor(identifier));

        // The replay flag chooses the replay-capable implementation; otherwise the standard Oracle
        // data source is used.
        String factoryClassName =
                (identifier.supportReplay()) ? OracleDataSourceImpl.class.getName() : OracleDataSource.class.getName();
        ds.setConnectionFactoryClassName(factoryClassName);

        // Identifiers with an empty ONS string, such as EDMSDB, get no ONS configuration and keep
        // fast connection failover off.
        if (StringUtils.hasText(identifier.getOnsService())) {
            ds.setONSConfiguration(identifier.getOnsService());
            ds.setFastConnectionFailoverEnabled(true);
        }
        return ds;
    }

    private String getUrlFor(DataSourceIdentifierSpec identifier) {
        // the lower-cased identifier name is used as the TNS alias
        // Uses the lower-cased enum name as a TNS alias, for example ACCDB gives
        // "jdbc:oracle:thin:@accdb", resolved through tnsnames.ora.
        return "jdbc:oracle:thin:@" + String.valueOf(identifier.name()).toLowerCase();
    }

}
