/*
 * Copies table rows from a source data source into a destination data source that already has the
 * tables. The entry point lists the tables on both sides and keeps the destination tables whose
 * source counterpart exists, whose columns all exist in the destination and whose primary keys
 * fit. It then copies them table by table in the group order the dependency analyser gives for the
 * destination. When the source supports ROWID, a table is split into chunks of row ids that a
 * four-thread pool copies in parallel; otherwise the table is read with one select. Every copy
 * first tries batched inserts and falls back to row-by-row inserts, where a failing row is counted
 * as missed. A SQLRecoverableException restarts the copy on new connections, and per-table
 * CopyStatistics, shared by the chunk tasks through atomic counters, are summed into a total.
 */
package nl.ixvodex.util.sql;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLRecoverableException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import nl.ixvodex.util.ByteSize;
import nl.ixvodex.util.DateUtils;
import nl.ixvodex.util.IntArrayUtils;
import nl.ixvodex.util.Interruption;
import nl.ixvodex.util.ObjectArrayUtils;
import nl.ixvodex.util.StringArrayUtils;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.ThreadUtils;

import org.apache.log4j.Logger;

public final class DatabaseReplicator {

    private static final Logger log = Logger.getLogger(DatabaseReplicator.class);
    /**
     * Thread group of the pool threads that the table-list replicate creates for chunked copies.
     */
    public static final ThreadGroup THREAD_GROUP = new ThreadGroup("DatabaseReplicator");

    /**
     * Number of ROWID placeholders in the chunked select, and the value passed to getChunkedRowIds
     * when a table is split.
     */
    private static final int MAX_CHUNKS = 20;

    /**
     * Counters for one table, or for the whole run when used as a total; chunk tasks update one
     * instance from several threads, so each counter is atomic.
     */
    private static final class CopyStatistics {
        private final String tableName;
        private final AtomicInteger recordCount = new AtomicInteger(0);
        private final AtomicLong byteCount = new AtomicLong(0);
        private final AtomicLong missedRecordCount = new AtomicLong(0);
        /**
         * Starts at creation time, so the first progress line appears only once 30 seconds have
         * passed.
         */
        private final AtomicLong lastLogTimeMillis = new AtomicLong(System.currentTimeMillis());

        private CopyStatistics(final String tableName) {
            this.tableName = tableName;
        }

        /**
         * Gives for example "orders 120 rows " followed by the size; the size is left out when no
         * bytes were counted, and the missed part is added only when it is not zero.
         */
        public String toString() {
            String res = tableName + ' ' + recordCount + " rows ";
            final long byteCount = getByteCount();
            if (byteCount > 0) res += ByteSize.toString(getByteCount());
            if (missedRecordCount.get() == 0) return res;
            return res + ' ' + missedRecordCount + " missed records";
        }

        public String getTableName() {
            return tableName;
        }

        public int getRecordCount() {
            return recordCount.get();
        }

        public void incRecordCount(final int recordCount) {
            this.recordCount.addAndGet(recordCount);
        }

        public long getByteCount() {
            return byteCount.get();
        }

        public void incByteCount(final long byteCount) {
            this.byteCount.addAndGet(byteCount);
        }

        public void incMissedRecords(final int recordCount) {
            missedRecordCount.addAndGet(recordCount);
        }

        public long getMissedRecordCount() {
            return missedRecordCount.get();
        }

        /**
         * Throttles progress logging to once every 30000 ms, measured from the last logged time.
         */
        public void logIntermediateStatistics() {
            final long now = System.currentTimeMillis();
            final long previousLogTime = lastLogTimeMillis.get();
            if (now - previousLogTime > 30000L) {
                lastLogTimeMillis.set(now);
                log.info("Progress " + this);
            }

        }

        /**
         * Adds another instance's three counters to this one; replicate uses it to build the run
         * total.
         */
        public void inc(final CopyStatistics statistics) {
            byteCount.addAndGet(statistics.getByteCount());
            recordCount.addAndGet(statistics.getRecordCount());
            missedRecordCount.addAndGet(statistics.getMissedRecordCount());
        }
    }

    /**
     * Column names and java.sql.Types codes as parallel arrays, where index i is select column i+1
     * and insert parameter i+1.
     */
    private static final class ColumnInfo {

        private final String[] columnNames;
        private final int[] columnTypes;

        private ColumnInfo(final String[] columnNames, final int[] columnTypes) {
            this.columnNames = columnNames;
            this.columnTypes = columnTypes;
        }

        public String[] getColumnNames() {
            return columnNames;
        }

        public int[] getColumnTypes() {
            return columnTypes;
        }

    }

    /**
     * Only static methods, so no instances.
     */
    private DatabaseReplicator() {
    }

    /**
     * Reads one column from the current source row with the getter that fits the type code and
     * sets the same-numbered insert parameter. The type checks run in the order written, and the
     * first one that matches decides. After each typed read, wasNull decides between setNull with
     * the original type code and the typed setter.
     */
    @SuppressWarnings("ConstantConditions")
    private static void copyField(final ResultSet srcResultSet,
                                  final ExtendedPreparedStatement dstPreparedStatement,
                                  final int type,
                                  final int columnIndex,
                                  final String columnName) throws SQLException {
        try {
            if (SqlUtils.isTextColumn(type)) {
                final String value = srcResultSet.getString(columnIndex);
                if (srcResultSet.wasNull()) dstPreparedStatement.setNull(columnIndex, type);
                else dstPreparedStatement.setString(columnIndex, value);
            } else if (SqlUtils.isTimestampColumn(type)) {
                final Timestamp value = srcResultSet.getTimestamp(columnIndex);
                if (srcResultSet.wasNull()) dstPreparedStatement.setNull(columnIndex, type);
                else dstPreparedStatement.setTimestamp(columnIndex, value);
            } else if (SqlUtils.isIntegerColumn(type)) {
                // getInt returns 0 for SQL NULL, so the value alone can't tell a zero from a null;
                // wasNull is checked right after the read.
                final int value = srcResultSet.getInt(columnIndex);
                if (srcResultSet.wasNull()) dstPreparedStatement.setNull(columnIndex, type);
                else dstPreparedStatement.setInt(columnIndex, value);
            } else if (type == Types.FLOAT) {
                final float value = srcResultSet.getFloat(columnIndex);
                if (srcResultSet.wasNull()) dstPreparedStatement.setNull(columnIndex, type);
                else dstPreparedStatement.setFloat(columnIndex, value);
            } else if (type == Types.DOUBLE) {
                final double value = srcResultSet.getDouble(columnIndex);
                if (srcResultSet.wasNull()) dstPreparedStatement.setNull(columnIndex, type);
                else dstPreparedStatement.setDouble(columnIndex, value);
            } else if (SqlUtils.isBinaryColumn(type)) {
                byte[] value = srcResultSet.getBytes(columnIndex);
                if (srcResultSet.wasNull()) dstPreparedStatement.setNull(columnIndex, type);
                else dstPreparedStatement.setBytes(columnIndex, value);
            } else if (SqlUtils.isNumericColumn(type)) {
                // Copy as number object so the exact value is transferred
                final Object value = srcResultSet.getObject(columnIndex);
                if (srcResultSet.wasNull()) dstPreparedStatement.setNull(columnIndex, type);
                else dstPreparedStatement.setObject(columnIndex, value);
            } else {
                // This RuntimeException is not an SQLException, so the catch below lets it through
                // unwrapped.
                throw new RuntimeException("Unknown column type " + type + " for " + columnName);
            }
        } catch (final SQLException e) {
            // Wraps the driver error so the message names the column type and the column, and
            // keeps the original as the cause.
            throw new SQLException("Unable to convert for column type " + type + " for " + columnName + ' ' + e.getMessage(), e);
        }
    }

    /**
     * Copies each source row with the given insert statement and commits every row on its own. A
     * foreign-key violation counts the row as missed and is logged at debug level. Any other
     * SQLException from the insert also counts as missed but is logged as an error. Failures that
     * come from reading the source or from copyField leave the loop and go to the caller.
     */
    private static void copyResultSet(
            final ResultSet srcResultSet, final ExtendedPreparedStatement dstInsertStatement,
            final ColumnInfo columnInfo,
            final CopyStatistics statistics) throws SQLException {
        final String[] columnNames = columnInfo.getColumnNames();
        final int[] columnTypes = columnInfo.getColumnTypes();
        final int columnCount = columnTypes.length;
        try {
            while (srcResultSet.next()) {
                // j numbers the OCTET_LENGTH columns that getSelectSql appends after the regular
                // ones. For columns (id INT, doc, note) where doc and note have a negative field
                // size, columnCount is 3 and the lengths sit at select columns 4 and 5.
                int j = 1;
                long byteCount = 0;
                for (int i = 0; i < columnCount; i++) {
                    copyField(srcResultSet, dstInsertStatement, columnTypes[i], i + 1, columnNames[i]);
                    final long res = DatabaseTableSpaceAnalyser.getFieldSize(columnTypes[i]);
                    // A non-negative getFieldSize is a fixed size per type; a negative one means
                    // the size is read from the appended length column.
                    if (res >= 0) byteCount += res;
                    else {
                        // This relies on the select being built by getSelectSql from the same
                        // ColumnInfo, so the length columns come in the same order as the columns
                        // with negative sizes.
                        final long tmp = srcResultSet.getLong(columnCount + j++);
                        byteCount += DatabaseTableSpaceAnalyser.getLobSize((int) tmp);
                    }
                }
                try {
                    dstInsertStatement.execute();
                    // A commit per row means a later failing row can't undo rows already inserted.
                    dstInsertStatement.getConnection().commit();
                    statistics.incRecordCount(1);
                    statistics.incByteCount(byteCount);
                } catch (SQLForeignKeyConstraintViolationException e) {
                    statistics.incMissedRecords(1);
                    if (log.isDebugEnabled()) {
                        final String message = e.getMessage();
                        if (message != null)
                            log.debug("Problem during copying data from table " + statistics.tableName + ", " + message);
                    }
                } catch (SQLException e) {
                    statistics.incMissedRecords(1);
                    final String message = e.getMessage();
                    if (message != null)
                        log.error("Problem during copying data from table " + statistics.tableName + ", " + message);
                }
                statistics.logIntermediateStatistics();
            }
        } catch (SQLException e) {
            // The rows after the failed one are not copied, so the failure goes to the caller.
            log.error("Problem during copying data from table " + statistics.tableName + ", " + e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Works like copyResultSet but prepares its own insert statement on dstConnection. It also
     * treats unique-constraint violations as non-critical, such as a row whose key already exists
     * in the destination. Copyable rows are inserted and committed one at a time, and each
     * rejected row only raises the missed count.
     */
    private static void copyResultSetOneByOne(
            final ResultSet srcResultSet, final ExtendedConnection dstConnection,
            final String insertSql,
            final ColumnInfo columnInfo,
            final CopyStatistics statistics) throws SQLException {
        final String[] columnNames = columnInfo.getColumnNames();
        final int[] columnTypes = columnInfo.getColumnTypes();
        final int columnCount = columnTypes.length;
        // try-with-resources closes the insert statement whether the loop ends normally or throws.
        try (ExtendedPreparedStatement dstInsertStatement = dstConnection.prepareStatement(insertSql)) {
            while (srcResultSet.next()) {
                int j = 1;
                long byteCount = 0;
                for (int i = 0; i < columnCount; i++) {
                    copyField(srcResultSet, dstInsertStatement, columnTypes[i], i + 1, columnNames[i]);
                    final long res = DatabaseTableSpaceAnalyser.getFieldSize(columnTypes[i]);
                    if (res >= 0) byteCount += res;
                    else {
                        final long tmp = srcResultSet.getLong(columnCount + j++);
                        byteCount += DatabaseTableSpaceAnalyser.getLobSize((int) tmp);
                    }
                }
                try {
                    dstInsertStatement.execute();
                    dstInsertStatement.getConnection().commit();
                    statistics.incRecordCount(1);
                    statistics.incByteCount(byteCount);
                } catch (SQLForeignKeyConstraintViolationException | SQLUniqueConstraintViolationException e) {
                    statistics.incMissedRecords(1);
                    if (log.isDebugEnabled()) {
                        final String message = e.getMessage();
                        if (message != null)
                            log.debug("Non-critical problem during copying data from table " + statistics.tableName + ", " + message, e);
                    }
                } catch (SQLException e) {
                    statistics.incMissedRecords(1);
                    final String message = e.getMessage();
                    if (message != null)
                        log.error("Problem during copying data from table " + statistics.tableName + ", " + message, e);
                }
                statistics.logIntermediateStatistics();
            }
        } catch (SQLException e) {
            // The rows after the failed one are not copied, so the caller must not take the copy
            // as done; a recoverable failure makes it copy again on new connections.
            log.error("Problem during copying data from table " + statistics.tableName + ", " + e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Adds every source row to one batch and executes it, then commits once for the whole result
     * set. Statistics change only after that commit, so a failed batch adds no rows or bytes. An
     * empty result set executes and commits nothing and still counts as success.
     */
    public static void batchCopyResultSet(
            final ResultSet srcResultSet, final ExtendedPreparedStatement dstInsertStatement,
            final ColumnInfo columnInfo,
            final CopyStatistics statistics) throws SQLException {
        final String[] columnNames = columnInfo.getColumnNames();
        final int[] columnTypes = columnInfo.getColumnTypes();
        final int columnCount = columnTypes.length;
        int recordCount = 0;
        // Summed over all rows of the batch and added to the statistics only after the commit.
        long byteCount = 0;
        boolean success = false;
        try {
            while (srcResultSet.next()) {
                int j = 1;
                for (int i = 0; i < columnCount; i++) {
                    copyField(srcResultSet, dstInsertStatement, columnTypes[i], i + 1, columnNames[i]);
                    final long res = DatabaseTableSpaceAnalyser.getFieldSize(columnTypes[i]);
                    if (res >= 0) byteCount += res;
                    else {
                        final long tmp = srcResultSet.getLong(columnCount + j++);
                        byteCount += DatabaseTableSpaceAnalyser.getLobSize((int) tmp);
                    }
                }
                dstInsertStatement.addBatch();
                // Lets the statement flush the batch as it fills up, so a large table doesn't have
                // to be kept in memory whole.
                dstInsertStatement.executeBatchWhenBufferFull();
                recordCount++;
            }
            // Skips the final execute and commit when the result set had no rows.
            if (recordCount > 0) {
                dstInsertStatement.executeBatch();
                dstInsertStatement.getConnection().commit();

                statistics.incRecordCount(recordCount);
                statistics.incByteCount(byteCount);
                statistics.logIntermediateStatistics();
            }
            // Set only as the last step, so the finally block also sees a failure thrown by
            // copyField's RuntimeException.
            success = true;
        } finally {
            // Rolls back what was executed since the last commit, so the caller can copy the same
            // rows again one by one without duplicates from this attempt.
            if (!success) {
                // Rollback any partial successful batch after failure
                dstInsertStatement.getConnection().rollback();
            }
        }
    }

    /**
     * Runs selectSql on the source and streams its rows into the destination, batched or row by
     * row. The statements are opened and closed here, and the caller owns both connections.
     */
    public static void copyFromStatement(
            final ExtendedConnection srcConnection, final String selectSql,
            final ExtendedConnection dstConnection, final String insertSql,
            final ColumnInfo columnInfo, final CopyStatistics statistics, final boolean batchCopy) throws SQLException {
        try (final ExtendedPreparedStatement selectStatement = srcConnection.prepareStatement(selectSql)) {
            try (final ResultSet resultSet = selectStatement.executeQuery()) {
                if (batchCopy) {
                    try (final ExtendedPreparedStatement insertStatement = dstConnection.prepareStatement(insertSql)) {
                        batchCopyResultSet(resultSet, insertStatement, columnInfo, statistics);
                    }
                } else {
                    copyResultSetOneByOne(resultSet, dstConnection, insertSql, columnInfo, statistics);
                }
            }
        }
    }

    /**
     * Copies the rows of one chunk of row ids, opening new source and destination connections on
     * every attempt. A SQLRecoverableException repeats the whole chunk with no limit on attempts.
     * Any other exception goes to the caller, which in copyTable then retries the chunk row by
     * row.
     */
    private static void copyChunks(
            final ExtendedDataSource srcDataSource, final ExtendedDataSource dstDataSource,
            final String selectSql,
            final String insertSql,
            final ColumnInfo columnInfo,
            final Object[] rowIds,
            final CopyStatistics statistics, final boolean batchCopy) throws SQLException {
        while (true) {
            try {
                try (final ExtendedConnection srcConnection = srcDataSource.getConnection()) {
                    try (final ExtendedConnection dstConnection = dstDataSource.getConnection()) {
                        try (final ExtendedPreparedStatement selectStatement = srcConnection.prepareStatement(selectSql)) {
                            final int length = rowIds.length;
                            // rowIds must not be empty; copyTable skips empty chunks before making
                            // a task.
                            final Object lastObject = rowIds[length - 1];
                            for (int i = 0; i < MAX_CHUNKS; i++) {
                                // For rowIds [a, b, c], parameters 1 to 3 get a, b and c and
                                // parameters 4 to 20 all get c. The repeated id matches the same
                                // row only once in the IN list.
                                selectStatement.setObject(i + 1, i < length ? rowIds[i] : lastObject);
                            }

                            try (final ResultSet resultSet = selectStatement.executeQuery()) {
                                if (batchCopy) {
                                    try (final ExtendedPreparedStatement insertStatement = dstConnection.prepareStatement(insertSql)) {
                                        batchCopyResultSet(resultSet, insertStatement, columnInfo, statistics);
                                    }
                                } else {
                                    copyResultSetOneByOne(resultSet, dstConnection, insertSql, columnInfo, statistics);
                                }
                            }
                        }
                    }
                }
                // Leaves the retry loop after a complete copy.
                return;// Normally done
            } catch (SQLRecoverableException e) {
                if (log.isDebugEnabled()) log.debug("Retry on SQLRecoverableException " + e.getMessage());
            }
        }
    }

    /**
     * Copies a whole table with a single select when the source has no ROWID. The batch attempt is
     * tried first; if it fails with any SQLException, including a recoverable one, the copy runs
     * again row by row on the same connections. Only a SQLRecoverableException that escapes the
     * slow copy or the opening of a connection reaches the outer catch and restarts with new
     * connections.
     */
    private static void copyAll(
            final ExtendedDataSource srcDataSource, final ExtendedDataSource dstDataSource,
            final String tableName,
            final CopyStatistics statistics) throws SQLException {
        // The column list is read from the source; the insert and the select below are both built
        // from it, so select column i+1 matches insert parameter i+1.
        final ColumnInfo dstColumnInfo = getCopyableColumnInfo(srcDataSource, tableName);
        final String[] dstColumnNames = dstColumnInfo.getColumnNames();
        final String insertSql = SqlUtils.getInsertSql(tableName, dstColumnNames);

        final String selectSql = getSelectSql(tableName, dstColumnInfo, false);
        while (true) {
            try (final ExtendedConnection srcConnection = srcDataSource.getConnection()) {
                try (final ExtendedConnection dstConnection = dstDataSource.getConnection()) {
                    try {
                        copyFromStatement(srcConnection, selectSql, dstConnection, insertSql, dstColumnInfo, statistics, true);
                    } catch (SQLForeignKeyConstraintViolationException e) {
                        if (log.isDebugEnabled())
                            log.debug("Fast copy failed, falling back to slow copy due to " + e.getMessage());
                        copyFromStatement(srcConnection, selectSql, dstConnection, insertSql, dstColumnInfo, statistics, false);
                    } catch (SQLException e) {
                        log.warn("Fast copy failed, falling back to slow copy due to " + e.getMessage());
                        copyFromStatement(srcConnection, selectSql, dstConnection, insertSql, dstColumnInfo, statistics, false);
                    }
                }
            } catch (SQLRecoverableException e) {
                if (log.isDebugEnabled()) log.debug("Retry on SQLRecoverableException " + e.getMessage());
                // Tries again with new connections; break is reached only after a copy that did
                // not end in a recoverable exception.
                continue;
            }
            break;
        }
    }

    /**
     * Builds the column list, then one OCTET_LENGTH term for each column with a negative
     * getFieldSize, then the table. For columns id and doc where only doc's type has a negative
     * size, this gives "SELECT id, doc, OCTET_LENGTH(doc) FROM t". With useRowIds it adds " WHERE
     * ROWID IN(" and MAX_CHUNKS question marks.
     */
    private static String getSelectSql(final String tableName, final ColumnInfo columnInfo, final boolean useRowIds) {
        final String[] columnNames = columnInfo.getColumnNames();
        final StringBuilder s = new StringBuilder("SELECT ");
        s.append(TextUtils.join(columnNames, ", "));

        final int[] types = columnInfo.getColumnTypes();
        for (int i = 0, n = types.length; i < n; i++) {
            final int fieldSize = DatabaseTableSpaceAnalyser.getFieldSize(types[i]);
            // The length terms follow the column order, which is the order the copy loops read
            // them in through their j counter.
            if (fieldSize < 0) {
                s.append(", OCTET_LENGTH(");
                s.append(columnNames[i]);
                s.append(')');
            }
        }

        s.append(" FROM ");
        s.append(tableName);

        if (useRowIds) {
            s.append(" WHERE ROWID IN(");
            // Always MAX_CHUNKS placeholders; unused ones are filled with the last row id of the chunk
            final String[] rowIdQuestionMarks = new String[MAX_CHUNKS];
            Arrays.fill(rowIdQuestionMarks, "?");
            s.append(TextUtils.join(rowIdQuestionMarks, ", "));
            s.append(')');
        }
        return s.toString();
    }

    /**
     * Reads the column names and types of a table from result-set metadata. It drops a column
     * named localIntId in any case and lowercases names that are all upper case, leaving
     * mixed-case names as they are. Source columns ID, LOCALINTID and Name give names [id, Name]
     * with two types.
     */
    private static ColumnInfo getCopyableColumnInfo(final ExtendedDataSource dataSource, final String tableName) throws SQLException {
        try (Connection connection = dataSource.getConnection()) {
            try (Statement statement = connection.createStatement()) {
                // Only the metadata is used, so at most one row is fetched.
                statement.setMaxRows(1);
                try (ResultSet resultSet = statement.executeQuery("SELECT * FROM " + tableName)) {
                    ResultSetMetaData metaData = resultSet.getMetaData();
                    int columnCount = metaData.getColumnCount();
                    int[] columnTypes = new int[columnCount];
                    String[] columnNames = new String[columnCount];
                    int j = 0;
                    for (int i = 0, n = columnNames.length; i < n; i++) {
                        String columnName = metaData.getColumnName(i + 1);
                        // A skipped column doesn't advance j, so the columns after it move one
                        // slot to the left.
                        if ("localIntId".equalsIgnoreCase(columnName)) continue;
                        // Convert all uppercase column names to lowercase
                        if (TextUtils.isAllUpperCase(columnName)) columnName = columnName.toLowerCase();
                        columnNames[j] = columnName;
                        columnTypes[j] = metaData.getColumnType(i + 1);
                        j++;
                    }
                    // Trims both arrays to the j kept columns when a column was dropped.
                    if (j != columnCount) {
                        columnNames = ObjectArrayUtils.resize(columnNames, new String[j]);
                        columnTypes = IntArrayUtils.resize(columnTypes, j);
                    }
                    return new ColumnInfo(columnNames, columnTypes);
                }
            }
        }
    }

    /**
     * Copies one table and returns its TableCopySet, whose record and byte counts replicate sums
     * as detected. Without ROWID support the table goes through copyAll on the calling thread and
     * the empty set constant is returned. With ROWID support, one task per non-empty chunk copies
     * batched and then row by row on failure. All tasks share one statistics object, and a failure
     * other than Interruption is logged while the run goes on with the next table.
     */
    public static DatabaseTableSpaceAnalyser.TableCopySet copyTable(
            final ExtendedDataSource srcDataSource,
            final ExtendedDataSource dstDataSource,
            final String tableName,
            final CopyStatistics statistics, final ExecutorService executorService) throws SQLException {
        if (!srcDataSource.isRowIdKeywordSupported()) {
            if (log.isInfoEnabled()) log.info("Start copying records for " + tableName);
            final long startTime = System.nanoTime();
            copyAll(srcDataSource, dstDataSource, tableName, statistics);
            if (log.isInfoEnabled())
                log.info(tableName + ": Copied " + statistics + " in " + DateUtils.formatDurationNanos(startTime));
            return DatabaseTableSpaceAnalyser.EMPTY_CHUNKED_ROW_IDS;
        }

        final DatabaseTableSpaceAnalyser.TableCopySet chunkedRowIdBox = DatabaseTableSpaceAnalyser.getChunkedRowIds(srcDataSource, tableName, MAX_CHUNKS, 262144L);
        final Object[][] chunkedRowIds = chunkedRowIdBox.getRowIds();
        final int chunkCount = chunkedRowIds.length;
        // A table that yields no chunks is neither copied nor logged.
        if (chunkCount == 0) return chunkedRowIdBox;
        final long startTime = System.nanoTime();
        if (log.isInfoEnabled())
            log.info("Start copying " + chunkedRowIdBox.getRecordCount() + " rows " + ByteSize.toString(chunkedRowIdBox.getByteCount()) + " for " + tableName);

        // The column list comes from the source here, as in copyAll.
        // getCopyableTablesTableNames only keeps tables whose destination has every source column.
        final ColumnInfo srcColumnInfo = getCopyableColumnInfo(srcDataSource, tableName);
        final String[] columnNames = srcColumnInfo.getColumnNames();
        final String insertSql = SqlUtils.getInsertSql(tableName, columnNames);
        final String selectSql = getSelectSql(tableName, srcColumnInfo, true);
        final List<Callable<Void>> tasks = new ArrayList<>(chunkCount);
        try {
            for (final Object[] rowIds : chunkedRowIds) {
                // An empty chunk gets no task, because copyChunks reads the last id of its array.
                if (rowIds.length == 0) continue;
                final Callable<Void> task = (Callable<Void>) () -> {
                    try {
                        copyChunks(srcDataSource, dstDataSource, selectSql, insertSql, srcColumnInfo, rowIds, statistics, true);
                    } catch (Interruption e) {
                        throw e;
                    } catch (Throwable e) {
                        // Batch copy of the chunk failed, retry row by row so only faulty rows are missed
                        if (e instanceof SQLForeignKeyConstraintViolationException) {
                            if (log.isDebugEnabled())
                                log.debug("Fast copy failed, falling back to slow copy due to " + e.getMessage());
                        } else {
                            log.warn("Fast copy failed, falling back to slow copy due to " + e.getMessage());
                        }
                        // If the row-by-row copy fails too, its exception leaves the task.
                        copyChunks(srcDataSource, dstDataSource, selectSql, insertSql, srcColumnInfo, rowIds, statistics, false);
                    }
                    return null;
                };
                tasks.add(task);
            }
            ThreadUtils.executeAllOrCancelAllOnInterrupt(executorService, tasks);
        } catch (Interruption e) {
            throw e;
        } catch (Throwable e) {
            log.error("Could not copy table " + tableName, e);
        }
        // chunkCount includes any empty chunks that were skipped.
        if (log.isInfoEnabled())
            log.info(tableName + ": Copied " + statistics + " in " + chunkCount + " chunks in " + DateUtils.formatDurationNanos(startTime) + ' ' + formatSpeed(statistics.getByteCount(), System.nanoTime() - startTime));
        return chunkedRowIdBox;
    }

    /**
     * Gives an empty string for runs under one second. Otherwise it gives MB per second with
     * 1048576 bytes to the MB: 52428800 bytes over 5e9 ns is 50 MB in 5 s, which is 10 MB/s.
     */
    private static String formatSpeed(long bytes, final long duration) {
        if (duration < 1.0E9) {
            return "";
        }
        final float speed = bytes / 1048576f / (duration / 1.0E9f);
        return TextUtils.format(speed, '.', 1, 1, new char[10]) + " MB/s";
    }

    /**
     * Copies the groups in the order given and the tables of a group one after the other; only the
     * chunks within a table run in parallel. It adds each table's statistics into the total and
     * sums the counts the TableCopySets report as detected.
     */
    private static void replicate(final ExtendedDataSource srcDataSource, final ExtendedDataSource dstDataSource,
                                  final int tableCount, final String[][] tablesGroups,
                                  final ExecutorService executorService) throws SQLException {
        final long startTime = System.nanoTime();
        final CopyStatistics totalStatistics = new CopyStatistics(tableCount + " tables");
        int recordsDetected = 0;
        long bytesDetected = 0;
        for (String[] tableGroupTableNames : tablesGroups) {
            for (String tableName : tableGroupTableNames) {
                final CopyStatistics statistics = new CopyStatistics(tableName);
                final DatabaseTableSpaceAnalyser.TableCopySet tableCopySet = copyTable(srcDataSource, dstDataSource, tableName, statistics, executorService);
                bytesDetected += tableCopySet.getByteCount();
                recordsDetected += tableCopySet.getRecordCount();
                totalStatistics.inc(statistics);
            }
        }
        if (log.isInfoEnabled()) {
            // The detected part of the message appears only when the summed detected rows are
            // above zero.
            log.info("Replication complete: detected " + (recordsDetected > 0 ? recordsDetected + " rows " + ByteSize.toString(bytesDetected) + ", in total transferred " : "") + totalStatistics + " in " + DateUtils.formatDurationNanos(startTime) + ' ' + formatSpeed(totalStatistics.getByteCount(), System.nanoTime() - startTime));
        }
    }

    /**
     * Does nothing when both arguments are the same object. The table groups come from the
     * destination's dependencies. A fixed pool of four threads with an unbounded queue is made
     * only when the source supports ROWID, since copyAll never uses it.
     */
    public static void replicate(
            final ExtendedDataSource srcDataSource, final ExtendedDataSource dstDataSource,
            final String[] tableNames) throws SQLException {
        if (srcDataSource == dstDataSource) return;
        final String[][] tableGroups = DatabaseTableDependenciesAnalyser.getTableGroups(dstDataSource, tableNames);
        final ExecutorService executorService;
        if (!srcDataSource.isRowIdKeywordSupported())
            executorService = null;
        else
            executorService = new ThreadPoolExecutor(4, 4, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(), ThreadUtils.createThreadFactory(THREAD_GROUP, 4, "_database-replicator-"));
        try {
            replicate(srcDataSource, dstDataSource, tableNames.length, tableGroups, executorService);
        } finally {
            // Shuts the pool down and waits up to ten days in the finally block, so no copy
            // threads outlive the call, even after an exception.
            if (executorService != null) {
                executorService.shutdown();
                ThreadUtils.awaitTermination(executorService, 10, TimeUnit.DAYS);
            }
        }
    }

    /**
     * Returns the lowercased primary-key column names of the table, read from column 4 of JDBC
     * getPrimaryKeys, which is COLUMN_NAME. The table name is passed exactly as given.
     */
    private static Set<String> getLowerCasePrimaryKeyColumnNames(final ExtendedDataSource srcDataSource, final String tableName) throws SQLException {
        final Set<String> res = new HashSet<>();
        try (ExtendedConnection connection = srcDataSource.getConnection()) {
            final DatabaseMetaData metaData = connection.getMetaData();
            try (ResultSet rs = metaData.getPrimaryKeys(null, null, tableName)) {
                while (rs.next()) {
                    String columnName = rs.getString(4);
                    res.add(columnName.toLowerCase());
                }
            }
        }
        return res;
    }

    /**
     * Uses "WHERE 1=2" so the query returns no rows and only its metadata is read. The
     * LinkedHashSet keeps the column order for the skip message.
     */
    private static Set<String> getLowerCaseColumnNames(final ExtendedDataSource dstDataSource, final String tableName) throws SQLException {
        final Set<String> res = new LinkedHashSet<>();
        try (final Connection connection = dstDataSource.getConnection();
             final Statement statement = connection.createStatement()) {
            statement.setMaxRows(1);
            try (final ResultSet resultSet = statement.executeQuery("SELECT * FROM " + tableName + " WHERE 1=2")) {
                for (String columnName : SqlUtils.getColumnNames(resultSet.getMetaData()))
                    res.add(columnName.toLowerCase());
            }
        }
        return res;
    }

    /**
     * Accepts the table when the destination has no primary key or its key columns include every
     * source key column. Source {id} with destination {id, version} passes; source {id, version}
     * with destination {id} is skipped.
     */
    private static boolean verifyPrimaryKeys(final ExtendedDataSource srcDataSource, final ExtendedDataSource dstDataSource,
                                             final String tableName) throws SQLException {
        final Set<String> srcPrimaryKeys = getLowerCasePrimaryKeyColumnNames(srcDataSource, tableName);
        final Set<String> dstPrimaryKeys = getLowerCasePrimaryKeyColumnNames(dstDataSource, tableName);
        if (!dstPrimaryKeys.isEmpty() && !dstPrimaryKeys.containsAll(srcPrimaryKeys)) {
            if (log.isInfoEnabled())
                log.info("Skipping " + tableName + " due to difference in primary keys, src " + srcPrimaryKeys + ", dst " + dstPrimaryKeys);
            return false;
        }
        return true;
    }

    /**
     * Accepts the table when every source column exists in the destination; extra destination
     * columns are allowed. An empty destination set rejects the table without logging.
     */
    private static boolean verifyColumnNames(final ExtendedDataSource srcDataSource, final ExtendedDataSource dstDataSource,
                                             final String tableName) throws SQLException {
        final Set<String> srcColumnNamesSet = getLowerCaseColumnNames(srcDataSource, tableName);
        final Set<String> dstColumnNamesSet = getLowerCaseColumnNames(dstDataSource, tableName);
        if (dstColumnNamesSet.isEmpty()) return false; // So table is not present in dst
        if (dstColumnNamesSet.containsAll(srcColumnNamesSet)) return true; // So all src columns are present in dst, so OK
        // Leaves only the source columns missing from the destination: source {id, name, extra}
        // against destination {id, name} logs [extra].
        srcColumnNamesSet.removeAll(dstColumnNamesSet);

        if (log.isInfoEnabled())
            log.info("Skipping " + tableName + " due to difference in available columns, " + srcColumnNamesSet);
        return false;
    }

    /**
     * Filters dstTableNames in place and returns it, or a shortened copy when tables were dropped.
     * The caller's array therefore changes. A table is kept when the source has it, found by
     * upper-case name or through tableOrViewExists, and both verifications pass. The verifications
     * run only for tables the source has, and each opens connections on both sides.
     */
    public static String[] getCopyableTablesTableNames(final ExtendedDataSource srcDataSource, final ExtendedDataSource dstDataSource,
                                                       final String[] srcTableNames, final String[] dstTableNames) throws SQLException {
        if (srcDataSource == dstDataSource) return StringArrayUtils.EMPTY_ARRAY;
        final Set<String> upperCaseSrcTableNames = new HashSet<>();
        for (String srcTableName : srcTableNames)
            upperCaseSrcTableNames.add(srcTableName.toUpperCase());
        final Set<String> skippedDstTableNames = new HashSet<>();
        long lastCheckNanoTime = Long.MIN_VALUE;
        int j = 0;
        final int n = dstTableNames.length;
        for (int i = 0; i < n; i++) {
            String tableName = dstTableNames[i];
            String upperCaseTableName = tableName.toUpperCase();
            // These fixed names are left out silently and are not listed among the skipped tables.
            if ("DUAL".equals(upperCaseTableName) ||
                    "CURRENTSESSIONS".equals(upperCaseTableName) ||
                    "LOCALINTIDVERSION".equals(upperCaseTableName) ||
                    "LASTDATABASECOMPACT".equals(upperCaseTableName) ||
                    "SYNCHTIMES".equals(upperCaseTableName) ||
                    "LASTDATABASECONNECTION".equals(upperCaseTableName) ||
                    "DATABASECREATETIME".equals(upperCaseTableName)) continue;
            lastCheckNanoTime = ThreadUtils.checkInterrupted(lastCheckNanoTime);
            if ((upperCaseSrcTableNames.contains(upperCaseTableName) || srcDataSource.tableOrViewExists(tableName)) &&
                    verifyPrimaryKeys(srcDataSource, dstDataSource, tableName) &&
                    verifyColumnNames(srcDataSource, dstDataSource, tableName)) {
                // j never passes i, so writing to slot j never overwrites an unread name. For [A,
                // DUAL, B] with A and B copyable, B moves to slot 1 and the result is [A, B].
                if (i != j)
                    dstTableNames[j] = tableName; // resize later if necessary
                j++;
            } else {
                skippedDstTableNames.add(upperCaseTableName);
            }
        }

        if (!skippedDstTableNames.isEmpty() && log.isInfoEnabled())
            log.info("Skipping " + TextUtils.join(skippedDstTableNames.toArray(new String[skippedDstTableNames.size()]), ", "));

        // Returns the same array when no table was dropped.
        if (j == n) return dstTableNames;
        return ObjectArrayUtils.resize(dstTableNames, j);
    }

    /**
     * Entry point for a full run: it finds the copyable tables and replicates them. It does
     * nothing when both arguments are the same object. The connection counts logged are min(4,
     * source connections) plus the destination's count, and "Replication ended." is logged even
     * when the run fails.
     */
    public static void replicate(
            final ExtendedDataSource srcDataSource,
            final ExtendedDataSource dstDataSource) throws SQLException {
        if (srcDataSource == dstDataSource) return;
        try {
            ThreadUtils.checkInterrupted();
            final long startTimeNanos = System.nanoTime();
            if (log.isInfoEnabled()) {
                log.info("Starting replication from " + srcDataSource + " to " + dstDataSource + " using "
                        + Math.min(4, srcDataSource.getConnectionCount()) + " + " + dstDataSource.getConnectionCount()
                        + " connections");
                log.info("Determining tables that can be copied...");
            }
            final String[] srcTableNames = SqlUtils.getTableNames(srcDataSource);
            final String[] dstTableNames = SqlUtils.getTableNames(dstDataSource);
            final String[] tableNames = getCopyableTablesTableNames(srcDataSource, dstDataSource, srcTableNames, dstTableNames);
            if (log.isInfoEnabled())
                log.info("Found " + tableNames.length + " tables in " + DateUtils.formatDurationNanos(startTimeNanos) + " that can be copied");
            replicate(srcDataSource, dstDataSource, tableNames);
        } finally {
            if (log.isInfoEnabled()) log.info("Replication ended.");
        }
    }

}
