/*
 * Hides one UCP PoolDataSource behind the plain JDBC DataSource interface. Each setter forwards a
 * single pool setting, so the pool is configured by calling them. Connections, the log writer, the
 * login timeout and the parent logger all come from that same pool. unwrap and isWrapperFor check
 * the pool before this wrapper, which decides what a caller gets back.
 */
package cern.accsoft.commons.dbaccess.jdbc;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.sql.DataSource;

import oracle.ucp.jdbc.PoolDataSource;
import oracle.ucp.jdbc.PoolDataSourceFactory;

/**
 * A {@link DataSource} that hands every call on to a pool of Oracle's Universal Connection Pool. The pool
 * itself is reached through {@link #unwrap(Class)} with {@link PoolDataSource}.
 */
public class UCPDelegatingDataSource implements DataSource {

    /**
     * The pool is created with each instance and is final, so every call on one wrapper reaches
     * the same pool for its whole life.
     */
    private final PoolDataSource pool = PoolDataSourceFactory.getPoolDataSource();

    public void setUrl(String url) throws SQLException {
        pool.setURL(url);
    }

    public void setUser(String user) throws SQLException {
        pool.setUser(user);
    }

    public void setPassword(String password) throws SQLException {
        pool.setPassword(password);
    }

    /**
     * Sets the password read from the file at that path; surrounding white space is dropped.
     */
    public void setPasswordResource(String pathToPasswordFile) throws SQLException {
        try {
            // The bytes are decoded as UTF-8 and trimmed, so a file holding a password followed by
            // a newline yields the password without the newline. The result then goes through
            // setPassword to the pool.
            setPassword(new String(Files.readAllBytes(Paths.get(pathToPasswordFile)), StandardCharsets.UTF_8).trim());
        } catch (IOException e) {
            // The IOException is wrapped unchecked so the signature needs only SQLException; the
            // message names the path that could not be read.
            throw new UncheckedIOException("Cannot read the password file " + pathToPasswordFile, e);
        }
    }

    /**
     * The value set here is what the pool's getConnectionPoolName returns, as printed in the
     * database-access example.
     */
    public void setPoolName(String poolName) throws SQLException {
        pool.setConnectionPoolName(poolName);
    }

    public void setConnectionFactoryClassName(String factoryClassName) throws SQLException {
        pool.setConnectionFactoryClassName(factoryClassName);
    }

    public void setConnectionProperties(Properties connectionProperties) throws SQLException {
        pool.setConnectionProperties(connectionProperties);
    }

    /**
     * The ONS configuration and enabling fast connection failover are two separate calls; each
     * sets only its own pool setting.
     */
    public void setONSConfiguration(String onsConfiguration) throws SQLException {
        pool.setONSConfiguration(onsConfiguration);
    }

    public void setFastConnectionFailoverEnabled(boolean enabled) throws SQLException {
        pool.setFastConnectionFailoverEnabled(enabled);
    }

    public void setAbandonedConnectionTimeout(int seconds) throws SQLException {
        pool.setAbandonedConnectionTimeout(seconds);
    }

    public void setConnectionWaitTimeout(int seconds) throws SQLException {
        pool.setConnectionWaitTimeout(seconds);
    }

    public void setInactiveConnectionTimeout(int seconds) throws SQLException {
        pool.setInactiveConnectionTimeout(seconds);
    }

    public void setInitialPoolSize(int size) throws SQLException {
        pool.setInitialPoolSize(size);
    }

    public void setMaxConnectionReuseCount(int count) throws SQLException {
        pool.setMaxConnectionReuseCount(count);
    }

    public void setMaxConnectionReuseTime(long seconds) throws SQLException {
        pool.setMaxConnectionReuseTime(seconds);
    }

    public void setMaxPoolSize(int size) throws SQLException {
        pool.setMaxPoolSize(size);
    }

    public void setMaxStatements(int count) throws SQLException {
        pool.setMaxStatements(count);
    }

    public void setMinPoolSize(int size) throws SQLException {
        pool.setMinPoolSize(size);
    }

    public void setTimeToLiveConnectionTimeout(int seconds) throws SQLException {
        pool.setTimeToLiveConnectionTimeout(seconds);
    }

    public void setTimeoutCheckInterval(int seconds) throws SQLException {
        pool.setTimeoutCheckInterval(seconds);
    }

    @Override
    public Connection getConnection() throws SQLException {
        // Borrows a connection from the pool configured by the setters above.
        return pool.getConnection();
    }

    @Override
    public Connection getConnection(String username, String password) throws SQLException {
        // The credentials passed here go to the pool for this call only; the user and password set
        // through the setters stay unchanged.
        return pool.getConnection(username, password);
    }

    @Override
    public PrintWriter getLogWriter() throws SQLException {
        return pool.getLogWriter();
    }

    @Override
    public void setLogWriter(PrintWriter out) throws SQLException {
        pool.setLogWriter(out);
    }

    @Override
    public void setLoginTimeout(int seconds) throws SQLException {
        pool.setLoginTimeout(seconds);
    }

    @Override
    public int getLoginTimeout() throws SQLException {
        return pool.getLoginTimeout();
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        return pool.getParentLogger();
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // The pool is tested first. PoolDataSource extends DataSource, so unwrap(DataSource.class)
        // returns the pool rather than this wrapper.
        if (iface.isInstance(pool)) {
            return iface.cast(pool);
        }
        // Reached only for types the pool does not implement but this class does, such as
        // UCPDelegatingDataSource itself.
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        // Any type that neither the pool nor this wrapper implements ends here.
        throw new SQLException(getClass().getName() + " does not wrap a " + iface.getName());
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) {
        // Uses the same two checks as unwrap, so this returns true exactly when unwrap would
        // return instead of throwing.
        return iface.isInstance(pool) || iface.isInstance(this);
    }
}
