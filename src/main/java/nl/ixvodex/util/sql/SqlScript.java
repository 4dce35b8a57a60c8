/*
 * Loads an SQL script from a classpath resource, a file or a reader, splits it into statements and
 * # directive lines, and later runs it over JDBC. Parsing happens once, in the constructor: a
 * statement ends only at a blank line, a directive line or the end of input, never at a semicolon.
 * execute walks the stored list in order and uses the directives to open and close single-level
 * conditional blocks. Their conditions test flags added through addFlag, the given database type
 * name, and whether tables, columns and constraints exist on the connection. Flags must therefore
 * be added before execute to have any effect.
 */
package nl.ixvodex.util.sql;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import nl.ixvodex.util.IOUtils;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.io.LineReader;

public class SqlScript {
  // The words a statement may start with, in any case.
  private static final Pattern STATEMENT_START = Pattern.compile("CREATE|DROP|ALTER|UPDATE|INSERT|DELETE|GRANT", Pattern.CASE_INSENSITIVE);
  /**
   * Parsed statements and directive lines in script order, each trimmed and stripped of one
   * trailing semicolon; filled only by init.
   */
  private final List<String> statements = new ArrayList<String>();
  /**
   * Names tested by the flag directives; as set members they are compared case-sensitively.
   */
  private final Set<String> flags = new HashSet<String>();

  public SqlScript(String name) throws IOException {
    // The resource is looked up through the thread's context class loader, so name is a classpath
    // path, not a file system path.
    InputStream inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(name);
    if (inputStream == null) {
      throw new FileNotFoundException("Could not find resource '" + name + '\'');
    }

    // try-with-resources closes the reader, and with it the stream, after parsing, even when init
    // throws.
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
      init(reader, name);
    }
  }

  public SqlScript(File file) throws IOException {
    try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
      init(reader, file.getPath());
    }
  }

  public SqlScript(Reader reader, String virtualFileName) throws IOException {
    // This reader is not closed here, so the caller keeps ownership of it; virtualFileName is only
    // handed on to LineReader.
    init(reader, virtualFileName);
  }

  /**
   * Flags are only read by execute, so they must be added before it runs; adding the same flag
   * twice has no further effect.
   */
  public void addFlag(String flag) {
    flags.add(flag);
  }

  private void init(Reader reader, String virtualFileName) throws IOException {
    // LineReader reads bytes, so the characters are read first and handed over as one string.
    LineReader lineReader = new LineReader(IOUtils.readAll(reader), virtualFileName);
    lineReader.setCommentLinePrefix((char) 0); // Remove filtering of lines starting with #
    // Blank lines must reach the loop, because they are what ends a statement.
    lineReader.setSkipEmptyLines(false);

    String line;
    StringBuilder sql = new StringBuilder(100);
    while ((line = lineReader.readLine()) != null) {
      line = line.trim();
      if (line.startsWith("--")) continue; // Remove whole line comments

      line = removeRemark(line); // Remove comments at the end of a line
      line = line.trim();

      // A blank line, or one that held only a trailing remark, closes the pending statement if
      // there is one.
      if (line.isEmpty()) {
        if (sql.length() > 0) {
          statements.add(removeSemiColon(sql.toString()));
          sql.setLength(0);
        }
        continue;
      }

      if (line.charAt(0) == '#') {
        // A directive
        if (sql.length() > 0) {
          statements.add(removeSemiColon(sql.toString()));
          sql.setLength(0);
        }

        // The pending statement is flushed before the directive is stored as an entry of its own,
        // so execute sees statements and directives in script order.
        statements.add(removeSemiColon(line));
        continue;
      }

      // Continuation lines are joined with one space. A line that would start a new statement is
      // only taken if it begins with a STATEMENT_START word, so other text outside a statement,
      // such as a SELECT, is dropped. Example: "CREATE TABLE t (", "id INT);" and then a blank
      // line give "CREATE TABLE t ( id INT)".
      if (sql.length() > 0) {
        sql.append(' ');
        sql.append(line);
      } else if (STATEMENT_START.matcher(line).lookingAt()) {
        sql.append(line);
      }
    }

    // Flushes a last statement that was not followed by a blank line.
    if (sql.length() > 0) statements.add(removeSemiColon(sql.toString()));
  }

  /**
   * Trims, then strips at most one trailing semicolon: "DROP TABLE t;;" becomes "DROP TABLE t;".
   * An empty string comes back as is.
   */
  private static String removeSemiColon(String line) {
    line = line.trim();
    if (line.isEmpty()) return line;
    if (line.charAt(line.length() - 1) != ';') return line;

    return line.substring(0, line.length() - 1);
  }

  /**
   * Cuts the line at the first "--" and leaves the trimming to the caller, so "id INT, -- key"
   * ends up as "id INT,".
   */
  private static String removeRemark(String line) {
    int posRemark = line.indexOf("--");
    if (posRemark == -1) return line;

    for (/**/; posRemark > 0 && line.charAt(posRemark) == ' '; posRemark--) ;
    return line.substring(0, posRemark);
  }

  /**
   * Takes a connection from the data source, runs the script on it and closes the connection
   * afterwards, also on failure.
   */
  public void execute(DataSource dataSource, String databaseTypeName) throws SQLException {
    try (Connection connection = dataSource.getConnection()) {
      execute(connection, databaseTypeName);
    }
  }

  /**
   * Blocks cannot nest. Each #if directive sets possibleActive and conditionOk, and #endIf clears
   * possibleActive, so the statements after it run unconditionally again. A failing statement that
   * is not a CREATE INDEX stops the run with its SQLException.
   */
  public void execute(Connection connection, String databaseTypeName) throws SQLException {
    try (Statement statement = connection.createStatement()) {
      // Limits any result to one row; the existence checks also use this same Statement.
      statement.setMaxRows(1);

      boolean possibleActive = false;
      boolean inverseTableExists = false;
      boolean conditionOk = false;
      boolean skipCreateExistingTables = false;
      for (int i = 0, n = statements.size(); i < n; i++) {
        String sql = statements.get(i);

        if (!sql.isEmpty() && sql.charAt(0) == '#') {
          // Words of the directive by position; the variable names fit only some directives. For
          // "#ifColumnMissing orders status", tableName is "orders" and dbType holds the column
          // "status". The #ifFlag…AndDatabaseTypeAndColumn… forms take the flag, the database
          // type, the table and the column in that order, while #ifFlagMissingAndColumnMissing
          // takes the flag, the table and the column.
          String[] strings = TextUtils.split(sql, ' ', '\"');
          String directive = strings[0];
          String tableName = strings.length >= 2 ? strings[1] : null;
          String dbType = strings.length >= 3 ? strings[2] : null;
          String columnName = strings.length >= 4 ? strings[3] : null;
          String columnName2 = strings.length >= 5 ? strings[4] : null;

          // Directive names are matched ignoring case. This directive and the next four do not
          // check possibleActive, so inside an open block they replace its condition instead of
          // throwing.
          if (directive.equalsIgnoreCase("#ifFlagExists")) {
            possibleActive = true;
            conditionOk = flags.contains(tableName);
          } else if (directive.equalsIgnoreCase("#ifFlagMissing")) {
            possibleActive = true;
            conditionOk = !flags.contains(tableName);
          } else if (directive.equalsIgnoreCase("#ifNotDatabaseType")) {
            possibleActive = true;
            conditionOk = !databaseTypeName.equalsIgnoreCase(tableName);
          } else if (directive.equalsIgnoreCase("#ifDatabaseType")) {
            possibleActive = true;
            conditionOk = databaseTypeName.equalsIgnoreCase(tableName);
          } else if (directive.equalsIgnoreCase("#ifTableMissingAndDatabaseType")) {
            possibleActive = true;
            conditionOk = !tableExists(tableName, statement)  && databaseTypeName.equalsIgnoreCase(dbType);
          } else if (directive.equalsIgnoreCase("#ifTableExists")) {
            // From here on each #if form rejects a block that is already open with "nested if not
            // allowed".
            if (possibleActive) throw new SQLException("nested if not allowed");
            possibleActive = true;
            conditionOk = tableExists(tableName, statement);

          } else if (directive.equalsIgnoreCase("#ifTableMissing")) {
            if (possibleActive) throw new SQLException("nested if not allowed");
            possibleActive = true;
            conditionOk = !tableExists(tableName, statement);

          } else if (directive.equalsIgnoreCase("#ifColumnExists")) {
            if (possibleActive) throw new SQLException("nested if not allowed");
            possibleActive = true;
            conditionOk = columnExists(tableName, dbType, statement);

          } else if (directive.equalsIgnoreCase("#ifColumnExistsAndDatabaseType")) {
            if (possibleActive) throw new SQLException("nested if not allowed");
            possibleActive = true;
            conditionOk = columnExists(tableName, dbType, statement) && databaseTypeName.equalsIgnoreCase(columnName);

          } else if (directive.equalsIgnoreCase("#ifColumnMissingAndDatabaseType")) {
            if (possibleActive) throw new SQLException("nested if not allowed");
            possibleActive = true;
            conditionOk = !columnExists(tableName, dbType, statement) && databaseTypeName.equalsIgnoreCase(columnName);

          } else if (directive.equalsIgnoreCase("#ifColumnMissing")) {
            if (possibleActive) throw new SQLException("nested if not allowed");
            possibleActive = true;
            conditionOk = !columnExists(tableName, dbType, statement);

          } else if (directive.equalsIgnoreCase("#ifFlagExistsAndDatabaseTypeAndColumnMissing")) {
            if (possibleActive) throw new SQLException("nested if not allowed");
            possibleActive = true;
            conditionOk = flags.contains(tableName) && databaseTypeName.equalsIgnoreCase(dbType) && !columnExists(columnName, columnName2, statement);

          } else if (directive.equalsIgnoreCase("#ifFlagExistsAndDatabaseTypeAndColumnExists")) {
            if (possibleActive) throw new SQLException("nested if not allowed");
            possibleActive = true;
            conditionOk = flags.contains(tableName) && databaseTypeName.equalsIgnoreCase(dbType) && columnExists(columnName, columnName2, statement);

          } else if (directive.equalsIgnoreCase("#ifFlagMissingAndColumnMissing")) {
            if (possibleActive) throw new SQLException("nested if not allowed");
            possibleActive = true;
            conditionOk = !flags.contains(tableName) && !columnExists(dbType, columnName, statement);

          } else if (directive.equalsIgnoreCase("#ifColumnMissingTableExists")) {
            if (possibleActive) throw new SQLException("nested if not allowed");
            possibleActive = true;
            // Unlike #ifColumnMissing, this is false when the table itself does not exist.
            conditionOk = columnMissingTableExists(tableName, dbType, statement);
          }

          else if (directive.equalsIgnoreCase("#ifConstraintExists")) {
            if (possibleActive) throw new SQLException("nested if not allowed");
            possibleActive = true;
            // Here tableName is the table and dbType holds the constraint name.
            conditionOk = constraintExists(tableName, dbType, statement);

          } else if (directive.equalsIgnoreCase("#endIf")) {
            // An #endIf with no open block is an error. Closing the block leaves conditionOk at
            // its old value, which no longer counts once possibleActive is false.
            if (!possibleActive && !inverseTableExists)
              throw new SQLException("endIf without #if or #else");
            possibleActive = false;
            inverseTableExists = false;

          } else if (directive.equalsIgnoreCase("#skipCreateExistingTables")) {
            // Stays on for the rest of the script, since nothing turns it off.
            skipCreateExistingTables = true;
          }

          else {
            // Any other #word, a misspelled directive included, aborts the run; the statements
            // before it have already run.
            throw new SQLException("Unknown statement " + sql);
          }
        } else {
          // With inverseTableExists false this reduces to: run when no block is open, or when the
          // open block's condition held.
          boolean active = conditionOk && possibleActive || !conditionOk && inverseTableExists ||
                  (!possibleActive && !inverseTableExists);
          if (active) {
            // If create table is preceded by #skipCreateExistingTables then only
            // perform the create table statement if the table does not yet exists
            if (skipCreateExistingTables && TextUtils.startsWithIgnoreCase(sql, "CREATE TABLE")) {
              // The table name is the third word before the first '(': "CREATE TABLE orders (id
              // INT)" gives "orders", and the statement is skipped if a table or view of that name
              // exists.
              int endPos = sql.indexOf('(');
              String[] strings = TextUtils.split(sql.substring(0, endPos), ' ', '\"');
              String tableName = strings[2];
              if (tableExists(tableName, statement)) continue;
            }

            try {
              statement.execute(sql);
              // Each statement is committed right after it runs, so a later failure does not undo
              // the earlier ones.
              connection.commit();
            } catch (SQLException e) {
              // failures of CREATE INDEX statements are ignored
              if (sql.toUpperCase().contains("CREATE INDEX"))
                continue;
              throw e;
            }
          }
        }
      } // for statements
    }
  }

  /**
   * Lists foreign keys with DatabaseMetaData.getCrossReference, passing tableName as both the
   * referenced and the referencing table, so only keys from that table to itself are seen; the
   * null catalog and schema arguments leave those out of the search. A key matches when its
   * FK_NAME equals constraintName, ignoring case.
   */
  private static boolean constraintExists(String tableName, String constraintName, Statement statement) throws SQLException {
    statement.setMaxRows(1);
    DatabaseMetaData metaData = statement.getConnection().getMetaData();
    try (ResultSet resultSet = metaData.getCrossReference(null, null, tableName, null, null, tableName)) {
      while (resultSet.next()) {
        // column 12 is FK_NAME
        String fkName = resultSet.getString(12);
        if (fkName != null && fkName.equalsIgnoreCase(constraintName)) return true;
      }
    }
    return false;
  }

  private static boolean columnExists(String tableName, String columnName, Statement statement) throws SQLException {
    // The column lookup only runs once a table or view of that name is found, so a missing table
    // gives false.
    return SqlUtils.tableOrViewExists(statement.getConnection(), tableName) && SqlUtils.columnExists(statement, tableName, columnName);
  }

  private static boolean columnMissingTableExists(String tableName, String columnName, Statement statement) throws SQLException {
    // True only when the table or view exists and lacks the column; a missing table gives false
    // rather than true.
    return SqlUtils.tableOrViewExists(statement.getConnection(), tableName) && !SqlUtils.columnExists(statement, tableName, columnName);
  }

  private static boolean tableExists(String tableName, Statement statement) throws SQLException {
    // Views count as tables here.
    return SqlUtils.tableOrViewExists(statement.getConnection(), tableName);
  }
}
