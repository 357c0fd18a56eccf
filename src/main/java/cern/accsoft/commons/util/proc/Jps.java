package cern.accsoft.commons.util.proc;

/**
 * Finds the main class of a running JVM.
 */
interface Jps {

    /**
     * @return the main class (or jar) the JVM with that pid was started with, null if not known
     */
    String findMainClassName(int pid);
}
