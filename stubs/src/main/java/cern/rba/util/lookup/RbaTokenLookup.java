/*
 * Stand-in for the token lookup of the role-based-access service, which can't be had here.
 */
package cern.rba.util.lookup;

import cern.accsoft.security.rba.RBAToken;
import cern.rba.util.holder.MiddleTierRBATokenHolder;

/**
 * Finds the token of this process: the one held by {@link MiddleTierRBATokenHolder}.
 */
public final class RbaTokenLookup {

    private RbaTokenLookup() {
    }

    public static RBAToken findRbaToken() {
        return MiddleTierRBATokenHolder.get();
    }
}
