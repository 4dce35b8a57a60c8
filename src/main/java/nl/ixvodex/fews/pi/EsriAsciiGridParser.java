/*
 * Reads one Esri ASCII grid into a TimeSeriesContentHandler as a single coverage at a configured
 * time. EsriAsciiGridUtils.parseHeader builds the geometry and fills in the missing value text.
 * The value lines are then split by hand on a separator, and each field is matched against the
 * missing value bytes or parsed as a float. The float array is kept between calls and handed to
 * the handler along with the finest value resolution seen. Setters for time, separator and footer
 * handling must be called before parse to take effect.
 */
package nl.ixvodex.fews.pi;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

import nl.ixvodex.util.ByteArrayUtils;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.TextParser;
import nl.ixvodex.util.output.IntegerOutput;
import nl.ixvodex.util.output.Output;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Parses Esri ASCII Grid files
 */
public class EsriAsciiGridParser implements TextParser<TimeSeriesContentHandler>, FileFilter {
    private static final Logger log = LogManager.getLogger();
    /**
     * Reused across parse calls and reallocated only when cols * rows changes.
     */
    private float[] values = Clasz.floats.emptyArray();

    private long time = 0L;

    private char separatorChar = '\0';
    private boolean footerLineAllowed = false;

    @Override
    public void parse(LineReader reader, String path, TimeSeriesContentHandler contentHandler) throws Exception {
        // Lines starting with '/' are handed to the reader as comment lines.
        reader.setCommentLinePrefix('/');
        // The header geometry is built only when the handler has no overruling geometry of its
        // own.
        boolean useGeometryFromFile = contentHandler.getOverrulingGeometry() == null;
        final StringBuilder missingText = new StringBuilder(16);

        Geometry geometry = EsriAsciiGridUtils.parseHeader(reader, contentHandler.getDefaultGeoDatum(), missingText, useGeometryFromFile);

        // A null geometry means there was no header; one time step with null coverage values is
        // still applied.
        if (geometry == null) {
            log.warn("Import file " + path + " is empty, value will be set to missing");
            contentHandler.setTime(time);
            contentHandler.setCoverageValues(null);
            contentHandler.applyCurrentFields();
            return;
        }

        contentHandler.setGeometry(geometry);

        String missingValueString = missingText.toString();
        // A missing value that does not parse as a float is ignored here; fields equal to its text
        // still become NaN through the byte comparison below.
        try {
            contentHandler.addMissingValue(TextUtils.parseFloat(missingValueString));
        } catch (Exception ignore) {
        }
        final byte[] missingValueBytes = missingValueString.getBytes(reader.getCharset());

        contentHandler.setTime(time);
        contentHandler.setTimeSeriesHeader(new DefaultTimeSeriesHeader());

        // If the handler rejects this header for this time, no value lines are read.
        if (contentHandler.isCurrentTimeSeriesHeaderForCurrentTimeRejected()) return;

        final int cols = geometry.getCols();
        final int rows = geometry.getRows();
        final int valuesNeeded = cols * rows;

        if (valuesNeeded == 0) {
            contentHandler.setCoverageValues(null);
            contentHandler.applyCurrentFields();
            return;
        }

        float[] values = this.values;

        if (values.length != valuesNeeded) {
            values = new float[valuesNeeded];
            this.values = values;
        }

        // Lowered to the smallest resolution of any parsed value; stays infinite when every value
        // is missing.
        float resolution = Float.POSITIVE_INFINITY;
        int valueIndex = 0;
        byte byteSeparatorChar = (byte) separatorChar;

        IntegerOutput start = Output.of(0);
        IntegerOutput length = Output.of(0);
        byte[] buffer = null;
        while ((buffer = reader.readLine(start, length)) != null) {

            // With no configured separator, the first line picks it: tab if it contains a tab,
            // otherwise space. Only the local copy changes, so each parse detects it again.
            if (byteSeparatorChar == 0) {
                if (ByteArrayUtils.indexOf(buffer, start.get(), length.get(), (byte) '\t') != -1) {
                    byteSeparatorChar = '\t';
                } else {
                    byteSeparatorChar = ' ';
                }
            }

            // Index of the last separator seen; start - 1 makes the first field begin at start.
            int segmentStarted = start.get() - 1;
            // Once all cells are filled, any remaining lines are skipped as footer; without this
            // flag an extra value throws below.
            if (footerLineAllowed && valueIndex == valuesNeeded) break;
            // The loop runs one index past the line, and that index ends the last field. For "1 2"
            // (start 0, length 3, end 4), index 1 ends "1" and index 3 ends "2".
            for (int index = start.get(), end = start.get() + length.get() + 1; index < end; index++) {
                if (buffer[index] == byteSeparatorChar || index == end - 1) {
                    int segmentStart = segmentStarted + 1;
                    int segmentEnd = index - 1;
                    // Fields are trimmed of spaces only for non-space separators. Two adjacent
                    // tabs then give a zero-length field, which is stored as NaN. With a space
                    // separator, runs of spaces give empty fields that are skipped.
                    if (byteSeparatorChar != ' ') {
                        while (segmentStart < segmentEnd && buffer[segmentStart] == ' ') segmentStart++;
                        while (segmentEnd > segmentStart && buffer[segmentEnd] == ' ') segmentEnd--;
                    } else if (segmentEnd < segmentStart) {
                        segmentStarted = index;
                        continue;
                    }
                    float value;

                    // A separator at the very end of the line gives no value.
                    if (segmentStart == end - 1) continue; // separator at the end of the line

                    if (valueIndex >= valuesNeeded)
                        throw new IOException("More values in ascii grid file than specified in header (cols * rows) " + valueIndex +
                                " > " + cols + " * " + rows);

                    int segmentLength = segmentEnd - segmentStart + 1;
                    // Length and first byte are compared first so that most numbers skip the full
                    // missing value comparison.
                    if (segmentLength != 0 && (segmentLength != missingValueBytes.length ||
                            buffer[segmentStart] != missingValueBytes[0] ||
                            !ByteArrayUtils.equals(buffer, segmentStart, segmentLength, missingValueBytes, 0,
                                    missingValueBytes.length))) {

                        value = (float) TextUtils.parseDouble(buffer, segmentStart, segmentLength, '.');
                        float res = TextUtils.getValueResolution(buffer, segmentStart, segmentLength, '.');
                        if (res < resolution) resolution = res;
                    } else {
                        value = Float.NaN;
                    }

                    values[valueIndex++] = value;

                    segmentStarted = index;
                }
            }
        }

        // A short file is an error, so no cells are left over from an earlier parse.
        if (valueIndex < valuesNeeded)
            throw new IOException("Less values in ascii grid file than specified in header (cols * rows) " + valueIndex +
                    " < " + cols + " * " + rows);

        contentHandler.setValueResolution(resolution);
        contentHandler.setCoverageValues(values);
        contentHandler.applyCurrentFields();
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setSeparatorChar(char separatorChar) {
        this.separatorChar = separatorChar;
    }

    public void setFooterLineAllowed(boolean footerLineAllowed) {
        this.footerLineAllowed = footerLineAllowed;
    }

    @Override
    public boolean accept(File file) {
        // Accepts every file except those with an "hdr" extension, in any letter case.
        return !"hdr".equalsIgnoreCase(FileUtils.getFileExt(file));
    }
}
