package nl.ixvodex.util.io;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Locale;

import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.TimeUnit;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.timeseries.TimeSeriesArray;

/**
 * Write {@link TimeSeriesArray} in a csv format
 */
@Deprecated
public class CsvTimeSeriesWriter {

    /**
     * PrintStream never throws on I/O errors. Each write method checks checkError() once at the
     * end, so a failed print surfaces only after the whole table has been written.
     */
    private PrintStream printStream = null;

    private boolean lineNumberPrinted = false;
    private boolean datePrinted = false;
    private boolean timePrinted = false;
    private boolean flagAsIntPrinted = false;
    private boolean flagAsStringPrinted = false;
    /**
     * When set, write() prints the date column one second early, so midnight 2000-01-02 00:00:00
     * shows as 2000-01-01 23:59:59. The time column and writeInverted use the unshifted time.
     */
    private boolean correctDatetoPrint1To24Format = false;
    /**
     * Stays false until setNumberFormat is called. Until then values are printed with
     * Float.toString and the default instance above is never used.
     */
    private boolean isNumberFormat = false;
    private NumberFormat numberFormat = NumberFormat.getInstance();
    private FastDateFormat dateFormat = FastDateFormat.getInstance("yyyy.MM.dd.HH.mm.ss", TimeZoneUtils.GMT, Locale.US, null);
    private FastDateFormat timeFormat = FastDateFormat.getInstance("HH.mm.ss", TimeZoneUtils.GMT, Locale.US, null);
    /**
     * Printed for every cell whose value is NaN, whose array has no step at the row time, or whose
     * value is unreliable.
     */
    private String missingValueText = "-999";
    private String commentLinePrefix = "#";
    private char columnSeparatorChar = ',';
    /**
     * Null means nothing is printed. The setters reject null, so a prefix or postfix cannot be
     * cleared once set.
     */
    private String valuePreFix = null;
    private String valuePostFix = null;

    /**
     * Create a {@link CsvTimeSeriesWriter}
     *
     * @param file file
     * @throws IOException if an I/O error occurs
     */
    public CsvTimeSeriesWriter(File file) throws IOException {
        if (file == null) {
            throw new NullPointerException("argument file");
        }
        // The stream opened here belongs to this writer and is closed by close().
        open(FileUtils.newBufferedOutputStream(file));
    }

    /**
     * Create a {@link CsvTimeSeriesWriter}
     *
     * @param fileName filename
     * @throws IOException if an I/O error occurs
     */
    public CsvTimeSeriesWriter(String fileName) throws IOException {
        this(new File(fileName));
    }

    /**
     * Create a {@link CsvTimeSeriesWriter}
     *
     * @param out outputstream
     */
    public CsvTimeSeriesWriter(OutputStream out) {
        if (out == null) {
            throw new NullPointerException("argument out");
        }
        open(out);
    }

    /**
     * No autoflush is requested, so output may stay buffered until close().
     */
    private void open(OutputStream out) {
        printStream = new PrintStream(out);
    }

    /**
     * Terminate the current line with a new line
     */
    public void println() {
        printStream.println();
    }

    /**
     * Terminate the current line with the given line string, which should be another header line or a comment line
     *
     * @param line string of the line that should terminate the current line
     */
    public void println(String line) {
        // The line is printed exactly as given. Callers add any comment prefix themselves.
        this.printStream.println(line);
    }

    /**
     * Write a csv file containing the given time series array
     *
     * @param array time series array
     * @throws IOException if an I/O error occurs
     * @throws NullPointerException if array is null
     */
    public void write(TimeSeriesArray array) throws IOException {
        if (array == null) {
            throw new NullPointerException("argument array");
        }
        write(new TimeSeriesArray[]{array});
    }

    /**
     * Write a csv file containing the time series array of the given time series arrays
     *
     * @param arrays time series arrays
     * @throws IOException if an I/O error occurs
     * @throws NullPointerException if arrays or at lease one of the specified elements in arrays is null
     */
    public void write(TimeSeriesArray[] arrays) throws IOException {
        // Only the array reference is checked. An empty array fails at arrays[0], and a null
        // element fails when it is first used.
        if (arrays == null) {
            throw new NullPointerException("argument arrays");
        }
        // The first array drives the rows: one row per time step, in its order. Other arrays only
        // supply values at matching times.
        final TimeSeriesArray array = arrays[0];
        // One Date is reused for every row so no object is allocated per row.
        final Date date = new Date();
        final int size = array.size();
        for (int timeIndex = 0; timeIndex < size; timeIndex++) {
            final long time = array.getTime(timeIndex);
            date.setTime(time);

            if (lineNumberPrinted) {
                // Line numbers are 1-based.
                printStream.print(timeIndex + 1);
                printStream.print(columnSeparatorChar);
            }
            if (datePrinted) {
                if (correctDatetoPrint1To24Format) {
                    printStream.print(dateFormat.format(date.getTime() - TimeUnit.SECOND_MILLIS));
                } else {
                    printStream.print(dateFormat.format(date));
                }

                printStream.print(columnSeparatorChar);
            }
            if (timePrinted) {
                printStream.print(timeFormat.format(date));
                printStream.print(columnSeparatorChar);
            }

            for (int a = 0; a < arrays.length; a++) {
                final TimeSeriesArray v = arrays[a];
                // Returns -1 when this array has no step at the row time. The cell is then printed
                // as missing.
                final int index = v.indexOfTime(time);

                // NaN is the single marker for absent times, unreliable values and stored NaN
                // values. All three print missingValueText.
                float value = Float.NaN;
                if (index != -1) {
                    if (!v.isValueUnreliable(index)) {
                        value = v.getValue(index);
                    }
                }
                // The prefix and postfix enclose the value together with its flag columns.
                if (valuePreFix != null) {
                    printStream.print(valuePreFix);
                }
                if (Float.isNaN(value)) {
                    printStream.print(missingValueText);
                } else {
                    if (isNumberFormat) {
                        printStream.print(numberFormat.format(value));
                    } else {
                        printStream.print(Float.toString(value));
                    }
                }
                if (flagAsIntPrinted) {
                    printStream.print(columnSeparatorChar);
                    printStream.print(index == -1 ? missingValueText : String.valueOf(v.getFlag(index)));
                }
                if (flagAsStringPrinted) {
                    printStream.print(columnSeparatorChar);
                    printStream.print(index == -1 ? missingValueText : v.getFlagString(index));
                }
                if (valuePostFix != null) {
                    printStream.print(valuePostFix);
                }
                // Separators go only between arrays, so a row never ends with a separator.
                if (a < arrays.length - 1) {
                    printStream.print(columnSeparatorChar);
                }
            }
            printStream.println();
        }
        // checkError() flushes the stream and reports whether any earlier print failed.
        if (printStream.checkError()) {
            throw new IOException();
        }
    }

    /**
     * Write the csv table with the rows in reverse time order.
     *
     * @param arrays time series
     * @throws IOException on error
     */
    public void writeInverted(TimeSeriesArray[] arrays) throws IOException {
        if (arrays == null) {
            throw new NullPointerException("argument arrays");
        }
        // Rows follow the first array from its last step down to its first. Line numbers keep the
        // original index, so three rows print 3, 2, 1.
        final TimeSeriesArray array = arrays[0];
        final int size = array.size();
        for (int i = size - 1; i >= 0; i--) {
            final long time = array.getTime(i);

            if (lineNumberPrinted) {
                printStream.print(i + 1);
                printStream.print(columnSeparatorChar);
            }
            if (datePrinted) {
                // The one-second date correction is not applied here.
                printStream.print(dateFormat.format(time));
                printStream.print(columnSeparatorChar);
            }
            if (timePrinted) {
                printStream.print(timeFormat.format(time));
                printStream.print(columnSeparatorChar);
            }

            for (int a = 0; a < arrays.length; a++) {
                final TimeSeriesArray v = arrays[a];
                final int index = v.indexOfTime(time);

                float value = Float.NaN;
                if (index != -1) {
                    if (!v.isValueUnreliable(index)) {
                        value = v.getValue(index);
                    }
                }
                if (valuePreFix != null) {
                    printStream.print(valuePreFix);
                }
                if (Float.isNaN(value)) {
                    printStream.print(missingValueText);
                } else {
                    if (isNumberFormat) {
                        printStream.print(numberFormat.format(value));
                    } else {
                        printStream.print(Float.toString(value));
                    }
                }
                if (flagAsIntPrinted) {
                    printStream.print(columnSeparatorChar);
                    printStream.print(index == -1 ? missingValueText : String.valueOf(v.getFlag(index)));
                }
                if (flagAsStringPrinted) {
                    printStream.print(columnSeparatorChar);
                    printStream.print(index == -1 ? missingValueText : v.getFlagString(index));
                }
                if (valuePostFix != null) {
                    printStream.print(valuePostFix);
                }
                if (a < arrays.length - 1) {
                    printStream.print(columnSeparatorChar);
                }
            }
            printStream.println();
        }
        if (printStream.checkError()) {
            throw new IOException();
        }
    }

    /**
     * Close the current csv file
     *
     * @throws IOException if an I/O error occurs
     */
    public void close() throws IOException {
        printStream.close();
        // A failure while closing is only visible through checkError().
        if (printStream.checkError()) {
            throw new IOException("Can not close");
        }
    }

    /**
     * Return the current missingValueText representation
     *
     * @return missingValueText
     */
    public String getMissingValueText() {
        return missingValueText;
    }

    /**
     * Set the missingValueText representation
     *
     * @param missingValueText new missingValueText
     * @throws NullPointerException if the specified missingValueText is null
     */
    public void setMissingValueText(String missingValueText) {
        if (missingValueText == null) {
            throw new NullPointerException("argument missingValueText");
        }
        this.missingValueText = missingValueText;
    }

    /**
     * Return the current date format representation
     *
     * @return dateFormat
     */
    public FastDateFormat getDateFormat() {
        return dateFormat;
    }

    /**
     * Set the date format representation
     *
     * @param dateFormat new date format
     * @throws NullPointerException if the specified dateFormat is null
     */
    public void setDateFormat(FastDateFormat dateFormat) {
        if (dateFormat == null) {
            throw new NullPointerException("argument dateFormat");
        }
        this.dateFormat = dateFormat;
    }

    /**
     * Return the current comment line prefix
     *
     * @return commentlineprefix
     */
    public String getCommentLinePrefix() {
        return commentLinePrefix;
    }

    /**
     * Set the comment line prefix
     *
     * @param commentLinePrefix new commentlineprefix
     * @throws NullPointerException if the specified commentLinePrefix is null
     */
    public void setCommentLinePrefix(String commentLinePrefix) {
        if (commentLinePrefix == null) {
            throw new NullPointerException("argument commentLinePrefix");
        }
        this.commentLinePrefix = commentLinePrefix;
    }

    /**
     * Return the current column separator char
     *
     * @return column separator char
     */
    public char getColumnSeparatorChar() {
        return columnSeparatorChar;
    }

    /**
     * Set the prefered column separator char
     *
     * @param columnSeparatorChar new column separator char
     */
    public void setColumnSeparatorChar(char columnSeparatorChar) {
        // The same char also separates the line number, date, time and flag columns. Values are
        // not quoted, so choose a char that cannot appear in formatted values.
        this.columnSeparatorChar = columnSeparatorChar;
    }

    /**
     * Return the current value prefix
     *
     * @return valuePreFix
     */
    public String getValuePreFix() {
        return valuePreFix;
    }

    /**
     * Set the value prefix
     *
     * @param valuePreFix new valuePreFix
     * @throws NullPointerException if the specified valuePreFix is null
     */
    public void setValuePreFix(String valuePreFix) {
        if (valuePreFix == null) {
            throw new NullPointerException("argument valuePreFix");
        }
        this.valuePreFix = valuePreFix;
    }

    /**
     * Return the current value postfix
     *
     * @return valuePostfix
     */
    public String getValuePostFix() {
        return valuePostFix;
    }

    /**
     * Set the value postfix
     *
     * @param valuePostFix new valuePostFix
     * @throws NullPointerException if the specified valuePostFix is null
     */
    public void setValuePostFix(String valuePostFix) {
        if (valuePostFix == null) {
            throw new NullPointerException("argument valuePostFix");
        }
        this.valuePostFix = valuePostFix;
    }

    /**
     * Return the current time format representation
     *
     * @return timeFormat
     */
    public DateFormat getTimeFormat() {
        return timeFormat;
    }

    /**
     * Set the time format representation
     *
     * @param timeFormat new timeFormat
     * @throws NullPointerException if the specified timeFormat is null
     */
    public void setTimeFormat(FastDateFormat timeFormat) {
        if (timeFormat == null) {
            throw new NullPointerException("argument timeFormat");
        }
        this.timeFormat = timeFormat;
    }

    /**
     * Is a line number printed in this csv file
     *
     * @return line number printed
     */
    public boolean isLineNumberPrinted() {
        return lineNumberPrinted;
    }

    /**
     * Specify if a line number should be printed in this csv file
     *
     * @param lineNumberPrinted new value
     */
    public void setLineNumberPrinted(boolean lineNumberPrinted) {
        this.lineNumberPrinted = lineNumberPrinted;
    }

    /**
     * Is the date printed in this csv file
     *
     * @return date printed
     */
    public boolean isDatePrinted() {
        return datePrinted;
    }

    /**
     * Specify if the date should be printed in this csv file
     *
     * @param datePrinted new value
     */
    public void setDatePrinted(boolean datePrinted) {
        this.datePrinted = datePrinted;
    }

    /**
     * Is the time printed in this csv file
     *
     * @return time printed
     */
    public boolean isTimePrinted() {
        return timePrinted;
    }

    /**
     * Specify if a time should be printed in this csv file
     *
     * @param timePrinted new value
     */
    public void setTimePrinted(boolean timePrinted) {
        this.timePrinted = timePrinted;
    }

    /**
     * Is the flag as int printed in this csv file
     *
     * @return flagAsIntPrinted
     */
    public boolean isFlagAsIntPrinted() {
        return flagAsIntPrinted;
    }

    /**
     * Specify if the flag as int should be printed in this csv file
     *
     * @param flagAsIntPrinted new value
     */
    public void setFlagAsIntPrinted(boolean flagAsIntPrinted) {
        this.flagAsIntPrinted = flagAsIntPrinted;
    }

    /**
     * Is the flag as string printed in this csv file
     *
     * @return flagAsStringPrinted
     */
    public boolean isFlagAsStringPrinted() {
        return flagAsStringPrinted;
    }

    /**
     * Specify if the flag as string should be printed in this csv file
     *
     * @param flagAsStringPrinted new value
     */
    public void setFlagAsStringPrinted(boolean flagAsStringPrinted) {
        this.flagAsStringPrinted = flagAsStringPrinted;
    }

    /**
     * Set a number format representation of the values
     *
     * @param numberFormat new numberFormat
     */
    public void setNumberFormat(NumberFormat numberFormat) {
        // There is no way to switch back to Float.toString after this call.
        isNumberFormat = true;
        this.numberFormat = numberFormat;
    }

    /**
     * Set correction that substract with one second a date before printing the date to enable a 1:24 representation
     *
     * @param correctDatetoPrint1To24Format true if the date should be corrected
     */
    public void setCorrectDatetoPrint1To24Format(boolean correctDatetoPrint1To24Format) {
        // Example: with this set, 2000-01-02 00:00:00 prints as 2000-01-01 23:59:59.
        this.correctDatetoPrint1To24Format = correctDatetoPrint1To24Format;
    }

    /**
     * Is the data corrected for print 1:24
     *
     * @return true if data is corrected
     */
    public boolean isCorrectDatetoPrint1To24Format() {
        return correctDatetoPrint1To24Format;
    }
}
