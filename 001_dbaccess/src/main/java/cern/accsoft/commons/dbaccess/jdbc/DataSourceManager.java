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
    static final String TNS_ADMIN_PROPERTY = "oracle.net.tns_admin";
    /**
     * The "/./" form is used because some JVMs treat the plain "file:/dev/urandom" value
     * specially.
     */
    static final String DEV_URANDOM_FILE_PATH = "file:///dev/./urandom";
    static final String JAVA_SECURITY_EGD = "java.security.egd";

    public static enum DataSourceIdentifier implements DataSourceIdentifierSpec {

        /**
         * The first argument is an ONS node list that enables fast connection failover. An empty
         * string leaves it off. No entry enables replay.
         */
        ACC_SETTINGS_DB("nodes=node-a1.example:6200,node-a2.example:6200", false), ACCCON(
                "nodes=node-a1.example:6200,node-a2.example:6200", false), EDMSDB("", false), DEVDB11("", false), DEVDB12("",
                false), MEASDB("nodes=node-b1.example:6200,node-b2.example:6200", false), LHCLOG(
                "nodes=node-c1.example:6200,node-c2.example:6200", false), LASERDB("nodes=node-d1.example:6200,node-d2.example:6200", false), TIMDB(
                "", false), ACCDB("", false), DBABCO("nodes=node-a1.example:6200,node-a2.example:6200", false), ACCINT("", false), INTDB11(
                "", false);

        private final String onsService;
        private final boolean supportReplay;

        DataSourceIdentifier(String onsService, boolean supportReplay) {
            this.onsService = onsService;
            this.supportReplay = supportReplay;
        }

        @Override
        public String getOnsService() {
            return this.onsService;
        }

        @Override
        public boolean supportReplay() {
            return this.supportReplay;
        }
    }

    /**
     * Sets JVM-wide system properties, so it affects every Oracle connection in the process and
     * should run before any connection is made.
     */
    public DataSourceManager(Resource tnsnamesOraLocation) {

        setSecurityEgdIfNeeded();

        Resource tnsnamesResource = getTnsnamesResource(tnsnamesOraLocation);

        try {
            String path;
            // The driver needs a directory on disk. Resources not backed by a file, such as
            // classpath entries inside a jar, are first copied out.
            if (ResourceUtils.isFileURL(tnsnamesResource.getURL())) {
                path = getFilePathFrom(tnsnamesResource);
            } else {
                path = copyAndGetPathFrom(tnsnamesResource);
            }
            // The property is given the directory that holds tnsnames.ora, not the file itself.
            System.setProperty(TNS_ADMIN_PROPERTY, path);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private String copyAndGetPathFrom(Resource tnsnamesResource) throws IOException {
        try (InputStream in = tnsnamesResource.getInputStream()) {
            Path destination = getTnsnamesDestination();
            // Overwrites any tnsnames.ora already in the target directory.
            Files.copy(in, destination, StandardCopyOption.REPLACE_EXISTING);
            Path toReturn = destination.getParent() != null ? destination.getParent() : destination;
            return toReturn.toAbsolutePath().toString();
        }
    }

    private Path getTnsnamesDestination() {
        // On Linux the copy goes to the working directory, elsewhere to the temp directory.
        String property = SystemUtils.IS_OS_LINUX ? "user.dir" : "java.io.tmpdir";
        return Paths.get(System.getProperty(property), "tnsnames.ora");
    }

    private Resource getTnsnamesResource(Resource defaultValue) {
        // On Linux, /etc/tnsnames.ora takes precedence over the supplied location whenever it
        // exists. The argument may be null only in that case.
        if (SystemUtils.IS_OS_LINUX && Files.exists(Paths.get(LINUX_TNSNAMES_ORA_LOCATION))) {
            LOGGER.info("About to use default tnsnames file from {}", LINUX_TNSNAMES_ORA_LOCATION);
            return new PathResource(LINUX_TNSNAMES_ORA_LOCATION);
        } else if (defaultValue == null) {
            throw new IllegalArgumentException("Tnsnames.ora location must be provided");
        }
        return defaultValue;
    }

    private void setSecurityEgdIfNeeded() {
        if (!SystemUtils.IS_OS_LINUX) {
            return;
        }
        String javaSecurityEgdValue = System.getProperty(JAVA_SECURITY_EGD);
        // A value the user set explicitly is never overridden.
        if (javaSecurityEgdValue == null) {
            LOGGER.info("Setting {} property to {}", JAVA_SECURITY_EGD, DEV_URANDOM_FILE_PATH);
            System.setProperty(JAVA_SECURITY_EGD, DEV_URANDOM_FILE_PATH);
        } else {
            LOGGER.info("Using {} property already set to {}", JAVA_SECURITY_EGD, javaSecurityEgdValue);
        }
    }

    private String getFilePathFrom(Resource resource) throws IOException {
        File file = resource.getFile();
        return file.getParentFile() != null ? file.getParentFile().getAbsolutePath() : file.getAbsolutePath();
    }

    /**
     * 
     * @param identifier
     * @param defaultOptions must not be null and it should at least contain username. If not password if supplied a
     *            password file will be loaded.
     * @return
     * @throws SQLException
     */
    public synchronized DataSource getDataSourceFor(DataSourceIdentifierSpec identifier,
            DataSourceProperties defaultOptions) throws SQLException {

        // Synchronized and building a new pool on each call, so callers should keep the returned
        // DataSource instead of calling repeatedly.
        if (defaultOptions == null) {
            throw new IllegalArgumentException("Datasource properties must not be null");
        }

        if (!StringUtils.hasText(defaultOptions.getUsername())) {
            throw new IllegalArgumentException("Username must not be null");
        }

        return createDataSource(identifier, defaultOptions);
    }

    private UCPDelegatingDataSource createDataSource(final DataSourceIdentifierSpec identifier,
            final DataSourceProperties props) throws SQLException {

        UCPDelegatingDataSource ds = createDataSourceFrom(identifier);

        initDataSource(identifier, props, ds);

        return ds;
    }

    private void initDataSource(final DataSourceIdentifierSpec identifier, final DataSourceProperties props,
            UCPDelegatingDataSource ds) throws SQLException {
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

        // A password takes precedence over a password file. Having neither fails here, after the
        // pool settings above have already been applied.
        if (!StringUtils.isEmpty(props.getPassword())) {
            ds.setPassword(props.getPassword());
        } else if (props.getPathToPasswordFile() != null) {
            ds.setPasswordResource(props.getPathToPasswordFile());
        } else {
            throw new IllegalArgumentException("Either password or a path to a password file must be provided");
        }
        // The counter makes pool names unique even for the same user and identifier, for example
        // "scott@ACCDB_3".
        ds.setPoolName(props.getUsername() + "@" + identifier + "_" + generator.incrementAndGet());

        ds.setTimeToLiveConnectionTimeout(props.getTimeToLiveConnectionTimeout());
        ds.setUser(props.getUsername());
        ds.setTimeoutCheckInterval(props.getTimeoutCheckInterval());
    }

    private UCPDelegatingDataSource createDataSourceFrom(DataSourceIdentifierSpec identifier) throws SQLException {

        UCPDelegatingDataSource ds = new UCPDelegatingDataSource();

        ds.setUrl(getUrlFor(identifier));

        String factoryClassName;
        if (identifier.supportReplay()) {
            factoryClassName = OracleDataSourceImpl.class.getName();
        } else {
            factoryClassName = OracleDataSource.class.getName();
        }

        ds.setConnectionFactoryClassName(factoryClassName);
        // Blank ONS settings leave fast connection failover disabled.
        if (StringUtils.hasText(identifier.getOnsService())) {
            ds.setONSConfiguration(identifier.getOnsService());
            ds.setFastConnectionFailoverEnabled(true);
        }
        return ds;
    }

    private String getUrlFor(DataSourceIdentifierSpec identifier) {
        // Uses the lower-cased enum name as a TNS alias, for example ACCDB gives
        // "jdbc:oracle:thin:@accdb", resolved through tnsnames.ora.
        return "jdbc:oracle:thin:@" + String.valueOf(identifier.name()).toLowerCase();
    }
}
