/*
 * Answers each ProcOsUtils question from the JDK's information about the current process. Where
 * that information is unavailable, most methods return null. The user name instead falls back to
 * the user.name system property.
 */
package cern.accsoft.commons.util.proc;

import java.nio.file.Paths;
import java.util.Arrays;

/**
 * Gives the facts of this process on Windows through the JDK's {@link ProcessHandle}.
 */
class ProcOsUtilsWindows implements ProcOsUtils {

    private final ProcessHandle process = ProcessHandle.current();

    @Override
    public Integer findPid() {
        // The long pid is narrowed to int with a cast.
        return Integer.valueOf((int) process.pid());
    }

    @Override
    public String findUserName() {
        return process.info().user().orElse(System.getProperty("user.name"));
    }

    @Override
    public String findJnlpUrl() {
        // reduce keeps the last argument ending in .jnlp, as the /proc reader does. The result is
        // null when the arguments are unavailable or none match.
        return process.info().arguments().flatMap(
                args -> Arrays.stream(args).filter(arg -> arg.endsWith(".jnlp")).reduce((first, last) -> last))
                .orElse(null);
    }

    @Override
    public String findProcessName() {
        return process.info().command().map(command -> Paths.get(command).getFileName().toString()).orElse(null);
    }

    @Override
    public boolean isJavaExecutable(String processName) {
        // The comparison ignores case, so "JAVA.EXE" matches, but a bare "java" without the
        // extension does not.
        return "java.exe".equalsIgnoreCase(processName) || "javaw.exe".equalsIgnoreCase(processName);
    }
}
