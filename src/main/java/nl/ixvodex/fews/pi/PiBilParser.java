/*
 * Parses a multi band binary grid whose layout comes from a text header read through the virtual
 * input dir. Header keys are collected with defaults (little endian, one band, 8 bits, signed
 * integers, no decimal places) and checked. Exactly rows * cols * bands * bytes are then read from
 * the stream. The geometry and one blank header are set once; then for each band the matching time
 * is set and, unless the handler rejects it, that band's values are decoded and applied. setTimes
 * and setVirtualInputDir must both be called before parse.
 */
package nl.ixvodex.fews.pi;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.coverage.RegularGridGeometry;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.io.BinaryParser;
import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.VirtualInputDir;
import nl.ixvodex.util.io.VirtualInputDirConsumer;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

/**
 * Parses a USGS/ESRI band interleaved by line (BIL) file: band i is the grid at times[i]. The
 * header is read from the file of the same name with extension hdr, or from the overruling header
 * file. Header keys (case insensitive): BYTEORDER (I or M), NROWS, NCOLS, NBANDS, NBITS (8, 16, 32
 * or 64), PIXELTYPE (SIGNEDINT, UNSIGNEDINT or FLOAT), ULXMAP and ULYMAP (center of the upper left
 * cell), XDIM, YDIM, NODATA and DECIMALPLACES (integers are divided by 10 to that power, written by
 * {@link PiBilSerializer}); other keys are ignored. NODATA cells become NaN.
 */
public class PiBilParser implements BinaryParser<TimeSeriesContentHandler>, VirtualInputDirConsumer {
    /**
     * Entry i is the time of band i; at least NBANDS entries are needed and any extra ones are
     * ignored.
     */
    private long[] times = null;
    /**
     * Used only to open the header file.
     */
    private VirtualInputDir virtualInputDir = null;
    private String overrulingHeaderFileName = null;

    public void setTimes(long[] times) {
        this.times = times;
    }

    @Override
    public void setVirtualInputDir(VirtualInputDir virtualInputDir) {
        this.virtualInputDir = virtualInputDir;
    }

    /**
     * Null means the header file is the BIL file name with extension hdr.
     */
    public void setOverrulingHeaderFileName(String overrulingHeaderFileName) {
        this.overrulingHeaderFileName = overrulingHeaderFileName;
    }

    @Override
    public void parse(BufferedInputStream inputStream, String name, TimeSeriesContentHandler contentHandler) throws Exception {
        String headerFileName = overrulingHeaderFileName != null ? overrulingHeaderFileName : FileUtils.getPathWithoutExt(name) + ".hdr";
        ByteOrder byteOrder = ByteOrder.LITTLE_ENDIAN;
        // These defaults hold for any key the header leaves out; rows and cols stay -1 so the
        // check below catches a missing NROWS or NCOLS.
        int rows = -1, cols = -1, bands = 1, bits = 8, decimalPlaces = 0;
        String pixelType = "SIGNEDINT";
        double ulx = Double.NaN, uly = Double.NaN, xdim = Double.NaN, ydim = Double.NaN, noData = Double.NaN;
        try (LineReader reader = virtualInputDir.getReader(headerFileName)) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                String[] words = line.trim().split("\\s+");
                // Lines with fewer than two words are skipped, so blank lines and keys without a
                // value are ignored; words after the second are dropped.
                if (words.length < 2) continue;
                String value = words[1];
                // Keys are matched after upper casing. When a key appears more than once, the last
                // occurrence wins.
                switch (words[0].toUpperCase()) {
                    // Any value other than M, including I, means little endian.
                    case "BYTEORDER": byteOrder = value.equalsIgnoreCase("M") ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN; break;
                    // An unparsable number ends parse with NumberFormatException rather than
                    // IOException.
                    case "NROWS": rows = Integer.parseInt(value); break;
                    case "NCOLS": cols = Integer.parseInt(value); break;
                    case "NBANDS": bands = Integer.parseInt(value); break;
                    case "NBITS": bits = Integer.parseInt(value); break;
                    case "PIXELTYPE": pixelType = value.toUpperCase(); break;
                    case "ULXMAP": ulx = Double.parseDouble(value); break;
                    case "ULYMAP": uly = Double.parseDouble(value); break;
                    case "XDIM": xdim = Double.parseDouble(value); break;
                    case "YDIM": ydim = Double.parseDouble(value); break;
                    case "NODATA": noData = Double.parseDouble(value); break;
                    case "DECIMALPLACES": decimalPlaces = Integer.parseInt(value); break;
                    // A header without LAYOUT is accepted; only a value other than BIL is refused.
                    case "LAYOUT":
                        if (!value.equalsIgnoreCase("BIL")) throw new IOException("Only LAYOUT BIL supported: " + headerFileName);
                        break;
                    default:
                        break;
                }
            }
        }
        if (rows < 1 || cols < 1 || Double.isNaN(ulx) || Double.isNaN(uly) || Double.isNaN(xdim) || Double.isNaN(ydim))
            throw new IOException("NROWS, NCOLS, ULXMAP, ULYMAP, XDIM and YDIM are required in " + headerFileName);
        // Checked before any data is read, so a short times array fails without consuming the
        // stream.
        if (times == null || times.length < bands)
            throw new IOException(name + " has " + bands + " bands but only " + (times == null ? 0 : times.length) + " times are given");
        boolean floats = pixelType.equals("FLOAT");
        boolean unsigned = pixelType.equals("UNSIGNEDINT");
        // Floats need 32 or 64 bits and integers 8, 16 or 32; any pixel type other than FLOAT or
        // UNSIGNEDINT is read as signed integers.
        if (floats ? bits != 32 && bits != 64 : bits != 8 && bits != 16 && bits != 32)
            throw new IOException("NBITS " + bits + " not supported for PIXELTYPE " + pixelType + " in " + headerFileName);

        int bytes = bits / 8;
        // readNBytes stops at the end of the stream, so a shorter array means the file is
        // truncated.
        byte[] data = inputStream.readNBytes(rows * cols * bands * bytes);
        if (data.length < rows * cols * bands * bytes) throw new IOException(name + " is shorter than its header " + headerFileName + " says");
        ByteBuffer buffer = ByteBuffer.wrap(data).order(byteOrder);
        // With DECIMALPLACES 2 the scale is 100, so a stored integer 1234 becomes 12.34; floats
        // are not scaled.
        double scale = Math.pow(10, decimalPlaces);

        GeoDatum geoDatum = contentHandler.getDefaultGeoDatum() != null ? contentHandler.getDefaultGeoDatum() : GeoDatum.WGS_1984;
        // ULXMAP and ULYMAP already give the centre of the upper left cell, so they are passed
        // unchanged.
        contentHandler.setGeometry(RegularGridGeometry.create(geoDatum, geoDatum.createXYZ(ulx, uly, Double.NaN), xdim, ydim, rows, cols));
        contentHandler.setNewTimeSeriesHeader(new DefaultTimeSeriesHeader());
        for (int band = 0; band < bands; band++) {
            contentHandler.setTime(times[band]);
            // A rejected band is skipped and later bands are still offered.
            if (contentHandler.isCurrentTimeSeriesHeaderForCurrentTimeRejected()) continue;
            float[] values = new float[rows * cols];
            for (int row = 0; row < rows; row++) {
                // Band interleaved by line: per row all bands one after the other.
                int offset = ((row * bands + band) * cols) * bytes;
                for (int col = 0; col < cols; col++, offset += bytes) {
                    double value;
                    // All reads use absolute offsets, so the buffer position plays no part.
                    // Unsigned values are masked, the 32 bit one into a long so it stays positive.
                    if (floats) value = bytes == 4 ? buffer.getFloat(offset) : buffer.getDouble(offset);
                    else if (bytes == 1) value = unsigned ? buffer.get(offset) & 0xFF : buffer.get(offset);
                    else if (bytes == 2) value = unsigned ? buffer.getShort(offset) & 0xFFFF : buffer.getShort(offset);
                    else value = unsigned ? buffer.getInt(offset) & 0xFFFFFFFFL : buffer.getInt(offset);
                    // NODATA is compared with the raw value before scaling. When no NODATA is
                    // given, it stays NaN, which equals nothing, so no cell is marked missing.
                    values[row * cols + col] = value == noData ? Float.NaN : (float) (floats ? value : value / scale);
                }
            }
            contentHandler.setValueResolution(Float.NaN);
            contentHandler.setCoverageValues(values);
            contentHandler.applyCurrentFields();
        }
    }
}
