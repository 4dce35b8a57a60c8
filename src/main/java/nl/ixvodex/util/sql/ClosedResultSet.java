package nl.ixvodex.util.sql;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Placeholder for a result set that has been closed, compared by reference. close() does nothing
 * and isClosed() gives true; every other call throws SQLException.
 */
public final class ClosedResultSet {
    public static final ResultSet INSTANCE = (ResultSet) Proxy.newProxyInstance(ClosedResultSet.class.getClassLoader(),
            new Class<?>[]{ResultSet.class}, ClosedResultSet::invoke);

    private ClosedResultSet() {
    }

    private static Object invoke(Object proxy, Method method, Object[] args) throws SQLException {
        switch (method.getName()) {
            case "close":
                return null;
            case "isClosed":
                return true;
            case "hashCode":
                return System.identityHashCode(proxy);
            case "equals":
                return proxy == args[0];
            case "toString":
                return "closed result set";
        }
        throw new SQLException("ResultSet is closed");
    }
}
