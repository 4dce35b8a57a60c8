/*
 * Resolves names to 1-based JDBC indexes for one SQL text, taking the names from result set
 * metadata or from a given array. find first compares by reference, starting at the last hit. If
 * that fails, it matches case-insensitively and stores the caller's string in the array, so later
 * lookups with that same instance take the fast path.
 */
package nl.ixvodex.util.sql;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

class Names {
    private final String[] names;
    private final String sql;
    /**
     * 1-based index of the last hit; the first identity pass starts at this slot.
     */
    private int lastIndex = 1;

    Names(ResultSetMetaData metaData, String sql) throws SQLException {
        names = new String[metaData.getColumnCount()];
        for (int i = 0; i < names.length; i++)
            names[i] = metaData.getColumnName(i + 1);
        this.sql = sql;
    }

    Names(String[] names, String sql) {
        // Kept as given, not copied, so find's caching writes land in the caller's array.
        this.names = names;
        this.sql = sql;
    }

    int find(String name) throws SQLException {
        final String[] names = this.names;
        if (names.length == 0)
            if (sql.contains("?"))
                throw new SQLException("Invalid sql " + sql);
            else
                throw new SQLException("Can not resolve parameter names from " + sql);

        // fast identity lookup, starting at the last found column
        for (int i = lastIndex - 1; i < names.length; i++)
            if (names[i] == name) {
                lastIndex = i + 1;
                return i + 1;
            }

        // Covers the slots before the first pass's start; with lastIndex 3 the first pass scans
        // from slot 2 on, and this one scans slots 0 to 2.
        final int n = lastIndex;
        for (int i = 0; i < n; i++)
            if (names[i] == name) {
                lastIndex = i + 1;
                return i + 1;
            }

        // slow case-insensitive lookup; caches the given instance for later identity lookups
        for (int i = 0; i < names.length; i++)
            if (names[i].equalsIgnoreCase(name)) {
                names[i] = name;
                lastIndex = i + 1;
                return i + 1;
            }

        throw new SQLException("Can not find " + name + " in " + sql);
    }
}
