/*
 * Tests the process-information utility: reading the application name, pid and official id,
 * publishing them as a platform MBean and removing it on close, and the static helpers that choose
 * a name, extract a JNLP file name and compose the id. The utility holds static state (a name
 * given with setAppName, the name system property and the registered MBean). cleanUp resets all
 * three after each test so one test's name never leaks into the next.
 */
package cern.accsoft.commons.util.proc;

import static org.assertj.core.api.Assertions.assertThat;

import java.lang.management.ManagementFactory;

import javax.management.ObjectName;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ProcUtilsTest {

    @AfterEach
    void cleanUp() {
        System.clearProperty(ProcUtils.SYSPROP_APP_NAME);
        ProcUtils.setAppName(null);
        ProcUtils.close();
    }

    @Test
    void processInfoIsReadAndPublishedAsMBean() throws Exception {
        // Set before the first query so that, with no name given through setAppName, the name
        // comes from this property.
        System.setProperty(ProcUtils.SYSPROP_APP_NAME, "demo");

        assertThat(ProcUtils.getApplicationName()).isEqualTo("demo");
        // getPid returns an int, so the long pid from ProcessHandle is narrowed before comparing.
        assertThat(ProcUtils.getPid()).isEqualTo((int) ProcessHandle.current().pid());
        // The id is a run of key=value pairs each ended by a semicolon, starting with app and
        // including pid.
        assertThat(ProcUtils.getOfficialApplicationId()).startsWith("app=demo;")
                .contains(";pid=" + ProcessHandle.current().pid() + ";");
        ProcessInfo info = ProcUtils.get().getProcessInfo();
        assertThat(info.getUserId()).isEqualTo(System.getProperty("user.name"));
        assertThat(info.getOsProcessName()).isEqualTo("java");
        assertThat(info.getMainClassName()).isNotBlank();
        // The same application name is readable as the ApplicationName attribute of the MBean
        // registered under this object name.
        assertThat(ManagementFactory.getPlatformMBeanServer()
                .getAttribute(new ObjectName("cern.accsoft.commons.util:type=proc"), "ApplicationName"))
                        .isEqualTo("demo");

        // close unregisters the MBean, so it is no longer found on the platform server.
        ProcUtils.close();
        assertThat(ManagementFactory.getPlatformMBeanServer()
                .isRegistered(new ObjectName("cern.accsoft.commons.util:type=proc"))).isFalse();
    }

    @Test
    void applicationNameFallsBackInOrder() {
        ProcOsUtils os = new ProcOsUtilsLinux();
        ProcessInfo pi = new ProcessInfo();
        pi.setJnlp(true);
        pi.setJnlpUrl("http://host:8080/apps/viewer.jnlp");
        pi.setWindowTitle("Viewer window");
        pi.setOsProcessName("java");
        pi.setMainClassName("org.example.Main");

        // Traced order: a trimmed name given with setAppName, then the system property, then the
        // JNLP file name while jnlp is true, then the window title, then the main class when the
        // OS process name is java, else the OS process name, else UNKNOWN_PROCNAME.
        ProcUtils.setAppName(" set-name ");
        System.setProperty(ProcUtils.SYSPROP_APP_NAME, "property-name");
        assertThat(ProcUtils.findApplicationName(pi, os)).isEqualTo("set-name");
        // An empty name given with setAppName counts as unset, so the property is used next.
        ProcUtils.setAppName("");
        assertThat(ProcUtils.findApplicationName(pi, os)).isEqualTo("property-name");
        System.clearProperty(ProcUtils.SYSPROP_APP_NAME);
        assertThat(ProcUtils.findApplicationName(pi, os)).isEqualTo("viewer.jnlp");
        pi.setJnlp(false);
        assertThat(ProcUtils.findApplicationName(pi, os)).isEqualTo("Viewer window");
        pi.setWindowTitle(null);
        // the Java launcher says nothing about the application: the main class comes next
        assertThat(ProcUtils.findApplicationName(pi, os)).isEqualTo("org.example.Main");
        // An OS process name other than java is now used ahead of the main class.
        pi.setOsProcessName("viewer");
        assertThat(ProcUtils.findApplicationName(pi, os)).isEqualTo("viewer");
        // An empty ProcessInfo and a null OS helper leave no source at all, giving the constant.
        assertThat(ProcUtils.findApplicationName(new ProcessInfo(), null)).isEqualTo(ProcUtils.UNKNOWN_PROCNAME);
    }

    @Test
    void jnlpNameIsTheFileNameOfAJnlpUrl() {
        // Surrounding spaces are trimmed and the last path segment ending in .jnlp is returned,
        // even when it sits inside a query string.
        assertThat(ProcUtils.extractJnlpName(" http://0.0.0.0:45123/?blaBla=any/tmp/blaFile.jnlp "))
                .isEqualTo("blaFile.jnlp");
        assertThat(ProcUtils.extractJnlpName("src/app/Test.jnlp")).isEqualTo("Test.jnlp");
        // A bare file name with no slash gives null, as does a URL not ending in .jnlp.
        assertThat(ProcUtils.extractJnlpName("Test.jnlp")).isNull();
        assertThat(ProcUtils.extractJnlpName("http://host/app.html")).isNull();
    }

    @Test
    void officialIdLeavesOutUnsetFields() {
        ProcessInfo pi = new ProcessInfo();
        // Unset fields are left out entirely, so an empty ProcessInfo gives an empty string.
        assertThat(ProcUtils.composeOfficialApplicationId(pi)).isEmpty();
        pi.setApplicationName("foo");
        pi.setPid(1234);
        assertThat(ProcUtils.composeOfficialApplicationId(pi)).isEqualTo("app=foo;pid=1234;");
        pi.setVersion("1.2");
        pi.setUserId("bob");
        pi.setHostName("host1");
        pi.setJmxPort(9999);
        // Fields always appear in the order app, ver, uid, host, pid, jmx, whatever order they
        // were set in.
        assertThat(ProcUtils.composeOfficialApplicationId(pi))
                .isEqualTo("app=foo;ver=1.2;uid=bob;host=host1;pid=1234;jmx=9999;");
    }
}
