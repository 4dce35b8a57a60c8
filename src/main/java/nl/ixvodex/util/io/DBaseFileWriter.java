/*
 * Writes dBase tables to a buffered stream. When the stream's virtual file name has the extension
 * "dbz", it writes a gzip-compressed variant that forces version VII. Callers go through a fixed
 * order: setRows (and optionally setVersion and setUpdateTime), then add columns, then
 * writeHeader, then for each row call the setters followed by writeRow, and finally
 * writeEndOfFileMark and close. Each added column gets the next byte offset in one shared row
 * buffer. Setters format values into that buffer, as space-padded text or, for compressed columns,
 * little-endian binary integers and dictionary indexes. The buffer is never cleared between rows,
 * so a value that is not set again repeats from the previous row.
 */
package nl.ixvodex.util.io;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;

import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.BinaryUtils;
import nl.ixvodex.util.ByteArrayUtils;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.DateUtils;
import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.IOUtils;
import nl.ixvodex.util.MathUtils;
import nl.ixvodex.util.NumberType;
import nl.ixvodex.util.ObjectArrayUtils;
import nl.ixvodex.util.ObjectUtils;
import nl.ixvodex.util.StringArrayUtils;
import nl.ixvodex.util.SystemUtils;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.ThreadLocalCache;
import nl.ixvodex.util.TimeUnit;
import nl.ixvodex.util.UnmodifiableSet;

public final class DBaseFileWriter implements Closeable {
	/**
	 * Holds one date formatter per thread so writers created on the same thread can reuse it; the
	 * constructor stores a new instance whenever getInstance returns a different one.
	 */
	private static final ThreadLocalCache<FastDateFormat> DATE_FORMAT_THREAD_LOCAL_CACHE = new ThreadLocalCache<>();

	private final LittleEndianDataOutputStream out;
	private final String virtualFileName;
	private final Charset charset;
	private final TimeZone timeZone;
	/**
	 * Grows on demand in addColumn and is trimmed to columnCount by writeHeader before the
	 * descriptors are written.
	 */
	private DBaseColumn[] columns = new DBaseColumn[10];
	/**
	 * -1 means setRows has not been called; most add methods refuse to run in that state because
	 * widths and compressibility depend on the row count.
	 */
	private int rows = -1;
	/**
	 * Stays null until writeHeader sizes it to the record length; setters, writeRow and
	 * setUpdateTime use its null state to tell whether the header has been written.
	 */
	private byte[] rowBuffer = null;
	private int currentRow = 0;
	private final FastDateFormat dateFormat;
	private int columnCount = 0;
	/**
	 * Offset of the next column within a record; it starts at 1 because byte 0 is the record's
	 * deletion flag.
	 */
	private int headerPos = 1;
	private boolean compressed = false;
	/**
	 * Uses a fixed instant while unit tests run, so the header date bytes are reproducible.
	 */
	private long updateTime = SystemUtils.isUnitTestRunning() ? DateUtils.YEAR2000 : System.currentTimeMillis();
	/**
	 * Registers each name once with an exact, case-sensitive match, so that duplicate columns are
	 * rejected in addColumn.
	 */
	private final Set<String> columnNames = new HashSet<>();

	private DBaseVersion version = DBaseVersion.IV;

	public DBaseFileWriter(final File file, final Charset charset, final TimeZone timeZone) throws IOException {
		this(FileUtils.newBufferedOutputStream(file), charset, timeZone);
	}

	public DBaseFileWriter(final FastBufferedOutputStream stream, final Charset charset, final TimeZone timeZone)
			throws IOException {
		Arguments.require.notNull(stream).notNull(charset).notNull(timeZone);
		this.charset = charset;
		this.timeZone = timeZone;

		virtualFileName = stream.getVirtualFileName();
		// Compression depends only on the file extension; once it is on, setVersion accepts
		// nothing but VII.
		compressed = "dbz".equalsIgnoreCase(FileUtils.getFileExt(virtualFileName));
		if(compressed) {
			// Gzip sits below the little-endian writer, so the header, the records and the end
			// mark are all compressed.
			out = new LittleEndianDataOutputStream(FastBufferedOutputStream.create(new GZIPOutputStream(stream)));
			version = DBaseVersion.VII;
		} else
			out = new LittleEndianDataOutputStream(FastBufferedOutputStream.create(stream));

		final FastDateFormat format = DATE_FORMAT_THREAD_LOCAL_CACHE.get();
		dateFormat = FastDateFormat.getInstance("yyyyMMdd", timeZone, Locale.US, format);
		if(format != dateFormat)
			DATE_FORMAT_THREAD_LOCAL_CACHE.set(dateFormat, dateFormat.getMemorySize());//update memory size
	}

	public DBaseColumn addCharacterColumn(final String name, final int length) {
		// A character field holds at most 254 bytes; the length is checked even before the rows
		// check.
		Arguments.require.inRange(1, 254, length);
		if(rows == -1)
			throw new IllegalStateException("First call setRows()");

		return addColumn(new DBaseColumn(this, name, DBaseColumnType.CHARACTER, headerPos, length, 0, null, null, null, null, 0));
	}

	public DBaseColumn addCharacterColumn(final String name, final String... values) {
		if(rows == -1)
			throw new IllegalStateException("First call setRows()");

		if(values.length == 0)
			return addColumn(new DBaseColumn(this, name, DBaseColumnType.CHARACTER, headerPos, 1, 0, null, null, null, null, 0));

		// The width is the longest value, at least 1, so an array of only empty strings still
		// gives a 1-byte column.
		final int max = Math.max(1, StringArrayUtils.getMaxLength(values, 0, values.length));
		if(max > 254)
			throw new IllegalArgumentException("Max length of string > 254");

		// For compressed files, the distinct sorted values become a dictionary, and each cell
		// stores an unsigned index into it instead of the text.
		if(compressed) {
			final String[] sorted = Clasz.strings.copyOfArray(values);
			Arrays.sort(sorted);
			final String[] unique = ObjectArrayUtils.removeDuplicates(sorted);

			// Falls back to plain fixed-width text when a dictionary would not save space for this
			// row count.
			if(!isCompressible(unique))
				return addColumn(new DBaseColumn(this, name, DBaseColumnType.CHARACTER, headerPos, max, 0, null, null, null, null, 0));

			// The index type is the smallest unsigned type that covers 0..unique.length-1, and its
			// byte size becomes the column width.
			final NumberType bestSuitableIntType = NumberType.getBestSuitableIntType(NumberType.UNSIGNED_INTEGER_TYPES, 0L, unique.length - 1L);
			return addColumn(new DBaseColumn(this, name, DBaseColumnType.CHARACTER, headerPos, bestSuitableIntType.getSize(), 0, bestSuitableIntType, unique, null,
					null, 0, new UnmodifiableSet<String>(unique)));
		} else
			return addColumn(new DBaseColumn(this, name, DBaseColumnType.CHARACTER, headerPos, max, 0, null, null, null, null, 0));
	}

	private boolean isCompressible(final String... values) {
		assert rows != -1;
		if(values.length == 0)
			return false;

		final NumberType bestSuitableIntType = NumberType.getBestSuitableIntType(NumberType.INTEGER_LIST, 0L, values.length - 1L);
		final int maxLength = StringArrayUtils.getMaxLength(values, 0, values.length);

		// Compares dictionary bytes (the total text plus one length byte per entry) plus index
		// bytes for every row against plain text at maxLength per row. Example: 3 strings with 15
		// bytes in total, a maximum of 6, 100 rows and a 1-byte index give 15+3+100=118 < 600, so
		// the column is compressible.
		return StringArrayUtils.getTotalLength(values, 0, values.length) + values.length + bestSuitableIntType.getSize() * rows < maxLength * rows;

	}

	public DBaseColumn addNumericColumn(final String name, final int length, final int decimals) {
		// Decimals need room for a leading digit and the point: length 5 allows 3 decimals
		// ("0.123"), but 4 decimals need length 6.
		Arguments.require.inRange(1, 18, length).notNegative(decimals).isTrue(decimals == 0 || decimals + 2 <= length);
		if(rows == -1)
			throw new IllegalStateException("First call setRows()");

		// Compressed numeric columns need a value range to pick a binary type, so callers must use
		// the range or array overloads.
		if(compressed)
			throw new IllegalStateException("addNumericColumn(name, length, decimals) not supported for compressed");

		return addColumn(new DBaseColumn(this, name, DBaseColumnType.NUMERIC, headerPos, length, decimals, null, null, null, null, 0));
	}

	public DBaseColumn addColumnBasedOn(final DBaseColumn column) {
		// A dictionary or binary column can only be copied into a compressed writer; the copy gets
		// this writer's next offset.
		Arguments.require.notNull(column).isTrue(column.getIntType() == null || compressed);
		return addColumn(new DBaseColumn(this, headerPos, column));
	}

	public DBaseColumn[] addColumnsBasedOn(final DBaseColumn[] columns) {
		final DBaseColumn[] ret = new DBaseColumn[columns.length];
		for(int i = 0; i < ret.length; i++)
			ret[i] = addColumnBasedOn(columns[i]);
		return ret;
	}

	DBaseColumn addColumn(final DBaseColumn column) {
		// Every column creation funnels through here, so name length, duplicate name, column count
		// and version limits are enforced in one place.
		final int maxColumnNameLength = getMaxColumnNameLength();
		if(column.getName().length() > maxColumnNameLength)
			throw new IllegalArgumentException("Column name " + column.getName() + " exceeds " + maxColumnNameLength + " characters");
		if(!columnNames.add(column.getName()))
			throw new IllegalStateException("Column " + column.getName() + " already added");
		final int maxNumberOfColumns = getMaxNumberOfColumns();
		if(columnCount == maxNumberOfColumns)
			throw new IllegalStateException(String.format("Maximum number of %d columns reached for dbase file", Integer.valueOf(maxNumberOfColumns)));

		columns = DBaseColumn.clasz.ensureCapacity(columns, columnCount + 1);
		// A column type whose minimum dBase version is above this writer's version is rejected, so
		// setVersion must come before adding such columns.
		if(column.getType().getVersion().getVersion() > version.getVersion())
			throw new IllegalStateException(column.getType() + " column type not supported by dbase " + version);
		columns[columnCount] = column;
		columnCount++;

		// Offsets stay consecutive: columns of lengths 10 and 5 land at 1 and 11, and the next one
		// starts at 16.
		assert column.getPos() == headerPos;
		headerPos += column.getLength();

		return column;
	}

	/**
	 * Max length of column name.
	 *
	 * @return max length of column name
	 */
	public int getMaxColumnNameLength() {
		if(compressed)
			return 255;
		else if(version == DBaseVersion.VII)
			return 32;
		else
			return 10;
	}

	/**
	 * Maximum number of columns supported by this file format.
	 *
	 * @return maximum number of supported dbase file columns
	 */
	public int getMaxNumberOfColumns() {
		if(compressed)
			return Integer.MAX_VALUE;
		else if(version == DBaseVersion.VII)
			return 1024;
		else
			return 255;
	}

	public DBaseColumn addNumericColumn(final String name, final double[] values, final int decimals) {
		Arguments.require.inRange(0, 16, decimals);
		if(rows == -1)
			throw new IllegalStateException("First call setRows()");

		double min = Double.POSITIVE_INFINITY;
		double max = Double.NEGATIVE_INFINITY;
		// NaN values fail both comparisons and are skipped, so only real numbers set the range.
		for(final double rv : values) {
			if(rv < min)
				min = rv;
			if(rv > max)
				max = rv;
		}
		// An empty or all-NaN array leaves the infinities in place; they become NaN, which the
		// range overload turns into a 0..0 column.
		if(min == Double.POSITIVE_INFINITY)
			min = Double.NaN;
		if(max == Double.NEGATIVE_INFINITY)
			max = Double.NaN;

		return addNumericColumn(name, min, max, decimals);
	}

	public DBaseColumn addNumericColumn(final String name, final long[] values, final long missing, final int decimals) {
		Arguments.require.inRange(0, 16, decimals);
		if(rows == -1)
			throw new IllegalStateException("First call setRows()");

		long min = Long.MAX_VALUE;
		long max = Long.MIN_VALUE;
		for(int i = 0; i < values.length; i++)
			if(values[i] != missing) {
				if(values[i] < min)
					min = values[i];
				if(values[i] > max)
					max = values[i];
			}
		if(min == Long.MAX_VALUE) {
			min = 0L;
			max = 0L;
		}

		// Resolves to the long overload with no scaling, so these values are treated as already
		// multiplied by 10^decimals, as setScaledValue expects.
		return addNumericColumn(name, min, max, decimals);
	}

	public DBaseColumn addNumericColumn(final String name, final double min, final double max, final int decimals) {
		Arguments.require.min(min, max).notInfinity(min).notInfinity(max).inRange(0, 16, decimals);

		if(rows == -1)
			throw new IllegalStateException("First call setRows()");

		// Widens the range to whole numbers and scales it. Example: min -3.2, max 7.45 and 2
		// decimals give -4*100=-400 and 8*100=800.
		final long exp10Long = MathUtils.exp10Long(decimals);
		return Double.isNaN(min) ? addNumericColumn(name, 0L, 0L, decimals)
				: addNumericColumn(name, MathUtils.floorToLong(min) * exp10Long, MathUtils.ceil(max) * exp10Long, decimals);
	}

	public DBaseColumn addNumericColumn(final String name, final long min, final long max, final int decimals) {
		Arguments.require.inRange(0, 16, decimals);

		if(rows == -1)
			throw new IllegalStateException("First call setRows()");

		if(compressed) {
			// Picks the smallest signed integer type that covers the scaled min..max; that type's
			// byte size becomes the column width.
			final NumberType bestSuitableIntType = NumberType.getBestSuitableIntType(NumberType.SIGNED_INTEGER_TYPES, min, max, false);
			assert bestSuitableIntType != null;
			return addColumn(
					new DBaseColumn(this, name, DBaseColumnType.NUMERIC, headerPos, bestSuitableIntType.getSize(), decimals, bestSuitableIntType, null, null, null,
							0));
		} else {
			// At least decimals+1 digits keep room for a leading zero before the point. Example:
			// -400..800 with 2 decimals gives 3 digits, plus 1 for the minus sign and 1 for the
			// point, so 5 bytes, enough for "-4.00".
			int minDigits = Math.max(TextUtils.getNumberOfDigits(min), decimals + 1);
			if(min < 0L)
				minDigits++;
			int maxDigits = Math.max(TextUtils.getNumberOfDigits(max), decimals + 1);
			if(max < 0L)
				maxDigits++;
			int digits = Math.max(minDigits, maxDigits);
			if(decimals > 0)
				digits++;
			return addColumn(new DBaseColumn(this, name, DBaseColumnType.NUMERIC, headerPos, digits, decimals, null, null, null, null, 0));
		}
	}

	public DBaseColumn addDoubleColumn(final String name) {
		if(rows == -1)
			throw new IllegalStateException("First call setRows()");

		// Stored as an 8-byte little-endian binary double by setDouble.
		return addColumn(new DBaseColumn(this, name, DBaseColumnType.DOUBLE, headerPos, 8, 0, null, null, null, null, 0));
	}

	public DBaseColumn addIntegerColumn(final String name, final int[] values, final int missing) {
		if(rows == -1)
			throw new IllegalStateException("First call setRows()");

		int min = Integer.MAX_VALUE;
		int max = Integer.MIN_VALUE;
		// Values equal to missing are ignored; if all are missing, the range collapses to 0..0.
		for(final int value : values)
			if(value != missing) {
				if(value < min)
					min = value;
				if(value > max)
					max = value;
			}
		if(min == Integer.MAX_VALUE)
			min = 0;
		if(max == Integer.MIN_VALUE)
			max = 0;
		return addIntegerColumn(name, min, max);
	}

	public DBaseColumn addIntegerColumn(final String name, final int min, final int max) {
		if(rows == -1)
			throw new IllegalStateException("First call setRows()");

		if(compressed) {
			// Compressed integer columns are NUMERIC with zero decimals and the smallest signed
			// binary type for min..max.
			final NumberType bestSuitableIntType = NumberType.getBestSuitableIntType(NumberType.SIGNED_INTEGER_TYPES, min, max, false);
			return addColumn(
					new DBaseColumn(this, name, DBaseColumnType.NUMERIC, headerPos, bestSuitableIntType.getSize(), 0, bestSuitableIntType, null, null, null, 0));
		} else {
			// The width comes from the larger magnitude plus a sign byte when min is negative.
			// Example: -5..120 gives 3 digits plus 1, so 4 bytes.
			int numberOfDigits = TextUtils.getNumberOfDigits(Math.max(Math.abs(min), Math.abs(max)));
			if(min < 0)
				numberOfDigits++;
			return addColumn(new DBaseColumn(this, name, DBaseColumnType.NUMERIC, headerPos, numberOfDigits, 0, null, null, null, null, 0));
		}
	}

	public DBaseColumn addLogicalColumn(final String name) {
		return addColumn(new DBaseColumn(this, name, DBaseColumnType.LOGICAL, headerPos, 1, 0, null, null, null, null, 0));
	}

	public DBaseColumn addDateColumn(final String name) {
		// Compressed dates take 3 bytes holding the local day number written by setTimeStamp; text
		// dates take the pattern's width, 8 bytes for "yyyyMMdd".
		if(compressed)
			return addColumn(new DBaseColumn(this, name, DBaseColumnType.DATE, headerPos, 3, 0, NumberType.INT24, null, null, null, 0));
		else
			return addColumn(new DBaseColumn(this, name, DBaseColumnType.DATE, headerPos, dateFormat.toPattern().length(), 0, null, null, null, null, 0));
	}

	public DBaseColumn addTimeStampColumn(final String name) {
		// 8 bytes: a 4-byte day number followed by a 4-byte millisecond count within the day.
		return addColumn(new DBaseColumn(this, name, DBaseColumnType.TIME_STAMP, headerPos, 8, 0, null, null, null, null, 0));
	}

	public void writeHeader() throws IOException {
		final String fileExt = virtualFileName == null ? null : FileUtils.getFileExt(virtualFileName);
		if(version == DBaseVersion.VII && !compressed && "dbz".equalsIgnoreCase(fileExt))
			throw new IllegalStateException("version == DBaseVersion.VII && !compressed && \"dbz\".equalsIgnoreCase(fileExt)");

		// Trims the spare capacity so the header's column count and total length match the columns
		// actually added.
		columns = DBaseColumn.clasz.resizeArray(columns, columnCount);

		// The first byte tells the version: 0x04 for VII and 0x03 otherwise.
		out.writeByte(version == DBaseVersion.VII ? 0x04 : 0x03);
		writeTime();
		// The row count written here is the one writeRow and writeEndOfFileMark later enforce, so
		// setRows must come first.
		out.writeInt(rows);

		final int maximumNameLength;
		// Compressed headers record the longest column name, so name fields are only as wide as
		// needed.
		if(compressed) {
			maximumNameLength = DBaseColumn.getMaximumNameLength(columns);
			out.writeByte(maximumNameLength);
		} else if(version == DBaseVersion.VII)
			maximumNameLength = 31;
		else
			maximumNameLength = 10;

		// Each descriptor is (name field of max+1 bytes) + 21 fixed bytes = max+22. The 33 covers
		// the 32-byte prefix plus the 0x0D terminator, and compressed files add the name-length
		// byte. Example: dBase IV with 3 columns gives 33 + 32*3 = 129.
		final int headerLength = (compressed ? 34 : 33) + (22 + maximumNameLength) * columns.length;
		out.writeShort(headerLength);
		// One byte for the deletion flag plus every column's width.
		final int recordLength = 1 + DBaseColumn.getTotalLength(columns);
		out.writeShort(recordLength);

		out.write(new byte[20]);
		writeColumns(maximumNameLength);
		// A space in byte 0 marks the record as not deleted; all other bytes start as zero until a
		// setter fills them.
		rowBuffer = new byte[recordLength];
		rowBuffer[0] = ' ';
	}

	public int getRows() {
		return rows;
	}

	public int getCurrentRow() {
		return currentRow;
	}

	public void writeRow() throws IOException {
		if(rowBuffer == null)
			throw new IllegalStateException("First call writeHeader()");
		// Allows exactly the number of rows given to setRows; the buffer is sent as it stands and
		// is not reset afterward.
		if(currentRow == rows)
			throw new IllegalStateException("All rows already written " + rows);

		out.write(rowBuffer);
		currentRow++;
	}

	private void writeTime() throws IOException {
		final Calendar calendar = new GregorianCalendar(timeZone, Locale.US);
		calendar.setTimeInMillis(updateTime);
		//write years since 1900, or since 2000 for years after 2000
		int year = calendar.get(Calendar.YEAR);
		if(year <= 2000)
			year -= 1900;
		else
			year -= 2000;
		out.writeByte(year);
		// Calendar months count from 0, and the header stores months from 1.
		out.writeByte(calendar.get(Calendar.MONTH) + 1);
		out.writeByte(calendar.get(Calendar.DATE));
	}

	private void writeColumns(final int maxNameLength) throws IOException {
		for(int i = 0; i < columnCount; i++) {
			final DBaseColumn column = columns[i];
			// The name field is maxNameLength+1 bytes with zero padding, so a 10-character name in
			// dBase IV takes an 11-byte field.
			writeString(column.getName(), maxNameLength + 1);
			out.writeByte(column.getType().getCharId());
			out.writeInt(0);
			out.writeByte(column.getLength());
			out.writeByte(column.getDecimals());
			out.write(new byte[14]);
			// Compressed descriptors carry extra data: character columns get their dictionary,
			// numeric columns get a flag that is 1 for text form and 0 for binary, and other types
			// get a zero int.
			if(compressed) {
				if(column.getType() == DBaseColumnType.CHARACTER)
					writeDictionary(column);
				else if(column.getType() == DBaseColumnType.NUMERIC)
					out.writeInt(column.getIntType() == null ? 1 : 0);
				else
					out.writeInt(0);
			}
		}
		// 0x0D ends the list of field descriptors.
		out.writeByte(0x0D);
	}

	private void writeString(final String string, final int length) throws IOException {
		final byte[] bytes = IOUtils.toBytes(string, charset);
		// This counts encoded bytes, so in a multi-byte charset a name within the character limit
		// can still be rejected here.
		if(bytes.length > length)
			throw new IllegalArgumentException("bytes.length > length");
		out.write(bytes);
		if(length == bytes.length)
			return;
		final byte[] pad = new byte[length - bytes.length];
		Arrays.fill(pad, (byte) 0);
		out.write(pad);
	}

	private void writeDictionary(final DBaseColumn column) throws IOException {
		out.writeInt(column.getDictionarySize());
		for(int i = 0, dictionarySize = column.getDictionarySize(); i < dictionarySize; i++) {
			final byte[] bytes = IOUtils.toBytes(column.getDictionaryString(i), charset);
			writeDictionaryStringLength(bytes.length);
			out.write(bytes);
		}
	}

	private void writeDictionaryStringLength(final int length) throws IOException {
		// Lengths under 255 take one byte; longer ones write the marker 255 followed by a 4-byte
		// length, so a 300-byte entry costs 5 bytes of prefix.
		if(length < 255) {
			out.writeByte(length);
		} else {
			out.writeByte(255);
			out.writeInt(length);
		}
	}

	public void setString(final DBaseColumn column, final String string) {
		if(column.getParent() != this)
			throw new IllegalArgumentException("column.getParent() != this");
		if(rowBuffer == null)
			throw new IllegalStateException("First call writeHeader()");

		// Surrounding whitespace is dropped, and blank input is treated like null, which means
		// missing.
		final String trimmedString = TextUtils.trimToNull(string);
		final NumberType intType = column.getIntType();
		// A dictionary column stores the index of the value, or the type's default missing value
		// for null; a value not in the dictionary throws.
		if(intType != null) {
			final int i;
			if(trimmedString == null)
				i = (int) intType.getDefaultMissingValue();
			else {
				i = column.getDictionaryIndex(trimmedString);
				if(i == -1)
					throw new IllegalArgumentException('"' + trimmedString + "\" not in column dictionary for " + column);
			}

			BinaryUtils.putInt(rowBuffer, column.getPos(), intType, ByteOrder.LITTLE_ENDIAN, i);
			return;
		}

		// Text form copies at most the column width in bytes, silently cutting longer values, and
		// pads the rest with spaces, so null gives an all-space field.
		final int copied = trimmedString == null ? 0 : Math.min(IOUtils.toBytes(trimmedString, charset).length, column.getLength());
		if(trimmedString != null)
			ByteArrayUtils.arraycopy(IOUtils.toBytes(trimmedString, charset), 0, rowBuffer, column.getPos(), copied);

		for(int i = column.getPos() + copied, end = column.getPos() + column.getLength(); i < end; i++)
			rowBuffer[i] = ' ';
	}

	public void setFloat(final DBaseColumn column, final float value) throws IOException {
		setDouble(column, (double) value);
	}

	public void setDouble(final DBaseColumn column, final double value) {
		if(column.getParent() != this)
			throw new IllegalArgumentException("column.getParent() != this");
		if(rowBuffer == null)
			throw new IllegalStateException("First call writeHeader()");

		// DOUBLE columns store the raw IEEE value, including NaN, without scaling.
		if(column.getType() == DBaseColumnType.DOUBLE) {
			BinaryUtils.putDoubleLE(rowBuffer, column.getPos(), value);
			return;
		}

		// Other columns are scaled and rounded: 3.14159 with a scale of 100 becomes 314. NaN maps
		// to Long.MIN_VALUE, which is also passed as the missing marker, so the field becomes
		// empty.
		setScaledValue(column, Double.isNaN(value) ? Long.MIN_VALUE : MathUtils.roundToLong(value * column.getScale()), Long.MIN_VALUE);
	}

	public void setScaledValue(final DBaseColumn column, final long value, final long missingValue) {
		if(column.getParent() != this)
			throw new IllegalArgumentException("column.getParent() != this");
		if(rowBuffer == null)
			throw new IllegalStateException("First call writeHeader()");
		if(column.getType() != DBaseColumnType.NUMERIC)
			throw new IllegalArgumentException("column.getType() != DBaseColumnType.NUMERIC");

		// Binary columns store the value itself, or the type's default missing value when it
		// equals missingValue.
		if(column.getIntType() != null) {
			if(value == missingValue)
				BinaryUtils.putLong(rowBuffer, column.getPos(), column.getIntType(), ByteOrder.LITTLE_ENDIAN,
						column.getIntType().getDefaultMissingValue());
			else
				BinaryUtils.putLong(rowBuffer, column.getPos(), column.getIntType(), ByteOrder.LITTLE_ENDIAN, value);
			return;
		}

		// In text form, a missing value is an all-space field.
		if(value == missingValue) {
			Arrays.fill(rowBuffer, column.getPos(), column.getPos() + column.getLength(), (byte) ' ');
			return;
		}

		final String string = Long.toString(value);
		// Whole numbers are right-aligned with leading spaces: 42 in a 5-byte column becomes "
		// 42".
		if(column.getDecimals() == 0) {
			if(string.length() > column.getLength())
				throw new IllegalArgumentException(
						"Max column length " + column.getLength() +
								" is too small to store " + string);
			final int index = column.getPos() + column.getLength() - string.length();
			TextUtils.copyLatinBytes(string, 0, string.length(), rowBuffer, index);
			if(column.getPos() != index)
				Arrays.fill(rowBuffer, column.getPos(), index, (byte) ' ');
			return;
		}

		// The point sits just before the decimals at the right end. For pos 1, length 6 and 2
		// decimals it lands at byte 4.
		final int decimalCharPos = column.getPos() + column.getLength() - column.getDecimals() - 1;
		final int length = value < 0 ? string.length() - 1 : string.length();
		// Handles values whose digits fit within the fraction, adding a "0" before the point and
		// zeros after it. Example: 5 with 2 decimals in 6 bytes gives "  0.05", and -5 gives "
		// -0.05".
		if(length <= column.getDecimals()) {
			if(decimalCharPos > column.getPos() + 1)
				Arrays.fill(rowBuffer, column.getPos(), decimalCharPos - 1, (byte) ' ');
			if(value < 0) {
				if(decimalCharPos - 2 < column.getPos()) {
					final DecimalFormat decimalFormat = new DecimalFormat();
					decimalFormat.setMinimumFractionDigits(column.getDecimals());
					throw new IllegalArgumentException(
							"Max column length " + column.getLength() +
									" is too small to store " + decimalFormat.format((double) value / column.getScale()));
				}
				rowBuffer[decimalCharPos - 2] = '-';
			}
			rowBuffer[decimalCharPos - 1] = '0';
			rowBuffer[decimalCharPos] = '.';
			final int zeroCount = column.getDecimals() - length;
			if(zeroCount > 0)
				Arrays.fill(rowBuffer, decimalCharPos + 1, decimalCharPos + zeroCount + 1, (byte) '0');
			TextUtils.copyLatinBytes(string, value < 0 ? 1 : 0, string.length(), rowBuffer, decimalCharPos + zeroCount + 1);
		} else {
			// Otherwise the last `decimals` digits go after the point and the rest right-align
			// before it. Example: 12345 with 2 decimals in 6 bytes gives "123.45", and -1234 gives
			// "-12.34".
			if(string.length() + 1 > column.getLength()) {
				final DecimalFormat decimalFormat = new DecimalFormat();
				decimalFormat.setMinimumFractionDigits(column.getDecimals());
				decimalFormat.setDecimalFormatSymbols(new DecimalFormatSymbols(Locale.US));
				decimalFormat.setGroupingSize(100);
				throw new IllegalArgumentException(
						"Max column length " + column.getLength() +
								" is too small to store " + decimalFormat.format((double) value / column.getScale()));
			}
			TextUtils.copyLatinBytes(string, string.length() - column.getDecimals(), string.length(), rowBuffer, decimalCharPos + 1);
			rowBuffer[decimalCharPos] = '.';
			final int index = column.getPos() + column.getLength() - string.length() - 1;
			TextUtils.copyLatinBytes(string, 0, string.length() - column.getDecimals(), rowBuffer, index);
			if(column.getPos() != index)
				Arrays.fill(rowBuffer, column.getPos(), index, (byte) ' ');
		}
	}

	public void setInteger(final DBaseColumn column, final int value, final int missingValue) throws IOException {
		if(column.getParent() != this)
			throw new IllegalArgumentException("column.getParent() != this");
		if(rowBuffer == null)
			throw new IllegalStateException("First call writeHeader()");
		if(column.getType() != DBaseColumnType.NUMERIC && column.getType() != DBaseColumnType.DOUBLE)
			throw new IllegalArgumentException("column.getType() != DBaseColumnType.NUMERIC && column.getType() != DBaseColumnType.DOUBLE");

		// Columns with decimals and DOUBLE columns go through setDouble, with a missing value
		// turned into NaN: that blanks a numeric field but is stored as a binary NaN in a DOUBLE
		// column.
		if(column.getDecimals() > 0 || column.getType() == DBaseColumnType.DOUBLE) {
			setDouble(column, value == missingValue ? Double.NaN : (double) value);
			return;
		}

		if(column.getIntType() != null) {
			if(value == missingValue)
				//noinspection NumericCastThatLosesPrecision
				BinaryUtils.putInt(rowBuffer, column.getPos(), column.getIntType(), ByteOrder.LITTLE_ENDIAN,
						(int) column.getIntType().getDefaultMissingValue());
			else
				BinaryUtils.putInt(rowBuffer, column.getPos(), column.getIntType(), ByteOrder.LITTLE_ENDIAN, value);
			return;
		}

		if(value == missingValue) {
			Arrays.fill(rowBuffer, column.getPos(), column.getPos() + column.getLength(), (byte) ' ');
			return;
		}

		// The number is right-aligned with leading spaces, the same as the zero-decimal branch of
		// setScaledValue.
		final String string = Integer.toString(value);
		final int index = column.getPos() + column.getLength() - string.length();
		TextUtils.copyLatinBytes(string, 0, string.length(), rowBuffer, index);
		if(column.getPos() != index)
			Arrays.fill(rowBuffer, column.getPos(), index, (byte) ' ');
	}

	public void setBoolean(final DBaseColumn column, final boolean value) {
		if(column.getParent() != this)
			throw new IllegalArgumentException("column.getParent() != this");
		if(column.getType() != DBaseColumnType.LOGICAL)
			throw new IllegalArgumentException("column.getType() != DBaseColumnType.LOGICAL");
		if(rowBuffer == null)
			throw new IllegalStateException("First call writeHeader()");

		assert column.getIntType() == null;
		// Logical fields are one byte, 'T' or 'F'.
		rowBuffer[column.getPos()] = value ? (byte) 'T' : (byte) 'F';
	}

	public void setBoolean(final DBaseColumn column, final Boolean value) {
		if(column.getParent() != this)
			throw new IllegalArgumentException("column.getParent() != this");
		if(column.getType() != DBaseColumnType.LOGICAL)
			throw new IllegalArgumentException("column.getType() != DBaseColumnType.LOGICAL");
		if(rowBuffer == null)
			throw new IllegalStateException("First call writeHeader()");

		assert column.getIntType() == null;
		// A null Boolean is written as '?', meaning not known.
		if(value == null)
			rowBuffer[column.getPos()] = '?';
		else if(ObjectUtils.boxedBooleanEquals(value, Boolean.TRUE))
			rowBuffer[column.getPos()] = 'T';
		else
			rowBuffer[column.getPos()] = 'F';
	}

	public void setTimeStamp(final DBaseColumn column, final long unixTime, final long missingValue) {
		if(column.getParent() != this)
			throw new IllegalArgumentException("column.getParent() != this");
		if(rowBuffer == null)
			throw new IllegalStateException("First call writeHeader()");

		if(column.getType() == DBaseColumnType.TIME_STAMP) {
			// A missing time stamp is encoded as day Integer.MIN_VALUE with 0 milliseconds.
			if(unixTime == missingValue) {
				BinaryUtils.putIntLE(rowBuffer, column.getPos(), Integer.MIN_VALUE);
				BinaryUtils.putIntLE(rowBuffer, column.getPos() + 4, 0);
			} else {
				// Only the raw zone offset is added, so daylight saving does not shift the stored
				// time.
				final long localTime = unixTime + timeZone.getRawOffset();
				// The day part is the Julian day number of the local midnight, and the second int
				// is milliseconds into that local day.
				final int day = MathUtils.floor(DateUtils.toJulian(DateUtils.floorTime(localTime, 0L, TimeUnit.DAY_MILLIS)));
				BinaryUtils.putIntLE(rowBuffer, column.getPos(), day);
				BinaryUtils.putIntLE(rowBuffer, column.getPos() + 4, (int) (localTime % TimeUnit.DAY_MILLIS));
			}
			return;
		}

		if(column.getIntType() != null) {
			final int value;
			if(unixTime == missingValue)
				value = (int) column.getIntType().getDefaultMissingValue();
			else
				value = (int) ((unixTime + timeZone.getOffset(unixTime)) / TimeUnit.DAY_MILLIS);
			BinaryUtils.putInt(rowBuffer, column.getPos(), column.getIntType(), ByteOrder.LITTLE_ENDIAN, value);
			return;
		}

		// Text dates are formatted as yyyyMMdd in the writer's time zone and go through setString,
		// so a missing date becomes spaces.
		if(unixTime == missingValue)
			setString(column, null);
		else {
			final String value = dateFormat.format(unixTime);
			setString(column, value);
		}
	}

	public void setBytes(final DBaseColumn column, final byte[] buffer, final int filledBytes) {
		if(column.getParent() != this)
			throw new IllegalArgumentException("column.getParent() != this");

		ByteArrayUtils.arraycopy(buffer, filledBytes, rowBuffer, column.getPos(), column.getLength());
	}

	@Override
	public void close() throws IOException {
		out.close();
	}

	public void setVersion(final DBaseVersion version) {
		// Compressed output works only with VII. Set the version before adding columns, since name
		// limits, column counts and allowed types depend on it.
		if(compressed && version != DBaseVersion.VII)
			throw new IllegalStateException("this.compressed && version != DBaseVersion.IV");
		this.version = version;
	}

	public void setRows(final int rows) {
		// Stored without checks; it must come before any method that rejects rows == -1.
		this.rows = rows;
	}

	public void writeEndOfFileMark() throws IOException {
		if(rowBuffer == null)
			throw new IllegalStateException("First call writeHeader()");
		if(currentRow < rows)
			throw new IllegalStateException(
					"Not all rows written, number of rows specified with setRows() should equal the number of times writeRow is called");

		// 0x1A marks the end of the data; it is accepted only after every declared row has been
		// written.
		out.write(0x1A);
	}

	public void setUpdateTime(final long millis) {
		// The time is read only by writeHeader, so a change after the header would have no effect
		// and is refused.
		if(rowBuffer != null)
			throw new IllegalStateException("Call before writeHeader()");

		updateTime = millis;
	}

	public Charset getCharset() {
		return charset;
	}

	@Override public String toString() {
		// Returns the stream's virtual file name, which can be null.
		return virtualFileName;
	}
}
