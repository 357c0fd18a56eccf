/*
 * Stand-in for the middle-tier token holder of the role-based-access service, which can't be had
 * here.
 */
package cern.rba.util.holder;

import cern.accsoft.security.rba.RBAToken;

/**
 * Keeps the token that is set until it is cleared.
 */
public final class MiddleTierRBATokenHolder {

    private static volatile RBAToken token;

    private MiddleTierRBATokenHolder() {
    }

    public static void set(RBAToken newToken) {
        token = newToken;
    }

    public static void clear() {
        token = null;
    }

    /**
     * @return the held token, null when none is set
     */
    public static RBAToken get() {
        return token;
    }
}
