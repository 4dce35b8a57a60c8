package nl.ixvodex.fews.pi;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.coverage.RegularGridGeometry;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.LineWriter;

/**
 * Header of an ESRI ASCII grid:
 * <pre>
 * ncols         4
 * nrows         3
 * xllcorner     100000.0     (or xllcenter)
 * yllcorner     400000.0     (or yllcenter)
 * cellsize      250.0        (or dx and dy)
 * NODATA_value  -9999        (optional)
 * </pre>
 * Keys are case insensitive. The values follow in rows from north to south.
 */
public final class EsriAsciiGridUtils {

    /**
     * Whether xll/yll give the corner or the center of the lower left cell.
     */
    public enum FirstCellCoordinate {CENTER, CORNER}

    private static final Set<String> HEADER_KEYS = new HashSet<>(Arrays.asList("ncols", "nrows", "xllcorner", "xllcenter", "yllcorner", "yllcenter", "cellsize", "dx", "dy", "nodata_value"));

    private EsriAsciiGridUtils() {
    }

    /**
     * Reads the header lines and returns the grid they describe, or null for an empty file. The
     * NODATA_value text is appended to missingText; without one it stays empty. Without a geo datum
     * WGS 1984 is used. When useGeometryFromFile is false the grid only gives the caller the rows
     * and columns, as another geometry overrules it.
     */
    public static Geometry parseHeader(LineReader reader, GeoDatum geoDatum, StringBuilder missingText, boolean useGeometryFromFile) throws IOException {
        int cols = -1;
        int rows = -1;
        double xll = Double.NaN;
        double yll = Double.NaN;
        boolean center = false;
        double dx = Double.NaN;
        double dy = Double.NaN;
        boolean empty = true;
        while (true) {
            // Marked so the first value line can be given back to the caller.
            reader.mark(1 << 20);
            String line = reader.readLine();
            if (line == null) break;
            String[] words = line.trim().split("\\s+");
            if (words.length == 0 || words[0].isEmpty()) continue;
            String key = words[0].toLowerCase();
            if (!HEADER_KEYS.contains(key)) {
                // The first value line; a value such as NaN also starts with a letter.
                reader.reset();
                empty = false;
                break;
            }
            empty = false;
            if (words.length < 2) throw new IOException("Value missing in ascii grid header line: " + line);
            String value = words[1];
            try {
                switch (key) {
                    case "ncols":
                        cols = Integer.parseInt(value);
                        break;
                    case "nrows":
                        rows = Integer.parseInt(value);
                        break;
                    case "xllcorner":
                        xll = Double.parseDouble(value);
                        break;
                    case "xllcenter":
                        xll = Double.parseDouble(value);
                        center = true;
                        break;
                    case "yllcorner":
                        yll = Double.parseDouble(value);
                        break;
                    case "yllcenter":
                        yll = Double.parseDouble(value);
                        center = true;
                        break;
                    case "cellsize":
                        dx = Double.parseDouble(value);
                        dy = dx;
                        break;
                    case "dx":
                        dx = Double.parseDouble(value);
                        break;
                    case "dy":
                        dy = Double.parseDouble(value);
                        break;
                    case "nodata_value":
                        missingText.append(value);
                        break;
                }
            } catch (NumberFormatException e) {
                throw new IOException("Invalid value in ascii grid header line: " + line, e);
            }
        }
        if (empty) return null;
        if (cols < 0 || rows < 0 || Double.isNaN(xll) || Double.isNaN(yll) || Double.isNaN(dx) || Double.isNaN(dy))
            throw new IOException("Incomplete ascii grid header, ncols, nrows, xllcorner, yllcorner and cellsize are required");

        GeoDatum datum = geoDatum != null ? geoDatum : GeoDatum.WGS_1984;
        // Center of the north west cell, which RegularGridGeometry takes.
        double x = center ? xll : xll + dx / 2;
        double y = (center ? yll : yll + dy / 2) + (rows - 1) * dy;
        return RegularGridGeometry.create(datum, datum.createXYZ(x, y, Double.NaN), dx, dy, rows, cols);
    }

    /**
     * Writes the header of the grid. Non grid geometries are written as one column with a row per
     * point; a null geometry gives an empty grid header. cellsize is written for square cells, dx and
     * dy otherwise, which only readers with dxDySupported understand.
     */
    public static void writeHeader(LineWriter writer, Geometry geometry, FirstCellCoordinate firstCellCoordinate, String missingValue, boolean dxDySupported) throws IOException {
        boolean grid = geometry != null && geometry.getType().isGrid();
        int cols = geometry == null ? 0 : grid ? geometry.getCols() : 1;
        int rows = geometry == null ? 0 : grid ? geometry.getRows() : geometry.size();
        double dx = grid ? geometry.getCellWidth() : 0;
        double dy = grid ? geometry.getCellHeight() : 0;
        double xll = grid ? geometry.getNorthWest().getX() : 0;
        double yll = grid ? geometry.getSouthEast().getY() : 0;
        writer.writeLine("ncols " + cols);
        writer.writeLine("nrows " + rows);
        if (firstCellCoordinate == FirstCellCoordinate.CENTER) {
            writer.writeLine("xllcenter " + (xll + dx / 2));
            writer.writeLine("yllcenter " + (yll + dy / 2));
        } else {
            writer.writeLine("xllcorner " + xll);
            writer.writeLine("yllcorner " + yll);
        }
        if (dx == dy) {
            writer.writeLine("cellsize " + dx);
        } else {
            if (!dxDySupported) throw new IOException("Grid cells are not square (dx " + dx + ", dy " + dy + "), set DxDySupported to write them");
            writer.writeLine("dx " + dx);
            writer.writeLine("dy " + dy);
        }
        writer.writeLine("NODATA_value " + missingValue);
    }
}
