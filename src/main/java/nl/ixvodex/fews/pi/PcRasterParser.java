/*
 * Reads a whole raster file into memory, checks its signature and detects byte order, then reads
 * header fields at the fixed offsets of PcRasterUtils. Cells from byte 256 are decoded into a
 * float array, with each representation's missing marker turned into NaN. The handler then gets
 * the grid geometry, the time from setTime and a blank header; if it rejects that header, no
 * values are passed. setTime has to be called before parse, or time 0 is used.
 */
package nl.ixvodex.fews.pi;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import nl.ixvodex.util.coverage.RegularGridGeometry;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.io.FileParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

/**
 * Parses one PCRaster (CSF) raster file as a grid at the time set with setTime. Cells stored as
 * unsigned bytes, 4 byte integers and 4 or 8 byte floats are read; PCRaster's missing values
 * become NaN. Rotated rasters are not supported.
 */
public class PcRasterParser implements FileParser<TimeSeriesContentHandler> {
    /**
     * Used as the time of the one grid; stays 0 until setTime is called.
     */
    private long time = 0L;

    public void setTime(long time) {
        this.time = time;
    }

    @Override
    public void parse(File file, TimeSeriesContentHandler contentHandler) throws Exception {
        ByteBuffer buffer = ByteBuffer.wrap(Files.readAllBytes(file.toPath()));
        // Reads to the data offset of 256 bytes need a buffer at least that long. A shorter file,
        // or one whose leading bytes differ from the signature, is refused before any header field
        // is read.
        if (buffer.capacity() < PcRasterUtils.DATA_OFFSET
                || !new String(buffer.array(), 0, PcRasterUtils.SIGNATURE.length(), StandardCharsets.US_ASCII).equals(PcRasterUtils.SIGNATURE))
            throw new IOException(file + " is not a PCRaster map");
        // The byte order field holds 1 in the order the file was written in.
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        // Every later read of the buffer uses this order; a value other than 1 read as little
        // endian is taken as big endian without further checks.
        if (buffer.getInt(PcRasterUtils.BYTE_ORDER_OFFSET) != 1) buffer.order(ByteOrder.BIG_ENDIAN);

        int cellRepr = buffer.getShort(PcRasterUtils.CELL_REPR_OFFSET) & 0xFFFF;
        double xUL = buffer.getDouble(PcRasterUtils.X_UL_OFFSET);
        double yUL = buffer.getDouble(PcRasterUtils.Y_UL_OFFSET);
        int rows = buffer.getInt(PcRasterUtils.ROWS_OFFSET);
        int cols = buffer.getInt(PcRasterUtils.COLS_OFFSET);
        double dx = buffer.getDouble(PcRasterUtils.CELL_SIZE_X_OFFSET);
        double dy = buffer.getDouble(PcRasterUtils.CELL_SIZE_Y_OFFSET);
        // Only an angle of exactly zero is accepted.
        if (buffer.getDouble(PcRasterUtils.ANGLE_OFFSET) != 0d) throw new IOException("Rotated PCRaster map not supported: " + file);

        // Cells are stored row by row from the north, so index row * cols + col matches the file
        // order.
        float[] values = new float[rows * cols];
        buffer.position(PcRasterUtils.DATA_OFFSET);
        // The relative reads advance the position by 1, 4, 4 or 8 bytes per cell depending on the
        // representation; a file that ends early throws BufferUnderflowException.
        for (int i = 0; i < values.length; i++) {
            switch (cellRepr) {
                case PcRasterUtils.CR_UINT1:
                    // The byte is masked to 0 to 255. Of these, 255 is the missing marker, so real
                    // values run from 0 to 254.
                    int b = buffer.get() & 0xFF;
                    values[i] = b == 0xFF ? Float.NaN : b;
                    break;
                case PcRasterUtils.CR_INT4:
                    int v = buffer.getInt();
                    // Integer.MIN_VALUE is the 4 byte integer missing marker.
                    values[i] = v == Integer.MIN_VALUE ? Float.NaN : v;
                    break;
                case PcRasterUtils.CR_REAL4:
                    // The missing value has all bits set, which is a NaN.
                    values[i] = buffer.getFloat();
                    break;
                case PcRasterUtils.CR_REAL8:
                    // A missing value with all bits set is a NaN as a double, and the cast to
                    // float keeps it NaN.
                    values[i] = (float) buffer.getDouble();
                    break;
                default:
                    throw new IOException("PCRaster cell representation " + cellRepr + " not supported: " + file);
            }
        }

        GeoDatum geoDatum = contentHandler.getDefaultGeoDatum() != null ? contentHandler.getDefaultGeoDatum() : GeoDatum.WGS_1984;
        // The header gives the upper left corner, while the geometry takes the centre of the north
        // west cell, so the point moves half a cell east and south. With xUL 1000, yUL 5000 and
        // cells of 100 this gives 1050, 4950.
        contentHandler.setGeometry(RegularGridGeometry.create(geoDatum, geoDatum.createXYZ(xUL + dx / 2, yUL - dy / 2, Double.NaN), dx, dy, rows, cols));
        contentHandler.setTime(time);
        contentHandler.setTimeSeriesHeader(new DefaultTimeSeriesHeader());
        // On rejection nothing further is set or applied for this file.
        if (contentHandler.isCurrentTimeSeriesHeaderForCurrentTimeRejected()) return;
        contentHandler.setValueResolution(Float.NaN);
        contentHandler.setCoverageValues(values);
        contentHandler.applyCurrentFields();
    }
}
