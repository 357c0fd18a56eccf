package cern.nxcals.ds.importer.common;

import java.util.concurrent.ThreadFactory;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

/**
 * Helpers shared by the importer's parts.
 */
public final class Utils {

    private Utils() {
    }

    /**
     * Creates a factory of threads named by the format, numbered from 0 (e.g. "nxcals-executor-%d" gives
     * "nxcals-executor-0", "nxcals-executor-1", ...). The threads are not daemons: the program lives on
     * them after its main thread ends.
     */
    public static ThreadFactory createThreadFactory(String nameFormat) {
        // Each build gives its own counter, so every factory numbers its threads from 0.
        return new ThreadFactoryBuilder().setNameFormat(nameFormat).setDaemon(false).build();
    }
}
