/*
 * Estimates how much storage each database table takes and logs per-table and per-column figures
 * plus a database total. Each table is measured in order: a row count, then a one-row query whose
 * metadata classifies every column as fixed-size, variable-length or lob. Next come one aggregate
 * query summing the byte lengths of the variable columns and one full scan sizing each lob value.
 * Fixed columns are costed as a per-type byte width times the row count. Tables whose queries fail
 * are left out of the total, which is logged beside the data source's own size when that is known.
 */
package nl.ixvodex.util.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import nl.ixvodex.util.ByteSize;
import nl.ixvodex.util.LongArrayUtils;
import nl.ixvodex.util.TextUtils;

import org.apache.log4j.Logger;

public class DatabaseTableSpaceAnalyser {
   private static final Logger log = Logger.getLogger(DatabaseTableSpaceAnalyser.class);

   private DatabaseTableSpaceAnalyser() {}

   /**
    * Opens a connection and closes it in all cases; SQL failures, including one from close, are
    * logged rather than thrown.
    */
   public static void run(final ExtendedDataSource ds) {
      try {
         final long size = ds.getSize();
         final ExtendedConnection con = ds.getConnection();
         try {
            run(con, size);
         } finally {
            con.close();
         }
      } catch ( SQLException e ) {
         log.error(e.getMessage(), e);
      }
   }
   public static void run(final Connection con, final long fileSize) throws SQLException {
      long dbSize = 0;
      final String[] tableNames = SqlUtils.getTableNames(con);
      for ( int i = 0; i < tableNames.length; i++ ) {
         final String tableName = tableNames[i];
         // A table whose size queries throw adds nothing to dbSize.
         try {
            dbSize += runTable(con, tableName);
         } catch ( SQLException e ) {
            // Skipping table
         }
      }

      log.info("Calculated database size " + ByteSize.toString(dbSize));
      // -1 is treated as no known file size, so only the estimate is logged.
      if ( fileSize != -1 ) {
         log.info("Actual database size " + ByteSize.toString(fileSize));
      }
   }
   public static long runTable(final Connection con, final String tableName) throws SQLException {
      final int rowCount = getRowCount(con, tableName);
      // Empty tables are skipped before their metadata is read and add 0.
      if ( rowCount == 0 ) return 0;
      final List<String> msg = new ArrayList<String>();

      final List<String> varcharColumns = new ArrayList<String>();
      final List<String> lobColumns = new ArrayList<String>();

      final int columnCount;
      final int[] fieldSizes;
      final String[] columnNames;
      final PreparedStatement p1 = con.prepareStatement("SELECT * FROM " + tableName);
      try {
         // Only the metadata is needed, so at most one row is fetched.
         p1.setMaxRows(1);
         final ResultSet r1 = p1.executeQuery();
         try {
            ResultSetMetaData metaData = r1.getMetaData();
            columnCount = metaData.getColumnCount();
            fieldSizes = new int[columnCount];
            columnNames = new String[columnCount];

            for ( int i = 0; i < columnCount; i++ ) {
               final int columnType = metaData.getColumnType(i + 1);
               final String columnName = metaData.getColumnName(i + 1);
               columnNames[i] = columnName;
               final int fieldSize = getFieldSize(columnType);
               fieldSizes[i] = fieldSize;
               // Columns are collected in column order; the later result loops rely on that order
               // to map result index j back to column i.
               if ( fieldSize == -1 ) {
                  varcharColumns.add("SUM(OCTET_LENGTH(" + columnName + "))");
               } else if ( fieldSize == -2 ) {
                  lobColumns.add("OCTET_LENGTH(" + columnName + ')');
               }
            }
         } finally {
            r1.close();
         }
      } finally {
         p1.close();
      }

      final long[] totalColumnSizes = new long[columnCount];
      for ( int i = 0; i < columnCount; i++ ) {
         final int fixedColumnSize = fieldSizes[i];
         if ( fixedColumnSize >= 0 ) {
            // The long cast keeps the product from overflowing int on large tables, e.g. 8 bytes
            // times 300,000,000 rows is 2,400,000,000, above the int maximum.
            totalColumnSizes[i] = (long) fixedColumnSize * rowCount;
         }
      }

      if ( !varcharColumns.isEmpty() ) {
         final PreparedStatement p2 = con.prepareStatement(
            "SELECT " + TextUtils.join(varcharColumns, ',') + " FROM " + tableName);
         try {
            final ResultSet r2 = p2.executeQuery();
            try {
               // An aggregate without GROUP BY yields exactly one row; a SUM over only NULL values
               // reads as 0 through getLong.
               final boolean successful = r2.next();
               assert successful;

               for ( int i = 0, j = 1; i < columnCount; i++ ) {
                  if ( fieldSizes[i] == -1 ) totalColumnSizes[i] = r2.getLong(j++);
               }
            } finally {
               r2.close();
            }
         } finally {
            p2.close();
         }
      }

      if ( !lobColumns.isEmpty() ) {
         final PreparedStatement p2lob = con.prepareStatement(
            "SELECT " + TextUtils.join(lobColumns, ',') + " FROM " + tableName);
         try {
            final ResultSet r2lob = p2lob.executeQuery();
            try {
               // Every row's lob length is mapped through getLobSize and added up; a NULL length
               // reads as 0 through getInt and so still costs 8 bytes.
               while ( r2lob.next() ) {
                  for ( int i = 0, j = 1; i < columnCount; i++ ) {
                     if ( fieldSizes[i] == -2 ) totalColumnSizes[i] += getLobSize(r2lob.getInt(j++));
                  }
               }
            } finally {
               r2lob.close();
            }
         } finally {
            p2lob.close();
         }
      }

      final long tableSize = LongArrayUtils.sum(totalColumnSizes);
      msg.clear();
      msg.add("Table " + tableName + " : " + rowCount + " rows " + ByteSize.toString(tableSize));
      if ( rowCount != 0 ) {
         for ( int i = 0; i < totalColumnSizes.length; i++ ) {
            msg.add(columnNames[i] + ' ' + ByteSize.toString(totalColumnSizes[i]));
         }
      }

      log.info(TextUtils.join(msg, ';', '\0'));
      return tableSize;
   }
   public static int getRowCount(final Connection con, final String tableName) throws SQLException {
      final PreparedStatement p0 = con.prepareStatement("SELECT COUNT(1) FROM " + tableName);
      try {
         final ResultSet r0 = p0.executeQuery();
         try {
            final boolean successful = r0.next();
            assert successful;
            return r0.getInt(1);
         } finally {
            r0.close();
         }
      } finally {
         p0.close();
      }
   }

   /**
    * Approximates the stored bytes of one lob from its octet length: 0 gives 8, 50 gives
    * 58+50=108, 1000 gives 1000*3/2+8=1508, and 5000 rounds up to two 4096-byte pages, giving
    * 8200.
    */
   private static int getLobSize(final int length) {
      if ( length == 0 ) {
         // Empty
         return 8;
      } else if ( length < 100 ) {
         // 58+length bytes
         return 58 + length;
      } else if ( length < 4096 ) {
         // Estimated 50% overhead
         return length * 3 / 2 + 8; // 1.5*length
      } else {
         // Whole pages
         int pageSize = 4096;
         // Ceiling division: an exact multiple of the page size needs no extra page, e.g. 8192
         // gives 2 pages, while 8193 gives 3.
         int pageCount = length % pageSize == 0 ? length / pageSize : length / pageSize + 1;
         return pageCount * pageSize + 8; // 1.0*length+slack
      }
   }
   // Returns the fixed size per value in bytes, -1 for variable length columns and -2 for lob columns
   private static int getFieldSize(final int columnType) {
      // Types not listed fall through to 0, so such columns add nothing to the table size.
      switch ( columnType ) {
         case Types.BIT:
            return 1;
         case Types.TINYINT:
            return 2;
         case Types.BIGINT:
            return 8;
         case Types.LONGVARBINARY:
            return -1;
         case Types.VARBINARY:
            return -1;
         case Types.BINARY:
            return 1;
         case Types.LONGVARCHAR:
            return -1;
         case Types.NULL:
            return 1;
         case Types.CHAR:
            return 1;
         case Types.NUMERIC:
            return -1;
         case Types.DECIMAL:
            return 8;
         case Types.INTEGER:
            return 4;
         case Types.SMALLINT:
            return 2;
         case Types.FLOAT:
            return 4;
         case Types.REAL:
            return 4;
         case Types.DOUBLE:
            return 8;
         case Types.VARCHAR:
            return -1;
         case Types.BOOLEAN:
            return 1;
         case Types.DATALINK:
            return -1;
         case Types.DATE:
            return 8;
         case Types.TIME:
            return 8;
         case Types.TIMESTAMP:
            return 8;
         case Types.OTHER:
            return -1;
         case Types.JAVA_OBJECT:
            return -1;
         case Types.DISTINCT:
            return -1;
         case Types.STRUCT:
            return -1;
         case Types.ARRAY:
            return -1;
         case Types.BLOB:
            return -2;
         case Types.CLOB:
            return -2;
         case Types.REF:
            return -1;
      }
      return 0;
   }
}
