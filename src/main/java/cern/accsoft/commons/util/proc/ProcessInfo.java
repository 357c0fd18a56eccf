package cern.accsoft.commons.util.proc;

import java.util.Properties;

/**
 * The facts about the running process gathered by {@link ProcUtils}.
 */
public class ProcessInfo {

    /** the system properties at the time the info was gathered */
    private Properties systemProperties;

    /** the JMX remote port, null if not configured */
    private Integer jmxPort;

    /** whether the process was started through JNLP */
    private boolean jnlp;

    /** the application version, null if not known */
    private String version;

    /** the process id, null if not known */
    private Integer pid;

    /** the user owning the process, null if not known */
    private String userId;

    /** the JNLP URL, null if none */
    private String jnlpUrl;

    /** the name of the executable, null if not known */
    private String osProcessName;

    /** the main Java class, null if not known */
    private String mainClassName;

    /** the title of the main window, null if none */
    private String windowTitle;

    /** the host name without the domain suffix, null if not known */
    private String hostName;

    /** the application name, never null once computed */
    private String applicationName;

    /** the official application id */
    private String officialApplicationId;

    /**
     * The same Properties object given to the setter is returned, so changes made through it show
     * up in this info.
     */
    public Properties getSystemProperties() {
        return systemProperties;
    }

    /**
     * Setters are package-private, so only classes in this package can fill in the info; other
     * callers can only read it.
     */
    void setSystemProperties(Properties systemProperties) {
        this.systemProperties = systemProperties;
    }

    /**
     * Null when no JMX port is configured, so unboxing it into an int without a null check throws
     * NullPointerException.
     */
    public Integer getJmxPort() {
        return jmxPort;
    }

    void setJmxPort(Integer jmxPort) {
        this.jmxPort = jmxPort;
    }

    /**
     * False unless the setter was called, since a boolean field starts as false.
     */
    public boolean isJnlp() {
        return jnlp;
    }

    void setJnlp(boolean jnlp) {
        this.jnlp = jnlp;
    }

    public String getVersion() {
        return version;
    }

    void setVersion(String version) {
        this.version = version;
    }

    /**
     * Null when the pid is unknown; check before unboxing.
     */
    public Integer getPid() {
        return pid;
    }

    void setPid(Integer pid) {
        this.pid = pid;
    }

    public String getUserId() {
        return userId;
    }

    void setUserId(String userId) {
        this.userId = userId;
    }

    public String getJnlpUrl() {
        return jnlpUrl;
    }

    void setJnlpUrl(String jnlpUrl) {
        this.jnlpUrl = jnlpUrl;
    }

    public String getOsProcessName() {
        return osProcessName;
    }

    void setOsProcessName(String osProcessName) {
        this.osProcessName = osProcessName;
    }

    public String getMainClassName() {
        return mainClassName;
    }

    void setMainClassName(String mainClassName) {
        this.mainClassName = mainClassName;
    }

    public String getWindowTitle() {
        return windowTitle;
    }

    void setWindowTitle(String windowTitle) {
        this.windowTitle = windowTitle;
    }

    public String getHostName() {
        return hostName;
    }

    void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getApplicationName() {
        return applicationName;
    }

    void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public String getOfficialApplicationId() {
        return officialApplicationId;
    }

    void setOfficialApplicationId(String officialApplicationId) {
        this.officialApplicationId = officialApplicationId;
    }
}
