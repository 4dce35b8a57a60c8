package nl.ixvodex.util.sql;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Placeholder for a native connection that is not connected (yet or any more). It is compared by
 * reference: INSTANCE marks a native connection as unconnected. close() does nothing, isClosed()
 * gives true and isValid() false; every other call throws SQLException.
 */
public final class ClosedConnection {
    public static final Connection INSTANCE = (Connection) Proxy.newProxyInstance(ClosedConnection.class.getClassLoader(),
            new Class<?>[]{Connection.class}, ClosedConnection::invoke);

    private ClosedConnection() {
    }

    private static Object invoke(Object proxy, Method method, Object[] args) throws SQLException {
        switch (method.getName()) {
            case "close":
                return null;
            case "isClosed":
                return true;
            case "isValid":
                return false;
            case "hashCode":
                return System.identityHashCode(proxy);
            case "equals":
                return proxy == args[0];
            case "toString":
                return "closed connection";
        }
        throw new SQLException("Connection is closed");
    }
}
