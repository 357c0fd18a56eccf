package cern.accsoft.commons.util.proc;

/**
 * The operating-system specific facts about this process that {@link ProcUtils} reads.
 */
interface ProcOsUtils {

    /**
     * @return the process id, null if not known
     */
    Integer findPid();

    /**
     * @return the name of the user owning the process, null if not known
     */
    String findUserName();

    /**
     * @return the JNLP URL the process was started with, null if none
     */
    String findJnlpUrl();

    /**
     * @return the name of the executable, e.g. "java", null if not known
     */
    String findProcessName();

    /**
     * @return whether the given process name is the Java launcher itself
     */
    boolean isJavaExecutable(String processName);
}
