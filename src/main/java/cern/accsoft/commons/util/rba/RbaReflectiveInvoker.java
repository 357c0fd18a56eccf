/*
 * Reaches optional RBA classes only through reflection, so the code compiles and runs whether or
 * not they are on the class path. A constructor resolves the classes, either with Class.forName or
 * from a supplied map, and then initMethods looks up the methods on whichever classes were found.
 * Each public method first checks that its class and method were both resolved. If either is
 * missing it returns null or does nothing, and otherwise it invokes the method and turns any
 * failure into a logged error plus a null result. The resolved fields are written only during
 * construction, and after that calls just read them.
 */
package cern.accsoft.commons.util.rba;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Accesses the RBA classes reflectively, so that they are only used
 * when present on the class path.
 */
public class RbaReflectiveInvoker  {
    /** Logger */
    private static final Logger LOG = LoggerFactory.getLogger(RbaReflectiveInvoker.class);

    /**
     * Fully qualified class names. The public constructor loads them in the order of its
     * statements, and the package-private constructor uses them as map keys.
     */
    static final String CLS_RBA_TOKEN_LOOKUP = "cern.rba.util.lookup.RbaTokenLookup";
    static final String CLS_MIDDLETIER_RBA_TOKEN_HOLDER = "cern.rba.util.holder.MiddleTierRBATokenHolder";
    static final String CLS_RBA_TOKEN = "cern.accsoft.security.rba.RBAToken";
    static final String CLS_RBA_UTILS = "cern.rba.util.RBAUtils";
    static final String CLS_EMPTY_TOKEN_HOLDER = "cern.accsoft.security.rba.EmptyTokenHolder";

    /**
     * Method names looked up by initMethods. Only set takes a parameter, which is typed as the
     * loaded token class, and the others take none.
     */
    private static final String METH_FIND_RBA_TOKEN = "findRbaToken";
    private static final String METH_SET_RBA_TOKEN = "set";
    private static final String METH_CLEAR_RBA_TOKEN = "clear";
    private static final String METH_GET_USER_NAME = "getUserName";
    private static final String METH_GET_HOST_NAME = "getHostName";
    private static final String METH_GET_EMPTY_TOKEN = "getEmptyToken";

    /**
     * Each Method field is non-null only when its class was resolved and its lookup succeeded
     * before any earlier lookup failed.
     */
    private Class<?> cls_rbaTokenLookup;
    private Method meth_findRbaToken;

    private Class<?> cls_middleTierRbaTokenHolder;
    private Class<?> cls_rbaToken;
    private Method meth_setRbaToken;
    private Method meth_clearRbaToken;

    private Class<?> cls_rbaUtils;
    private Method meth_getUserName;
    private Method meth_getHostName;

    private Class<?> cls_emptyTokenHolder;
    private Method meth_getEmptyToken;

    /**
     * Loads the RBA classes from the class path, if available.
     */
    public RbaReflectiveInvoker() {
        // Loading stops at the first missing class. For example, if the holder class is absent,
        // the lookup class stays loaded but the utils, token and empty-holder classes remain null.
        // The debug message names the lookup class whichever class was actually missing.
        try {
            cls_rbaTokenLookup = Class.forName(CLS_RBA_TOKEN_LOOKUP);
            cls_middleTierRbaTokenHolder = Class.forName(CLS_MIDDLETIER_RBA_TOKEN_HOLDER);
            cls_rbaUtils = Class.forName(CLS_RBA_UTILS);
            cls_rbaToken = Class.forName(CLS_RBA_TOKEN);
            cls_emptyTokenHolder = Class.forName(CLS_EMPTY_TOKEN_HOLDER);
         } catch (ClassNotFoundException ex) {
             // normal if RBA is not used
             if (LOG.isDebugEnabled()) {
                 LOG.debug("could not find class " + CLS_RBA_TOKEN_LOOKUP
                         + " which is normal if RBAC is not used in this application");
             }
         }

        // Runs even after a failed load, because initMethods skips every null class.
        initMethods();
    }
    /**
     * Uses the given classes, keyed by class name, instead of loading them.
     */
    RbaReflectiveInvoker(Map<String, Class<?>> preloadedClasses) {
        // A key absent from the map gives a null class, which behaves exactly as if that class
        // were not on the class path.
        cls_rbaTokenLookup = preloadedClasses.get(CLS_RBA_TOKEN_LOOKUP);
        cls_middleTierRbaTokenHolder = preloadedClasses.get(CLS_MIDDLETIER_RBA_TOKEN_HOLDER);
        cls_rbaUtils = preloadedClasses.get(CLS_RBA_UTILS);
        cls_rbaToken = preloadedClasses.get(CLS_RBA_TOKEN);
        cls_emptyTokenHolder = preloadedClasses.get(CLS_EMPTY_TOKEN_HOLDER);

        initMethods();
    }

    /**
     * if the classes have been loaded, the methods shall be found
     * if not found, it is a problem and Error message will be displayed
     */
    final void initMethods() {
        // One try block covers every lookup, so the first failure leaves that method and all later
        // ones null while earlier ones stay set. For example, a missing getUserName also leaves
        // getHostName and getEmptyToken null.
        try {
            if (cls_rbaTokenLookup != null) {
                meth_findRbaToken = cls_rbaTokenLookup.getDeclaredMethod(METH_FIND_RBA_TOKEN);
            }

            if (cls_middleTierRbaTokenHolder != null) {
                // Matches only a set method whose single parameter is exactly the loaded token
                // class.
                meth_setRbaToken = cls_middleTierRbaTokenHolder.getDeclaredMethod(METH_SET_RBA_TOKEN, cls_rbaToken);
            }
            if (cls_middleTierRbaTokenHolder != null) {
                meth_clearRbaToken = cls_middleTierRbaTokenHolder.getDeclaredMethod(METH_CLEAR_RBA_TOKEN);
            }

            if (cls_rbaUtils != null) {
                meth_getUserName = cls_rbaUtils.getDeclaredMethod(METH_GET_USER_NAME);
                meth_getHostName = cls_rbaUtils.getDeclaredMethod(METH_GET_HOST_NAME);
            }

            if (cls_emptyTokenHolder != null) {
                meth_getEmptyToken = cls_emptyTokenHolder.getDeclaredMethod(METH_GET_EMPTY_TOKEN);
            }
        } catch (Exception ex) {
            // Logged rather than thrown, so construction always completes and callers see a
            // missing feature as null results.
            LOG.error("Internal error: failed to lookup method " + ex);
            // not throwing run-time exception; methods not found stay null
        }

    }

    /**
     *
     * @return may return null if failed to find the rba token
     */
    public Serializable findRbaToken() {
        Object token = null;
        if (cls_rbaTokenLookup == null || meth_findRbaToken == null) {
            return null;

        }
        try {
            // Uses a null receiver, which Method.invoke accepts only for a static method. A null
            // result casts to null and is returned as such.
            token = meth_findRbaToken.invoke(null, (Object[]) null);
            return (Serializable) token;
        } catch (InvocationTargetException ex) {
            // InvocationTargetException wraps what the invoked method threw, so its cause is
            // logged to show the real failure.
            LOG.error("Internal error: failed to invoke method '" + meth_findRbaToken
                    + "()' on class '" + cls_rbaTokenLookup + "'",  ex.getCause());
            return null;
        } catch (ClassCastException ex) {
            // token is assigned before the cast, so the message can name the type that failed to
            // cast.
            LOG.error("Internal error: cannot cast token " + ((token != null) ? token.getClass() : "") + " to Serializable", ex);
            return null;
        } catch (Exception ex) {
            LOG.error("Internal error: failed to invoke method '" + meth_findRbaToken
                    + "()' on class '" + cls_rbaTokenLookup + "'",  ex);
            return null;
        }
    }

    /**
     * Sets the middle tier rba token; null sets the empty token.
     */
    public void setMiddleTierRbaToken(Serializable token) {
        if (cls_middleTierRbaTokenHolder == null || meth_setRbaToken == null) {
            return;
        }

        // A null argument is replaced by the empty token. If the empty token is also unavailable,
        // null is still passed on to set.
        Serializable tokenToUse = (token == null) ? getEmptyRbaToken() : token;
        // only the token type is logged, never its content
        String tokenType = (tokenToUse != null) ? tokenToUse.getClass().getName() : "null";

        try {
            // Static call with the single token argument; failures are only logged and the caller
            // is not told.
            meth_setRbaToken.invoke(null, tokenToUse);
        } catch (InvocationTargetException ex) {
            LOG.error("Internal error: failed to invoke method '" + meth_setRbaToken
                    + "(" + tokenType + ")' on class '" + cls_middleTierRbaTokenHolder + "'",  ex.getCause());
        } catch (Exception ex) {
            LOG.error("Internal error: failed to invoke method '" + meth_setRbaToken
                    + "(" + tokenType + ")' on class '" + cls_middleTierRbaTokenHolder + "'",  ex);
        }
    }

    /**
     * Retrieves the empty RBA token.
     *
     * @return null if the empty token is not available
     */
    Serializable getEmptyRbaToken() {
        if (cls_emptyTokenHolder == null || meth_getEmptyToken == null) {
            return null;
        }

        try {
            // A null result from getEmptyToken is returned as null, the same value callers get
            // when the holder is unavailable.
            return (Serializable) meth_getEmptyToken.invoke(null);
        } catch (InvocationTargetException ex) {
            LOG.error("Internal error: failed to invoke method '" + meth_getEmptyToken
                    + "()' on class '" + cls_emptyTokenHolder + "'",  ex.getCause());
            return null;
        } catch (Exception ex) {
            LOG.error("Internal error: failed to invoke method '" + meth_getEmptyToken
                    + "()' on class '" + cls_emptyTokenHolder + "'",  ex);
            return null;
        }
    }

    /**
     * Clears the middle tier rba token.
     */
    public void clearMiddleTierRbaToken() {
        if (cls_middleTierRbaTokenHolder == null || meth_clearRbaToken == null) {
            return;
        }
        try {
            // Static no-argument call. Both the wrapped failure cause and any other reflection
            // error are only logged.
            meth_clearRbaToken.invoke(null, (Object[]) null);
        } catch (InvocationTargetException ex) {
            LOG.error("Internal error: failed to invoke method '" + meth_clearRbaToken
                    + "()' on class '" + cls_middleTierRbaTokenHolder + "'",  ex.getCause());
        } catch (Exception ex) {
            LOG.error("Internal error: failed to invoke method '" + meth_clearRbaToken
                    + "()' on class '" + cls_middleTierRbaTokenHolder + "'",  ex);
        }
    }

     /**
     *
     * @return may return null if failed to find the user name
     */
    public String getUserName() {
        Object name = null;
        if (cls_rbaUtils == null || meth_getUserName == null) {
            return null;

        }
        try {
            // A result that is not a String fails the cast and goes to the ClassCastException
            // branch, which returns null.
            name = meth_getUserName.invoke(null, (Object[]) null);
            return (String) name;
        } catch (InvocationTargetException ex) {
            LOG.error("Internal error: failed to invoke method '" + meth_getUserName
                    + "()' on class '" + cls_rbaUtils + "'",  ex.getCause());
            return null;
        } catch (ClassCastException ex) {
            LOG.error("Internal error: cannot cast token " + ((name != null) ? name.getClass() : "") + " to Serializable", ex);
            return null;
        } catch (Exception ex) {
            LOG.error("Internal error: failed to invoke method '" + meth_getUserName
                    + "()' on class '" + cls_rbaUtils + "'",  ex);
            return null;
        }
    }

    /**
    *
    * @return may return null if failed to find the host name
    */
   public String getHostName() {
       Object name = null;
       if (cls_rbaUtils == null || meth_getHostName == null) {
           return null;

       }
       try {
           // Unlike getUserName, the loaded class object is passed as the receiver. A non-String
           // result ends in the ClassCastException branch and gives null.
           name = meth_getHostName.invoke(cls_rbaUtils, (Object[]) null);
           return (String) name;
       } catch (InvocationTargetException ex) {
           LOG.error("Internal error: failed to invoke method '" + meth_getHostName
                   + "()' on class '" + cls_rbaUtils + "'",  ex.getCause());
           return null;
       } catch (ClassCastException ex) {
           LOG.error("Internal error: cannot cast token " + ((name != null) ? name.getClass() : "") + " to Serializable", ex);
           return null;
       } catch (Exception ex) {
           LOG.error("Internal error: failed to invoke method '" + meth_getHostName
                   + "()' on class '" + cls_rbaUtils + "'",  ex);
           return null;
       }
   }
}
