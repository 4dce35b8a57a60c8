/*
 * Callback taking a prepared statement that may throw SQLException; NONE is a shared listener that
 * does nothing and prints as NONE.
 */
package nl.ixvodex.util.sql;

import java.sql.SQLException;

public interface ExecuteUpdateListener {
    ExecuteUpdateListener NONE = new ExecuteUpdateListener() {
        public void beforeExecute(ExtendedPreparedStatement preparedStatement) {
        }

        public String toString() {
            return "NONE";
        }
    };

    void beforeExecute(ExtendedPreparedStatement preparedStatement) throws SQLException;
}
