package cern.accsoft.commons.util;

/**
 * Tells which operating system this JVM runs on, from the <code>os.name</code> system property.
 */
public final class OSUtils {

    /**
     * Lowercased so the prefix checks ignore case. A missing property gives "", which makes both
     * flags false.
     */
    private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase();

    public static final boolean IS_LINUX = OS_NAME.startsWith("linux");

    public static final boolean IS_WINDOWS = OS_NAME.startsWith("windows");

    private OSUtils() {
    }
}
