/*
 * Writes CREATE TABLE statements for the tables of a JDBC connection, in the layout SqlScript
 * reads back: one column per line and a blank line after each table. writeCreateTables reads each
 * table's column metadata from a one-row SELECT and passes it to writeCreateTable.
 */
package nl.ixvodex.util.sql;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

public class SqlScriptWriter extends PrintWriter {

  /**
   * The target file, or null when the writer was built on a plain Writer; only toString uses it.
   */
  private File file;

  public SqlScriptWriter(Writer writer) {
    super(writer);
    file = null;
  }

  public SqlScriptWriter(File file) throws IOException {
    super(new BufferedWriter(new FileWriter(file)));
    this.file = file;
  }

  public void writeCreateTables(Connection connection) throws SQLException {

    String[] tableNames = SqlUtils.getTableNames(connection);
    for (int i = 0; i < tableNames.length; i++) {
      String tableName = tableNames[i];
      // A name with a space is wrapped in brackets, so order lines becomes [order lines] in both
      // the query and the written statement.
      if (tableName.indexOf(' ') != -1) tableName = '[' + tableName + ']';

      try (Statement statement = connection.createStatement()) {
        // Only the metadata is needed, so at most one row is fetched.
        statement.setMaxRows(1);
        try (ResultSet resultSet = statement.executeQuery("SELECT * FROM " + tableName)) {
          ResultSetMetaData metaData = resultSet.getMetaData();
          writeCreateTable(metaData, tableName);
        }
      }
    }
  }

  public void writeCreateTable(ResultSetMetaData metaData, String tableName) throws SQLException {
    println("CREATE TABLE " + tableName + '(');

    int i;
    int n = metaData.getColumnCount();
    for (i = 1; i <= n; i++) {

      print("    " + metaData.getColumnName(i) + ' ' + getSqlColumnType(i, metaData));
      if (i == n) println();
      else println(",");
    }
    println(")");
    // SqlScript ends a statement at a blank line, so each table is followed by one.
    println();
  }

  private static String getSqlColumnType(int index, ResultSetMetaData metaData) throws SQLException {
    String columnTypeName = metaData.getColumnTypeName(index);

    // Only VARCHAR gets a length, taken from the display size, e.g. VARCHAR(50); other types keep
    // the driver's type name alone.
    if (metaData.getColumnType(index) != Types.VARCHAR) return columnTypeName;
    return columnTypeName + '(' + metaData.getColumnDisplaySize(index) + ')';
  }

  @Override
  public String toString() {
    if (file == null) return super.toString();
    return file.toString();
  }

}
