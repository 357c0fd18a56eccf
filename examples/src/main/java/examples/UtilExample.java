/*
 * Prints process facts from ProcUtils, then reads the application name again as an attribute of a
 * platform MBean. It sets a middle-tier token on an RbaReflectiveInvoker, queries it, clears it
 * and queries again. Last, it prints a Guava range's length and center and two value holders.
 */
package examples;

import cern.accsoft.commons.util.proc.ProcUtils;
import cern.accsoft.commons.util.rba.RbaReflectiveInvoker;
import cern.accsoft.commons.util.value.FailSafeValue;
import cern.accsoft.commons.util.value.Ranges;
import cern.accsoft.commons.util.value.SerializablePair;
import cern.accsoft.security.rba.RBAToken;

import java.lang.management.ManagementFactory;

import javax.management.ObjectName;

import com.google.common.collect.Range;

/**
 * Example of the util library: process facts, their MBean, the token calls and the value helpers.
 * Start it with <code>-Dapp.name=demo</code>.
 */
public class UtilExample {

    public static void main(String[] args) throws Exception {
        System.out.println("application name: " + ProcUtils.getApplicationName());
        System.out.println("pid: " + ProcUtils.getPid());
        System.out.println("official id: " + ProcUtils.getOfficialApplicationId());
        // getAttribute throws InstanceNotFoundException when no bean is registered under this
        // object name.
        System.out.println("MBean application name: " + ManagementFactory.getPlatformMBeanServer()
                .getAttribute(new ObjectName("cern.accsoft.commons.util:type=proc"), "ApplicationName"));

        RbaReflectiveInvoker rba = new RbaReflectiveInvoker();
        rba.setMiddleTierRbaToken(new RBAToken("alice"));
        System.out.println("token found after set: " + rba.findRbaToken() + ", user: " + rba.getUserName()
                + ", host: " + rba.getHostName());
        // The same lookups are repeated after the clear, so their output can be compared with the
        // output above.
        rba.clearMiddleTierRbaToken();
        System.out.println("token found after clear: " + rba.findRbaToken() + ", user: " + rba.getUserName());

        Range<Double> range = Range.closed(2.0, 6.0);
        // For the closed range [2.0, 6.0], upper minus lower is 4.0 and the midpoint is also 4.0.
        System.out.println("range " + range + ": length " + Ranges.DoubleRanges.getLength(range) + ", center "
                + Ranges.DoubleRanges.getCenter(range));
        // The FailSafeValue is built from an exception rather than from a value, and its string
        // form is printed.
        System.out.println("fail-safe value: " + new FailSafeValue<Integer>(new IllegalStateException("no value")));
        System.out.println("pair: " + SerializablePair.newInstance("Example Street", 936));
    }
}
