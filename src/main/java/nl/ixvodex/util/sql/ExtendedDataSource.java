/*
 * Data source contract layered on JDBC DataSource and AutoCloseable that hands out
 * ExtendedConnection objects, optionally for a given thread with a timeout, and can reserve
 * connections for the current thread. Beyond supplying connections, it exposes database
 * maintenance (dropping everything, repair and compaction with progress), size limits, capability
 * and version queries, and lookups for tables, views, indexes and primary keys. It also keeps
 * counters for connections, throughput and query timing. A pluggable SqlPreprocessor can rewrite
 * SQL text, and an ExecuteUpdateListener can be installed.
 */
package nl.ixvodex.util.sql;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.TimeZone;

import javax.sql.DataSource;

import nl.ixvodex.util.Period;

public interface ExtendedDataSource extends DataSource, AutoCloseable {
    public ExtendedConnection getConnection() throws SQLException;

    public ExtendedConnection getConnection(Thread thread, long timeoutMillis) throws SQLException;

    void allocateConnectionsToCurrentThread(int count) throws SQLException;

    void deallocateConnectionsFromCurrentThread();

    void close() throws SQLException;

    void dropAll() throws SQLException;

    boolean isReusingDiskSpaceDeletedRows();

    void repairCompactAndDefrag() throws SQLException;

    double getRepairCompactAndDefragProgress();

    boolean isRepairCompactAndDefragRunning();

    long getSize() throws SQLException;

    long getMaxSize() throws SQLException;

    void setSqlPreprocessor(SqlPreprocessor sqlPreprocessor);

    String getDatabaseTypeName();

    SqlPreprocessor getSqlPreprocessor();

    ExecuteUpdateListener getExecuteUpdateListener();

    void setExecuteUpdateListener(ExecuteUpdateListener executeUpdateListener);

    boolean isBlobSupported();

    boolean isBlobHandleSupported();

    long getBlobSize(long blobHandle) throws SQLException;

    InputStream getBlobInputStream(long blobHandle) throws SQLException;

    TimeZone getTimeZone();

    Period getSupportedTimeStampPeriod();

    String getUrl();

    int getOpenConnectionCount();

    long getOldestOpenConnectionCreationTime();

    int getConnectionCount();

    boolean isEmbedded();

    boolean isBlobInline();

    boolean isReadOnly();

    String getTypeName();

    String getDatabaseProductVersion();

    boolean hasAtLeastVersion(int major, int minor);

    boolean isRowIdKeywordSupported();

    int getIssuedConnectionCount();

    boolean isIndexAvailable(String tableName, boolean unique, String... columnNames) throws SQLException;

    String[] getPrimaryKey(String tableName) throws SQLException;

    boolean tableExists(String tableName) throws SQLException;

    boolean viewExists(String viewName) throws SQLException;

    /**
     * Checks tables first and calls viewExists only when tableExists returns false, so a name
     * found as a table needs just one lookup.
     */
    default boolean tableOrViewExists(String name) throws SQLException {
        return tableExists(name) || viewExists(name);
    }

    ServerConnectionInfos getServerConnectionsInfos() throws SQLException;

    double getAverageBytesPerSecondSince(long time);

    void resetAverageBytesPerSecond();

    long getConnectionAcquireNanos();

    long getTotalByteReadCount();

    long getTotalQueryNanos();

    long getTotalQueryCount();

    long getTotalQueryRowCount();

    long getLogQueryMinimalExecutionMillis();

    void setLogQueryMinimalExecutionMillis(long millis);

    void logInfo();
}
