/*
 * Writes one time step of one time series from a TimeSeriesContent as an Esri ASCII grid. The
 * selected series and time index are set on the content, the header comes from
 * EsriAsciiGridUtils.writeHeader, and then the coverage is written one grid row per line. Values
 * are formatted into a reused byte line buffer. The number of decimals follows the content's value
 * resolution, and missing values are written as the content's missing value text. The index
 * setters, or setProperties for dx/dy support, must be called before serialize.
 */
package nl.ixvodex.fews.pi;

import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.MathUtils;
import nl.ixvodex.util.Properties;
import nl.ixvodex.util.PropertiesConsumer;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.io.LineWriter;
import nl.ixvodex.util.io.TextSerializer;
import nl.ixvodex.util.timeseries.TimeSeriesContent;

public class EsriAsciiGridSerializer implements TextSerializer<TimeSeriesContent>, PropertiesConsumer {
    private EsriAsciiGridUtils.FirstCellCoordinate firstCellCoordinateType = EsriAsciiGridUtils.FirstCellCoordinate.CENTER;
    /**
     * Reused between calls and reallocated only when the geometry size changes.
     */
    private float[] buffer = Clasz.floats.emptyArray();
    private int timeSeriesIndex = 0;
    private int contentTimeIndex = 0;
    private boolean dxDySupported = false;

    @Override
    public void serialize(TimeSeriesContent timeSeriesContent, LineWriter writer, String encoding) throws Exception {
        String missingValueString = timeSeriesContent.getDefaultMissingValue('.');
        float missingValue = timeSeriesContent.getDefaultMissingValue();

        // With no content times, not even a header is written.
        if (timeSeriesContent.getContentTimeCount() == 0) return;

        timeSeriesContent.setTimeSeriesIndex(timeSeriesIndex);
        timeSeriesContent.setContentTimeIndex(contentTimeIndex);

        Geometry geometry = timeSeriesContent.getGeometry();
        // The header is written even when the geometry is null, and then nothing else is written.
        EsriAsciiGridUtils.writeHeader(writer, geometry, firstCellCoordinateType, missingValueString, dxDySupported);
        if (geometry == null) return;

        // Non-grid geometries are written one value per line. For example, 5 points give 5 lines
        // of 1 value each.
        int rows = geometry.getType().isGrid() ? geometry.getRows() : geometry.size();
        int cols = geometry.getType().isGrid() ? geometry.getCols() : 1;

        if (buffer.length != geometry.size())
            buffer = new float[geometry.size()];

        timeSeriesContent.readCoverageValues(buffer);

        int maxNumberOfDecimalsFromResolution = TextUtils.getMaxNumberOfDecimalsFromResolution(timeSeriesContent.getValueResolution());
        // Room per value including its separator: sign, the 39 integer digits of Float.MAX_VALUE,
        // point, 8 decimals and separator, or the missing value string and separator if longer.
        byte[] lineBuffer = new byte[Math.max(1 + 39 + 1 + 8 + 1, missingValueString.length() + 1) * cols];
        // The missing value text is copied as Latin bytes, so the line buffer size above counts
        // one byte per character.
        int missingValueLength = missingValueString.length();

        for (int y = 0; y < rows; y++) {
            int offset = 0;
            for (int x = 0; x < cols; x++) {
                if (x > 0) lineBuffer[offset++] = ' ';

                // Row-major: with cols 3, y 1 and x 2 read cell 5.
                float value = buffer[y * cols + x];

                if (MathUtils.equals(value, missingValue)) {
                    TextUtils.copyLatinBytes(missingValueString, 0, missingValueLength, lineBuffer, offset);
                    offset += missingValueLength;
                    continue;
                }

                // Zero, including -0.0 (which compares equal to 0), is written as a bare "0".
                if (value == 0) {
                    lineBuffer[offset++] = '0';
                    continue;
                }

                // A resolution needing more than 8 decimals is replaced by the decimals of the
                // value itself.
                int numberOfDecimals = maxNumberOfDecimalsFromResolution > 8 ? MathUtils.getMaxNumberOfDecimals(value) : maxNumberOfDecimalsFromResolution;

                // Float.toString may produce exponent notation, such as 1.0E-10.
                if (numberOfDecimals > 8) {
                    String string = Float.toString(value);
                    TextUtils.copyLatinBytes(string, 0, string.length(), lineBuffer, offset);
                    offset += string.length();
                } else {
                    // format writes the digits into the line buffer and returns the offset just
                    // past them.
                    offset = TextUtils.format(lineBuffer, offset, value, 0, numberOfDecimals);
                }
            }

            writer.writeLine(lineBuffer, 0, offset);
        }
    }

    public void setTimeSeriesIndex(int timeSeriesIndex) {
        this.timeSeriesIndex = timeSeriesIndex;
    }

    public void setContentTimeIndex(int contentTimeIndex) {
        this.contentTimeIndex = contentTimeIndex;
    }

    public void setFirstCellCoordinateType(EsriAsciiGridUtils.FirstCellCoordinate firstCellCoordinateType) {
        // A null coordinate type is rejected.
        Arguments.require.notNull(firstCellCoordinateType);

        this.firstCellCoordinateType = firstCellCoordinateType;
    }

    public void setDxDySupported(boolean dxDySupported) {
        this.dxDySupported = dxDySupported;
    }

    public void setProperties(Properties properties) {
        // A missing property resets dx/dy support to false, overriding any earlier
        // setDxDySupported call.
        dxDySupported = properties.getBool("DxDySupported", false);
    }
}
