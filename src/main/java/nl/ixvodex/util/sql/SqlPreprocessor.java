/*
 * Hook that rewrites an SQL text and may reject it with an SQLException; NONE passes the text
 * through unchanged.
 */
package nl.ixvodex.util.sql;

import java.sql.SQLException;

public interface SqlPreprocessor {
    String process(String sql) throws SQLException;

    public final static SqlPreprocessor NONE = new SqlPreprocessor() {
        public String process(String sql) throws SQLException {
            return sql;
        }

        public String toString() {
            return "NONE";
        }
    };
}
