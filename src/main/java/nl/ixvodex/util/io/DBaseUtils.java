/*
 * Copies, converts, compresses and compares dBase tables, and reads CSV text into dBase tables.
 * Most conversions work in passes. An analysis pass collects, for each column, its distinct texts,
 * its widest value, its decimal count and its scaled min/max. createColumn turns those figures
 * into a target column layout, and a second pass then streams every row through a
 * DBaseFileReader/DBaseFileWriter pair. A "dbz" output name selects the compact layout:
 * dictionary-indexed text columns and integer-typed numeric columns. parseValue turns number text
 * into longs scaled to a fixed decimal count, and tryReadTextAsDecimal, decimalToDouble and
 * decimalToString use a separate long encoding that keeps the decimal count in the last two
 * digits.
 */
package nl.ixvodex.util.io;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.ByteArrayUtils;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.IOUtils;
import nl.ixvodex.util.IntArrayUtils;
import nl.ixvodex.util.MathUtils;
import nl.ixvodex.util.NumberType;
import nl.ixvodex.util.ObjectUtils;
import nl.ixvodex.util.StringArrayUtils;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.Transaction;
import nl.ixvodex.util.UniqueList;
import nl.ixvodex.util.UnmodifiableSet;
import nl.ixvodex.util.function.Consumer;
import nl.ixvodex.util.output.IntegerOutput;
import nl.ixvodex.util.output.Output;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Stateless holder of static helpers; nothing here is shared between calls except the logger.
 */
public final class DBaseUtils {
	/**
	 * Used only by compress, to record why the compact encoding was abandoned.
	 */
	private static final Logger log = LogManager.getLogger();

	private DBaseUtils() {}

	/**
	 * Reads the source twice: once to size and rename the target columns, then again to copy the
	 * rows. rows picks ascending source row indexes, and null means all rows. columns maps old
	 * names to new names, and null keeps every column under its own name. An output name ending in
	 * "dbz" selects the compact layout.
	 */
	public static void copy(final File from, final File to, final int[] rows, final Map<String, String> columns) throws IOException {
		final DBaseColumn[] fromCols;
		try (AsynchronousInputStream ffrom = FileUtils.newBufferedInputStream(from)) {
			// This first stream is closed before the copy opens a fresh one, because the analysis
			// has consumed the input up to its end.
			fromCols = createColumns(ffrom, "dbz".equalsIgnoreCase(FileUtils.getFileExt(to)), rows, columns);
		}
		try (Transaction transaction = new Transaction();
			MonitorInputStream mfrom = FileUtils.newInputStream(from);
			AsynchronousInputStream ffrom = new AsynchronousInputStream(mfrom);
			AsynchronousOutputStream fto = FileUtils.newBufferedOutputStream(to, mfrom.size(), transaction)) {
			copy(ffrom, fto, fromCols, rows);
			// The commit happens only after the full copy, end mark included, has succeeded; if
			// anything throws, the transaction closes uncommitted.
			transaction.commit();
		}

	}

	/**
	 * toCols is indexed by source column, and a null entry drops that column. The array is
	 * compacted in place, so the caller's array ends up with its kept columns moved to the front.
	 * The writer is closed here, but the input stream is left for the caller to close.
	 */
	public static void copy(final FastBufferedInputStream in, final FastBufferedOutputStream out, final DBaseColumn[] toCols, final int[] rows) throws IOException {
		Arguments.require.notNull(in).notNull(out).notNull(toCols).ascending(rows);
		final DBaseFileReader reader = new DBaseFileReader(in, StandardCharsets.ISO_8859_1, TimeZoneUtils.GMT);
		final DBaseFileWriter writer = new DBaseFileWriter(out, StandardCharsets.ISO_8859_1, TimeZoneUtils.GMT);
		// The source update time is kept only for a full copy; a row subset gets the writer's own
		// update time.
		if (rows == null) writer.setUpdateTime(reader.getUpdateTime());
		final DBaseColumn[] fromCols = new DBaseColumn[toCols.length];
		int validColCount = 0;
		// Pairs each kept source column with its target at the same compacted index. For example,
		// toCols {a, null, c} gives fromCols {src0, src2} and toCols {a, c, ...}.
		for (int i = 0; i < fromCols.length; i++) {
			if (toCols[i] != null) {
				fromCols[validColCount] = reader.getColumn(i);
				toCols[validColCount] = toCols[i];
				validColCount++;
			}
		}

		// Trims both arrays to the number of kept columns, so copyRows never sees null entries.
		final DBaseColumn[] fromColsShort = DBaseColumn.clasz.resizeArray(fromCols, validColCount);
		final DBaseColumn[] toColsShort = DBaseColumn.clasz.resizeArray(toCols, validColCount);

		try {
			final int rowCount = rows == null ? reader.getRows() : rows.length;
			// Targets named "dbz" are written in version VII; any other name keeps the source
			// file's version.
			writer.setVersion("dbz".equalsIgnoreCase(FileUtils.getFileExt(out.getVirtualFileName())) ? DBaseVersion.VII : reader.getVersion());
			// The row count has to be known before the header is written, so a subset uses
			// rows.length.
			writer.setRows(rowCount);
			final DBaseColumn[] newCols = writer.addColumnsBasedOn(toColsShort); // need to be called before writeHeader();
			writer.writeHeader();
			copyRows(reader, fromColsShort, writer, newCols, rows);
			writer.writeEndOfFileMark();
		} finally {
			writer.close();
		}
	}

	/**
	 * Copies either every row or only the listed ones, converting each field through copyRow. The
	 * same scratch buffer serves every binary field copy.
	 */
	private static void copyRows(final DBaseFileReader reader, final DBaseColumn[] fromCols, final DBaseFileWriter writer, final DBaseColumn[] toCols, final int[] rows)
		throws IOException {
		assert rows == null || IntArrayUtils.isAscending(rows);
		// The buffer is sized to the widest target column, which is enough for any field copied
		// byte for byte.
		final byte[] reusable = new byte[DBaseColumn.getMaximumLength(toCols)];
		if (rows == null) {
			while (reader.next()) {
				copyRow(reader, fromCols, writer, toCols, reusable);
				writer.writeRow();
			}
		} else {
			int lastRow = -1;
			for (final int row : rows) {
				// Skips the gap since the last copied row. For rows {2, 5}: 2 rows are skipped
				// before row 2, and 2 more (rows 3 and 4) before row 5.
				if (lastRow + 1 != row) reader.skip(row - lastRow - 1);
				final boolean nextRecord = reader.next();
				lastRow = row;
				// A requested row past the end of the table fails the whole copy instead of
				// producing a short file.
				if (!nextRecord) throw new EOFException(reader.toString());
				copyRow(reader, fromCols, writer, toCols, reusable);
				writer.writeRow();
			}
		}
	}

	/**
	 * Opens a reader over the stream just to analyze it; the reader is closed once the columns are
	 * derived.
	 */
	private static DBaseColumn[] createColumns(final FastBufferedInputStream in, final boolean zipped, final int[] rows, final Map<String, String> columns) throws IOException {
		try (final DBaseFileReader reader = new DBaseFileReader(in, StandardCharsets.ISO_8859_1, TimeZoneUtils.GMT)) {
			return createColumns(reader, columns, rows, zipped);
		}
	}

	/**
	 * Returns an array with one slot per source column. A slot holds the new column, or null when
	 * colMap drops that column. The statistic arrays are sized to the full column count but are
	 * indexed by the position among the kept columns.
	 */
	private static DBaseColumn[] createColumns(final DBaseFileReader reader, final Map<String, String> colMap, final int[] rows, final boolean zipped) throws IOException {
		final int colCount = reader.getColumns();
		final int[] decimalLengths = new int[colCount];
		// Every column starts with width 1, so a column whose values are all empty still gets a
		// valid minimum width.
		Arrays.fill(decimalLengths, 1);
		final DBaseColumn[] columns = new DBaseColumn[reader.getColumns()];
		int cInd = 0;
		for (int i = 0; i < columns.length; i++) {
			final DBaseColumn col = reader.getColumn(i);
			if (colMap == null || colMap.containsKey(col.getName())) columns[cInd++] = col;
		}
		final DBaseColumn[] usedColumns = DBaseColumn.clasz.resizeArray(columns, cInd);

		final long[] maxValues = new long[colCount];
		final long[] minValues = new long[colCount];
		final int[] decimals = new int[colCount];
		@SuppressWarnings("unchecked") final UniqueList<String>[] uniqueTexts = new UniqueList[colCount];

		// Statistics come only from the rows that will actually be copied, so a subset can get
		// narrower columns than the full table would need.
		if (rows == null) {
			while (reader.next()) analyzeRow(reader, usedColumns, uniqueTexts, decimals, decimalLengths, minValues, maxValues);
		} else {
			int lastRow = -1;
			for (final int row : rows) {
				// Same skipping rule as copyRows, so both passes visit exactly the same rows.
				if (lastRow + 1 != row) reader.skip(row - lastRow - 1);
				final boolean nextRecord = reader.next();
				lastRow = row;
				if (!nextRecord) throw new EOFException(reader.toString());
				analyzeRow(reader, usedColumns, uniqueTexts, decimals, decimalLengths, minValues, maxValues);
			}
		}

		final DBaseColumn[] newColumns = new DBaseColumn[reader.getColumns()];
		int r = 0;
		// Both loops walk the source columns in the same order, so the r-th renamed column lines
		// up with usedColumns[r] and its statistics.
		for (int i = 0; i < newColumns.length; i++) {
			final String name = reader.getColumn(i).getName();
			final String newName = colMap == null ? name : colMap.get(name);
			if (newName != null) {
				// nullable
				final DBaseColumn col = usedColumns[r];
				newColumns[i] = createColumn(col.getType(), col, newName, zipped, uniqueTexts[r], decimalLengths[r], decimals[r], minValues[r], maxValues[r]);
				r++;
			}
		}
		return newColumns;
	}

	/**
	 * Feeds one row's text and numeric values into the per-column statistics. Any other column
	 * type is ignored here, because its target width is fixed.
	 */
	private static void analyzeRow(final DBaseFileReader reader, final DBaseColumn[] usedColumns, final UniqueList<String>[] uniqueTexts, final int[] decimals,
		final int[] decimalLengths, final long[] minValues, final long[] maxValues) throws IOException {

		for (int c = 0; c < usedColumns.length; c++) {
			final DBaseColumn col = usedColumns[c];
			final String text = reader.getString(col);
			// A null field becomes an empty byte array, and both analyzers return at once on
			// length 0, so nulls never affect the widths or ranges.
			final byte[] bytes = text == null ? Clasz.bytes.emptyArray() : text.getBytes(reader.getCharset());
			switch (col.getType()) {
				case CHARACTER:
					analyzeCharacter(bytes, 0, bytes.length, reader.getCharset(), uniqueTexts, decimalLengths, c, 0);
					break;
				case NUMERIC:
					analyzeNumeric(bytes, 0, bytes.length, decimals, decimalLengths, minValues, maxValues, c);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Records the widest byte length of a text column and collects its distinct values in a list
	 * that is created lazily per column. For text columns, decimalLengths holds this plain width.
	 */
	private static void analyzeCharacter(final byte[] bytes, final int offset, final int length, final Charset charset, final UniqueList<String>[] uniqueTexts,
		final int[] decimalLengths, final int c, final int nrContainingQuotes) {
		if (length == 0) {
			return;
		}
		UniqueList<String> texts = uniqueTexts[c];
		if (texts == null) {
			texts = Clasz.strings.newUniqueList();
			uniqueTexts[c] = texts;
		}
		if (length > decimalLengths[c]) decimalLengths[c] = length;
		String text = IOUtils.toString(bytes, offset, length, charset);
		// Doubled CSV quotes are unescaped before interning, so the dictionary holds the text
		// exactly as it will be stored.
		if (nrContainingQuotes > 0)
			text = TextUtils.replaceAll(text, "\"\"", "\"");
		texts.intern(text);
	}

	/**
	 * Tracks, for each numeric column, the largest decimal count, the total width and the min/max
	 * values scaled to that decimal count. Both min and max start at 0, so the recorded range
	 * always includes zero.
	 */
	private static void analyzeNumeric(final byte[] bytes, final int offset, final int length, final int[] decimals, final int[] decimalLengths, final long[] minValues,
		final long[] maxValues, final int c) {
		if (length == 0) {
			return;
		}
		// Only plain decimal notation can be scaled into a long; exponent notation goes to the
		// unbounded branch.
		if (ByteArrayUtils.indexOf(bytes, offset, length, (byte)'e') < 0 && ByteArrayUtils.indexOf(bytes, offset, length, (byte)'E') < 0) {
			final int newDecimals = TextUtils.getNumberOfDecimals(bytes, offset, length, '.');
			if (newDecimals > decimals[c]) {
				// When a value with more decimals appears, the range found so far is rescaled to
				// the new precision. For example, a max of 12 at 0 decimals becomes 1200 once
				// "3.75" raises the count to 2.
				minValues[c] = MathUtils.multiply(minValues[c], MathUtils.exp10Long(newDecimals - decimals[c]));
				maxValues[c] = MathUtils.multiply(maxValues[c], MathUtils.exp10Long(newDecimals - decimals[c]));
				if (decimals[c] == 0) decimalLengths[c]++; // because even a dot will be added during export
				decimalLengths[c] += newDecimals - decimals[c];
				decimals[c] = newDecimals;
			}
			// Unparsable text yields 0. Overflow yields Long.MAX_VALUE, which leaves the max at
			// Long.MAX_VALUE; createColumn treats that as unbounded.
			final long value = parseValue(bytes, offset, length, decimals[c], 0);
			// Measures the integer part including any sign. "-12.75" gives 3, and with 2 decimals
			// the width becomes 3 + 1 + 2 = 6.
			int newSize = ByteArrayUtils.indexOf(bytes, offset, length, (byte)'.');
			if (newSize == -1)
				newSize = length;
			else
				newSize -= offset;
			if (decimals[c] > 0)
				newSize += 1 + decimals[c];
			if (newSize > decimalLengths[c]) decimalLengths[c] = newSize;
			if (value < minValues[c]) minValues[c] = value;
			if (value > maxValues[c]) maxValues[c] = value;
		} else {
			// exponential notation: mark the value range as unbounded
			minValues[c] = Long.MIN_VALUE;
			maxValues[c] = Long.MAX_VALUE;
		}
	}

	/**
	 * Chooses the target layout from the collected statistics. decimalLengths is the maximum text
	 * width, or the numeric width with the dot included. minValue and maxValue are the range
	 * scaled by 10^decimals. zipped asks for the compact encoding, and col, when given, supplies
	 * the source width for unbounded numbers.
	 */
	public static DBaseColumn createColumn(final DBaseColumnType type, final DBaseColumn col, final String newName, final boolean zipped, final UniqueList<String> texts,
		final int decimalLengths, final int decimals, final long minValue, final long maxValue) {
		// Widths above 255 are rejected, except for a zipped column with a text dictionary, which
		// stores only an index.
		if (decimalLengths > 255 && (!zipped || texts == null)) {
			throw new IllegalStateException("length " + decimalLengths + " of column " + newName + " > 255");
		}
		switch (type) {
			case CHARACTER:
				if (decimalLengths == 0) { // null column
					return new DBaseColumn(null, newName, DBaseColumnType.CHARACTER, 0, 1, 0, null, null, null, null, 0);
				} else {
					// Compact text is dictionary-encoded: each row stores an index into the unique
					// texts, held in an unsigned integer type chosen to cover the indexes 0 to
					// count - 1.
					if (zipped && texts != null && !texts.isEmpty()) {
						final String[] uniqueTextArray = Clasz.strings.newArrayFrom(texts);
						final NumberType suitableType = uniqueTextArray.length == 0 ? NumberType.UINT8 :
							NumberType.getBestSuitableIntType(NumberType.UNSIGNED_INTEGER_TYPES, 0L, uniqueTextArray.length - 1L);
						return new DBaseColumn(null, newName, DBaseColumnType.CHARACTER, 0, suitableType.getSize(), 0, suitableType, uniqueTextArray, null, null, 0,
							new UnmodifiableSet<String>(uniqueTextArray));
					} else {
						return new DBaseColumn(null, newName, DBaseColumnType.CHARACTER, 0, decimalLengths, 0, null, null, null, null, 0);
					}
				}

			case DOUBLE:
			case TIME_STAMP:
			case DATE:
				// These types always use a fixed 8-byte field.
				return new DBaseColumn(null, newName, type, 0, 8, 0, null, null, null, null, 0);

			case LOGICAL:
				return new DBaseColumn(null, newName, type, 0, 1, 0, null, null, null, null, 0);

			case NUMERIC:
				// The max is Long.MAX_VALUE after exponent notation or overflow. In that case the
				// source width is kept when copying unzipped; otherwise the column falls back to
				// an 8-byte double.
				if (maxValue == Long.MAX_VALUE) {
					if (col != null && !zipped) {
						return new DBaseColumn(null, newName, type, 0, col.getLength(), col.getDecimals(), null, null, null, null, 0);
					} else {
						return new DBaseColumn(null, newName, DBaseColumnType.DOUBLE, 0, 8, 0, null, null, null, null, 0);
					}
				}
				if (!zipped) {
					return new DBaseColumn(null, newName, DBaseColumnType.NUMERIC, 0, decimalLengths, decimals, null, null, null, null, 0);
				} else {
					// check maximum range to save in smallest type
					final NumberType suitableType = NumberType.getBestSuitableIntType(NumberType.SIGNED_INTEGER_TYPES, minValue, maxValue, false);
					return new DBaseColumn(null, newName, DBaseColumnType.NUMERIC, 0, suitableType.getSize(), decimals, suitableType, null, null, null, 0);
				}

			default:
				throw new RuntimeException();
		}
	}

	/**
	 * Converts one row field by field. A field goes as raw bytes when the reader's column can be
	 * transferred as bytes to the target. Otherwise it goes through text, a double or a scaled
	 * long, depending on the source and target types. A source type other than text or numeric
	 * throws.
	 */
	private static void copyRow(final DBaseFileReader reader, final DBaseColumn[] fromCols, final DBaseFileWriter writer, final DBaseColumn[] toCols, final byte[] reusable)
		throws IOException {
		for (int i = 0; i < fromCols.length; i++) {
			final DBaseColumn fromCol = fromCols[i];
			final DBaseColumn toCol = toCols[i];

			if (fromCol.isBinaryTransferable(toCol)) {
				reader.readBytes(fromCols[i], reusable, 0);
				writer.setBytes(toCols[i], reusable, 0);
			} else if (fromCol.getType() == DBaseColumnType.CHARACTER) {
				writer.setString(toCol, reader.getString(fromCol));
			} else if (fromCol.getType() == DBaseColumnType.NUMERIC) {
				if (toCol.getType() == DBaseColumnType.DOUBLE) {
					writer.setDouble(toCol, reader.getDouble(fromCol));
				} else if (toCol.getIntType() != null && (fromCol.getIntType() != null || fromCol.getLength() < 18)) {
					long value = reader.getScaledValue(fromCol, Long.MIN_VALUE);
					final int fromDecimals = fromCol.getDecimals();
					final int toDecimals = toCol.getDecimals();
					// Long.MIN_VALUE marks a null value and passes through unscaled.
					if (value != Long.MIN_VALUE) {
						if (toDecimals > fromDecimals) {
							// Rescaling between decimal counts. For example, 125 at 1 decimal
							// becomes 12500 at 3 decimals, and 12345 at 3 decimals becomes 123 at
							// 1 decimal; integer division drops the extra digits.
							value *= MathUtils.exp10Long(toDecimals - fromDecimals);
						} else if (toDecimals < fromDecimals) {
							value /= MathUtils.exp10Long(fromDecimals - toDecimals);
						}
					}
					writer.setScaledValue(toCol, value, Long.MIN_VALUE);
				} else if (toCol.getLength() < 18) {
					final String text = reader.getString(fromCol);
					// parseValue keeps only the target's decimal count, and empty text becomes the
					// Long.MIN_VALUE null marker.
					final long decimal = parseValue(text, toCol.getDecimals(), Long.MIN_VALUE);
					assert decimal != Long.MAX_VALUE;
					writer.setScaledValue(toCol, decimal, Long.MIN_VALUE);
				} else {
					final String str = reader.getString(fromCol);
					assert str.indexOf('E') == -1;
					assert str.indexOf('e') == -1;
					// An empty value is written as a field of spaces, the blank form of a numeric
					// field.
					if (str.isEmpty()) {
						writer.setString(toCol, TextUtils.space(toCol.getLength()));
					} else {

						final int dotPos = str.indexOf('.');
						final String intStr = dotPos == -1 ? str : str.substring(0, dotPos);
						final String numberStr;
						if (toCol.getDecimals() == 0) {
							numberStr = intStr;
						} else {
							// Decimals are cut or zero-padded to the target count without
							// rounding. For example, "12.3" with 3 decimals becomes "12.300", and
							// "7.12345" with 2 becomes "7.12".
							numberStr = intStr + "." + TextUtils.padRight(dotPos == -1 ? "" : str.substring(dotPos + 1, Math.min(str.length(), dotPos + toCol.getDecimals() + 1)),
								toCol.getDecimals(), '0');
						}
						assert numberStr.length() <= toCol.getLength();
						// Numeric text is right-aligned in the field, with spaces on the left.
						writer.setString(toCol, TextUtils.padLeft(numberStr, toCol.getLength(), ' '));
					}
				}
			} else {
				throw new RuntimeException();
			}
		}
	}

	/**
	 * Opens both files and compares them by content; both streams are closed on every path.
	 */
	public static boolean equals(final File f1, final File f2) throws IOException {
		try (AsynchronousInputStream f1reader = FileUtils.newBufferedInputStream(f1);
			AsynchronousInputStream f2reader = FileUtils.newBufferedInputStream(f2)) {
			return equals(f1reader, f2reader);
		}
	}

	/**
	 * Checks column count, row count, and each column's type and name, then compares every row's
	 * values by type. Column widths, decimal counts and versions are not compared; only the values
	 * as read must match.
	 */
	public static boolean equals(final FastBufferedInputStream f1, final FastBufferedInputStream f2) throws IOException {
		final DBaseFileReader f1reader = new DBaseFileReader(f1, StandardCharsets.US_ASCII, TimeZoneUtils.GMT);
		final DBaseFileReader f2reader = new DBaseFileReader(f2, StandardCharsets.US_ASCII, TimeZoneUtils.GMT);

		if (f1reader.getColumns() != f2reader.getColumns()) return false;
		if (f1reader.getRows() != f2reader.getRows()) return false;

		int columns = f1reader.getColumns();
		int rows = f1reader.getRows();

		final DBaseColumn[] f1cols = new DBaseColumn[columns];
		final DBaseColumn[] f2cols = new DBaseColumn[columns];

		for (int i = 0; i < columns; i++) {
			final DBaseColumn f1col = f1reader.getColumn(i);
			final DBaseColumn f2col = f2reader.getColumn(i);
			if (f1col.getType() != f2col.getType()) return false;
			if (!TextUtils.equals(f1col.getName(), f2col.getName())) return false;
			f1cols[i] = f1col;
			f2cols[i] = f2col;
		}

		// Both readers advance in step; the row counts were already found equal.
		for (int i = 0; i < rows; i++) {
			f1reader.next();
			f2reader.next();

			for (int j = 0; j < columns; j++) {
				if (!equals(f1reader, f1cols[j], f2reader, f2cols[j])) return false;
			}
		}
		return true;
	}

	private static boolean equals(final DBaseFileReader f1reader, final DBaseColumn f1col, final DBaseFileReader f2reader, final DBaseColumn f2col)
		throws IOException {
		// The type is taken from the first file only, which is enough because the column types
		// were already checked to be equal.
		final DBaseColumnType type = f1col.getType();
		switch (type) {
			case CHARACTER:
				return TextUtils.equals(f1reader.getString(f1col), f2reader.getString(f2col));
			case DATE:
			case TIME_STAMP:
				// Both time types are compared as one long, with Long.MIN_VALUE standing for a
				// missing value on either side.
				return f1reader.getTimeStamp(f1col, Long.MIN_VALUE) == f2reader.getTimeStamp(f2col, Long.MIN_VALUE);
			case LOGICAL:
				return ObjectUtils.equals(f1reader.getBoolean(f1col), f2reader.getBoolean(f2col));
			case DOUBLE:
			case NUMERIC:
				// Numeric and double columns are both compared as doubles, so differently encoded
				// numbers with the same value match.
				return MathUtils.equals(f1reader.getDouble(f1col), f2reader.getDouble(f2col), Double.NaN);
			default:
				throw new RuntimeException();
		}
	}

	/**
	 * Characters outside ISO-8859-1 become '?' on encoding; that byte is not a digit, so the parse
	 * returns 0 for such text.
	 */
	public static long parseValue(final String text, final int decimals, final long invalid) {
		if (text == null) {
			return invalid;
		}
		final byte[] textBytes = text.getBytes(StandardCharsets.ISO_8859_1);
		return parseValue(textBytes, 0, textBytes.length, decimals, invalid);
	}

	/**
	 * Parses decimal text into a long scaled by 10^decimals and truncates any extra digits. Empty
	 * input, a bare sign or a second dot gives invalid. All-whitespace gives 0, and any other
	 * stray character gives 0. Exponent notation or overflow gives Long.MAX_VALUE. For example, "
	 * -12.345" with 2 decimals gives -1234, and "12" with 2 decimals gives 1200.
	 */
	public static long parseValue(final byte[] textBytes, final int offset, final int length, final int decimals, final long invalid) {
		if (length == 0) {
			return invalid;
		}
		int o = offset;
		final int toOffset = offset + length;
		while (o < toOffset && TextUtils.isWhiteSpace(textBytes[o])) {
			o++;
		}
		// Whitespace-only text counts as zero, not as invalid.
		if (o == toOffset) return 0;

		char next = (char)textBytes[o];
		final boolean neg = next == '-';
		if (neg || next == '+') o++;

		if (o == toOffset) return invalid;
		long value = 0;
		int decimalMultiplier = 0;
		boolean gotDot = false;
		while (o < toOffset) {
			next = (char)textBytes[o];
			final int d = next - '0';
			if (d >= 0 && d <= 9) {
				if (gotDot) decimalMultiplier++;
				final long valueBefore = value;
				value *= 10L;
				// A multiply that wraps around shows up as a smaller value and is reported as
				// Long.MAX_VALUE.
				if (valueBefore > value) {
					return Long.MAX_VALUE;
				}
				final long valueBefore2 = value;
				value += d;
				if (valueBefore2 > value) {
					return Long.MAX_VALUE;
				}
				if (gotDot) { // stop when the requested number of decimals is reached
					if (decimalMultiplier == decimals) break;
				}
			} else {
				if (next == '.' && gotDot) {
					return invalid;
				} else if (TextUtils.isWhiteSpace(textBytes[o])) {
					break;
				} else if (next == '.') {
					gotDot = true;
					if (decimals == 0) break; // no decimals requested
				} else if (next == 'E' || next == 'e') {
					return Long.MAX_VALUE;
				} else {
					return 0;
				}
			}
			o++;
		}
		// Pads missing decimals with zeros, so "1.5" with 3 decimals becomes 1500. Overflow during
		// padding saturates, keeping the sign.
		for (int i = decimalMultiplier; i < decimals; i++) {
			final long valueBefore = value;
			value *= 10L;
			if (value < valueBefore) {
				return neg ? Long.MIN_VALUE : Long.MAX_VALUE;
			}
		}

		return neg ? -value : value;
	}

	/**
	 * Re-encodes an in-memory dBase file in the compact dbz layout. The ".dbz" output name is what
	 * makes copy write version VII. If anything fails, the raw bytes are gzipped instead, so the
	 * caller always gets compressed chunks back.
	 */
	public static byte[][] compress(final byte[][] chunks, final String fileName) throws IOException {
		try {
			final DBaseColumn[] columns;
			try (final ChunkedByteArrayInputStream in = new ChunkedByteArrayInputStream(chunks, fileName)) {
				// Full-table analysis with the zipped layout and no renaming gives the compact
				// columns.
				columns = createColumns(in, true, null, null);
			}
			try (final ChunkedByteArrayInputStream in = new ChunkedByteArrayInputStream(chunks, fileName);
				final ChunkedByteArrayOutputStream out = new ChunkedByteArrayOutputStream(in.size(), 1024 * 8, fileName + ".dbz", Consumer.none())) {
				copy(in, out, columns, null);
				return out.getChunks();
			}
		} catch (final Exception e) {
			log.debug(e);
			return gzBytes(chunks);
		}
	}

	/**
	 * Gzips the chunks into memory.
	 */
	private static byte[][] gzBytes(final byte[][] bytes) throws IOException {
		try (final ChunkedByteArrayOutputStream outMemory = new ChunkedByteArrayOutputStream(200, 1024)) {
			// The gzip stream is closed before the chunks are taken, because closing writes the
			// last compressed block and the trailer.
			try (GZIPOutputStream out = new GZIPOutputStream(outMemory)) {
				IOUtils.writeChunks(out, bytes);
			}
			return outMemory.getChunks();
		}

	}

	/**
	 * The output is named with a dbz extension, so convertCsvToDBase chooses the compact layout.
	 */
	public static byte[][] convertCsvToDbz(final byte[][] csvInBytes, final String csvInFileName, final Charset charset) throws IOException {
		try (final ChunkedByteArrayOutputStream out = new ChunkedByteArrayOutputStream(FileUtils.getPathWithOtherExtension(csvInFileName, "dbz"))) {
			convertCsvToDBase(csvInBytes, csvInFileName, charset, out);
			return out.getChunks();
		}
	}

	/**
	 * Reads the CSV bytes three times: first for column types and row count, then for widths and
	 * ranges, then to write the rows. An empty chunk array fails with an IOException.
	 */
	public static void convertCsvToDBase(byte[][] csvInBytes, final String csvInFileName, Charset charset, final FastBufferedOutputStream out) throws IOException {
		if (csvInBytes.length == 0) {
			throw new IOException(String.format("File is empty %s", csvInFileName));
		}
		// The passes scan raw bytes for ASCII delimiters and quotes, so UTF-16 input is first
		// rewritten line by line as UTF-8, and UTF-8 is used from then on.
		if (IOUtils.startsWithUtf16BEByteOrderMark(csvInBytes[0]) || IOUtils.startsWithUtf16LEByteOrderMark(csvInBytes[0])
			|| charset == StandardCharsets.UTF_16LE || charset == StandardCharsets.UTF_16BE) {
			final ChunkedByteArrayOutputStream utf8Bytes = new ChunkedByteArrayOutputStream(out.getVirtualFileName());
			try (
				final LineReader reader = new LineReader(new ChunkedByteArrayInputStream(csvInBytes, csvInFileName), charset);
				final LineWriter writer = new LineWriter(utf8Bytes, StandardCharsets.UTF_8)) {
				reader.forEachLine(writer::writeLine);
			}
			csvInBytes = utf8Bytes.getChunks();
			charset = StandardCharsets.UTF_8;
		}

		final IntegerOutput rowCount = Output.of(0);
		final DBaseColumnType[] colTypes;
		try (final LineReader reader = new LineReader(new ChunkedByteArrayInputStream(csvInBytes, csvInFileName), charset)) {
			colTypes = getColumnTypesAndRowCountFromCsv(reader, rowCount);
		}
		final DBaseColumn[] cols;
		try (final LineReader reader = new LineReader(new ChunkedByteArrayInputStream(csvInBytes, csvInFileName), charset)) {
			cols = createColumnsFromCsv(reader, colTypes, "dbz".equalsIgnoreCase(FileUtils.getFileExt(out.getVirtualFileName())));
		}
		try (final DBaseFileWriter writer = new DBaseFileWriter(out, charset, TimeZoneUtils.GMT)) {
			writer.setRows(rowCount.get());
			// Builds the table columns from the derived ones; this must be called before
			// writeHeader.
			final DBaseColumn[] colsWithData = writer.addColumnsBasedOn(cols); // call before writeHeader
			writer.writeHeader();
			try (final LineReader reader = new LineReader(new ChunkedByteArrayInputStream(csvInBytes, csvInFileName), charset)) {
				copyCsvToDBase(reader, colsWithData, writer);
			}
		}
	}

	/**
	 * Same three passes as the chunked variant, over a single array, but with no UTF-16
	 * conversion, so the bytes must already be in a single-byte-compatible encoding.
	 */
	public static void convertCsvToDBase(final byte[] csvInBytes, final String csvInFileName, final Charset charset, final FastBufferedOutputStream out) throws IOException {
		final IntegerOutput rowCount = Output.of(0);
		final DBaseColumnType[] colTypes;
		try (final LineReader reader = new LineReader(new FastByteArrayInputStream(csvInBytes, csvInFileName), charset)) {
			colTypes = getColumnTypesAndRowCountFromCsv(reader, rowCount);
		}
		final DBaseColumn[] cols;
		try (final LineReader reader = new LineReader(new FastByteArrayInputStream(csvInBytes, csvInFileName), charset)) {
			cols = createColumnsFromCsv(reader, colTypes, "dbz".equalsIgnoreCase(FileUtils.getFileExt(out.getVirtualFileName())));
		}
		try (final DBaseFileWriter writer = new DBaseFileWriter(out, charset, TimeZoneUtils.GMT)) {
			writer.setRows(rowCount.get());
			final DBaseColumn[] colsWithData = writer.addColumnsBasedOn(cols); // call before writeHeader
			writer.writeHeader();
			try (final LineReader reader = new LineReader(new FastByteArrayInputStream(csvInBytes, csvInFileName), charset)) {
				copyCsvToDBase(reader, colsWithData, writer);
			}
		}
	}

	/**
	 * Exact, case-sensitive header names. Columns with these names are not checked for a
	 * consistent decimal count, so coordinates written with different precision stay numeric.
	 */
	private static final String[] LAT_LONG_COLUMN_NAMES = new String[]{"lat", "LAT", "lon", "LON", "long", "LONG", "latitude", "LATITUDE", "longitude", "LONGITUDE"};

	/**
	 * Starts every column as NUMERIC and moves it to DOUBLE or CHARACTER as values require; a
	 * column that becomes CHARACTER never changes back. Through rowCount it reports the number of
	 * data lines read after the header.
	 */
	private static DBaseColumnType[] getColumnTypesAndRowCountFromCsv(final LineReader reader, final IntegerOutput rowCount) throws IOException {
		reader.setCommentLinePrefix('#');
		final String headerText = reader.readLine();

		final char FIELD_DELIMITER = getSeparatorChar(headerText);
		final String[] header = TextUtils.split(headerText, FIELD_DELIMITER, '"');
		final DBaseColumnType[] types = new DBaseColumnType[header.length];
		Arrays.fill(types, DBaseColumnType.NUMERIC);
		final int[] decimals = new int[header.length];
		// Integer.MIN_VALUE means no numeric value seen yet. -1 means no dot, -2 means mixed
		// decimal counts, and -3 means exponent notation was seen.
		Arrays.fill(decimals, Integer.MIN_VALUE);

		final boolean[] isLatOrLong = new boolean[header.length];
		for (int i = 0; i < decimals.length; i++) {
			isLatOrLong[i] = StringArrayUtils.contains(LAT_LONG_COLUMN_NAMES, header[i]);
		}

		int rows = 0;

		final IntegerOutput startFieldIndex = Output.of(0);
		final IntegerOutput fieldLength = Output.of(0);

		byte[] buffer = null;
		while ((buffer = reader.readLine('"', startFieldIndex, fieldLength)) != null) {
			int colInd = 0;
			int nrContainingQuotes = 0;
			int fStart = startFieldIndex.get() - 1;
			int n = startFieldIndex.get();
			// Includes one position past the line's bytes, which acts as a closing delimiter so
			// the last field is closed too.
			final int bufferSize = startFieldIndex.get() + fieldLength.get() + 1;
			while (n < bufferSize && colInd < header.length) {
				int c = n == bufferSize - 1 ? FIELD_DELIMITER : buffer[n];

				if (c == '"') nrContainingQuotes++;
				// A delimiter ends a field only when an even number of quotes has been seen on the
				// line. In `"a,b",c` the first comma comes after one quote and is skipped.
				if ((c == FIELD_DELIMITER && nrContainingQuotes % 2 == 0) || n == bufferSize - 1) {
					// found end of element
					int fFrom = fStart + 1;
					int fromLen = fFrom;
					int tLen = n - 1;
					while (fromLen < tLen) {
						final byte b = buffer[fromLen];
						if (!TextUtils.isWhiteSpace(b)) {
							break;
						} else {
							fromLen++;
						}
					}
					while (tLen > fromLen) {
						final byte b = buffer[tLen];
						if (!TextUtils.isWhiteSpace(b)) {
							break;
						} else {
							tLen--;
						}
					}
					if (fromLen == bufferSize - 1) { // all whitespace
						// ignore
					} else {
						// check for quotes
						if (tLen > fromLen && buffer[fromLen] == '"' && buffer[tLen] == '"') {
							fromLen++;
							tLen--;
							// check for whitespace inside quotes
							while (fromLen < tLen) {
								final byte b = buffer[fromLen];
								if (!TextUtils.isWhiteSpace(b)) {
									break;
								} else {
									fromLen++;
								}
							}
							while (tLen > fromLen) {
								final byte b = buffer[tLen];
								if (!TextUtils.isWhiteSpace(b)) {
									break;
								} else {
									tLen--;
								}
							}
						}
						fFrom = fromLen;
						int length = tLen - fFrom + 1;
						if (length == 0) { // all inside quotes is whitespace or nothing
							colInd++;
						} else {
							// determine type
							DBaseColumnType type = types[colInd];
							if (type == DBaseColumnType.NUMERIC) {
								// Any 'E' or 'e' turns a numeric column into a double. More than
								// 18 characters cannot be held as a scaled long, so such a column
								// becomes text.
								final boolean isScientific = ByteArrayUtils.indexOf(buffer, fromLen, length, (byte)'E') != -1 || ByteArrayUtils.indexOf(buffer, fromLen, length, (byte)'e') != -1;
								if (isScientific) {
									type = DBaseColumnType.DOUBLE;
									decimals[colInd] = -3;
								} else if (length > 18) {
									type = DBaseColumnType.CHARACTER;
								}
							}
							if (type == DBaseColumnType.DOUBLE || type == DBaseColumnType.NUMERIC) {
								// A leading zero followed by more digits, as in "01234", makes the
								// column text so the zero is kept. "0" and "0.5" stay numeric.
								if (buffer[fFrom] == '0' && length != 1 && buffer[fFrom + 1] != '.') {
									// non parsable because of preceding 0  i.e. postcode 01234 or 12345
									// does not produce an error
									type = DBaseColumnType.CHARACTER;
								} else if (Character.isLetter(buffer[fFrom + length - 1] & 0xFF)) {
									type = DBaseColumnType.CHARACTER;
								} else if (!isNaN(buffer, fFrom, length) && TextUtils.tryParseDouble(buffer, fFrom, length, '.', Double.NEGATIVE_INFINITY) == Double.NEGATIVE_INFINITY) {
									type = DBaseColumnType.CHARACTER;
								}
							}

							if (type == DBaseColumnType.NUMERIC) {
								if (!isLatOrLong[colInd]) {
									final int dotPos = ByteArrayUtils.indexOf(buffer, fFrom, length, (byte)'.');
									// The count includes the dot ("1.25" gives 3); only equality
									// between values matters, so the offset is harmless.
									final int newDecimals = dotPos == -1 ? -1 : (fFrom + length - dotPos);
									final int currentDecimals = decimals[colInd];
									if (currentDecimals == Integer.MIN_VALUE) { // no decimals yet
										decimals[colInd] = newDecimals;
									} else if (currentDecimals == -2) {
										// already marked as mixed decimals
									} else if (currentDecimals != -3 && currentDecimals != newDecimals) {
										decimals[colInd] = -2;
									}
								}
							}
							types[colInd++] = type;
						}
						fStart = n;
					}
				}
				n++;
			}
			rows++;
		}

		for (int i = 0; i < types.length; i++) {
			final int decimal = decimals[i];
			// Columns with mixed decimal counts become text, so each value keeps its own
			// formatting.
			if (decimal == -2 || decimal == 0) {
				// mixed or zero decimals are stored as text
				types[i] = DBaseColumnType.CHARACTER;
			}
		}
		rowCount.set(rows);
		return types;
	}

	/**
	 * Only a field of exactly three bytes can match; anything else returns false.
	 */
	private static boolean isNaN(final byte[] buffer, final int fFrom, final int length) {
		if (length != 3) return false;
		if (buffer[fFrom] == (byte)'n' && buffer[fFrom + 1] == (byte)'a' && buffer[fFrom + 1] == (byte)'n') return true;
		return false;
	}

	/**
	 * Rereads the header to get the column names, trims them, and rejects a missing or duplicate
	 * name. It then gathers widths, decimals and ranges from every data line and builds one column
	 * per CSV column with createColumn.
	 */
	private static DBaseColumn[] createColumnsFromCsv(final LineReader reader, final DBaseColumnType[] types, final boolean zipped) throws IOException {
		final int colCount = types.length;
		final int[] decimalLengths = new int[colCount];
		Arrays.fill(decimalLengths, 1);

		reader.setCommentLinePrefix('#');
		final String headerText = reader.readLine();

		final char FIELD_DELIMITER = getSeparatorChar(headerText);
		final String[] columnNames = TextUtils.split(headerText, FIELD_DELIMITER, '"');
		TextUtils.trimElementsToNull(columnNames);

		final Set<String> headerSet = new HashSet<>();
		for (int i = 0; i < columnNames.length; i++) {
			final String columnName = columnNames[i];
			if (columnName == null) {
				throw new IllegalStateException("Invalid csv file. Column name for " + (i + 1) + "th column is missing in csv header");
			} else if (!headerSet.add(columnName)) {
				throw new IllegalStateException("Invalid csv file. Duplicate column name " + columnName + " in csv header");
			} else {
				columnNames[i] = columnName;
			}
		}

		final IntegerOutput startFieldIndex = Output.of(0);
		final IntegerOutput fieldLength = Output.of(0);

		final long[] maxValues = new long[colCount];
		final long[] minValues = new long[colCount];
		final int[] decimals = new int[colCount];
		@SuppressWarnings("unchecked") final UniqueList<String>[] uniqueTexts = new UniqueList[colCount];

		byte[] buffer = null;
		while ((buffer = reader.readLine('"', startFieldIndex, fieldLength)) != null) {
			analyzeRow(types, uniqueTexts, decimals, decimalLengths, minValues, maxValues, buffer, startFieldIndex.get(), fieldLength.get(), FIELD_DELIMITER, reader.getCharset());
		}
		final DBaseColumn[] newColumns = new DBaseColumn[types.length];
		for (int i = 0; i < newColumns.length; i++) {
			// No source column is passed, so an unbounded numeric column falls back to an 8-byte
			// double.
			newColumns[i] = createColumn(types[i], null, columnNames[i], zipped, uniqueTexts[i], decimalLengths[i], decimals[i], minValues[i], maxValues[i]);
		}
		return newColumns;
	}

	/**
	 * Splits one CSV line with the same quote and trim rules as the type pass, and feeds each text
	 * or numeric field into the statistics. Double columns collect nothing, since their width is
	 * fixed.
	 */
	private static void analyzeRow(final DBaseColumnType[] types, final UniqueList<String>[] uniqueTexts, final int[] decimals, final int[] decimalLengths, final long[] minValues,
		final long[] maxValues, final byte[] buffer, final int startFieldIndex, final int numberOfBytes, final char FIELD_DELIMITER, final Charset charset) {
		int colInd = 0;
		int nrContainingQuotes = 0;
		int fStart = startFieldIndex - 1;
		int fFrom;
		int fFixLen;
		int n = startFieldIndex;
		final int bufferSize = startFieldIndex + numberOfBytes + 1;
		while (n < bufferSize && colInd < types.length) {
			int c = n == bufferSize - 1 ? FIELD_DELIMITER : buffer[n];

			if (c == '"') nrContainingQuotes++;
			if ((c == FIELD_DELIMITER && nrContainingQuotes % 2 == 0) || n == bufferSize - 1) {
				// found end of element
				int fromLen = fStart + 1;
				int tLen = n - 1;
				while (fromLen < tLen) {
					final byte b = buffer[fromLen];
					if (!TextUtils.isWhiteSpace(b)) {
						break;
					} else {
						fromLen++;
					}
				}
				while (tLen > fromLen) {
					final byte b = buffer[tLen];
					if (!TextUtils.isWhiteSpace(b)) {
						break;
					} else {
						tLen--;
					}
				}
				// check for quotes
				if (tLen > fromLen && buffer[fromLen] == '"' && buffer[tLen] == '"') {
					fromLen++;
					tLen--;
					// check for whitespace inside quotes
					while (fromLen < tLen) {
						final byte b = buffer[fromLen];
						if (!TextUtils.isWhiteSpace(b)) {
							break;
						} else {
							fromLen++;
						}
					}
					while (tLen > fromLen) {
						final byte b = buffer[tLen];
						if (!TextUtils.isWhiteSpace(b)) {
							break;
						} else {
							tLen--;
						}
					}
				}
				fFrom = fromLen;
				fFixLen = tLen - fFrom + 1;
				// A field made only of whitespace is given length 0, so the analyzers skip it.
				if (fromLen == bufferSize - 1) { // all whitespace
					fFixLen = 0;
				}

				switch (types[colInd]) {
					case CHARACTER:
						analyzeCharacter(buffer, fFrom, fFixLen, charset, uniqueTexts, decimalLengths, colInd, nrContainingQuotes);
						break;
					case NUMERIC:
						analyzeNumeric(buffer, fFrom, fFixLen, decimals, decimalLengths, minValues, maxValues, colInd);
						break;
					default:
						break;
				}
				colInd++;

				fStart = n;
			}
			n++;
		}
	}

	/**
	 * A tab anywhere in the header wins over a semicolon, which wins over a comma. For example,
	 * "a;b\tc" is split on tabs.
	 */
	private static char getSeparatorChar(final String headerText) {
		final char COLUMN_DELIMITER;
		if (headerText.indexOf('\t') != -1)
			COLUMN_DELIMITER = '\t';
		else if (headerText.indexOf(';') != -1)
			COLUMN_DELIMITER = ';';
		else // assume comma. may fail
			COLUMN_DELIMITER = ',';
		return COLUMN_DELIMITER;
	}

	/**
	 * Skips the header line and writes one dBase row per data line, converting each field by its
	 * column type, then writes the end-of-file mark. Fields beyond the column count are ignored.
	 */
	private static void copyCsvToDBase(final LineReader reader, final DBaseColumn[] cols, final DBaseFileWriter writer) throws IOException {
		reader.setCommentLinePrefix('#');
		final char FIELD_DELIMITER = getSeparatorChar(reader.readLine());

		final IntegerOutput startFieldIndex = Output.of(0);
		final IntegerOutput fieldLength = Output.of(0);

		byte[] buffer = null;
		while ((buffer = reader.readLine('"', startFieldIndex, fieldLength)) != null) {
			int colInd = 0;
			int nrContainingQuotes = 0;
			int fStart = startFieldIndex.get() - 1;
			int fFrom;
			int fFixLen;
			int n = startFieldIndex.get();
			final int bufferSize = startFieldIndex.get() + fieldLength.get() + 1;
			while (n < bufferSize && colInd < cols.length) {
				int c = n == bufferSize - 1 ? FIELD_DELIMITER : buffer[n];

				if (c == '"') nrContainingQuotes++;
				if ((c == FIELD_DELIMITER && nrContainingQuotes % 2 == 0) || n == bufferSize - 1) {
					// found end of element
					int fromLen = fStart + 1;
					int tLen = n - 1;
					while (fromLen < tLen) {
						final byte b = buffer[fromLen];
						if (!TextUtils.isWhiteSpace(b)) {
							break;
						} else {
							fromLen++;
						}
					}
					while (tLen > fromLen) {
						final byte b = buffer[tLen];
						if (!TextUtils.isWhiteSpace(b)) {
							break;
						} else {
							tLen--;
						}
					}
					// check for quotes
					if (tLen > fromLen && buffer[fromLen] == '"' && buffer[tLen] == '"') {
						fromLen++;
						tLen--;
						// check for whitespace inside quotes
						while (fromLen < tLen) {
							final byte b = buffer[fromLen];
							if (!TextUtils.isWhiteSpace(b)) {
								break;
							} else {
								fromLen++;
							}
						}
						while (tLen > fromLen) {
							final byte b = buffer[tLen];
							if (!TextUtils.isWhiteSpace(b)) {
								break;
							} else {
								tLen--;
							}
						}
					}
					fFrom = fromLen;
					fFixLen = tLen - fFrom + 1;
					if (fromLen == bufferSize - 1) { // all whitespace
						fFixLen = 0;
					}

					final DBaseColumn col = cols[colInd++];
					switch (col.getType()) {
						case CHARACTER:
							String text = IOUtils.toString(buffer, fFrom, fFixLen, reader.getCharset());
							if (nrContainingQuotes > 0)
								text = TextUtils.replaceAll(text, "\"\"", "\"");
							writer.setString(col, text);
							break;
						case NUMERIC:
							// Empty or invalid numeric text gives Long.MIN_VALUE, which is written
							// as a null value; extra decimals are truncated by parseValue.
							writer.setScaledValue(col, parseValue(buffer, fFrom, fFixLen, col.getDecimals(), Long.MIN_VALUE), Long.MIN_VALUE);
							break;

						case DOUBLE:
							// An empty double field is stored as NaN.
							writer.setDouble(col, fFixLen == 0 ? Double.NaN : TextUtils.parseDouble(buffer, fFrom, fFixLen, '.'));
							break;

						default:
							break;
					}

					fStart = n;
				}
				n++;
			}
			writer.writeRow();
		}
		writer.writeEndOfFileMark();
	}

	/**
	 * Writes the CSV through a transaction that is committed only after every row has been
	 * written.
	 */
	public static void convertDBaseToCsv(final File dbFile, final File csvFile) throws IOException {
		try (final Transaction transaction = new Transaction();
			final AsynchronousInputStream dbFin = FileUtils.newBufferedInputStream(dbFile);
			final LineWriter lineWriter = new LineWriter(csvFile, Charset.defaultCharset(), transaction)) {
			convertDBaseToCsv(dbFin, lineWriter);
			transaction.commit();
		}
	}

	/**
	 * Writes a header line of column names, then one line per row. Each field is read as a string
	 * and joined with commas, using double quotes for quoting. The header array is reused as the
	 * row buffer.
	 */
	public static void convertDBaseToCsv(final FastBufferedInputStream dbFin, final LineWriter lineWriter) throws IOException {
		try (final DBaseFileReader reader = new DBaseFileReader(dbFin, StandardCharsets.US_ASCII, TimeZoneUtils.GMT)) {
			final String[] preformattedColumn = new String[reader.getColumns()];
			final DBaseColumn[] cols = new DBaseColumn[reader.getColumns()];
			for (int i = 0; i < preformattedColumn.length; i++) {
				final DBaseColumn column = reader.getColumn(i);
				preformattedColumn[i] = column.getName();
				cols[i] = column;
			}
			lineWriter.writeLine(preformattedColumn, ',', '"');
			while (reader.next()) {
				for (int i = 0; i < preformattedColumn.length; i++) {
					final String text = reader.getString(cols[i]);
					preformattedColumn[i] = text;
				}
				lineWriter.writeLine(preformattedColumn, ',', '"');
			}
		}
	}

	public static String[] getColumnNames(final DBaseFileReader reader) {
		final String[] colNames = new String[reader.getColumns()];
		for (int i = 0; i < colNames.length; i++) {
			colNames[i] = reader.getColumn(i).getName();
		}
		return colNames;
	}

	/**
	 * Encodes decimal text as a long: the significant digits times 100, plus the leading-zero
	 * count times 10, plus the decimal count. Long.MIN_VALUE means the text cannot be represented,
	 * and Long.MAX_VALUE means "NaN". Only a leading '-' sign is accepted. A second dot, a
	 * trailing dot, any non-digit, more than 9 leading zeros, more than 19 digits or more than 19
	 * decimals gives Long.MIN_VALUE.
	 */
	static long tryReadTextAsDecimal(final byte[] bytes, final int offset, final int length) {
		if (length == 0) {
			return Long.MIN_VALUE;
		}

		final boolean neg = bytes[offset] == '-';
		int i = offset;
		if (neg) {
			i++;
		}

		int leadingZeroCount = 0;
		int stopAt = offset + length;
		// Counts only zeros that come before any other character. "007" counts 2, and "0.05"
		// counts 1, because the dot ends the run.
		while (i < stopAt && bytes[i] == '0') {
			i++;
			leadingZeroCount++;
		}

		long n = 0;
		int dotInd = -1;
		int precisionCount = 0;

		stopAt = offset + length;
		while (i < stopAt) {
			final byte c = bytes[i];
			if (c == '.') {
				if (dotInd != -1) {
					return Long.MIN_VALUE;
				} else {
					if (i == stopAt - 1) { // last char
						return Long.MIN_VALUE;
					}
					dotInd = i;
				}
			} else if (c < '0') {
				return Long.MIN_VALUE;
			} else if (c > '9') {
				return length == 3 && bytes[offset] == 'N' && bytes[offset + 1] == 'a' && bytes[offset + 2] == 'N' ? Long.MAX_VALUE : Long.MIN_VALUE;
			} else {
				// Each digit is added and then shifted, which leaves a trailing zero slot; "125"
				// builds up 10, 120, then 1250.
				n += c - '0';
				n *= 10;
				precisionCount++;
			}
			i++;
		}

		if (leadingZeroCount > 9) return Long.MIN_VALUE; // too small number

		if (precisionCount > 19) return Long.MIN_VALUE;

		int decimalMax = dotInd == -1 ? 0 : (offset + length) - dotInd - 1;
		if (decimalMax > 19) return Long.MIN_VALUE;

		// Beyond 9 decimals the tens digit becomes 9 as a marker and the units digit holds the
		// decimal count minus 10. For 12 decimals that is tens 9 and units 2, which
		// decimalToDouble reads back as 10^-12. The leading-zero count is not kept in this form.
		if (decimalMax > 9) {
			if (leadingZeroCount == 0 && precisionCount <= decimalMax) {
				return Long.MIN_VALUE; // too small decimals
			} else if (leadingZeroCount > 1 && precisionCount != decimalMax) {
				return Long.MIN_VALUE; // too small decimals
			}

			decimalMax -= 10;
			leadingZeroCount = 9;
		}

		// Fills the leading-zero slot and opens the units slot for the decimal count. For "12.5":
		// 1250 becomes 12500, and with 1 decimal the result is 12501.
		n = MathUtils.multiply(n + leadingZeroCount, 10L);
		if (n == Long.MAX_VALUE) {
			return Long.MIN_VALUE;
		}

		n = MathUtils.inc(n, decimalMax);
		if (n == Long.MAX_VALUE) {
			return Long.MIN_VALUE;
		}

		if (neg) {
			// negative zero can not be represented
			return n == 0 ? Long.MIN_VALUE : -n;
		}
		return n;
	}

	/**
	 * Decodes the tryReadTextAsDecimal encoding. The units digit is the decimal count, and a tens
	 * digit of 9 adds 10 to it; any other tens digit is a zero count that a double cannot show.
	 * For example, 12501 gives 125 / 10^1 = 12.5, and Long.MAX_VALUE gives NaN.
	 */
	static double decimalToDouble(final long longValue) {
		if (longValue == Long.MAX_VALUE) {
			return Double.NaN;
		}
		final long l = Math.abs(longValue);

		final int negDecPow = (int)(l % 10) + ((int)(l % 100 / 10) == 9 ? 10 : 0);
		// the last two digits encode the exponent, hence the integer division
		return longValue / 100L / Math.pow(10, negDecPow);
	}

	/**
	 * Rebuilds the text, restoring the leading zeros recorded in the tens digit. For example, 720
	 * gives "007", 12501 gives "12.5", and Long.MAX_VALUE gives "NaN".
	 */
	static String decimalToString(final long longValue) {
		if (longValue == Long.MAX_VALUE) {
			return "NaN";
		}
		final int decimalPlaces = (int)Math.abs(longValue % 10);
		final int decimalPlaces2 = (int)Math.abs((longValue / 10) % 10);

		// No decimals and no leading zeros: plain integer text, for example 12000 gives "120".
		if (decimalPlaces == 0 && decimalPlaces2 == 0) {
			return Long.toString(longValue / 100);
		}

		final int negExp = decimalPlaces + (decimalPlaces2 == 9 ? 10 : 0);
		final int zeroDecimals = decimalPlaces2 == 9 ? 0 : decimalPlaces2;

		final long intPart = Math.abs(longValue / 100);

		final String sign = longValue < 0 ? "-" : "";

		// A zero digit part still shows its recorded zeros, so 20 gives "00", matching the text
		// that produced it.
		if (intPart == 0) {
			if (negExp == 0) {
				return sign + "0".repeat(zeroDecimals);
			} else {
				return sign + "0".repeat(zeroDecimals) + "." + "0".repeat(negExp);
			}
		} else {
			String intPartStr = Long.toString(intPart);
			final int zeroesInFront = (intPartStr.length() <= negExp && negExp > 9) ? 1 : 0;
			int remainingZeros = zeroDecimals + zeroesInFront;
			// Pads with zeros so there are enough digits after the dot. For 512 the digits "5" get
			// one recorded zero plus one padding zero, giving "005".
			if (intPartStr.length() < negExp) {
				remainingZeros += negExp - intPartStr.length();
			}
			if (remainingZeros > 0) {
				intPartStr = "0".repeat(remainingZeros) + intPartStr;
			}
			if (negExp == 0) {
				return sign + intPartStr;
			} else {
				// Splits off the last negExp digits as decimals, so "005" with 2 decimals gives
				// "0.05".
				final int pos = intPartStr.length() - negExp;
				return sign + intPartStr.substring(0, pos) + "." + intPartStr.substring(pos);
			}
		}
	}
}
