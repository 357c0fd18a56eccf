/*
 * Stand-in for the role-based-access token of the access service, which can't be had here: a token
 * that only knows the name of its user.
 */
package cern.accsoft.security.rba;

import java.io.Serializable;

/**
 * A role-based-access token of one user.
 */
public class RBAToken implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String userName;

    public RBAToken(String userName) {
        this.userName = userName;
    }

    /**
     * @return the user the token was given to, null for the empty token
     */
    public String getUserName() {
        return userName;
    }

    @Override
    public String toString() {
        return "RBAToken[user=" + userName + "]";
    }
}
