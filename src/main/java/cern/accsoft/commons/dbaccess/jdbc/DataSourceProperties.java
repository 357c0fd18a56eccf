package cern.accsoft.commons.dbaccess.jdbc;

import java.util.Properties;

/**
 * The settings of a data source created by {@link DataSourceManager}: the user, its password (or the path to
 * a file holding it), the connection properties and the pool settings.
 */
public class DataSourceProperties {

    /** the database user */
    private String username;

    /** the password; takes precedence over the password file */
    private String password;

    /** the path to a file holding the password */
    private String pathToPasswordFile;

    /** the connection properties handed to the driver */
    private Properties connectionProperties = new Properties();

    /** seconds a borrowed connection may stay unused before it is reclaimed, 0 for never */
    private int abandonedConnectionTimeout = 0;

    /** seconds to wait for a free connection */
    private int connectionWaitTimeout = 3;

    /** seconds an available connection may stay unused before it is closed, 0 for never */
    private int inactiveConnectionTimeout = 0;

    /** connections opened when the pool starts */
    private int initialPoolSize = 0;

    /** times a connection may be borrowed before it is replaced, 0 for no limit */
    private int maxConnectionReuseCount = 0;

    /** seconds a connection may be reused before it is replaced, 0 for no limit */
    private long maxConnectionReuseTime = 0;

    /** the most connections in the pool */
    private int maxPoolSize = Integer.MAX_VALUE;

    /** statements cached per connection */
    private int maxStatements = 0;

    /** the fewest connections kept in the pool */
    private int minPoolSize = 0;

    /** seconds a borrowed connection may be held before it is reclaimed, 0 for no limit */
    private int timeToLiveConnectionTimeout = 0;

    /** seconds between the pool's timeout checks */
    private int timeoutCheckInterval = 30;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Setting a password does not clear the password file path, and setting the path does not
     * clear the password; both stay stored.
     */
    public void setPassword(String password) {
        this.password = password;
    }

    public String getPathToPasswordFile() {
        return pathToPasswordFile;
    }

    public void setPathToPasswordFile(String pathToPasswordFile) {
        this.pathToPasswordFile = pathToPasswordFile;
    }

    public Properties getConnectionProperties() {
        // Returns the held object, not a copy, so entries a caller adds or removes change these
        // settings.
        return connectionProperties;
    }

    public void setConnectionProperties(Properties connectionProperties) {
        // Stores the given object as is, null included; later changes by the caller show up here.
        this.connectionProperties = connectionProperties;
    }

    public int getAbandonedConnectionTimeout() {
        return abandonedConnectionTimeout;
    }

    public void setAbandonedConnectionTimeout(int abandonedConnectionTimeout) {
        this.abandonedConnectionTimeout = abandonedConnectionTimeout;
    }

    public int getConnectionWaitTimeout() {
        // Defaults to 3 seconds, while the other timeouts default to 0 and the check interval to
        // 30.
        return connectionWaitTimeout;
    }

    public void setConnectionWaitTimeout(int connectionWaitTimeout) {
        this.connectionWaitTimeout = connectionWaitTimeout;
    }

    public int getInactiveConnectionTimeout() {
        return inactiveConnectionTimeout;
    }

    public void setInactiveConnectionTimeout(int inactiveConnectionTimeout) {
        this.inactiveConnectionTimeout = inactiveConnectionTimeout;
    }

    public int getInitialPoolSize() {
        return initialPoolSize;
    }

    public void setInitialPoolSize(int initialPoolSize) {
        this.initialPoolSize = initialPoolSize;
    }

    public int getMaxConnectionReuseCount() {
        return maxConnectionReuseCount;
    }

    public void setMaxConnectionReuseCount(int maxConnectionReuseCount) {
        this.maxConnectionReuseCount = maxConnectionReuseCount;
    }

    /**
     * A long, unlike the other timeouts, matching
     * UCPDelegatingDataSource#setMaxConnectionReuseTime.
     */
    public long getMaxConnectionReuseTime() {
        return maxConnectionReuseTime;
    }

    public void setMaxConnectionReuseTime(long maxConnectionReuseTime) {
        this.maxConnectionReuseTime = maxConnectionReuseTime;
    }

    public int getMaxPoolSize() {
        return maxPoolSize;
    }

    public void setMaxPoolSize(int maxPoolSize) {
        // The default of Integer.MAX_VALUE puts no practical cap on the pool size.
        this.maxPoolSize = maxPoolSize;
    }

    public int getMaxStatements() {
        return maxStatements;
    }

    public void setMaxStatements(int maxStatements) {
        this.maxStatements = maxStatements;
    }

    public int getMinPoolSize() {
        return minPoolSize;
    }

    public void setMinPoolSize(int minPoolSize) {
        // Stored as given, with no check against maxPoolSize or initialPoolSize.
        this.minPoolSize = minPoolSize;
    }

    public int getTimeToLiveConnectionTimeout() {
        return timeToLiveConnectionTimeout;
    }

    public void setTimeToLiveConnectionTimeout(int timeToLiveConnectionTimeout) {
        this.timeToLiveConnectionTimeout = timeToLiveConnectionTimeout;
    }

    public int getTimeoutCheckInterval() {
        return timeoutCheckInterval;
    }

    public void setTimeoutCheckInterval(int timeoutCheckInterval) {
        this.timeoutCheckInterval = timeoutCheckInterval;
    }
}
