/*
 * Static JDBC helpers that classify java.sql.Types codes, read table, view and primary-key names
 * from DatabaseMetaData, probe for tables and columns by running a query and treating an
 * SQLException as absence, parse SQL text for table and parameter names, build INSERT and UPDATE
 * text from a table's columns, pull a host and port out of a JDBC URL, and test a connection or
 * read a single value. Each DataSource overload opens a connection, delegates to its Connection
 * overload and closes the connection in a finally block. Those overloads loop with no attempt
 * limit and no delay, starting again whenever a SQLRecoverableException escapes, while any other
 * SQLException reaches the caller. The only shared state is the logger.
 */
package nl.ixvodex.util.sql;

import java.net.InetSocketAddress;
import java.net.URI;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLRecoverableException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sql.DataSource;

import nl.ixvodex.util.StringArrayUtils;
import nl.ixvodex.util.TextUtils;

import org.apache.log4j.Logger;

@SuppressWarnings({"JavaDoc"})
public class SqlUtils {

    // Used only to report retries at debug level, so a retry loop that keeps failing leaves no
    // trace at higher levels.
    private static final Logger log = Logger.getLogger(SqlUtils.class);

    /**
     * Hide utility class constructor
     */
    private SqlUtils() {
    }

    // Nine integer, floating-point and decimal codes count as numeric; BIT and BOOLEAN do not.
    public static boolean isNumericColumn(int type) {
        if (type == Types.BIGINT) return true;
        if (type == Types.DECIMAL) return true;
        if (type == Types.DOUBLE) return true;
        if (type == Types.FLOAT) return true;
        if (type == Types.INTEGER) return true;
        if (type == Types.REAL) return true;
        if (type == Types.TINYINT) return true;
        if (type == Types.SMALLINT) return true;
        if (type == Types.NUMERIC) return true;
        return false;
    }

    // Every code accepted here is also accepted by isNumericColumn.
    public static boolean isIntegerColumn(int type) {
        if (type == Types.BIGINT) return true;
        if (type == Types.INTEGER) return true;
        if (type == Types.SMALLINT) return true;
        if (type == Types.TINYINT) return true;
        return false;
    }

    // DATE and TIME give false; only the plain TIMESTAMP code matches.
    public static boolean isTimestampColumn(int type) {
        return type == Types.TIMESTAMP;
    }

    // BLOB counts as binary together with the three byte-array codes.
    public static boolean isBinaryColumn(int type) {
        if (type == Types.BLOB) return true;
        if (type == Types.BINARY) return true;
        if (type == Types.LONGVARBINARY) return true;
        if (type == Types.VARBINARY) return true;
        return false;
    }

    // Only the four non-national character codes match, so NCHAR, NVARCHAR and NCLOB give false.
    public static boolean isTextColumn(int type) {
        if (type == Types.CHAR) return true;
        if (type == Types.VARCHAR) return true;
        if (type == Types.LONGVARCHAR) return true;
        if (type == Types.CLOB) return true;
        return false;
    }

    // CHAR and BINARY count as fixed size while VARCHAR, VARBINARY and the LOB and long types
    // count as variable; a code with no case here, such as NCHAR, NVARCHAR or SQLXML, falls
    // through to the exception.
    public static boolean isColumnSizeDynamic(int columnType) {
        switch (columnType) {
        case Types.NULL:                            return false;
        case Types.BIT:                             return false;
        case Types.TINYINT:                         return false;
        case Types.SMALLINT:                        return false;
        case Types.INTEGER:                         return false;
        case Types.BIGINT:                          return false;
        case Types.FLOAT:                           return false;
        case Types.REAL:                            return false;
        case Types.DOUBLE:                          return false;
        case Types.NUMERIC:                         return false;
        case Types.DECIMAL:                         return false;
        case Types.CHAR:                            return false;
        case Types.VARCHAR:                         return true;
        case Types.LONGVARCHAR:                     return true;
        case Types.DATE:                            return false;
        case Types.TIME:                            return false;
        case Types.TIMESTAMP:                       return false;
        case Types.BINARY:                          return false;
        case Types.VARBINARY:                       return true;
        case Types.LONGVARBINARY:                   return true;
        case Types.OTHER:                           return true;
        case Types.JAVA_OBJECT:                     return true;
        case Types.DISTINCT:                        return false;
        case Types.STRUCT:                          return false;
        case Types.ARRAY:                           return true;
        case Types.BLOB:                            return true;
        case Types.CLOB:                            return true;
        case Types.REF:                             return true;
        case Types.DATALINK:                        return true;
        case Types.BOOLEAN:                         return false;
        }

        // An unlisted code is rejected rather than given a default answer, so callers must be
        // ready for this exception.
        throw new IllegalArgumentException("Unknown column type:" + columnType);
    }


    // The four null filters ask for every catalog, schema and type, so a name present in several
    // schemas appears once per schema; columns 3 and 4 of a getTables row are TABLE_NAME and
    // TABLE_TYPE.
    public static String[] getTableNames(Connection connection) throws SQLException {
        List<String> res = new ArrayList<>(10);

        DatabaseMetaData metaData = connection.getMetaData();
        ResultSet tables = metaData.getTables(null, null, null, null);
        try {
            while (tables.next()) {
                String tableType = tables.getString(4);
                // The type must equal TABLE exactly, which drops views, system tables, synonyms
                // and other kinds.
                if (!tableType.equals("TABLE")) continue;
                String tableName = tables.getString(3);
                res.add(tableName);
            }
        }
        finally {
            // Closing in finally frees the metadata cursor even when reading a row throws.
            tables.close();
        }

        return res.toArray(new String[res.size()]);
    }

    // getConnection, the delegated call and close all sit inside the try, so a recoverable failure
    // at any of these steps sends the loop round for a fresh connection.
    public static String[] getTableNames(DataSource dataSource) throws SQLException {
        while (true) {
            try {
                Connection connection = dataSource.getConnection();
                try {
                    return getTableNames(connection);
                }
                finally {
                    connection.close();
                }
            }
            catch (SQLRecoverableException e) {
                // The exception is dropped after logging and the loop repeats; only
                // non-recoverable exceptions end it.
                if (log.isDebugEnabled())
                    log.debug("Retry on SQLRecoverableException " + e.getMessage());
            }
        }
    }

    // Retries exactly as the DataSource form of getTableNames does.
    public static String[] getViewNames(DataSource dataSource) throws SQLException {
        while (true) {
            try {
                Connection connection = dataSource.getConnection();
                try {
                    return getViewNames(connection);
                }
                finally {
                    connection.close();
                }
            }
            catch (SQLRecoverableException e) {
                if (log.isDebugEnabled())
                    log.debug("Retry on SQLRecoverableException " + e.getMessage());
            }
        }
    }

    public static String[] getViewNames(Connection connection) throws SQLException {
        List<String> res = new ArrayList<>(10);

        DatabaseMetaData metaData = connection.getMetaData();
        // Columns 3 and 4 are TABLE_NAME and TABLE_TYPE, as in getTableNames.
        try (ResultSet tables = metaData.getTables(null, null, null, new String[]{"VIEW"})) {
            while (tables.next()) {
                // The type is checked again, so only rows whose TABLE_TYPE is exactly VIEW are
                // kept whatever rows the driver returns for the filter.
                if (!"VIEW".equals(tables.getString(4))) continue;
                res.add(tables.getString(3));
            }
        }

        return res.toArray(new String[res.size()]);
    }

    /**
     * Looks the name up in the database metadata, ignoring case, so unquoted names match however the
     * database stores them. Nothing is executed, so a missing table does not disturb the open
     * transaction.
     */
    public static boolean tableOrViewExists(Connection connection, String name) throws SQLException {
        // Tables are read before views, each list by its own metadata query, and the first
        // case-insensitive match returns at once.
        for (String tableName : getTableNames(connection))
            if (tableName.equalsIgnoreCase(name)) return true;
        for (String viewName : getViewNames(connection))
            if (viewName.equalsIgnoreCase(name)) return true;
        return false;
    }

    // The name goes to the metadata call unchanged, with null catalog and schema, so it must be in
    // the case the database stores; column 4 of each row is COLUMN_NAME.
    public static String[] getPrimaryKeys(Connection connection, String tableName) throws SQLException {

        List<String> res = new ArrayList<>(10);

        DatabaseMetaData metaData = connection.getMetaData();
        ResultSet rs = metaData.getPrimaryKeys(null, null, tableName);
        try {
            while (rs.next()) {
                String columnName = rs.getString(4);
                res.add(columnName);
            }
        }
        finally {
            rs.close();
        }

        return res.toArray(new String[res.size()]);
    }

    // Takes the text between INTO and the first bracket, between UPDATE and SET, or between FROM
    // and WHERE (or the end); for example "SELECT a FROM t WHERE x=1" finds " FROM " at 8, starts
    // at 14, finds " WHERE " at 15 and returns "t". Any other statement kind, or a missing marker,
    // gives null.
    public static String getSqlStatementTableName(String sql) {
        sql = sql.trim();

        if (TextUtils.startsWithIgnoreCase(sql, "INSERT ")) {
            int intoPos = TextUtils.indexOfIgnoreCase(sql, "INTO ", "INSERT ".length());
            if (intoPos == -1) return null;

            int startPos = intoPos + "INTO ".length();
            int posBracketOpen = sql.indexOf('(', startPos);
            if (posBracketOpen == -1) return null;

            return sql.substring(startPos, posBracketOpen).trim();

        }
        else if (TextUtils.startsWithIgnoreCase(sql, "UPDATE ")) {
            int startPos = "UPDATE ".length();
            int setPos = TextUtils.indexOfIgnoreCase(sql, " SET", startPos);
            if (setPos == -1) return null;
            return sql.substring(startPos, setPos).trim();
        }
        else if (TextUtils.startsWithIgnoreCase(sql, "SELECT ")) {
            int fromPos = TextUtils.indexOfIgnoreCase(sql, " FROM ", "SELECT ".length());
            if (fromPos == -1) return null;

            int startPos = fromPos + " FROM ".length();
            int wherePos = TextUtils.indexOfIgnoreCase(sql, " WHERE ", startPos);
            if (wherePos == -1) return sql.substring(startPos).trim();
            else return sql.substring(startPos, wherePos).trim();
        }

        return null;
    }

    // Returns the 1-based index of the first column whose name matches exactly, or -1; it compares
    // getColumnName, not the column label.
    public static int getColumnIndex(ResultSetMetaData metaData, String columnName) throws SQLException {
        int n = metaData.getColumnCount();
        for (int i = 1; i <= n; i++)
            if (metaData.getColumnName(i).equals(columnName))
                return i;
        return -1;
    }

    // Same search as getColumnIndex but ignoring case, so with names ID and id the earlier one
    // wins.
    public static int getColumnIndexIgnoreCase(ResultSetMetaData metaData, String columnName) throws SQLException {
        int n = metaData.getColumnCount();
        for (int i = 1; i <= n; i++)
            if (metaData.getColumnName(i).equalsIgnoreCase(columnName))
                return i;
        return -1;
    }

    public static boolean columnExists(ResultSetMetaData metaData, String columnName) throws SQLException {
        return getColumnIndex(metaData, columnName) != -1;
    }

    public static boolean columnExistsIgnoreCase(ResultSetMetaData metaData, String columnName) throws SQLException {
        return getColumnIndexIgnoreCase(metaData, columnName) != -1;
    }

    // Retries like the other DataSource overloads, but the delegate maps a failed query to false,
    // so only failures in getConnection, createStatement or a close reach the retry.
    public static boolean columnExists(DataSource dataSource, String tableName, String columnName) throws SQLException {
        while (true) {
            try {
                Connection connection = dataSource.getConnection();
                try {
                    return columnExists(connection, tableName, columnName);
                }
                finally {
                    connection.close();
                }
            }
            catch (SQLRecoverableException e) {
                if (log.isDebugEnabled())
                    log.debug("Retry on SQLRecoverableException " + e.getMessage());
            }
        }
    }

    /**
     * Runs the column query on the given statement, so its settings (such as max rows) apply. The
     * statement stays open.
     */
    public static boolean columnExists(Statement statement, String tableName, String columnName) {
        // Unlike the Connection form, no row limit is set here, so the statement's own max-rows
        // setting decides how much is read.
        try {
            // Both names are spliced into the SQL verbatim, so they must already be valid in the
            // database's syntax, including any quoting.
            ResultSet resultSet = statement.executeQuery("SELECT " + columnName + " FROM " + tableName);
            resultSet.close();
            return true;
        }
        catch (SQLException e) {
            // Every SQLException gives false, so a lost connection reads the same as a missing
            // column.
            return false;
        }
    }

    private static boolean columnExists(Connection connection, String tableName, String columnName) throws SQLException {
        // createStatement sits outside the try, so a failure to create the statement propagates
        // instead of becoming false.
        Statement statement = connection.createStatement();
        try {
            // One row is enough, since the query succeeding is the proof; the limit keeps the
            // driver from fetching the whole table.
            statement.setMaxRows(1);
            ResultSet resultSet = statement.executeQuery("SELECT " + columnName + " FROM " + tableName);
            resultSet.close();
            return true;
        }
        catch (SQLException e) {
            return false;
        }
        finally {
            statement.close();
        }
    }

    public static boolean tableExists(DataSource dataSource, String tableName) throws SQLException {
        while (true) {
            try {
                Connection connection = dataSource.getConnection();
                try {
                    return tableExists(connection, tableName);
                }
                finally {
                    connection.close();
                }
            }
            catch (SQLRecoverableException e) {
                if (log.isDebugEnabled())
                    log.debug("Retry on SQLRecoverableException " + e.getMessage());
            }
        }
    }

    // The WHERE 1=0 condition returns no rows, so only whether the database can resolve the name
    // matters. Creating the statement is inside the try here, so any failure, including a dropped
    // connection, gives false.
    public static boolean tableExists(Connection connection, String tableName) {
        String query = "SELECT 1 FROM  " + tableName + " WHERE 1=0";

        try {
            Statement statement = connection.createStatement();
            try {
                ResultSet resultSet = statement.executeQuery(query);
                resultSet.close();
            }
            finally {
                statement.close();
            }
        }
        catch (SQLException e) {
            return false;
        }

        return true;
    }

    // Matches the prefix on a lowercased copy, so the returned host name is lowercase too; any
    // other prefix is handled as a URI.
    public static InetSocketAddress getSocketAddress(String jdbcConnectionString) throws SQLException {

        try {
            String lower = jdbcConnectionString.toLowerCase();

            if (lower.startsWith("jdbc:izmado")) {
                // For example "...;Data Source=db1,1500;..." gives the host db1 and port 1500, and
                // without the comma part the port defaults to 1433.
                String hostPlusPort = TextUtils.getTextBetween(lower, "data source=", ";");

                String portText = TextUtils.rightFrom(hostPlusPort, ',');
                String hostName = portText == null ? hostPlusPort : TextUtils.leftFrom(hostPlusPort, ',');
                int port = portText == null ? 1433 : Integer.parseInt(portText);

                return new InetSocketAddress(hostName, port);
            }
            else if (lower.startsWith("jdbc:oracle")) {
                // jdbc:oracle:thin:@dbhost.example
                // jdbc:oracle:thin:@203.0.113.20:2222/test_db.world
                int atPos = lower.indexOf('@');
                // For "@dbhost.example" there is no colon after the @, so the whole rest is the
                // host and the port is 1521; "@h:1522:orcl" gives host h and port 1522.
                int firstColinPos = lower.indexOf(':', atPos + 1);
                int secondColinPos = lower.indexOf(':', firstColinPos + 1);

                String hostName = firstColinPos == -1
                        ? lower.substring(atPos + 1)
                        : lower.substring(atPos + 1, firstColinPos);

                int port = firstColinPos == -1
                        ? 1521
                        : secondColinPos == -1
                          ? Integer.parseInt(lower.substring(firstColinPos + 1))
                          : Integer.parseInt(lower.substring(firstColinPos + 1, secondColinPos));

                return new InetSocketAddress(hostName, port);
            }
            else { // MySQL
                URI uri = new URI(lower.substring("jdbc:".length()));
                int port = uri.getPort() == -1 ? 3306 : uri.getPort();
                return new InetSocketAddress(uri.getHost(), port);
            }
        }
        catch (Exception e) {
            // Any failure, including a bad port number or a malformed URI, is rethrown as
            // SQLException with the cause attached.
            throw new SQLException("Failed to parse socked address from " + jdbcConnectionString, e);
        }
    }

    // Element i holds metadata column i + 1, since metadata columns are 1-based.
    public static String[] getColumnNames(ResultSetMetaData metaData) throws SQLException {
        String[] res = new String[metaData.getColumnCount()];
        for (int i = 0; i < res.length; i++)
            res[i] = metaData.getColumnName(i + 1);
        return res;
    }

    // For INSERT, column names are paired by position with the VALUES list, and names whose value
    // is a bare question mark are returned, so "INSERT INTO t (a, b, c) VALUES (?, 1, ?)" gives a
    // and c. An empty array comes back when VALUES is found in neither all-upper nor all-lower
    // case, when there is no column list, or when the two counts differ.
    public static String[] getParameterNames(String sql) throws SQLException {
        List<String> res = new ArrayList<>();

        // Insert statement?
        if (TextUtils.startsWithIgnoreCase(sql, "INSERT INTO")) {
            int posValues = sql.lastIndexOf("VALUES");
            if (posValues == -1) posValues = sql.lastIndexOf("values");
            if (posValues == -1) return StringArrayUtils.EMPTY_ARRAY;

            String sql1 = sql.substring("INSERT INTO".length(), posValues);
            String sql2 = sql.substring(posValues);

            int posBracketOpen = sql1.indexOf('(');
            if (posBracketOpen == -1) return StringArrayUtils.EMPTY_ARRAY;

            String fieldsSql = TextUtils.getTextBetweenChars(sql1, '(', ')');
            String valuesSql = TextUtils.getTextBetweenChars(sql2, '(', ')');

            String[] fields = TextUtils.split(fieldsSql, ',');
            String[] values = TextUtils.split(valuesSql, ',');
            if (fields.length != values.length) return StringArrayUtils.EMPTY_ARRAY;

            for (int i = 0; i < values.length; i++)
                if (values[i].trim().equals("?"))
                    res.add(fields[i].trim());
        }
        else { // Generic sql. Try split at spaces, < = and > signs.
            // Otherwise the text is split on whitespace, comparison signs, commas and brackets,
            // and the token before each lone "?" is taken; "WHERE a = ? AND b<?" gives a and b.
            String[] strings = sql.split("[\\s=<>,)(]+");
            String lastString = strings[0];
            for (int i = 1; i < strings.length; i++) {
                String string = strings[i];
                if (TextUtils.equals(string, "?"))
                    res.add(lastString);
                lastString = string;
            }
        }

        return res.toArray(new String[res.size()]);
    }

    // -------------------------------------------------------------------------------------------
    // Insert and update helpers
    // -------------------------------------------------------------------------------------------

    public static String getInsertSql(Connection connection, String tableName) throws SQLException {
        // The column order is that of SELECT *, so a table with id and name gives "INSERT INTO t
        // (id, name) VALUES (?, ?)".
        String[] columnNames = getColumnNames(connection, tableName);

        String[] questionMarks = new String[columnNames.length];
        Arrays.fill(questionMarks, "?");

        return "INSERT INTO " + tableName + " (" + TextUtils.join(columnNames, ", ") + ") VALUES (" + TextUtils.join(questionMarks, ", ") + ')';
    }

    public static String getUpdateSql(Connection connection, String tableName) throws SQLException {

        // Non-key columns go into SET and key columns into WHERE, so with columns id, name and qty
        // and key id the text is "UPDATE t SET name=?, qty=? WHERE id=?"; SET values are bound
        // before key values.
        String[] primaryKeys = getPrimaryKeys(connection, tableName);
        String[] columnNames = getColumnNames(connection, tableName);

        String[] setAssigns = new String[columnNames.length - primaryKeys.length];
        int j = 0;
        // Key names are matched exactly against the result-set column names, and the j bound keeps
        // writes within setAssigns.
        for (int i = 0; i < columnNames.length && j < setAssigns.length; i++) {
            String columnName = columnNames[i];
            if (!StringArrayUtils.contains(primaryKeys, columnName))
                setAssigns[j++] = columnName + "=?";
        }

        String[] whereAssigns = new String[primaryKeys.length];
        for (int i = 0; i < primaryKeys.length; i++)
            whereAssigns[i] = primaryKeys[i] + "=?";


        return "UPDATE " + tableName + " SET " + TextUtils.join(setAssigns, ", ") + " WHERE " + TextUtils.join(whereAssigns, " AND ");
    }

    private static String[] getColumnNames(Connection connection, String tableName) throws SQLException {
        Statement statement = connection.createStatement();
        try {
            // The query has no row limit; only its metadata is read, and the nested finally blocks
            // close the result set before the statement.
            ResultSet resultSet = statement.executeQuery("SELECT * FROM " + tableName);
            try {
                return getColumnNames(resultSet.getMetaData());
            }
            finally {
                resultSet.close();
            }
        }
        finally {
            statement.close();
        }
    }

    public static void testConnection(Connection connection) throws SQLException {
        Statement statement = connection.createStatement();

        // The probe is chosen from the simple class name of the connection object, so a wrapping
        // connection class with another name gets the generic SELECT 1.
        String className = connection.getClass().getSimpleName();
        String sql;
        if (className.contains("Oracle"))
            sql = "SELECT 1 FROM DUAL";
        else if (className.contains("Firebird") || className.contains("FBConnection"))
            sql = "SELECT FIRST 1 * FROM RDB$RELATIONS";
        else
            sql = "SELECT 1";

        try {
            // Success means only that the query ran without throwing; the result is not read.
            ResultSet resultSet = statement.executeQuery(sql);
            resultSet.close();
        }
        finally {
            statement.close();
        }
    }

    public static ExtendedConnection getTestedConnection(ExtendedDataSource dataSource) throws SQLException {
        while (true) {
            try {
                ExtendedConnection res = dataSource.getConnection();
                try {
                    // A connection that fails its test is closed before the exception is rethrown,
                    // so it is never returned half-checked.
                    testConnection(res);
                }
                catch (SQLException | RuntimeException e) {
                    res.close();
                    throw e;
                }
                return res;
            }
            catch (SQLRecoverableException e) {
                if (log.isDebugEnabled())
                    log.debug("Retry on SQLRecoverableException " + e.getMessage());
            }
        }
    }

    // Retries like the other DataSource overloads, closing each connection after the value has
    // been read.
    public static Object executeFunction(ExtendedDataSource dataSource, String sql) throws SQLException {
        while (true) {
            try {
                Connection connection = dataSource.getConnection();
                try {
                    return executeFunction(connection, sql);
                }
                finally {
                    connection.close();
                }
            }
            catch (SQLRecoverableException e) {
                if (log.isDebugEnabled())
                    log.debug("Retry on SQLRecoverableException " + e.getMessage());
            }
        }
    }

    public static Object executeFunction(Connection connection, String sql) throws SQLException {
        Statement statement = connection.createStatement();
        //noinspection TryFinallyCanBeTryWithResources
        try {
            ResultSet resultSet = statement.executeQuery(sql);
            try {
                boolean successful = resultSet.next();
                // With no rows the result is null, which cannot be told apart from a first column
                // holding SQL NULL; later rows and columns are ignored.
                if (!successful) return null;

                return resultSet.getObject(1);
            }
            finally {
                resultSet.close();
            }
        }
        finally {
            statement.close();
        }
    }
}
