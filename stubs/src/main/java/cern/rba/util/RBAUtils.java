/*
 * Stand-in for the utilities of the role-based-access service, which can't be had here.
 */
package cern.rba.util;

import cern.accsoft.security.rba.RBAToken;
import cern.rba.util.lookup.RbaTokenLookup;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The user of the held token and the name of this machine.
 */
public final class RBAUtils {

    private RBAUtils() {
    }

    /**
     * @return the user of the held token, null when no token is held
     */
    public static String getUserName() {
        RBAToken token = RbaTokenLookup.findRbaToken();
        return token != null ? token.getUserName() : null;
    }

    public static String getHostName() throws UnknownHostException {
        return InetAddress.getLocalHost().getHostName();
    }
}
