package nl.ixvodex.util.sql;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Placeholder for a statement that has been closed for good. It is compared by reference, and the
 * same object is ClosedStatement.INSTANCE, so one check covers plain and prepared statements.
 * close() does nothing and isClosed() gives true; every other call throws SQLException.
 */
public final class ClosedPreparedStatement {
    public static final PreparedStatement INSTANCE = (PreparedStatement) Proxy.newProxyInstance(ClosedPreparedStatement.class.getClassLoader(),
            new Class<?>[]{PreparedStatement.class}, ClosedPreparedStatement::invoke);

    private ClosedPreparedStatement() {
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
                return "closed statement";
        }
        throw new SQLException("Statement is closed");
    }
}
