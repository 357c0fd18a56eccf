/*
 * Stand-in for the empty-token holder of the role-based-access service, which can't be had here.
 */
package cern.accsoft.security.rba;

/**
 * Holds the one empty token, the token of no user.
 */
public final class EmptyTokenHolder {

    private static final RBAToken EMPTY_TOKEN = new RBAToken(null);

    private EmptyTokenHolder() {
    }

    public static RBAToken getEmptyToken() {
        return EMPTY_TOKEN;
    }
}
