/*
 * Reads dBase table data row by row from a buffered stream, gunzipping it first when asked. The
 * constructor reads the whole header (update date, row count, record size and the column
 * descriptors), so afterwards the stream sits at the first record. In the compressed variant each
 * column descriptor may be followed by a value dictionary or a flag that selects a binary integer
 * cell encoding. next() loads one record into a shared row buffer, and the typed getters decode
 * cells from that buffer using each DBaseColumn's position, length, decimals and integer type.
 * Most getters refuse to run before the first next() or with a column from another reader.
 */
package nl.ixvodex.util.io;

import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.BinaryUtils;
import nl.ixvodex.util.ByteArrayUtils;
import nl.ixvodex.util.CachedIntegerFormatter;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.DateUtils;
import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.IOUtils;
import nl.ixvodex.util.NumberType;
import nl.ixvodex.util.SafeGZipInputStream;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.TimeUnit;
import nl.ixvodex.util.output.IntegerOutput;
import nl.ixvodex.util.output.Output;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class DBaseFileReader implements Closeable {
    private static final Logger log = LogManager.getLogger();


    private final Charset charset;
    private final TimeZone timeZone;
    private final LittleEndianDataInputStream in;
    private final String virtualFileName;
    /**
     * Header date as epoch millis, built by readTime in the reader's time zone.
     */
    private final long updateTime;
    /**
     * Row count from the header; next() stops after this many non-deleted records.
     */
    private final int rows;
    /**
     * Columns in record order; readColumns drops memo and zero-length descriptors.
     */
    private final DBaseColumn[] columns;
    /**
     * Keyed by upper-cased column name, so getColumn(String) ignores case; a later column with the
     * same upper-cased name replaces an earlier one.
     */
    private final Map<String, DBaseColumn> columnMap;
    /**
     * True only for version VII data opened with the compressed flag; other versions are read as
     * plain dBase even when the stream was gunzipped.
     */
    private final boolean compressed;
    /**
     * When true, next() and skip() do not look for the '*' deletion marker.
     */
    private final boolean noDeletedRows;
    /**
     * Scratch space for dictionary strings; it only grows, up to the longest string seen.
     */
    private byte[] tempBuffer =Clasz.bytes.emptyArray();
    private final DBaseVersion version;
    /**
     * Created lazily by getDateFormat and getTimeStampFormat, and by toString(long) for the
     * integer formatter.
     */
    private FastDateFormat dateFormat =null;
    private FastDateFormat timeStampFormat =null;
    private CachedIntegerFormatter cachedIntegerFormatter =null;
    /**
     * Holds the current record. Byte 0 is the deletion flag, and column positions start at 1.
     */
    private final byte[] rowBuffer;
    /**
     * Zero-based index of the loaded row, -1 until the first next().
     */
    private int currentRow = -1;

    public DBaseFileReader(File file, Charset charset, TimeZone timeZone) throws IOException {
        // Passing the real file length lets the constructor tell that the file has no room for
        // deleted records.
        this(FileUtils.newBufferedInputStream(file), file.length(), charset, timeZone);
    }

    public DBaseFileReader(FastBufferedInputStream in, Charset charset, TimeZone timeZone) throws IOException {
        // A length of 0 never matches the size formula, so deleted-row checks stay on unless the
        // data is compressed.
        this(in, 0, charset, timeZone);
    }

    public DBaseFileReader(FastBufferedInputStream in, long length, Charset charset, TimeZone timeZone) throws IOException {
        // Compression is inferred from a dbz extension on the stream's virtual name, compared
        // ignoring case.
        this(in, length, charset, timeZone, "dbz".equalsIgnoreCase(FileUtils.getFileExt(in.getVirtualFileName())), false);
    }

    public DBaseFileReader(FastBufferedInputStream in, long length, Charset charset, TimeZone timeZone, boolean compressed, boolean background) throws IOException {
        Arguments.require.notNull(in).notNull(charset).notNull(timeZone);
        // If any header read throws, the finally block closes the stream that was passed in.
        boolean success = false;
        try {
            this.virtualFileName = in.getVirtualFileName();
            this.charset = charset;
            this.timeZone = timeZone;

            // The gzip layer is added whenever compressed is requested; background only chooses
            // AsynchronousInputStream instead of FastBufferedInputStream to wrap it.
            if (compressed && background) {
                this.in = new LittleEndianDataInputStream(new AsynchronousInputStream(new SafeGZipInputStream(in), virtualFileName, -1));
            } else if (compressed) {
                this.in = new LittleEndianDataInputStream(FastBufferedInputStream.create(new SafeGZipInputStream(in), virtualFileName));
            } else {
                this.in = new LittleEndianDataInputStream(in);
            }


            // Only the low three bits select the version; a first byte of 0x83, for example, reads
            // as 0x03 and maps to IV.
            int type = this.in.readUnsignedByte()&0x7;
            this.version = switch (type) {
                case 0x03 -> DBaseVersion.IV;
                case 0x04 -> DBaseVersion.VII;
                case 0x05 -> DBaseVersion.FOX_PRO;
                default -> throw new IOException("Unsupported DBF file Type " + type + '\n' + virtualFileName);
            };

            this.compressed = version == DBaseVersion.VII && compressed;

            // The header fields are read strictly in file order: date, row count, an optional
            // name-length byte, header size, record size, then 20 skipped bytes.
            this.updateTime = readTime();
            this.rows = this.in.readInt();
            // This is the column name length minus one. Compressed files read it from the header;
            // otherwise it is 31 for VII and 10 for the others, giving 11-byte names for IV.
            int suffix = this.compressed ? this.in.readUnsignedByte() : version==DBaseVersion.VII?31:10;
            int bytesInHeader = this.in.readUnsignedShort(); // file offset first data record
            int bytesPerRecord = this.in.readUnsignedShort();  // data record length
            this.in.skipNBytes(20);
            this.columns = readColumns(bytesInHeader, suffix);
            this.columnMap = createColumnMap(columns);
            // Without deleted records the length is exactly header plus rows times record size
            // plus one trailing byte. For example, a 161-byte header, 20-byte records and 100 rows
            // give 2162. Any other length keeps the deletion check on.
            this.noDeletedRows = this.compressed || length == bytesInHeader + (long) bytesPerRecord * rows +1L;
            // Reused for every record, so values decoded from it reflect only the record loaded by
            // the latest next().
            this.rowBuffer = new byte[bytesPerRecord];
            success = true;
        } finally {
            if (!success) in.close();
        }
    }

    public Charset getCharset() {
        return charset;
    }

    public int getRows() {
        return rows;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public int getColumns() {
        return this.columns.length;
    }

    /**
     * A null name throws NullPointerException; an unknown name returns null.
     */
    public DBaseColumn getColumn(String column) {
        return this.columnMap.get(column.toUpperCase());
    }

    public DBaseColumn getColumn(int index) {
        return this.columns[index];
    }

    /**
     * Loads the next non-deleted record. At the end currentRow stays at rows-1 and false is
     * returned, so repeated calls keep returning false.
     */
    public boolean next() throws IOException {
        this.currentRow++;
        if (this.currentRow == this.rows) {
            this.currentRow--;
            return false;
        }

        // Deleted records are read and thrown away without counting toward rows; readFully throws
        // EOFException if the stream ends first.
        do this.in.readFully(this.rowBuffer); while (!noDeletedRows && this.rowBuffer[0]=='*');// skip deleted records
        return true;
    }

    /**
     * Moves past nrOfRows non-deleted records without decoding them. rowBuffer is not refilled, so
     * getters still see the previously loaded record until next() is called.
     */
    public void skip(int nrOfRows) throws IOException {
        // Landing on or past the row count is rejected: with 10 rows and currentRow 7, skip(2) is
        // allowed but skip(3) throws.
        if (this.currentRow + nrOfRows >= this.rows) throw new EOFException("currentRow + nrOfRows >= rows");
        this.currentRow += nrOfRows;
        if (this.noDeletedRows) {
            // Every record has the same size, so the whole span is skipped in one call.
            this.in.skipNBytes((long)nrOfRows*this.rowBuffer.length);
        } else while (nrOfRows > 0) {
            // Only the flag byte is read; a deleted record is stepped over without lowering the
            // count.
            int b= this.in.readByte();
            this.in.skipNBytes(this.rowBuffer.length-1);
            if (b != '*') nrOfRows--;
        }
    }

    private long readTime() throws IOException {
        int year = this.in.readUnsignedByte();
        int month = this.in.readUnsignedByte();
        int day = this.in.readUnsignedByte();
        // Two-digit years above 90 fall in the 1900s and the rest in the 2000s: 95 gives 1995 and
        // 24 gives 2024.
        if (year > 90)
            year = 1900+year;
        else
            year = 2000+year;
        // Only the date fields are set, so hour, minute, second and millisecond keep the values
        // from the moment this calendar is created.
        Calendar calendar = new GregorianCalendar(this.timeZone, Locale.US);
        calendar.set(Calendar.YEAR, year);
        // Calendar months are zero-based, hence month-1.
        calendar.set(Calendar.MONTH, month-1);
        calendar.set(Calendar.DATE, day);
        return calendar.getTime().getTime();
    }

    /**
     * Parses the column descriptors after the fixed header and leaves the stream at the first
     * record. length is the header size and suffix is the name length minus one.
     */
    private DBaseColumn[] readColumns(int length, int suffix) throws IOException {
        // A descriptor is the name (suffix+1 bytes) plus 21 bytes: type, 4 skipped, length,
        // decimals and 14 skipped. That makes 32 bytes when suffix is 10.
        int bytesPerColumn = 22+suffix;
        int columnsStartAt = compressed ? 34 : 33;
        // The count leaves out the fixed header and one terminator byte: a 161-byte header with
        // 32-byte descriptors gives (161-33)/32 = 4 columns.
        int nrOfColumns = (length-columnsStartAt)/bytesPerColumn;
        DBaseColumn[] columns = new DBaseColumn[nrOfColumns];
        int column = 0;
        // Byte 0 of each record is the deletion flag, so the first column starts at 1.
        int pos = 1;
        byte[] name = new byte[suffix+1];

        for (int i = 0; i < nrOfColumns; i++) {
            this.in.readFully(name);
            String fieldName = getString(name, 0, suffix+1);
            char columnType = (char) this.in.readUnsignedByte();
            this.in.skipNBytes(4);
            int length2 = this.in.readUnsignedByte();
            assert length2 >= 0;
            assert length2 <= 255;
            int scale = this.in.readUnsignedByte();
            this.in.skipNBytes(14);

            // Descriptors with length 0 are dropped and do not advance pos.
            if (length2 != 0) {
                if (scale < 0)
                    throw new IOException("Corrupt dbf file, negative number of decimals " + scale + " for column " + fieldName + ' ' + this.virtualFileName);

                // Uncompressed columns keep two places for a sign and a decimal point: length 5
                // with 4 decimals is clamped to 3 decimals, and length 1 always gets 0.
                if (!compressed && scale > length2 - 2)
                    scale = Math.max(0, length2 - 2);

                // Memo columns are not returned, but they still advance pos so later columns keep
                // their offsets.
                if (columnType == 'M') {
                    log.debug("%s column skipped, memo columns are not supported\n%s", fieldName, this.virtualFileName);
                    pos = pos + length2;
                    continue;
                }
                // Type 'F' is treated as NUMERIC; any other unknown type letter aborts the read.
                DBaseColumnType type = (columnType=='F')? DBaseColumnType.NUMERIC: DBaseColumnType.getByChar(columnType);
                if (type == null) throw new IOException("Unknown column type " + columnType + " for column " + fieldName + ' ' + this.virtualFileName);

                // These holders receive readDictionary's results and stay null (and 0) when the
                // column has no dictionary.
                Output<String[]> oDictionary = Output.of((String[])null);
                Output<long[]> oDecimalDictionary = Output.of((long[])null);
                Output<double[]> oDoubleDictionary = Output.of((double[])null);
                IntegerOutput oLength = Output.of(0);
                NumberType numberType;
                // In compressed data a character column is followed by a dictionary. When that
                // dictionary holds strings or integers, the cell stores an unsigned index of
                // length2 bytes instead of text.
                if (compressed && type == DBaseColumnType.CHARACTER) {
                    readDictionary(oDictionary, oDecimalDictionary, oDoubleDictionary, oLength);

                    numberType = oDictionary.get() == null && oDecimalDictionary.get() == null
                            ? null : NumberType.getUnsignedIntType(length2*8);
                } else if (compressed && type == DBaseColumnType.NUMERIC) {
                    // A zero flag means the cell holds a signed little-endian integer of length2
                    // bytes; any other value leaves it as text.
                    numberType = this.in.readInt() == 0 ? NumberType.getSignedIntType(length2*8) : null;
                } else if (compressed) {
                    int reserved = this.in.readInt();
                    assert (reserved == 0);
                    // Compressed dates are signed integers of length2 bytes holding a day count
                    // (see getTimeStamp); other types stay text.
                    numberType = type == DBaseColumnType.DATE ? NumberType.getSignedIntType(length2*8) : null;
                } else {
                    // Uncompressed cells are always text and are decoded by parsing.
                    numberType = null;
                }

                columns[column++] = new DBaseColumn(this, fieldName, type, pos, length2, scale, numberType, oDictionary.get(), oDecimalDictionary.get(), oDoubleDictionary.get(), oLength.get());
                pos = pos + length2;
            }
        }

        // Consumes the byte after the last descriptor, then skips whatever remains of the declared
        // header size.
        this.in.readUnsignedByte();
        int skipToStartOfData = length - (columnsStartAt + nrOfColumns * bytesPerColumn);
        if (skipToStartOfData>0) this.in.skipNBytes(skipToStartOfData);
        // Trimmed to the columns actually kept, because memo and zero-length descriptors left
        // slots empty.
        return DBaseColumn.clasz.resizeArray(columns, column);
    }

    private static Map<String, DBaseColumn> createColumnMap(DBaseColumn[] columns) {
        Map<String, DBaseColumn> map = new HashMap<>(columns.length);
        for (DBaseColumn column : columns) {
            map.put(column.getName().toUpperCase(), column);
        }
        return map;
    }

    /**
     * Reads one column's value dictionary: a count, then length-prefixed strings. Each entry lands
     * in up to three parallel arrays indexed by dictionary position. Long.MIN_VALUE and
     * Double.NEGATIVE_INFINITY mark slots that have no integer or double form.
     */
    private void readDictionary(Output<String[]> strings, Output<long[]> integers, Output<double[]> decimals, IntegerOutput maxStringLength) throws IOException {
        int nrItems;
        nrItems = this.in.readInt();
        // An empty dictionary leaves every output at its initial null or 0, which makes the caller
        // treat the column as plain text.
        if (nrItems == 0)return;
        if (nrItems < 0) throw new IOException("Corrupt dbf file, negative dictionary size " + nrItems + ' ' + this.virtualFileName);
        String[] stringDict = null;
        long[] integerDict = null;
        double[] doubleDict = null;
        int maxLength = 0;
        boolean anyNonDecimal = false;

        for (int i = 0; i < nrItems; i++) {
            int stringLength = readDictionaryStringLength();
            if (stringLength < 0) throw new IOException("Corrupt dbf file, negative dictionary string length " + stringLength + ' ' + this.virtualFileName);
            maxLength = Math.max(maxLength, stringLength);
            // The buffer only grows, so one buffer serves all dictionaries of this reader.
            if (this.tempBuffer.length < stringLength) this.tempBuffer = new byte[stringLength];
            this.in.readFully(this.tempBuffer, 0, stringLength);

            long integer;
            // Integer parsing is tried for entries 0 to 9, and after that only if one of them
            // produced the integer array. tryReadTextAsDecimal signals failure with
            // Long.MIN_VALUE.
            if ((i < 10 || integerDict != null) && (integer = DBaseUtils.tryReadTextAsDecimal(this.tempBuffer, 0, stringLength)) != Long.MIN_VALUE) {
                if (integerDict == null) {
                    integerDict = new long[nrItems];
                    // Entries before the first integer are back-filled with the no-integer marker.
                    Arrays.fill(integerDict, 0, i, Long.MIN_VALUE);
                }

                integerDict[i] = integer;
                assert TextUtils.equals(IOUtils.toString(this.tempBuffer, 0, stringLength, this.charset),DBaseUtils.decimalToString(integer));
            } else {
                // Double parsing stops for the rest of the dictionary after the first failure, and
                // single-character strings are never parsed as doubles.
                if (!anyNonDecimal && stringLength>1) try {
                    double dbl = TextUtils.parseDouble(this.tempBuffer, 0, stringLength, '.');

                    if (doubleDict == null) {
                        doubleDict = new double[nrItems];
                        Arrays.fill(doubleDict, 0, i, Double.NEGATIVE_INFINITY);
                    }

                    if (stringDict == null) stringDict = new String[nrItems];
                    doubleDict[i] = dbl;
                    // A double entry keeps its text as well, so getString can still return it.
                    stringDict[i] = IOUtils.toString(this.tempBuffer, 0, stringLength, this.charset);

                    if (integerDict !=null) integerDict[i] = Long.MIN_VALUE;
                    // Skips the plain-string path below, which would overwrite the double with the
                    // marker.
                    continue;
                } catch (NumberFormatException ignore) {anyNonDecimal = true;}

                if (stringDict ==null) stringDict = new String[nrItems];
                stringDict[i] = IOUtils.toString(this.tempBuffer, 0, stringLength, this.charset);
                if (integerDict !=null) integerDict[i] = Long.MIN_VALUE;
                if (doubleDict !=null) doubleDict[i] = Double.NEGATIVE_INFINITY;
            }
        }

        strings.set(stringDict);
        integers.set(integerDict);
        decimals.set(doubleDict);
        maxStringLength.set(maxLength);
    }

    /**
     * Lengths below 255 fit in one byte. The value 255 is an escape: the real length follows as a
     * readInt value, so a 300-byte string is stored as 255 followed by 300.
     */
    private int readDictionaryStringLength() throws IOException {
        int stringSize = this.in.readUnsignedByte();
        return stringSize != 255 ? stringSize : this.in.readInt();
    }

    /**
     * Trims bytes up to and including space from both ends and decodes the rest; an all-blank
     * range yields null. Bytes above 0x7F are negative, but the cast to char makes them larger
     * than ' ', so they count as content.
     */
    private String getString(byte[] buffer, int offset, int length) {
        int start = trimLeft(buffer, offset, length);
        if (start == -1) return null;
        int end = trimRight(buffer, offset, length);
        return IOUtils.toString(buffer, start, end - start + 1, this.charset);
    }

    /**
     * Returns the text form of a cell for any column type, or null for blank or missing values.
     */
    public String getString(DBaseColumn column) throws IOException {
        if (column.getParent() != this) throw new IllegalArgumentException("column.getParent() != this");
        if (this.currentRow == -1) throw new IllegalStateException("No current row, first call next()");

        DBaseColumnType type = column.getType();
        if (type == DBaseColumnType.DOUBLE) {
            assert this.version == DBaseVersion.VII;
            double d = getDouble(column);
            if (Double.isNaN(d)) return null;
            return Double.toString(d);
        }
        if (type == DBaseColumnType.TIME_STAMP) {
            assert this.version == DBaseVersion.VII;
            long timeStamp = getTimeStamp(column, Long.MIN_VALUE);
            if (timeStamp == Long.MIN_VALUE) return null;
            return getTimeStampFormat().format(timeStamp);
        }
        // A non-null integer type marks a compressed binary cell that must be decoded rather than
        // trimmed.
        if (column.getIntType() != null) {
            String value;
            switch (type) {
                case CHARACTER:
                    // A dictionary size of 0 means the cell holds text despite the integer type.
                    if (column.getDictionarySize() == 0) {
                        value = getString(this.rowBuffer, column.getPos(), column.getLength());
                    } else {
                        int index = BinaryUtils.getInt(this.rowBuffer, column.getPos(), column.getIntType(), ByteOrder.LITTLE_ENDIAN);
                        // The integer type's missing-value sentinel marks an empty cell.
                        if (index == column.getIntType().getDefaultMissingValue()) return null;
                        value = column.getDictionaryString(index);
                    }
                    break;
                case NUMERIC:
                    long integer = getScaledValue(column, Long.MIN_VALUE);
                    if (integer == Long.MIN_VALUE) return null;
                    if (column.getDecimals() == 0) return toString(integer);

                    // Puts the decimal point back into the scaled integer: with 2 decimals, 12345
                    // gives "123.45" and -5 gives "-0.05".
                    String werk = toString(Math.abs(integer));
                    String w = integer<0 ? "-" : "";
                    if (werk.length() <= column.getDecimals()) {
                        w += "0." + TextUtils.padLeft(werk, column.getDecimals(), '0');
                    } else {
                        w += werk.substring(0, werk.length()- column.getDecimals()) + '.' + werk.substring(werk.length() - column.getDecimals());
                    }
                    value = w;
                    break;
                case LOGICAL:
                    switch (this.rowBuffer[column.getPos()]) {
                        case 'Y': value = "Y"; break;
                        case 'y': value = "y"; break;
                        case 'N': value = "N"; break;
                        case 'n': value = "n"; break;
                        case 'T': value = "T"; break;
                        case 't': value = "t"; break;
                        case 'F': value = "F"; break;
                        case 'f': value = "f"; break;
                        // A blank logical cell means no value.
                        case ' ': value = null; break;
                        default:
                            // Any other flag byte is returned as it is, decoded with the platform
                            // default charset.
                            value = new String(this.rowBuffer, column.getPos(), 1);
                    }
                    break;
                case DATE:
                    long time = getTimeStamp(column, Long.MIN_VALUE);
                    if (time == Long.MIN_VALUE) return null;
                    return getDateFormat().format(time);
                default:
                    value = getString(this.rowBuffer, column.getPos(), column.getLength());
                    break;
            }
            return value;
        }
        // Uncompressed cells come back as trimmed text whatever their type.
        return getString(this.rowBuffer, column.getPos(), column.getLength());
    }

    /**
     * Values strictly inside the int range use a lazily created CachedIntegerFormatter.
     * Integer.MIN_VALUE and MAX_VALUE themselves take the Long.toString path.
     */
    private String toString(long integer) {
        if (integer > Integer.MIN_VALUE && integer < Integer.MAX_VALUE) {
            CachedIntegerFormatter cachedIntegerFormatter = this.cachedIntegerFormatter;
            if (cachedIntegerFormatter == null) this.cachedIntegerFormatter = cachedIntegerFormatter = new CachedIntegerFormatter();
            return cachedIntegerFormatter.toString((int) integer);
        } else {
            return Long.toString(integer);
        }
    }

    /**
     * Returns the cell as an integer scaled by the column's decimals, or defaultValue when the
     * cell is missing; text "12.5" in a 2-decimal column gives 1250. It does not check that a row
     * is loaded.
     */
    long getScaledValue(DBaseColumn column, long defaultValue) throws IOException {
        if (column.getParent() != this) throw new IllegalArgumentException("column.getParent() != this");

        NumberType numberType = column.getIntType();
        // Text cells and character columns are parsed; only binary numeric and date cells are read
        // as raw integers.
        if (numberType == null || column.getType() == DBaseColumnType.CHARACTER)
            return parseValue(column, defaultValue);

        long v = BinaryUtils.getLong(this.rowBuffer, column.getPos(), numberType, ByteOrder.LITTLE_ENDIAN);
        // The type's missing-value sentinel maps to the caller's default.
        if (v == numberType.getDefaultMissingValue()) return defaultValue;
        return v;
    }

    /**
     * Parses fixed-width decimal text such as " -12.5" without allocating. It returns defaultValue
     * for blank, sign-only or malformed text.
     */
    private long parseValue(DBaseColumn column, long defaultValue) throws IOException {
        byte[] buffer = this.rowBuffer;
        int i = column.getPos();
        int end = i + column.getLength();
        byte digit;
        for (; i < end; i++) {
            digit = buffer[i];
            if (digit != ' ' && digit != 0) break;
        }
        if (i == end) return defaultValue; // all white space

        // Read sign character
        digit = buffer[i];
        boolean negative = digit == '-';
        if (negative || digit == '+') {
            i++;
            if (i == end) return defaultValue; // white space + sign
        }

        long value = 0;
        int decimals = 0;
        int totalDigits = 0;
        boolean haveDecimalPoint = false;

        // A space or NUL ends the number, and anything after it is ignored.
        while (i < end) {
            digit = buffer[i];
            long d= (long)digit - '0';
            if (d >= 0 && d <= 9) {
                if (haveDecimalPoint) decimals++;
                value = value * 10 + d;
                totalDigits++;
            } else if (digit == '.') {
                // A second decimal point makes the value invalid.
                if (haveDecimalPoint) return defaultValue;
                haveDecimalPoint = true;
            } else {
                if (digit != ' ' && digit != 0) {
                    if (digit == 'e' || digit == 'E') { // scientific notation is not allowed
                        throw new IOException("Not a valid file. Scientific number notation not according dbase III specification " + getString(column) + " at column " + column + " at row " + (this.currentRow + 1) + ' ' + this.virtualFileName);
                    }

                    // Any other character gives defaultValue rather than an exception.
                    return defaultValue;
                }

                break;
            }
            i++;
        }
        // The sign is applied after scaling, so scale works on the magnitude only.
        value = scale(column, value, decimals, totalDigits);
        return negative ? -value : value;
    }

    /**
     * Brings the parsed digits to exactly the column's decimal count. In a 2-decimal column, "1.5"
     * pads 15 to 150 and "1.230" drops a zero to give 123, while "1.234" throws because a nonzero
     * digit would be lost.
     */
    private long scale(DBaseColumn column, long value, int decimals, int totalDigits) {
        int scale = column.getDecimals();
        while (decimals < scale) {
            value *= 10;
            totalDigits++;
            decimals++;
        }

        while (decimals > scale) {
            if (value % 10 != 0)
                throw new IllegalStateException("More decimals found than specified in header " + this.virtualFileName);
            value /= 10;
            decimals--;
        }
        // Padding digits count too, so a value that reaches 19 digits only after scaling is also
        // rejected.
        if (totalDigits > 18) {
            throw new IllegalStateException("Too many digits to store in 64 bits integer " + this.virtualFileName);
        }
        return value;
    }

    public float getFloat(DBaseColumn column) throws IOException {
        return (float) getDouble(column);
    }

    public double getDouble(DBaseColumn column) throws IOException {
        if (column.getParent() != this) throw new IllegalArgumentException("column.getParent() != this");
        if (this.currentRow == -1) throw new IllegalStateException("No current row, first call next()");

        DBaseColumnType dBaseColumnType = column.getType();
        // Logical cells map to 1 or 0, or to NaN when unset.
        if (dBaseColumnType==DBaseColumnType.LOGICAL) {
            Boolean b = getBoolean(column);
            if (b == null) return Double.NaN;
            return b ? 1 : 0;
        }
        if (dBaseColumnType == DBaseColumnType.DOUBLE) {
            assert this.version == DBaseVersion.VII;
            return BinaryUtils.getDoubleLE(this.rowBuffer, column.getPos());
        }

        NumberType numberType;
        double value;
        if ((numberType = column.getIntType()) != null) {
            if (column.getType() == DBaseColumnType.CHARACTER) {
                int index = BinaryUtils.getInt(this.rowBuffer, column.getPos(), column.getIntType(), ByteOrder.LITTLE_ENDIAN);
                if (index == column.getIntType().getDefaultMissingValue()) return Double.NaN;
                value = column.getDictionaryDouble(index);
                // NEGATIVE_INFINITY marks dictionary entries without a double form. Those fall
                // back to parsing the stored text, and "nan" in any case gives NaN.
                if (value != Double.NEGATIVE_INFINITY) return value;
                String v = getString(column);
                if (v == null) return Double.NaN;
                if (TextUtils.equalsIgnoreCase(v, "nan")) return Double.NaN;
                try {
                    return TextUtils.parseDouble(v);
                } catch (NumberFormatException e) {
                    throw new NumberFormatException(getString(column) + " is not a number for " + column + " at row " + (this.currentRow + 1) + ' ' + this.virtualFileName);
                }
            }

            long v = getScaledValue(column, Long.MIN_VALUE);
            if (v == Long.MIN_VALUE) return Double.NaN;

            // Binary and parsed numeric values are divided by the column's scale factor to restore
            // the decimals.
            return (double) v / column.getScale();
        }
        int pos = column.getPos();
        int length = column.getLength();
        // Uncompressed text is trimmed and parsed with '.' as the decimal separator; blank text
        // gives NaN and unparsable text throws.
        int i = trimLeft(this.rowBuffer, pos, length);
        if (i == -1) return Double.NaN;
        int j = trimRight(this.rowBuffer, pos, length);

        try {
            return TextUtils.parseDouble(this.rowBuffer, i, j - i + 1, '.');
        } catch (NumberFormatException e) {
            throw new NumberFormatException(getString(column) + " is not a number for " + column + " at row " + (this.currentRow + 1) + ' ' + this.virtualFileName);
        }
    }

    /**
     * Returns the cell as epoch millis, or defaultValue when it is missing or cannot be parsed.
     */
    public long getTimeStamp(DBaseColumn column, long defaultValue) {
        if (column.getParent() != this) throw new IllegalArgumentException("column.getParent() != this");
        if (this.currentRow == -1) throw new IllegalStateException("No current row, first call next()");

        if (column.getType() == DBaseColumnType.TIME_STAMP) {
            assert this.version == DBaseVersion.VII;
            // Timestamp cells hold a 4-byte day number followed by 4 bytes of milliseconds into
            // the day; Integer.MIN_VALUE days marks a missing value.
            int days = BinaryUtils.getIntLE(this.rowBuffer, column.getPos());
            if (days == Integer.MIN_VALUE) return defaultValue; // TODO Test defaultValue
            long timeStamp = DateUtils.floorTime(DateUtils.toTime((double)days+.5),0, TimeUnit.DAY_MILLIS)+ BinaryUtils.getIntLE(this.rowBuffer, column.getPos() + 4);
            // Subtracts the reader's time zone offset at that instant, treating the stored value
            // as local time.
            return timeStamp - this.timeZone.getOffset(timeStamp);
        }

        long v;

        NumberType intType = column.getIntType();
        if (intType != null) {
             // Compressed date cells hold a day count that is multiplied into milliseconds and
             // then shifted by the time zone offset, like the timestamp path.
             v = BinaryUtils.getInt(this.rowBuffer, column.getPos(), column.getIntType(), ByteOrder.LITTLE_ENDIAN)* TimeUnit.DAY_MILLIS;
             return v - this.timeZone.getOffset(v);
        }

        int pos = column.getPos();
        int length = column.getLength();
        int i = trimLeft(this.rowBuffer, pos, length);
        if (i == -1) return defaultValue;
        int j = trimRight(this.rowBuffer, pos, length);

        try {
            // Text dates are parsed as yyyyMMdd in the reader's time zone; a ParseException yields
            // defaultValue.
            v= getDateFormat().parseToMillis(this.rowBuffer, i, j - i + 1);
        } catch (ParseException e) {
            return defaultValue;
        }
        return v;
    }

    /**
     * Returns the whole-number part of the cell: the scaled value is divided by the column's scale
     * factor and truncated toward zero.
     */
    public int getInteger(DBaseColumn column, int defaultValue) throws IOException {
        if (column.getParent() != this) throw new IllegalArgumentException("column.getParent() != this");
        if (this.currentRow == -1) throw new IllegalStateException("No current row, first call next()");

        if (column.getType() == DBaseColumnType.LOGICAL) {
            Boolean b = getBoolean(column);
            if (b == null) return defaultValue;
            return b ? 1 : 0;
        }

        long value = getScaledValue(column, defaultValue);
        // A stored value equal to defaultValue cannot be told apart from a missing one, and either
        // way defaultValue is returned.
        if (value == defaultValue) return defaultValue;
        // The int cast keeps only the low 32 bits of a larger quotient.
        return (int) (value / column.getScale());
    }

    public long getLong(DBaseColumn column, long defaultValue) throws IOException {
        if (column.getParent() != this) throw new IllegalArgumentException("column.getParent() != this");
        if (this.currentRow == -1) throw new IllegalStateException("No current row, first call next()");

        if (column.getType() == DBaseColumnType.LOGICAL) {
            Boolean b = getBoolean(column);
            if (b == null) return defaultValue;
            return b ? 1 : 0;
        }

        long value = getScaledValue(column, defaultValue);
        if (value == defaultValue) return defaultValue;
        return value / column.getScale();
    }

    /**
     * The identity comparison works because getBoolean(column) returns only the Boolean.TRUE or
     * Boolean.FALSE constants, or null.
     */
    public boolean getBoolean(DBaseColumn column, boolean defaultValue) throws IOException {
        if (column.getParent() != this) throw new IllegalArgumentException("column.getParent() != this");
        Boolean b = getBoolean(column);
        if (b == null) return defaultValue;
        return b == Boolean.TRUE;
    }

    /**
     * Decides from the first character of the text form: F or N is false and T or Y is true, in
     * either case. Anything else, or a blank cell, gives null.
     */
    public Boolean getBoolean(DBaseColumn column) throws IOException {
        if (column.getParent() != this) throw new IllegalArgumentException("column.getParent() != this");
        if (this.currentRow == -1) throw new IllegalStateException("No current row, first call next()");

        String value = getString(column);
        if (value == null) {
            return null;
        }

        switch (value.charAt(0)) {
            case 'F':
            case 'f':
            case 'N':
            case 'n':
                return Boolean.FALSE;
            case 'T':
            case 't':
            case 'Y':
            case 'y':
                return Boolean.TRUE;
            default:
                return null;
        }
    }

    /**
     * Copies the raw cell bytes of the loaded record, column.getLength() of them, without trimming
     * or decoding.
     */
    public void readBytes(DBaseColumn column, byte[] destination, int destiniationPos) {
        if (column.getParent() != this) throw new IllegalArgumentException("column.getParent() != this");
        ByteArrayUtils.arraycopy(this.rowBuffer, column.getPos(), destination, destiniationPos, column.getLength());
    }

    public int getCurrentRow() {
        return this.currentRow;
    }

    public void close() {
        this.in.close();
    }

    public boolean isCompressed() {
        return this.compressed;
    }

    /**
     * Returns the index of the first byte above space within the range, or -1 if there is none.
     */
    private static int trimLeft(byte[] buffer, int i, int length) {
        int end = i + length;
        while (i < end) {
            if ((char) buffer[i] > ' ') return i;
            i++;
        }
        return -1;
    }

    /**
     * Returns the index of the last byte above space within the range, or -1 if there is none.
     */
    private static int trimRight(byte[] buffer, int i, int length) {
        int j = i + length - 1;
        while (j >= i) {
            if ((char) buffer[j] > ' ') return j;
            j--;
        }
        return -1;
    }

    public String getVirtualFileName() {
        return this.virtualFileName;
    }

    public DBaseVersion getVersion() {
        return this.version;
    }

    boolean isNoDeletedRows() {
        return this.noDeletedRows;
    }

    public String toString() {
        if (this.virtualFileName == null) return "dbf";
        if (this.currentRow == -1) return this.virtualFileName;
        if (TextUtils.endsWithIgnoreCase(this.virtualFileName, "geojson"))
            return String.format("%s at %s shape", this.virtualFileName, TextUtils.toOrdinalString(this.currentRow+1));
        return String.format("%s at line %d", this.virtualFileName, this.currentRow + 2);
    }

    /**
     * Built once per reader and reused, both for parsing text dates and for formatting compressed
     * ones.
     */
    private FastDateFormat getDateFormat() {
        FastDateFormat dateFormat = this.dateFormat;
        if (dateFormat != null) return dateFormat;
        this.dateFormat = dateFormat = FastDateFormat.getInstance("yyyyMMdd", this.timeZone, Locale.US, null);
        return dateFormat;
    }

    private FastDateFormat getTimeStampFormat() {
        FastDateFormat timeStampFormat = this.timeStampFormat;
        if (timeStampFormat == null) this.timeStampFormat = timeStampFormat = FastDateFormat.getInstance("yyyyMMddHHmmss", this.timeZone, Locale.US, null);
        return timeStampFormat;
    }
}
