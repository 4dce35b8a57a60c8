/*
 * Writes the grid at one series and time index of the content as a single scalar raster file. It
 * selects those indexes on the content, reads the cell values, and fills a buffer with a 256 byte
 * header and then 4 bytes per cell. Cells are written in order while their minimum and maximum are
 * tracked. Header fields are then placed at fixed offsets, and the whole buffer goes to the file
 * in one write. The absolute puts leave the buffer position alone, so they never move the running
 * cell writes.
 */
package nl.ixvodex.fews.pi;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.io.FileSerializer;
import nl.ixvodex.util.timeseries.TimeSeriesContent;

/**
 * Writes one grid of the content (the series and time set with setTimeSeriesIndex and
 * setContentTimeIndex) as a PCRaster (CSF) scalar map with 4 byte float cells, little endian.
 */
public class PcRasterSerializer implements FileSerializer<TimeSeriesContent> {
    /**
     * Both indexes are set on the content at the start of serialize, so the content stays on them
     * after the call.
     */
    private int timeSeriesIndex = 0;
    private int contentTimeIndex = 0;

    public void setTimeSeriesIndex(int timeSeriesIndex) {
        this.timeSeriesIndex = timeSeriesIndex;
    }

    public void setContentTimeIndex(int contentTimeIndex) {
        this.contentTimeIndex = contentTimeIndex;
    }

    @Override
    public void serialize(TimeSeriesContent content, File toFile) throws Exception {
        content.setTimeSeriesIndex(timeSeriesIndex);
        content.setContentTimeIndex(contentTimeIndex);
        Geometry geometry = content.getGeometry();
        if (geometry == null || !geometry.getType().isGrid())
            throw new IOException("A PCRaster map needs a regular grid: " + toFile);
        int rows = geometry.getRows();
        int cols = geometry.getCols();
        float[] values = new float[geometry.size()];
        content.readCoverageValues(values);
        float missingValue = content.getDefaultMissingValue();

        // For example a 3 by 4 grid needs 256 + 12 * 4 = 304 bytes; all bytes not written stay
        // zero.
        ByteBuffer buffer = ByteBuffer.allocate(PcRasterUtils.DATA_OFFSET + values.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        // This relative put writes from byte 0. The later absolute puts do not move the position,
        // which is set to the data offset before the cells are written.
        buffer.put(PcRasterUtils.SIGNATURE.getBytes(StandardCharsets.US_ASCII));
        // Version 2 matches the CSF 2.0 layout of PcRasterUtils.
        buffer.putShort(PcRasterUtils.VERSION_OFFSET, (short) 2);
        buffer.putShort(PcRasterUtils.PROJECTION_OFFSET, (short) PcRasterUtils.PT_YDECT2B);
        buffer.putShort(PcRasterUtils.MAP_TYPE_OFFSET, (short) PcRasterUtils.T_RASTER);
        // Writing 1 in little endian order makes PcRasterParser keep little endian when it reads
        // this file back.
        buffer.putInt(PcRasterUtils.BYTE_ORDER_OFFSET, 1);
        buffer.putShort(PcRasterUtils.VALUE_SCALE_OFFSET, (short) PcRasterUtils.VS_SCALAR);
        buffer.putShort(PcRasterUtils.CELL_REPR_OFFSET, (short) PcRasterUtils.CR_REAL4);
        float min = Float.POSITIVE_INFINITY;
        float max = Float.NEGATIVE_INFINITY;
        buffer.position(PcRasterUtils.DATA_OFFSET);
        for (float value : values) {
            // NaN and the content's own missing value both become the marker; with missing value
            // -999, a cell of -999 is written as missing and is left out of the minimum and
            // maximum.
            if (Float.isNaN(value) || value == missingValue) {
                buffer.putInt(-1); // all bits set: PCRaster's missing value
                continue;
            }
            min = Math.min(min, value);
            max = Math.max(max, value);
            buffer.putFloat(value);
        }
        // A map without values has missing minimum and maximum.
        if (min > max) {
            // All bits set is the same marker as for missing cells.
            buffer.putInt(PcRasterUtils.MIN_VALUE_OFFSET, -1);
            buffer.putInt(PcRasterUtils.MAX_VALUE_OFFSET, -1);
        } else {
            buffer.putFloat(PcRasterUtils.MIN_VALUE_OFFSET, min);
            buffer.putFloat(PcRasterUtils.MAX_VALUE_OFFSET, max);
        }
        // The geometry's north west point is stored as the upper left coordinate that
        // PcRasterParser reads back.
        buffer.putDouble(PcRasterUtils.X_UL_OFFSET, geometry.getNorthWest().getX());
        buffer.putDouble(PcRasterUtils.Y_UL_OFFSET, geometry.getNorthWest().getY());
        buffer.putInt(PcRasterUtils.ROWS_OFFSET, rows);
        buffer.putInt(PcRasterUtils.COLS_OFFSET, cols);
        buffer.putDouble(PcRasterUtils.CELL_SIZE_X_OFFSET, geometry.getCellWidth());
        buffer.putDouble(PcRasterUtils.CELL_SIZE_Y_OFFSET, geometry.getCellHeight());
        // Angle zero is the only value PcRasterParser accepts.
        buffer.putDouble(PcRasterUtils.ANGLE_OFFSET, 0d);
        // The whole buffer is written in one call, replacing any existing file.
        Files.write(toFile.toPath(), buffer.array());
    }
}
