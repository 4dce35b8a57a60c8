/*
 * Holds a small typed table and converts it to and from Castor table objects, whose column ids,
 * column types and row cells are keyed by the letters A to Z. A table comes in one of two ways.
 * createFromCastor reads the letter-keyed ids, types and cells, fills in whichever of ids or types
 * is absent, parses each column into one array and then rejects rows with extra cells. The public
 * constructor does the same parsing from a String[][] grid. Typed getters read values by row and
 * column after checking the column's type code, and getCastorObject writes the same arrays back as
 * letter-keyed text.
 */
package nl.ixvodex.fews.pi;

import java.io.IOException;
import java.util.ArrayList;

import nl.ixvodex.fews.castor.pi.ColumnIdsComplexType;
import nl.ixvodex.fews.castor.pi.ColumnTypesComplexType;
import nl.ixvodex.fews.castor.pi.GlobalTableComplexType;
import nl.ixvodex.fews.castor.pi.RowComplexType;
import nl.ixvodex.fews.castor.pi.types.ValueTypeEnumStringType;
import nl.ixvodex.util.ArrayBuilder;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.TextUtils;

/**
 * Data is stored column by column. For each column index, the columns list holds one array whose
 * element class is fixed by that column's code: boolean[], int[], float[], double[] or String[].
 * All fields are final and set once in a constructor, but arrays passed to the public constructor
 * are kept by reference, so the caller still holds them.
 */
@Deprecated
public class PiTable {
    /**
     * Column type codes used by every switch here. The getters compare these codes with
     * ValueTypeEnumStringType.getType(), and createFromCastor stores getType() values directly, so
     * these numbers must equal the enum's type numbers for the matching kinds.
     */
    public static final int BOOLEAN_DATATYPE = 0;
    public static final int INTEGER_DATATYPE = 1;
    public static final int FLOAT_DATATYPE = 2;
    public static final int DOUBLE_DATATYPE = 3;
    public static final int STRING_DATATYPE = 4;

    /**
     * Number of rows; each column array has exactly this length.
     */
    private final int nrows;
    /**
     * Number of columns, equal to the lengths of columnIds, columnTypes and columns in both
     * constructors.
     */
    private final int ncols;
    /**
     * Column names by index: the configured ids, the caller's ids, or the default letters.
     */
    private final String[] columnIds;
    /**
     * One *_DATATYPE code per column; it decides the runtime class of the matching entry in
     * columns.
     */
    private final int[] columnTypes;
    /**
     * Declared as Object entries because the array type varies per column. The getters and the
     * fill*IntoCastor methods cast each entry back according to columnTypes, so an entry must
     * always match its code.
     */
    private final ArrayList<Object> columns;

    /**
     * Letters A to Z in order. Index i names the i-th Castor property, for example getA/setA for 0
     * and getZ/setZ for 25. The letters also serve as generated column ids and appear in the
     * missing-cell message.
     */
    private final static String[] DEFAULT_COLUMN_IDS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};
    /**
     * 26, the cap on columns read from Castor; each letter-dispatch method handles indexes 0 to
     * 25.
     */
    private static final int MAX_NUMBER_OF_COLUMNS = DEFAULT_COLUMN_IDS.length;

    /**
     * Builds a table from a Castor table. The column count comes from the ids, else the types,
     * else row 0, and ids and types that are both present must match in count. Each column is then
     * parsed over all rows, so a missing cell or bad number throws IOException before the
     * extra-cell check runs. Example: ids A='x' and B='y', no types, two rows with A and B set
     * gives two String columns named x and y with trimmed values, and nrows 2.
     */
    public static PiTable createFromCastor(GlobalTableComplexType castor) throws IOException {
        // A null argument is reported as IllegalArgumentException, while bad table content is
        // reported as IOException.
        if (castor == null) throw new IllegalArgumentException("castor == null");
        String[] columnIds = null;
        int[] columnTypes = null;
        // Ids are read letter by letter until the first unset letter, so a gap cuts the list
        // short.
        if (castor.getColumnIds() != null) {
            columnIds = createColumnIdsFromCastor(castor.getColumnIds());
        }
        // An absent types element leaves the array null and triggers the defaults below. A present
        // element with no letters set gives a zero-length array instead.
        if (castor.getColumnTypes() != null) {
            columnTypes = createColumnTypesFromCastor(castor.getColumnTypes());
        }

        // This check runs before any defaults are filled in, so it only fires when both ids and
        // types were configured. Example: three ids and two types throws IOException quoting 3/2.
        if (columnIds != null && columnTypes != null && columnIds.length != columnTypes.length) {
            throw new IOException("For each column Id the column type must be configured !" +
                    "Number of configured column ids/ column types :" + columnIds.length + "/" + columnTypes.length +
                    "\n Configured column ids: " + castor.getColumnIds() +
                    "\n Configured column types: " + castor.getColumnTypes());
        }

        if (columnIds == null && columnTypes == null) {//neither columnIds , nor columnTypes configured --> default to  String and fill columnids with A,B ,C ...
             // This path reads row 0 when there is one; a table without rows gets zero columns.
             columnTypes = createColumnTypes(castor.getRowCount() == 0 ? 0 : getNumberOfColumnsFromCastor(castor.getRow(0)), PiTable.STRING_DATATYPE);
             // The defaulted columns take the first letters as ids; a row 0 with A, B and C set
             // gives ids A, B, C.
             columnIds = createColumnIds(columnTypes.length);
         }
     else if (columnIds == null){//complete columnIds
             // When only types are given, the ids become the letters for as many columns as there
             // are types; four types give A, B, C, D.
             columnIds = createColumnIds(columnTypes.length);

         } else if (columnTypes == null) { //complete columnTypes
            // When only ids are given, every column defaults to STRING_DATATYPE, so values are
            // kept as trimmed text.
            columnTypes = createColumnTypes(columnIds.length, PiTable.STRING_DATATYPE);
        }


        // Columns are added in index order, so list position equals column index.
        final ArrayList<Object> columns = new ArrayList<Object>(columnTypes.length);
        // columnTypes.length is passed on only for the text of a missing-cell error.
        for (int col = 0, ncols = columnTypes.length; col < ncols; ++col) {
            final int columnType = columnTypes[col];
            final Object column;
            // Each branch returns an array of castor.getRowCount() elements whose type matches the
            // code.
            switch (columnType) {
                case BOOLEAN_DATATYPE:
                    column = fillBooleanColumnFromCastor(col, columnTypes.length, castor);
                    break;
                case INTEGER_DATATYPE:
                    column = fillIntegerColumnFromCastor(col, columnTypes.length, castor);
                    break;
                case FLOAT_DATATYPE:
                    column = fillFloatColumnFromCastor(col, columnTypes.length, castor);
                    break;
                case DOUBLE_DATATYPE:
                    column = fillDoubleColumnFromCastor(col, columnTypes.length, castor);
                    break;
                case STRING_DATATYPE:
                    column = fillStringColumnFromCastor(col, columnTypes.length, castor);
                    break;
                default:
                    // Reached when a stored getType() value matches none of the five codes.
                    throw new IOException("Column type " + columnType + " not supported for PiTable !");
            }
            columns.add(column);
        }

        // Runs after all columns are parsed and rejects any row that has a value in the letter
        // just past the last column. With 26 columns there is no such letter, the lookup returns
        // null, and nothing is rejected.
        checkMaxAllowedNumberOfColumns(columnTypes.length, castor);


        // The row count comes from the Castor object directly. With no rows, every column array is
        // empty and the table has zero rows, which the public constructor does not allow.
        return new PiTable(castor.getRowCount(), columnIds, columnTypes, columns);
    }

    /**
     * Called only from createFromCastor, which has already brought ids, types and columns to one
     * length. The arrays and list are stored as given, with no copying.
     */
    private PiTable(int nrows, String[] columnIds, int[] columnTypes, ArrayList<Object> columns) {
        this.columnIds = columnIds;
        this.columnTypes = columnTypes;
        this.columns = columns;

        this.nrows = nrows;
        // The column count is taken from the ids; createFromCastor makes ids and types the same
        // length, so this also equals columnTypes.length.
        ncols = columnIds.length;
    }

    /**
     * Builds a table from a text grid indexed table[row][col], converting each column by its type
     * code. Both arrays must be non-null, equal in length and at least one long, and the grid
     * needs at least one row. Each row needs as many cells as there are ids, or an
     * ArrayIndexOutOfBoundsException escapes. Example: ids {x,y}, types {INTEGER_DATATYPE,
     * STRING_DATATYPE} and table {{'1',' a '}} give one row, with getIntValue(0,0)=1 and
     * getStringValue(0,1)='a'.
     */
    public PiTable(String[] columnIds, int[] columnTypes, String[][] table) throws IOException {
        if (columnIds == null) throw new IllegalArgumentException("columnIds == null");
        if (columnTypes == null) throw new IllegalArgumentException(" columnTypes== null");
        if (table == null) throw new IllegalArgumentException("table == null");
        // The lengths must match so that every id has a type.
        if (columnIds.length != columnTypes.length)
            throw new IllegalArgumentException("columnIds.length != columnTypes.length : " + columnIds.length + ", " + columnTypes.length);
        // A table needs at least one column; the message shows both lengths.
        if (columnIds.length < 1 || columnTypes.length < 1)
            throw new IllegalArgumentException("columnIds.length < 1 || columnTypes.length < 1: " + columnIds.length + ", " + columnTypes.length);

        // An empty grid raises IllegalArgumentException rather than giving a zero-row table.
        if (table.length < 1) {
             throw new IllegalArgumentException("Number of rows in the table must be > 0 !");

        } else {
            // The column count comes from the types, which the checks above made equal in length
            // to the ids.
            ncols = columnTypes.length;
            nrows = table.length;

            // The arrays are kept by reference, so later changes by the caller show through
            // getColumnId and getColumnType.
            this.columnIds = columnIds;
            this.columnTypes = columnTypes;

            // Columns are built in index order, so list position equals column index.
            final ArrayList<Object> columns = new ArrayList<Object>(ncols);
            for (int col = 0; col < ncols; ++col) {
                final int columnType = columnTypes[col];
                final Object column;
                // Cell text is parsed by type. Booleans use Boolean.parseBoolean, numbers go
                // through the parse helpers that turn NumberFormatException into IOException, and
                // strings are trimmed.
                switch (columnType) {
                    case BOOLEAN_DATATYPE:
                        column = fillBooleanColumn(col, nrows, table);
                        break;
                    case INTEGER_DATATYPE:
                        column = fillIntegerColumn(col, nrows, table);
                        break;
                    case FLOAT_DATATYPE:
                        column = fillFloatColumn(col, nrows, table);
                        break;
                    case DOUBLE_DATATYPE:
                        column = fillDoubleColumn(col, nrows, table);
                        break;
                    case STRING_DATATYPE:
                        column = fillStringColumn(col, nrows, table);
                        break;
                    default:
                        // An unknown code aborts construction with IOException, unlike the
                        // argument checks above, which throw IllegalArgumentException.
                        throw new IOException("Column type " + columnType + " not supported ! See valid data types (ValueTypeEnumStringType) in the schema.");
                }
                columns.add(column);
            }
            this.columns = columns;
        }
    }

    /**
     * Writes the table into a new Castor table: ids and types go into letter-keyed elements, and
     * each row becomes a RowComplexType with one text cell per column. Generated default ids are
     * written out too, so reading the result back with createFromCastor gives explicit ids. A
     * table with more than 26 columns throws IOException.
     */
    public GlobalTableComplexType getCastorObject() throws IOException {
        GlobalTableComplexType castorObject = new GlobalTableComplexType();

        // Ids are written before types, and both throw on a column index past 25, so a table that
        // is too wide fails before any row is built.
        ColumnIdsComplexType columnIdsCastor=  createColumnIdsComplexType();
        ColumnTypesComplexType columnTypesCastor=  createColumnTypesComplexType();
        castorObject.setColumnIds(columnIdsCastor);
        castorObject.setColumnTypes(columnTypesCastor);

        // All row objects are created first so the column-wise passes below can write into row r
        // for every column.
        RowComplexType[] rowsCastor = new RowComplexType[nrows];
        for (int row = 0, nrows = this.nrows; row < nrows; ++row) {
            rowsCastor[row] = new RowComplexType();
        }

        // Each pass sets one letter on every row, so after the loop each row holds cells from A up
        // to the last column.
        for (int col = 0, ncols = this.ncols; col < ncols; ++col) {
            final int columnType = columnTypes[col];
            switch (columnType) {
                case BOOLEAN_DATATYPE:
                    fillBooleanValuesIntoCastor(col, rowsCastor);break;
                case INTEGER_DATATYPE:
                    fillIntValuesIntoCastor(col, rowsCastor); break;
                case FLOAT_DATATYPE:
                    fillFloatValuesIntoCastor(col, rowsCastor); break;
                case DOUBLE_DATATYPE:
                    fillDoubleValuesIntoCastor(col, rowsCastor);break;
                case STRING_DATATYPE:
                    fillStringValuesIntoCastor(col, rowsCastor); break;
                default:
                    throw new IOException("Column type " + columnType + " not supported !"  );
            }
        }

        // Rows are set as one array in row order; with zero rows, an empty array is set.
        castorObject.setRow(rowsCastor);
        return castorObject;
    }



    /**
     * Row count fixed at construction.
     */
    public int getRowCount() {
        return nrows;
    }

    /**
     * Column count, the same as the lengths of the id and type arrays.
     */
    public int getColumnCount() {
        return ncols;
    }

    /**
     * Only the column range is checked; an index outside 0 to getColumnCount()-1 throws
     * IllegalArgumentException.
     */
    public String getColumnId(int col) {
        checkColArguments(col);
        return columnIds[col];
    }

    /**
     * Returns one of the *_DATATYPE codes, which tells the caller which typed getter fits the
     * column.
     */
    public int getColumnType(int col) {
        checkColArguments(col);
        return columnTypes[col];
    }

    /**
     * Valid only for a BOOLEAN_DATATYPE column; a column of another type raises
     * IllegalStateException, and an index out of range raises IllegalArgumentException.
     */
    public boolean getBoolValue(int row, int col) {
        checkRowColArguments(row, col, ValueTypeEnumStringType.BOOLEAN);
        // The cast relies on the check above, because the confirmed code decides which array class
        // the column holds.
        return ((boolean[]) columns.get(col))[row];
    }

    /**
     * Same checks as getBoolValue, for an INTEGER_DATATYPE column.
     */
    public int getIntValue(int row, int col) {
        checkRowColArguments(row, col, ValueTypeEnumStringType.INT);
        return ((int[]) columns.get(col))[row];
    }

    /**
     * FLOAT_DATATYPE column only; the value was parsed once at construction, so no parsing happens
     * here.
     */
    public float getFloatValue(int row, int col) {
        checkRowColArguments(row, col, ValueTypeEnumStringType.FLOAT);
        return ((float[]) columns.get(col))[row];
    }

    /**
     * DOUBLE_DATATYPE column only, with the same index and type checks.
     */
    public double getDblValue(int row, int col) {
        checkRowColArguments(row, col, ValueTypeEnumStringType.DOUBLE);
        return ((double[]) columns.get(col))[row];
    }

    /**
     * STRING_DATATYPE column only; the value was trimmed when the table was built.
     */
    public String getStringValue(int row, int col) {
        checkRowColArguments(row, col, ValueTypeEnumStringType.STRING);
        return ((String[]) columns.get(col))[row];
    }

    //---------------private methods to extract castor objects--------------------------------------------------------------------------------------------------------------------------

    private static String[] createColumnIdsFromCastor(ColumnIdsComplexType castorColumnIds) {
         // Collects ids from letter A onward and stops at the first unset letter. With A and B
         // set, C unset and D set, the result is two ids and D is ignored. At most 26 ids are
         // read.
         final ArrayBuilder<String> buffer = Clasz.strings.newArrayBuilder();
        String columnId ;

        for (int col = 0 ; col < MAX_NUMBER_OF_COLUMNS ; ++col) {
            columnId= getColumnIdFromCastor(col,castorColumnIds);
            if (columnId==null)
                  break;
                 else buffer.add(columnId);
        }
        return buffer.build();
    }

     /**
      * Turns the configured types into int codes via getType(), stopping at the first gap as the
      * ids do. For example, types set on A and B only give a two-element array.
      */
     private static int[] createColumnTypesFromCastor(ColumnTypesComplexType castorColumnTypes) {
         ValueTypeEnumStringType enumType;
         int[] columnTypes;
         final ArrayList types = new ArrayList();


         for (int col = 0 ; col < MAX_NUMBER_OF_COLUMNS ; ++col) {
             enumType= getColumnTypeFromCastor(col,castorColumnTypes);
             if (enumType==null)
                   break;
             else  types.add(enumType.getType());
         }
        //types to int[]
         columnTypes = new int[types.size()];
         // Unboxes into a primitive array, since the raw list holds Integer values.
         for(int i=0; i<types.size();i++)
             columnTypes[i]=(Integer) types.get(i);

        return columnTypes;
    }

    /**
     * Counts the cells of row 0 that are set without a gap, starting at A; only the count is used
     * and the collected values are discarded. A row 0 with A, B and C set gives 3, which fixes the
     * column count for the whole table.
     */
    private static int getNumberOfColumnsFromCastor(RowComplexType castorRow0) {
            final ArrayList columns = new ArrayList();
            String columnValue ;

            for (int col = 0 ; col < MAX_NUMBER_OF_COLUMNS ; ++col) {
                columnValue= getColumnValueFromCastor(col,castorRow0);
                if (columnValue==null)
                      break;
                else  columns.add(columnValue);
            }
       return columns.size();
    }

    /**
     * Maps a column index to its id getter, 0 to getA through 25 to getZ. Any other index,
     * including 26, gives null, which callers treat as the end of the columns.
     */
    private static String getColumnIdFromCastor(int col, ColumnIdsComplexType castorColumnIds) {
        String columnId ;
        if (col==0)
            columnId=castorColumnIds.getA();
        else
            if (col==1)
                columnId=castorColumnIds.getB();
            else
                if (col==2)
                    columnId=castorColumnIds.getC();
                else
                   if (col==3)
                       columnId=castorColumnIds.getD();
                    else
                       if (col==4)
                           columnId=castorColumnIds.getE();
                        else
                           if (col==5)
                               columnId=castorColumnIds.getF();
                            else
                               if (col==6)
                                   columnId=castorColumnIds.getG();
                                else
                                   if (col==7)
                                       columnId=castorColumnIds.getH();
                                    else
                                       if (col==8)
                                           columnId=castorColumnIds.getI();
                                        else
                                           if (col==9)
                                               columnId=castorColumnIds.getJ();
                                            else
                                               if (col==10)
                                                   columnId=castorColumnIds.getK();
                                               else
                                                   if (col==11)
                                                       columnId=castorColumnIds.getL();
                                                   else
                                                       if (col==12)
                                                           columnId=castorColumnIds.getM();
                                                       else
                                                           if (col==13)
                                                               columnId=castorColumnIds.getN();
                                                           else
                                                               if (col==14)
                                                                   columnId=castorColumnIds.getO();
                                                               else
                                                                   if (col==15)
                                                                       columnId=castorColumnIds.getP();
                                                                   else
                                                                       if (col==16)
                                                                           columnId=castorColumnIds.getQ();
                                                                       else
                                                                           if (col==17)
                                                                               columnId=castorColumnIds.getR();
                                                                           else
                                                                               if (col==18)
                                                                                   columnId=castorColumnIds.getS();
                                                                               else
                                                                                   if (col==19)
                                                                                       columnId=castorColumnIds.getT();
                                                                                   else
                                                                                       if (col==20)
                                                                                           columnId=castorColumnIds.getU();
                                                                                       else
                                                                                           if (col==21)
                                                                                               columnId=castorColumnIds.getV();
                                                                                           else
                                                                                               if (col==22)
                                                                                                   columnId=castorColumnIds.getW();
                                                                                               else
                                                                                                   if (col==23)
                                                                                                       columnId=castorColumnIds.getX();
                                                                                                   else
                                                                                                       if (col==24)
                                                                                                           columnId=castorColumnIds.getY();
                                                                                                       else
                                                                                                           if (col==25)
                                                                                                               columnId=castorColumnIds.getZ();
                                                                                                           else
                                                                                                               columnId=null;




        return  columnId;
    }

    /**
     * Same index-to-letter mapping for column types; returns null for an unset letter or an index
     * outside 0 to 25.
     */
    private static ValueTypeEnumStringType getColumnTypeFromCastor(int col, ColumnTypesComplexType castorColumnTypes) {
          ValueTypeEnumStringType columnType ;
          if (col==0)
              columnType=castorColumnTypes.getA();
          else
              if (col==1)
                  columnType=castorColumnTypes.getB();
              else
                  if (col==2)
                      columnType=castorColumnTypes.getC();
                  else
                     if (col==3)
                         columnType=castorColumnTypes.getD();
                      else
                         if (col==4)
                             columnType=castorColumnTypes.getE();
                          else
                             if (col==5)
                                 columnType=castorColumnTypes.getF();
                              else
                                 if (col==6)
                                     columnType=castorColumnTypes.getG();
                                  else
                                     if (col==7)
                                         columnType=castorColumnTypes.getH();
                                      else
                                         if (col==8)
                                             columnType=castorColumnTypes.getI();
                                          else
                                             if (col==9)
                                                 columnType=castorColumnTypes.getJ();
                                              else
                                                 if (col==10)
                                                     columnType=castorColumnTypes.getK();
                                                 else
                                                     if (col==11)
                                                         columnType=castorColumnTypes.getL();
                                                     else
                                                         if (col==12)
                                                             columnType=castorColumnTypes.getM();
                                                         else
                                                             if (col==13)
                                                                 columnType=castorColumnTypes.getN();
                                                             else
                                                                 if (col==14)
                                                                     columnType=castorColumnTypes.getO();
                                                                 else
                                                                     if (col==15)
                                                                         columnType=castorColumnTypes.getP();
                                                                     else
                                                                         if (col==16)
                                                                             columnType=castorColumnTypes.getQ();
                                                                         else
                                                                             if (col==17)
                                                                                 columnType=castorColumnTypes.getR();
                                                                             else
                                                                                 if (col==18)
                                                                                     columnType=castorColumnTypes.getS();
                                                                                 else
                                                                                     if (col==19)
                                                                                         columnType=castorColumnTypes.getT();
                                                                                     else
                                                                                         if (col==20)
                                                                                             columnType=castorColumnTypes.getU();
                                                                                         else
                                                                                             if (col==21)
                                                                                                 columnType=castorColumnTypes.getV();
                                                                                             else
                                                                                                 if (col==22)
                                                                                                     columnType=castorColumnTypes.getW();
                                                                                                 else
                                                                                                     if (col==23)
                                                                                                         columnType=castorColumnTypes.getX();
                                                                                                     else
                                                                                                         if (col==24)
                                                                                                             columnType=castorColumnTypes.getY();
                                                                                                         else
                                                                                                             if (col==25)
                                                                                                                 columnType=castorColumnTypes.getZ();
                                                                                                             else
                                                                                                                 columnType=null;
          return columnType;
    }

    /**
     * Reads one row's cell for a column index by letter. Null means the cell is unset or the index
     * is past 25. The fill methods turn null into a missing-cell IOException, while the column
     * count and the extra-cell check use it as the end marker.
     */
    private static String getColumnValueFromCastor(int col, RowComplexType castorRow) {
         String columnValue;

        if (col==0)
              columnValue=castorRow.getA();
        else
            if (col==1)
             columnValue=castorRow.getB();
             else
                 if (col==2)
                 columnValue=castorRow.getC();
             else
                if (col==3)
                columnValue=castorRow.getD();
              else
                 if (col==4)
                 columnValue=castorRow.getE();
             else
                   if (col==5)
                   columnValue=castorRow.getF();
                 else
                     if (col==6)
                     columnValue=castorRow.getG();
                 else
                       if (col==7)
                       columnValue=castorRow.getH();
                   else
                         if (col==8)
                         columnValue=castorRow.getI();
                     else
                           if (col==9)
                           columnValue=castorRow.getJ();
                       else
                             if (col==10)
                             columnValue=castorRow.getK();
                         else
                                 if (col==11)
                                 columnValue=castorRow.getL();
                             else
                                   if (col==12)
                                   columnValue=castorRow.getM();
                               else
                                     if (col==13)
                                     columnValue=castorRow.getN();
                                 else
                                       if (col==14)
                                           columnValue=castorRow.getO();
                                   else
                                         if (col==15)
                                             columnValue=castorRow.getP();
                                     else
                                           if (col==16)
                                               columnValue=castorRow.getQ();
                                       else
                                               if (col==17)
                                                   columnValue=castorRow.getR();
                                           else
                                               if (col==18)
                                                   columnValue=castorRow.getS();
                                       else
                                                   if (col==19)
                                                       columnValue=castorRow.getT();
                                           else
                                                       if (col==20)
                                                           columnValue=castorRow.getU();
                                               else
                                                           if (col==21)
                                                               columnValue=castorRow.getV();
                                                   else
                                                               if (col==22)
                                                                   columnValue=castorRow.getW();
                                                       else
                                                                   if (col==23)
                                                                       columnValue=castorRow.getX();
                                                           else
                                                                       if (col==24)
                                                                           columnValue=castorRow.getY();
                                                           else
                                                                           if (col==25)
                                                                               columnValue=castorRow.getZ();
                                                               else
                                                                                   columnValue=null;

      return columnValue;
    }


  // -------------- create missing information with default methods--------------------------------------------------------------------------------------------------------------------

    private static int[] createColumnTypes(int numberOfColumns, int columnType) {
        // Builds an array of numberOfColumns entries, all set to one code; zero gives an empty
        // array.
        final int[] columnTypes = new int[numberOfColumns ];
        for (int i = 0 , n = columnTypes.length; i<n; ++i) {
            columnTypes[i] = columnType;
        }
        return columnTypes;
    }

    /**
     * Takes the first numberOfColumns letters as ids, so 3 gives A, B, C. System.arraycopy throws
     * IndexOutOfBoundsException above 26, and the Castor path never passes more because each of
     * its counts stops at 26.
     */
    private static String[] createColumnIds(int numberOfColumns) {
        final String[] columnIds = new String[numberOfColumns];
        System.arraycopy(DEFAULT_COLUMN_IDS , 0,columnIds,0,numberOfColumns);
        return columnIds;
    }



    //------------- check methods--------------------------------------------------------------------------------------------------------------------------------------------
    private static void checkMaxAllowedNumberOfColumns(int numberOfColumns, GlobalTableComplexType castor) throws IOException {

        // Looks at the cell at index numberOfColumns in each row, which is the letter just after
        // the last column (D for 3 columns). A value there aborts with IOException; only that
        // single letter is inspected.
        for(int r=0 , n=castor.getRowCount(); r<n; ++r)  {
            RowComplexType castorRow = castor.getRow(r);
            final String columnValue = getColumnValueFromCastor(numberOfColumns, castorRow);
            if (columnValue!=null) //Table contains more than max allowed number of columns
              throw new IOException(  "Each row must contain " + numberOfColumns  + " columns. Row " + r + " has " + numberOfColumns + " or more columns !");
            }
    }

    /**
     * Builds the text for a missing cell; rowNumber is already 1-based. Example: col 2 absent in
     * the fifth row of a 4-column table gives 'Each row must contain 4 columns. Row 5 has only 3
     * columns, or a column C is missing !'.
     */
    private static String composeMessageColumnMissing(int columnsInTable, int col, int rowNumber ) {
        return "Each row must contain " + columnsInTable + " columns. Row " + rowNumber  + " has only " + (col+1) + " columns, or a column " + DEFAULT_COLUMN_IDS[col]+ " is missing !";
    }


    //----------------fill methods--------------------------------------------------------------------------------------------------------------------

    //fill perCol
    private static Object fillBooleanColumnFromCastor(int col, int columnsInTable, GlobalTableComplexType castor) throws IOException {
        // Reads one column from every row; a row without this cell aborts with IOException naming
        // the row as r+1. Text other than 'true' in any letter case becomes false without error,
        // since Boolean.parseBoolean does not throw on bad text.
        final boolean[] values = new boolean[castor.getRowCount()];

        for (int r = 0 , nrows = castor.getRowCount(); r < nrows; ++r) {
            RowComplexType castorRow = castor.getRow(r);
            final String columnValue = getColumnValueFromCastor(col, castorRow);
            if (columnValue==null)
               throw new IOException(composeMessageColumnMissing(columnsInTable,col,r+1));
            else values[r] = Boolean.parseBoolean(columnValue);
        }
        return values;
    }

    /**
     * Integer column. Missing cells throw as above, and text that Integer.parseInt rejects, such
     * as '1.5' or a number with surrounding spaces, becomes IOException through parseInteger.
     */
    private static Object fillIntegerColumnFromCastor(int col, int columnsInTable, GlobalTableComplexType castor) throws IOException {
        final int[] values = new int[castor.getRowCount()];

        for (int r = 0 , nrows = castor.getRowCount(); r < nrows; ++r) {
            RowComplexType castorRow = castor.getRow(r);
            final String columnValue = getColumnValueFromCastor(col, castorRow);
            if (columnValue==null)
               throw new IOException(composeMessageColumnMissing(columnsInTable,col,r+1));
            else values[r] = parseInteger(columnValue);
        }
        return values;
    }

    /**
     * Float column parsed by TextUtils.parseFloat through parseFloat; a NumberFormatException is
     * rethrown as IOException.
     */
    private static Object fillFloatColumnFromCastor(int col, int columnsInTable, GlobalTableComplexType castor) throws IOException {
        final float[] values = new float[castor.getRowCount()];

        for (int r = 0 , nrows = castor.getRowCount(); r < nrows; ++r) {
            RowComplexType castorRow = castor.getRow(r);
            final String columnValue = getColumnValueFromCastor(col, castorRow);
            if (columnValue==null)
               throw new IOException(composeMessageColumnMissing(columnsInTable,col,r+1));
            else values[r] = parseFloat(columnValue);
        }
        return values;
    }

    /**
     * Double column parsed through parseDouble. Double.parseDouble accepts leading and trailing
     * whitespace, and unparsable text becomes IOException.
     */
    private static Object fillDoubleColumnFromCastor(int col, int columnsInTable, GlobalTableComplexType castor) throws IOException {
        final double[] values = new double[castor.getRowCount()];

        for (int r = 0 , nrows = castor.getRowCount(); r < nrows; ++r) {
            RowComplexType castorRow = castor.getRow(r);
            final String columnValue = getColumnValueFromCastor(col, castorRow);
            if (columnValue==null)
               throw new IOException(composeMessageColumnMissing(columnsInTable,col,r+1));
            else values[r] = parseDouble(columnValue);
        }
        return values;

    }

     /**
      * String column with trimmed cells, so a cell of only spaces becomes an empty string while an
      * unset cell still throws.
      */
     private static Object fillStringColumnFromCastor(int col,int columnsInTable, GlobalTableComplexType castor) throws IOException {
        final String[] values = new String[castor.getRowCount()];

        for (int r = 0 , nrows = castor.getRowCount(); r < nrows; ++r) {
            RowComplexType castorRow = castor.getRow(r);
            final String columnValue = getColumnValueFromCastor(col, castorRow);
            if (columnValue==null)
               throw new IOException( composeMessageColumnMissing( columnsInTable,col,r+1));
            else values[r] = columnValue.trim();
        }
        return values;
    }

    /**
     * Wraps NumberFormatException in IOException with the same message, so bad cell text is
     * reported like the other data errors. For example, 'abc' throws IOException and '42' returns
     * 42.
     */
    private static int parseInteger(String s) throws IOException {
        try{
          return  Integer.parseInt(s);
        } catch (NumberFormatException e) {
           throw new IOException(e.getMessage(),e);
        }
    }

    /**
     * Same wrapping around TextUtils.parseFloat; only NumberFormatException is converted, and any
     * other exception passes through unchanged.
     */
    private static float parseFloat(String s) throws IOException {
        try{
            return  TextUtils.parseFloat(s);
        } catch (NumberFormatException e) {
            throw new IOException(e.getMessage(),e);
        }

    }

    /**
     * Same wrapping for doubles; Double.parseDouble throws NullPointerException for null, and that
     * is not caught here.
     */
    private static double parseDouble(String s) throws IOException {
        try{
            return  Double.parseDouble(s);
        } catch (NumberFormatException e) {
            throw new IOException(e.getMessage(),e);
        }

    }

    //complex types for castor
    private ColumnIdsComplexType createColumnIdsComplexType()throws IOException {
        // Copies the ids into a new Castor ids object, index 0 to setA through 25 to setZ, and a
        // 27th column raises IOException. A table with no columns yields an object with no letters
        // set.
        ColumnIdsComplexType castorColumnIds = new ColumnIdsComplexType();

        for (int col = 0 , ncols = this.ncols; col < ncols; ++col) {
            if (col==0)
                castorColumnIds.setA(columnIds[col]);
            else
                if (col==1)
                    castorColumnIds.setB(columnIds[col]);
                else
                    if (col==2)
                        castorColumnIds.setC(columnIds[col]);
                    else
                       if (col==3)
                           castorColumnIds.setD(columnIds[col]);
                        else
                           if (col==4)
                               castorColumnIds.setE(columnIds[col]);
                            else
                               if (col==5)
                                   castorColumnIds.setF(columnIds[col]);
                                else
                                   if (col==6)
                                       castorColumnIds.setG(columnIds[col]);
                                    else
                                       if (col==7)
                                           castorColumnIds.setH(columnIds[col]);
                                        else
                                           if (col==8)
                                               castorColumnIds.setI(columnIds[col]);
                                            else
                                               if (col==9)
                                                   castorColumnIds.setJ(columnIds[col]);
                                                else
                                                   if (col==10)
                                                       castorColumnIds.setK(columnIds[col]);
                                                   else
                                                       if (col==11)
                                                           castorColumnIds.setL(columnIds[col]);
                                                       else
                                                           if (col==12)
                                                               castorColumnIds.setM(columnIds[col]);
                                                           else
                                                               if (col==13)
                                                                   castorColumnIds.setN(columnIds[col]);
                                                               else
                                                                   if (col==14)
                                                                       castorColumnIds.setO(columnIds[col]);
                                                                   else
                                                                       if (col==15)
                                                                           castorColumnIds.setP(columnIds[col]);
                                                                       else
                                                                           if (col==16)
                                                                               castorColumnIds.setQ(columnIds[col]);
                                                                           else
                                                                               if (col==17)
                                                                                   castorColumnIds.setR(columnIds[col]);
                                                                               else
                                                                                   if (col==18)
                                                                                       castorColumnIds.setS(columnIds[col]);
                                                                                   else
                                                                                       if (col==19)
                                                                                           castorColumnIds.setT(columnIds[col]);
                                                                                       else
                                                                                           if (col==20)
                                                                                               castorColumnIds.setU(columnIds[col]);
                                                                                           else
                                                                                               if (col==21)
                                                                                                   castorColumnIds.setV(columnIds[col]);
                                                                                               else
                                                                                                   if (col==22)
                                                                                                       castorColumnIds.setW(columnIds[col]);
                                                                                                   else
                                                                                                       if (col==23)
                                                                                                           castorColumnIds.setX(columnIds[col]);
                                                                                                       else
                                                                                                           if (col==24)
                                                                                                               castorColumnIds.setY(columnIds[col]);
                                                                                                           else
                                                                                                               if (col==25)
                                                                                                                   castorColumnIds.setZ(columnIds[col]);
                                                                                                               else
                                                                                                                   throw new IOException("Column number " + col + "not supported !. The max. number of columns is "+ MAX_NUMBER_OF_COLUMNS);

        }
      return castorColumnIds;
    }

    /**
     * Converts each int code back to its enum constant and sets it on the letter for its index.
     * The code is checked first, so an unknown code is reported before the letter limit for that
     * column.
     */
    private ColumnTypesComplexType createColumnTypesComplexType() throws IOException {
        ColumnTypesComplexType castorColumnTypes = new ColumnTypesComplexType();
        ValueTypeEnumStringType enumColumnType;

        for (int col = 0 , ncols = this.ncols; col < ncols; ++col) {
            final int columnType = columnTypes[col];
             if (columnType == BOOLEAN_DATATYPE)
                      enumColumnType = ValueTypeEnumStringType.BOOLEAN;
             else
                 if (columnType == INTEGER_DATATYPE)
                     enumColumnType = ValueTypeEnumStringType.INT;
                 else
                     if (columnType == FLOAT_DATATYPE)
                         enumColumnType = ValueTypeEnumStringType.FLOAT;
                     else
                         if (columnType == DOUBLE_DATATYPE)
                             enumColumnType = ValueTypeEnumStringType.DOUBLE;
                          else
                             if (columnType == STRING_DATATYPE)
                                 enumColumnType = ValueTypeEnumStringType.STRING;
                              else
                                 throw new IOException("Column type " + columnType + " not in enumeration ValueTypeEnumStringType !");

             if (col==0)
                castorColumnTypes.setA(enumColumnType);
            else
                if (col==1)
                    castorColumnTypes.setB(enumColumnType);
                else
                    if (col==2)
                        castorColumnTypes.setC(enumColumnType);
                    else
                       if (col==3)
                           castorColumnTypes.setD(enumColumnType);
                        else
                           if (col==4)
                               castorColumnTypes.setE(enumColumnType);
                            else
                               if (col==5)
                                   castorColumnTypes.setF(enumColumnType);
                                else
                                   if (col==6)
                                       castorColumnTypes.setG(enumColumnType);
                                    else
                                       if (col==7)
                                           castorColumnTypes.setH(enumColumnType);
                                        else
                                           if (col==8)
                                               castorColumnTypes.setI(enumColumnType);
                                            else
                                               if (col==9)
                                                   castorColumnTypes.setJ(enumColumnType);
                                                else
                                                   if (col==10)
                                                       castorColumnTypes.setK(enumColumnType);
                                                   else
                                                       if (col==11)
                                                           castorColumnTypes.setL(enumColumnType);
                                                       else
                                                           if (col==12)
                                                               castorColumnTypes.setM(enumColumnType);
                                                           else
                                                               if (col==13)
                                                                   castorColumnTypes.setN(enumColumnType);
                                                               else
                                                                   if (col==14)
                                                                       castorColumnTypes.setO(enumColumnType);
                                                                   else
                                                                       if (col==15)
                                                                           castorColumnTypes.setP(enumColumnType);
                                                                       else
                                                                           if (col==16)
                                                                               castorColumnTypes.setQ(enumColumnType);
                                                                           else
                                                                               if (col==17)
                                                                                   castorColumnTypes.setR(enumColumnType);
                                                                               else
                                                                                   if (col==18)
                                                                                       castorColumnTypes.setS(enumColumnType);
                                                                                   else
                                                                                       if (col==19)
                                                                                           castorColumnTypes.setT(enumColumnType);
                                                                                       else
                                                                                           if (col==20)
                                                                                               castorColumnTypes.setU(enumColumnType);
                                                                                           else
                                                                                               if (col==21)
                                                                                                   castorColumnTypes.setV(enumColumnType);
                                                                                               else
                                                                                                   if (col==22)
                                                                                                       castorColumnTypes.setW(enumColumnType);
                                                                                                   else
                                                                                                       if (col==23)
                                                                                                           castorColumnTypes.setX(enumColumnType);
                                                                                                       else
                                                                                                           if (col==24)
                                                                                                               castorColumnTypes.setY(enumColumnType);
                                                                                                           else
                                                                                                               if (col==25)
                                                                                                                   castorColumnTypes.setZ(enumColumnType);
                                                                                                               else
                                                                                                                   throw new IOException("Column number " + col + "not supported !. The max. number of columns is "+ MAX_NUMBER_OF_COLUMNS);

        }
        return castorColumnTypes;
    }

    /**
     * Writes one cell's text into a row by letter, with the same 26-column limit and IOException
     * past Z.
     */
    private static void putValueInRowComplexType(String value,int col, RowComplexType castorRow) throws IOException {

        if (col==0)
            castorRow.setA(value);
        else
            if (col==1)
                castorRow.setB(value);
            else
                if (col==2)
                    castorRow.setC(value);
                else
                   if (col==3)
                       castorRow.setD(value);
                    else
                       if (col==4)
                           castorRow.setE(value);
                        else
                           if (col==5)
                               castorRow.setF(value);
                            else
                               if (col==6)
                                   castorRow.setG(value);
                                else
                                   if (col==7)
                                       castorRow.setH(value);
                                    else
                                       if (col==8)
                                           castorRow.setI(value);
                                        else
                                           if (col==9)
                                               castorRow.setJ(value);
                                            else
                                               if (col==10)
                                                   castorRow.setK(value);
                                               else
                                                   if (col==11)
                                                       castorRow.setL(value);
                                                   else
                                                       if (col==12)
                                                           castorRow.setM(value);
                                                       else
                                                           if (col==13)
                                                               castorRow.setN(value);
                                                           else
                                                               if (col==14)
                                                                   castorRow.setO(value);
                                                               else
                                                                   if (col==15)
                                                                       castorRow.setP(value);
                                                                   else
                                                                       if (col==16)
                                                                           castorRow.setQ(value);
                                                                       else
                                                                           if (col==17)
                                                                               castorRow.setR(value);
                                                                           else
                                                                               if (col==18)
                                                                                   castorRow.setS(value);
                                                                               else
                                                                                   if (col==19)
                                                                                       castorRow.setT(value);
                                                                                   else
                                                                                       if (col==20)
                                                                                           castorRow.setU(value);
                                                                                       else
                                                                                           if (col==21)
                                                                                               castorRow.setV(value);
                                                                                           else
                                                                                               if (col==22)
                                                                                                   castorRow.setW(value);
                                                                                               else
                                                                                                   if (col==23)
                                                                                                       castorRow.setX(value);
                                                                                                   else
                                                                                                       if (col==24)
                                                                                                           castorRow.setY(value);
                                                                                                       else
                                                                                                           if (col==25)
                                                                                                               castorRow.setZ(value);
                                                                                                           else
                                                                                                               throw new IOException("Column number " + col + "not supported !. The max. number of columns is "+ MAX_NUMBER_OF_COLUMNS);



    }


    /**
     * Writes a boolean column as 'true' or 'false'. values.length equals the number of Castor
     * rows, so every row gets this letter.
     */
    private void fillBooleanValuesIntoCastor(int col, RowComplexType[] rowsCastor) throws IOException {
         final boolean[] values = (boolean[])columns.get(col);
          for (int r = 0 ,n=values.length; r < n; ++r) {
                      putValueInRowComplexType(String.valueOf(values[r]),col,rowsCastor[r]);
             }
    }

    /**
     * Integer column written in decimal, so -7 becomes '-7'.
     */
    private void fillIntValuesIntoCastor(int col, RowComplexType[] rowsCastor)  throws IOException{
        final int[] values = (int[])columns.get(col);
        for (int r = 0 ,n=values.length; r < n; ++r) {
                    putValueInRowComplexType(String.valueOf(values[r]),col,rowsCastor[r]);
           }
    }

    /**
     * Float column written via String.valueOf, so 2f becomes '2.0'.
     */
    private void fillFloatValuesIntoCastor(int col, RowComplexType[] rowsCastor)  throws IOException{
         final float[] values = (float[])columns.get(col);
         for (int r = 0 ,n=values.length; r < n; ++r) {
                    putValueInRowComplexType(String.valueOf(values[r]),col,rowsCastor[r]);
            }
    }

    /**
     * Double column written via String.valueOf, so 0.1 becomes '0.1' and 1e10 becomes '1.0E10'.
     */
    private void fillDoubleValuesIntoCastor(int col, RowComplexType[] rowsCastor)  throws IOException {
        final double[] values = (double[])columns.get(col);
        for (int r = 0 ,n=values.length; r < n; ++r) {
                    putValueInRowComplexType(String.valueOf(values[r]),col,rowsCastor[r]);
           }
    }


    /**
     * Strings are written as stored, already trimmed, with no conversion.
     */
    private void fillStringValuesIntoCastor(int col, RowComplexType[] rowsCastor)  throws IOException{
        final String[] values = (String[])columns.get(col);
        for (int r = 0 ,n=values.length; r < n; ++r) {
                    putValueInRowComplexType(values[r],col,rowsCastor[r]);
          }
    }

    //------------------check methods-----------------------------------------------------------------------------------------------------------------------------
    private void checkRowColArguments(int row, int col, ValueTypeEnumStringType columnType) {
        // The range checks come before the type check, so a bad column index gives
        // IllegalArgumentException rather than an ArrayIndexOutOfBoundsException from columnTypes.
        // The type check compares the stored code with the enum's getType() number.
        if (row < 0 || row >= nrows) throw new IllegalArgumentException("row < 0 || row >= " + nrows);
        if (col < 0 || col >= ncols) throw new IllegalArgumentException("col < 0 || col >= " + ncols);
        if (columnTypes[col] != columnType.getType()) {
            throw new IllegalStateException("Column " + col + " does not contain " + columnType + " values !");
        }
    }
    /**
     * Column range check used by getColumnId and getColumnType.
     */
    private void checkColArguments(int col)  {
        if (col< 0 || col >= ncols) throw new IllegalArgumentException("col < 0 || col >= "+ ncols );
        }
    //---------------private methods to fill columns --------------------------------------------------------------------------------------------------------------------------
    private static Object fillBooleanColumn( int col, int nrows ,String[][] table) {
        // Boolean column from the grid. Boolean.parseBoolean gives false for null or for any text
        // other than 'true' in any letter case, so no error is raised.
        final boolean[] column = new boolean[nrows];
        for (int r = 0; r < nrows; ++r) {
            column[r] = Boolean.parseBoolean(table[r][col]);
        }
        return column;
    }

    /**
     * Integer column; each cell goes through parseInteger, so the first unparsable cell in row
     * order stops construction with IOException.
     */
    private static Object fillIntegerColumn(int col, int nrows ,String[][] table) throws IOException {
        final int[] column = new int[nrows];
        for (int r = 0; r < nrows; ++r) {
            column[r] = parseInteger(table[r][col]);
        }
        return column;
    }

    /**
     * Float column parsed through parseFloat, with the same IOException on bad text.
     */
    private static Object fillFloatColumn(int col, int nrows ,String[][] table) throws IOException {
        final float[] column = new float[nrows];
        for (int r = 0; r < nrows; ++r) {
            column[r] = parseFloat(table[r][col]);
        }
        return column;

    }

    /**
     * Double column parsed through parseDouble; Double.parseDouble accepts surrounding whitespace.
     */
    private static Object fillDoubleColumn(int col, int nrows , String[][] table) throws IOException {
        final double[] column = new double[nrows];
        for (int r = 0; r < nrows; ++r) {
            column[r] = parseDouble(table[r][col]);
        }
        return column;

    }

    /**
     * String column with each cell trimmed; a null cell raises NullPointerException from trim().
     */
    private static Object fillStringColumn(int col, int nrows , String[][] table){
        final String[] column = new String[nrows];
        for (int r = 0; r < nrows; ++r) {
            column[r] = table[r][col].trim();
        }
        return column;
    }

}
