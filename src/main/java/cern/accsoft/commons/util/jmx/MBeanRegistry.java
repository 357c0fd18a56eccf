package cern.accsoft.commons.util.jmx;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.slf4j.Logger;

/**
 * Registers and removes MBeans in the platform MBean server. Failures are logged on the caller's
 * logger and never thrown.
 */
public final class MBeanRegistry {

    /**
     * Bound once, when the class loads, to the platform MBean server.
     */
    private static final MBeanRegistry INSTANCE = new MBeanRegistry(ManagementFactory.getPlatformMBeanServer());

    private final MBeanServer server;

    private MBeanRegistry(MBeanServer server) {
        this.server = server;
    }

    public static MBeanRegistry get() {
        return INSTANCE;
    }

    /**
     * Registers the bean under the name; a bean already registered under that name is replaced.
     */
    public void registerMBean(String objectName, Object mbean, Logger log) {
        try {
            ObjectName name = new ObjectName(objectName);
            // The old bean is removed first, since the server refuses a second bean under a name
            // already taken.
            if (server.isRegistered(name)) {
                server.unregisterMBean(name);
            }
            server.registerMBean(mbean, name);
        } catch (Exception e) {
            log.warn("Failed to register MBean " + objectName, e);
        }
    }

    public void unregisterMBean(String objectName, Logger log) {
        try {
            // A name that is not registered, or is malformed, ends in the catch and is only
            // logged.
            server.unregisterMBean(new ObjectName(objectName));
        } catch (Exception e) {
            log.warn("Failed to unregister MBean " + objectName, e);
        }
    }
}
