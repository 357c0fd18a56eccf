package cern.accsoft.commons.util.proc;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Reads the main class from the command line of the JVM with that pid, as <code>jps -l</code>
 * lists it: the fully qualified main class, or the jar's path for <code>-jar</code>.
 */
final class JpsImpl implements Jps {

    private static final JpsImpl INSTANCE = new JpsImpl();

    /** launcher options whose value is the next argument */
    private static final Set<String> OPTIONS_WITH_VALUE = new HashSet<>(Arrays.asList("-cp", "-classpath",
            "--class-path", "-p", "--module-path", "--add-modules", "--add-opens", "--add-exports",
            "--add-reads", "--upgrade-module-path", "--limit-modules"));

    private JpsImpl() {
    }

    static JpsImpl get() {
        return INSTANCE;
    }

    @Override
    public String findMainClassName(int pid) {
        // Gives null when the process is gone or its arguments cannot be read. The arguments
        // exclude the executable itself.
        return ProcessHandle.of(pid).flatMap(p -> p.info().arguments()).map(JpsImpl::mainClassOf).orElse(null);
    }

    static String mainClassOf(String[] args) {
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            // The value after -jar, -m or --module is returned. A "-jar" given as the last
            // argument leads to null.
            if (("-jar".equals(arg) || "-m".equals(arg) || "--module".equals(arg)) && i + 1 < args.length) {
                return args[i + 1];
            } else if (OPTIONS_WITH_VALUE.contains(arg)) {
                // Skips the option's value, so for "-cp a.jar com.Foo" the result is "com.Foo",
                // not "a.jar".
                i++;
            } else if (!arg.startsWith("-")) {
                // Options written with '=', or not in the set, count as one argument and are
                // passed over.
                return arg;
            }
        }
        return null;
    }
}
