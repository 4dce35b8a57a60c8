/*
 * Turns the available times of a time series content into one little endian BIL byte stream, with
 * a text header written beside it. serialize walks all content times twice. The first pass counts
 * the available times and takes the geometry of the first one. The second pass fills one buffer
 * holding every band, placing each grid row in its band's slot within the row interleaving. The
 * header goes through the virtual output dir after the data, so setVirtualOutputDir must be called
 * before serialize. The id and time step setters only add optional header lines.
 */
package nl.ixvodex.fews.pi;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.io.BinarySerializer;
import nl.ixvodex.util.io.LineWriter;
import nl.ixvodex.util.io.VirtualOutputDir;
import nl.ixvodex.util.io.VirtualOutputDirConsumer;
import nl.ixvodex.util.timeseries.TimeSeriesContent;
import nl.ixvodex.util.timeseries.TimeStep;

/**
 * Writes the current series of the content as a band interleaved by line (BIL) file, one band per
 * available time, little endian, with its header (same name, extension hdr) in the virtual output
 * dir. With 0 or 32 bits and no decimal places the cells are 4 byte floats; otherwise they are
 * signed integers of the given number of bits holding the value times 10 to the power of the
 * decimal places, and DECIMALPLACES is written in the header for {@link PiBilParser}.
 */
public class PiBilSerializer implements BinarySerializer<TimeSeriesContent>, VirtualOutputDirConsumer {
    private int decimalPlaces = 0;
    private int nrOfBits = 0;
    private String parameterId = null;
    private String locationId = null;
    private TimeStep timeStep = null;
    private VirtualOutputDir virtualOutputDir = null;

    public void setDecimalPlaces(int decimalPlaces) {
        this.decimalPlaces = decimalPlaces;
    }

    public void setNrOfBits(int nrOfBits) {
        this.nrOfBits = nrOfBits;
    }

    /**
     * Written in the header, as are the location and time step, to tell what the bands hold.
     */
    public void setParameterId(String parameterId) {
        this.parameterId = parameterId;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public void setTimeStep(TimeStep timeStep) {
        this.timeStep = timeStep;
    }

    @Override
    public void setVirtualOutputDir(VirtualOutputDir virtualOutputDir) {
        this.virtualOutputDir = virtualOutputDir;
    }

    @Override
    public void serialize(TimeSeriesContent content, BufferedOutputStream outputStream, String name) throws Exception {
        // An unset bit count of 0 means 32.
        int bits = nrOfBits == 0 ? 32 : nrOfBits;
        // Float cells are used only for 32 bits with no decimal places; 32 bits with 2 decimal
        // places gives signed ints.
        boolean floats = bits == 32 && decimalPlaces == 0;
        // For integer cells, any width other than 8, 16 or 32 is rejected, for example 12.
        if (!floats && bits != 8 && bits != 16 && bits != 32) throw new IOException("Number of bits should be 8, 16 or 32, not " + bits);
        int bytes = bits / 8;
        // For integer cells the no data value is the smallest value of the signed type, for
        // example -(1 << 15) = -32768 for 16 bits.
        long noData = floats ? -9999 : -(1L << (bits - 1));
        // With 2 decimal places the scale is 100, so 1.234 is stored as Math.round(123.4) = 123.
        double scale = Math.pow(10, decimalPlaces);

        Geometry geometry = null;
        int bands = 0;
        // The first pass only counts the bands. All bands are laid out with the rows and columns
        // of the first available time's geometry.
        for (int i = 0, n = content.getContentTimeCount(); i < n; i++) {
            content.setContentTimeIndex(i);
            if (!content.isTimeAvailable()) continue;
            if (geometry == null) geometry = content.getGeometry();
            bands++;
        }
        // When no time is available the geometry stays null, and this throws.
        if (geometry == null || !geometry.getType().isGrid()) throw new IOException("A BIL file needs a regular grid: " + name);
        int rows = geometry.getRows();
        int cols = geometry.getCols();

        // A 3 by 4 grid with 2 bands of 16 bits takes 3 * 4 * 2 * 2 = 96 bytes.
        ByteBuffer buffer = ByteBuffer.allocate(rows * cols * bands * bytes).order(ByteOrder.LITTLE_ENDIAN);
        float[] values = new float[rows * cols];
        // Both NaN and the content's default missing value are written as the no data value.
        float missingValue = content.getDefaultMissingValue();
        int band = 0;
        for (int i = 0, n = content.getContentTimeCount(); i < n; i++) {
            content.setContentTimeIndex(i);
            if (!content.isTimeAvailable()) continue;
            content.readCoverageValues(values);
            for (int row = 0; row < rows; row++) {
                // Each file row holds that row of every band in turn. With 4 columns, 2 bands and
                // 2 bytes, row 1 of band 1 starts at ((1 * 2 + 1) * 4) * 2 = 24.
                int offset = ((row * bands + band) * cols) * bytes;
                for (int col = 0; col < cols; col++, offset += bytes) {
                    float value = values[row * cols + col];
                    boolean missing = Float.isNaN(value) || value == missingValue;
                    if (floats) {
                        buffer.putFloat(offset, missing ? noData : value);
                        continue;
                    }
                    long scaled = missing ? noData : Math.round(value * scale);
                    if (bytes == 1) buffer.put(offset, (byte) scaled);
                    else if (bytes == 2) buffer.putShort(offset, (short) scaled);
                    else buffer.putInt(offset, (int) scaled);
                }
            }
            // band only advances on available times, so it stays in step with the count from the
            // first pass.
            band++;
        }
        outputStream.write(buffer.array());

        try (LineWriter writer = virtualOutputDir.getWriter(FileUtils.getPathWithoutExt(name) + ".hdr")) {
            writer.writeLine("BYTEORDER I");
            writer.writeLine("LAYOUT BIL");
            writer.writeLine("NROWS " + rows);
            writer.writeLine("NCOLS " + cols);
            writer.writeLine("NBANDS " + bands);
            writer.writeLine("NBITS " + bits);
            writer.writeLine("PIXELTYPE " + (floats ? "FLOAT" : "SIGNEDINT"));
            // With 4 columns of 2 bytes and 2 bands, BANDROWBYTES is 8 and TOTALROWBYTES is 16.
            writer.writeLine("BANDROWBYTES " + cols * bytes);
            writer.writeLine("TOTALROWBYTES " + cols * bytes * bands);
            // ULXMAP and ULYMAP give the center of the upper left cell.
            writer.writeLine("ULXMAP " + (geometry.getNorthWest().getX() + geometry.getCellWidth() / 2));
            writer.writeLine("ULYMAP " + (geometry.getNorthWest().getY() - geometry.getCellHeight() / 2));
            writer.writeLine("XDIM " + geometry.getCellWidth());
            writer.writeLine("YDIM " + geometry.getCellHeight());
            writer.writeLine("NODATA " + noData);
            if (!floats) writer.writeLine("DECIMALPLACES " + decimalPlaces);
            if (locationId != null) writer.writeLine("LOCATIONID " + locationId);
            if (parameterId != null) writer.writeLine("PARAMETERID " + parameterId);
            if (timeStep != null) writer.writeLine("TIMESTEP " + timeStep.getEncoded());
        }
    }
}
