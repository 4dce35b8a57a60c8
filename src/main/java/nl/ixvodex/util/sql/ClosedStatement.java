package nl.ixvodex.util.sql;

import java.sql.Statement;

/**
 * Placeholder for a statement that has been closed for good, compared by reference. It is the same
 * object as ClosedPreparedStatement.INSTANCE: close() does nothing, isClosed() gives true and every
 * other call throws SQLException.
 */
public final class ClosedStatement {
    public static final Statement INSTANCE = ClosedPreparedStatement.INSTANCE;

    private ClosedStatement() {
    }
}
