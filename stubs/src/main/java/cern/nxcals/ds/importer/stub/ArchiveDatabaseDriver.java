/*
 * Stand-in for the Oracle archive database, which can't run here: a JDBC driver for URLs
 * "jdbc:archive-standin:<H2 URL part>" that hands every statement to an H2 database (run it in Oracle
 * mode, MODE=Oracle) and rewrites only what H2 lacks, the "is not nan" and "is not infinite" predicates,
 * keeping their meaning.
 */
package cern.nxcals.ds.importer.stub;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * A JDBC driver that hands every statement to H2, rewriting the Oracle predicates H2 lacks.
 */
public class ArchiveDatabaseDriver implements Driver {

    public static final String URL_PREFIX = "jdbc:archive-standin:";

    private static final Pattern IS_NOT_NAN = Pattern.compile("([\\w.]+)\\s+is\\s+not\\s+nan\\b",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern IS_NOT_INFINITE = Pattern.compile("([\\w.]+)\\s+is\\s+not\\s+infinite\\b",
            Pattern.CASE_INSENSITIVE);

    static {
        try {
            DriverManager.registerDriver(new ArchiveDatabaseDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * @return the SQL with the NaN and infinity predicates written as H2 comparisons
     */
    static String rewrite(String sql) {
        String noNan = IS_NOT_NAN.matcher(sql).replaceAll("$1 <> CAST('NaN' AS DOUBLE PRECISION)");
        return IS_NOT_INFINITE.matcher(noNan).replaceAll("ABS($1) <> CAST('Infinity' AS DOUBLE PRECISION)");
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        Connection h2 = new org.h2.Driver().connect("jdbc:h2:" + url.substring(URL_PREFIX.length()), info);
        return rewriting(Connection.class, h2);
    }

    /**
     * Wraps a connection or statement so that the SQL text handed to it is rewritten first, and the
     * statements it creates are wrapped the same way.
     */
    private static <T> T rewriting(Class<T> type, T target) {
        InvocationHandler handler = (proxy, method, args) -> {
            if (args != null && args.length > 0 && args[0] instanceof String && takesSql(method)) {
                args[0] = rewrite((String) args[0]);
            }
            try {
                Object result = method.invoke(target, args);
                if (result instanceof Statement && method.getReturnType().isInterface()) {
                    return rewriting(method.getReturnType().asSubclass(Statement.class), (Statement) result);
                }
                return result;
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        };
        return type.cast(Proxy.newProxyInstance(ArchiveDatabaseDriver.class.getClassLoader(), new Class<?>[] {type},
                handler));
    }

    private static boolean takesSql(Method method) {
        String name = method.getName();
        return name.startsWith("prepare") || name.startsWith("execute") || name.equals("addBatch")
                || name.equals("nativeSQL");
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(URL_PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
