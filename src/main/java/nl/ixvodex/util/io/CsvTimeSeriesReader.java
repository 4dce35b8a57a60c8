/*
 * Reads separated text rows from a file, path or stream and puts one float per chosen column into
 * TimeSeriesArray objects. Each row is keyed by a time parsed from a date-time column or, when
 * none is set, by stepping on from a start time. Setters configure the separator, quote, formats,
 * missing-value markers, prefix and postfix, and row stepping, and must be called before read.
 * Each read call consumes the shared LineReader to end of input, so readLine and skipLines can
 * first skip header lines. close releases the reader.
 */
package nl.ixvodex.util.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import nl.ixvodex.util.ExceptionUtils;
import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.IntArrayUtils;
import nl.ixvodex.util.ObjectUtils;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.TimeUnit;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.timeseries.TimeSeriesArray;

@Deprecated
public class CsvTimeSeriesReader {

	protected LineReader reader;

	/**
	 * The default pattern is parsed in GMT. Each constructor makes it lenient, and
	 * setDateTimeFormat rejects any format that is not lenient.
	 */
	private FastDateFormat dateTimeFormat = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss", TimeZoneUtils.GMT, Locale.US, null);
	private FastDateFormat timeFormat = null;

	/**
	 * Field texts that parseValue maps straight to NaN. setMissingValueText adds to this set and
	 * never replaces it.
	 */
	private final Set<String> missingValueTextSet = new HashSet<>();
	/**
	 * A numeric sentinel; a parsed value exactly equal to it becomes NaN.
	 */
	private float missingValue = -999;

	protected char columnSeparatorChar = ',';
	protected char quoteChar = '"';

	/**
	 * Only the lengths of the prefix and postfix are used. That many characters are cut from each
	 * field without checking them, so prefix "$" turns "$12.5" into "12.5".
	 */
	private String valuePreFix = null;
	private String valuePostFix = null;

	private boolean ignoreDateTimesOutsidePeriod = false;

	/**
	 * A value of -1 means there is no date-time column, and times are generated from startTime and
	 * timeStepMillis.
	 */
	private int dateTimeColumnIndex = -1;
	private int timeColumnIndex = -1;

	private int rowStep = 1;

	private long startTime = Long.MIN_VALUE;
	// one hour
	private long timeStepMillis = TimeUnit.HOUR_MILLIS;

	public CsvTimeSeriesReader(File inputFile) throws IOException {
		if (inputFile == null)
			throw new NullPointerException("argument file");
		dateTimeFormat.setLenient(true);
		open(FileUtils.newLineReader(inputFile, Charset.defaultCharset()));
	}

	public CsvTimeSeriesReader(String filePath) throws IOException {
		if (filePath == null)
			throw new NullPointerException("argument path");
		dateTimeFormat.setLenient(true);
		open(FileUtils.newLineReader(new File(filePath), Charset.defaultCharset()));
	}

	public CsvTimeSeriesReader(InputStream inputStream) throws IOException {
		if (inputStream == null)
			throw new NullPointerException("argument in");
		dateTimeFormat.setLenient(true);
		open(new LineReader(FastBufferedInputStream.create(inputStream, "reader"), Charset.defaultCharset()));
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getTimeStepMillis() {
		return timeStepMillis;
	}

	public void setTimeStepMillis(long timeStepMillis) {
		// Zero is rejected because generated times would then never advance.
		if (timeStepMillis == 0) throw new IllegalArgumentException("timeStepMillis == 0");
		this.timeStepMillis = timeStepMillis;
	}

	public char getQuoteChar() {
		return quoteChar;
	}

	public void setQuoteChar(char quoteChar) {
		this.quoteChar = quoteChar;
	}

	public int getRowStep() {
		return rowStep;
	}

	/**
	 * Set the number of rows that a reader should read in total to get to the next row
	 *
	 * @param rowStep the number of rows to read
	 */
	public void setRowStep(int rowStep) {
		// After each used row, rowStep - 1 further lines are read and dropped. A value of 3 uses
		// rows 1, 4 and 7, and values of 1 or less use every row.
		this.rowStep = rowStep;
	}

	private void open(LineReader reader) {
		this.reader = reader;
		// Lines starting with '#' are treated as comment lines by the LineReader.
		this.reader.setCommentLinePrefix('#');
	}

	public void read(TimeSeriesArray timeSeriesArray, int columnIndex) throws IOException, ParseException {
		if (timeSeriesArray == null)
			throw new NullPointerException("argument timeSeriesArray");
		read(new TimeSeriesArray[]{timeSeriesArray}, columnIndex);
	}

	/**
	 * Array i reads column firstColumnIndex + i, so a first index of 2 with three arrays reads
	 * columns 2, 3 and 4.
	 */
	public void read(TimeSeriesArray[] timeSeriesArrays, int firstColumnIndex) throws IOException, ParseException {
		if (timeSeriesArrays == null)
			throw new NullPointerException("argument timeSeriesArrays");
		final int[] columnIndices = new int[timeSeriesArrays.length];
		for (int i = 0; i < columnIndices.length; i++) {
			columnIndices[i] = i + firstColumnIndex;
		}
		read(timeSeriesArrays, columnIndices);
	}

	public void read(TimeSeriesArray[] timeSeriesArrays, int[] columnIndices) throws IOException, ParseException {
		if (timeSeriesArrays == null)
			throw new NullPointerException("argument timeSeriesArrays");
		if (columnIndices == null)
			throw new NullPointerException("argument columnIndices");

		// Every row must have more columns than the largest requested index. An index of 4 needs 5
		// columns. The date-time column is not part of this check.
		final int requiredColumnCount = IntArrayUtils.max(columnIndices);
		// The time starts one step early so the first increment lands exactly on startTime. With
		// the Long.MIN_VALUE default, the subtraction wraps around and the addition wraps back.
		long time = startTime - timeStepMillis;
		try {
			String[] columns;
			while ((columns = reader.readLine(columnSeparatorChar, quoteChar)) != null) {
				// Trimming lets padded numbers, dates and missing-value texts parse and match.
				TextUtils.trimElements(columns);
				if (requiredColumnCount >= columns.length)
					throw new IOException(requiredColumnCount + 1 + " columns required\n"
							+ columns.length + " columns found\n" + reader.getFileAndLineNumber());

				if (dateTimeColumnIndex != -1) {
					final String da = columns[dateTimeColumnIndex];
					time = dateTimeFormat.parse(da).getTime();
				} else {
					time += timeStepMillis;
				}

				for (int i = 0; i < timeSeriesArrays.length; i++) {
					// An out-of-period time skips only this array. Generated time still advances,
					// so later rows keep their spacing.
					if (ignoreDateTimesOutsidePeriod && !timeSeriesArrays[i].getPeriod().contains(time)) continue;
					timeSeriesArrays[i].putOriginal(time, parseValue(columns[columnIndices[i]]));
				}

				if (rowStep > 1) {
					for (int i = 2; i <= rowStep; i++) {
						// Skipped lines are read unsplit, so their column count is never checked.
						ObjectUtils.ignoreResult(reader.readLine());
					}
				}

			}
		} catch (ParseException e) {
			// The exception is rethrown with the file and line number appended and the same error
			// offset kept, so the bad row can be found.
			throw new ParseException(ExceptionUtils.getMessage(e) + "\n" + reader.getFileAndLineNumber(), e.getErrorOffset());
		} catch (NumberFormatException e) {
			throw new NumberFormatException(ExceptionUtils.getMessage(e) + "\n" + reader.getFileAndLineNumber());
		}
	}

	protected float parseValue(String value) {
		int sp = 0;
		int ep = value.length();
		// This check runs before the prefix and postfix are cut, so a missing-value text must
		// match the whole trimmed field.
		if (missingValueTextSet.contains(value)) return Float.NaN;

		if (valuePreFix != null) {
			sp = valuePreFix.length();
		}
		if (valuePostFix != null) {
			// Fields shorter than the prefix plus postfix make substring throw.
			ep = value.length() - valuePostFix.length();
		}
		final float result = TextUtils.parseFloat(value.substring(sp, ep));
		// The comparison is exact, so -999 only matches text that parses to exactly -999.0f.
		return result == missingValue ? Float.NaN : result;
	}

	public String readLine() throws IOException {
		return reader.readLine();
	}

	public int skipLines(int lines) throws IOException {
		return reader.skipLines(lines);
	}

	public void setMissingValueText(String missingValueText) {
		if (missingValueText == null)
			throw new NullPointerException("argument missingValueText");
		missingValueTextSet.add(missingValueText);
	}

	public String getValuePostFix() {
		return valuePostFix;
	}

	public void setValuePostFix(String valuePostFix) {
		this.valuePostFix = valuePostFix;
	}

	public DateFormat getDateTimeFormat() {
		return dateTimeFormat;
	}

	public void setDateTimeFormat(FastDateFormat dateFormat) {
		if (dateFormat == null)
			throw new NullPointerException("argument dateTimeFormat");
		// Only lenient formats are allowed, the same as the default format set up in the
		// constructors.
		if (!dateFormat.isLenient())
			throw new IllegalArgumentException("It is not allowed to pass a none lenient format\n" +
					"call dateFormat.setLenient(true)");
		this.dateTimeFormat = dateFormat;
	}

	public DateFormat getTimeFormat() {
		return timeFormat;
	}

	public void setTimeFormat(FastDateFormat timeFormat) {
		this.timeFormat = timeFormat;
	}

	public void setMissingValue(float missingValue) {
		this.missingValue = missingValue;
	}

	public char getColumnSeparatorChar() {
		return columnSeparatorChar;
	}

	public void setColumnSeparatorChar(char columnSeparatorChar) {
		this.columnSeparatorChar = columnSeparatorChar;
	}

	public boolean isIgnoreDateTimesOutsidePeriod() {
		return ignoreDateTimesOutsidePeriod;
	}

	public void setIgnoreDateTimesOutsidePeriod(boolean ignoreDateTimesOutsidePeriod) {
		this.ignoreDateTimesOutsidePeriod = ignoreDateTimesOutsidePeriod;
	}

	public int getDateTimeColumnIndex() {
		return dateTimeColumnIndex;
	}

	public void setDateTimeColumnIndex(int dateTimeColumnIndex) {
		this.dateTimeColumnIndex = dateTimeColumnIndex;
	}

	public int getTimeColumnIndex() {
		return timeColumnIndex;
	}

	public void setTimeColumnIndex(int timeColumnIndex) {
		this.timeColumnIndex = timeColumnIndex;
	}

	public String getValuePreFix() {
		return valuePreFix;
	}

	public void setValuePreFix(String valuePreFix) {
		if (valuePreFix == null) throw new NullPointerException("argument valuePreFix");
		this.valuePreFix = valuePreFix;
	}

	public void close() throws IOException {
		reader.close();
	}
}
