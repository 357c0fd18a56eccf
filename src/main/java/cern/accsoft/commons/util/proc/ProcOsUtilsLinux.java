/*
 * Answers each ProcOsUtils question from the files under /proc/self, so it works only where that
 * file system is mounted. Each method that reads a file catches its own failure, logs a warning
 * and returns null instead of throwing.
 */
package cern.accsoft.commons.util.proc;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the facts of this process from <code>/proc/self</code>.
 */
class ProcOsUtilsLinux implements ProcOsUtils {
    private static final Logger LOG = LoggerFactory.getLogger(ProcOsUtilsLinux.class);

    /**
     * The path is kept unresolved and resolved by each method when it runs; for the reading
     * process it always names its own entry.
     */
    private final Path self = Paths.get("/proc/self");

    @Override
    public Integer findPid() {
        try {
            // /proc/self is a link to /proc/<pid>
            return Integer.valueOf(self.toRealPath().getFileName().toString());
        } catch (IOException | NumberFormatException e) {
            LOG.warn("failed to read the pid from " + self, e);
            return null;
        }
    }

    @Override
    public String findUserName() {
        try {
            // The owner of the resolved per-process directory is taken as the user the process
            // runs as.
            return Files.getOwner(self.toRealPath()).getName();
        } catch (IOException e) {
            LOG.warn("failed to read the owner of " + self, e);
            return null;
        }
    }

    @Override
    public String findJnlpUrl() {
        try {
            // Stays null when no argument ends in .jnlp. A later match overwrites an earlier one,
            // and an argument counts wherever it appears on the command line.
            String jnlpUrl = null;
            // the arguments are separated by NUL characters; the last .jnlp one is the JNLP URL
            for (String arg : new String(Files.readAllBytes(self.resolve("cmdline")), StandardCharsets.UTF_8)
                    .split("\0")) {
                if (arg.endsWith(".jnlp")) {
                    jnlpUrl = arg;
                }
            }
            return jnlpUrl;
        } catch (IOException e) {
            LOG.warn("failed to read the command line of " + self, e);
            return null;
        }
    }

    @Override
    public String findProcessName() {
        try {
            // exe links to the running executable, and only the last path component is kept; for
            // example, a link to /usr/bin/java yields "java".
            return Files.readSymbolicLink(self.resolve("exe")).getFileName().toString();
        } catch (IOException e) {
            LOG.warn("failed to read the executable of " + self, e);
            return null;
        }
    }

    @Override
    public boolean isJavaExecutable(String processName) {
        // The match is exact and case-sensitive, so a name such as "java8" does not count.
        return "java".equals(processName) || "javaw".equals(processName);
    }
}
