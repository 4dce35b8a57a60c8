package nl.ixvodex.fews.pi;

/**
 * Layout of a PCRaster CSF 2.0 raster file: a 64 byte main header, a raster header from byte 64
 * and the cells, row by row from the north, from byte 256.
 */
final class PcRasterUtils {
    static final String SIGNATURE = "RUU CROSS SYSTEM MAP FORMAT";
    static final int DATA_OFFSET = 256;

    static final int VERSION_OFFSET = 32;
    static final int PROJECTION_OFFSET = 38;
    static final int MAP_TYPE_OFFSET = 44;
    static final int BYTE_ORDER_OFFSET = 46;
    static final int VALUE_SCALE_OFFSET = 64;
    static final int CELL_REPR_OFFSET = 66;
    static final int MIN_VALUE_OFFSET = 68;
    static final int MAX_VALUE_OFFSET = 76;
    static final int X_UL_OFFSET = 84;
    static final int Y_UL_OFFSET = 92;
    static final int ROWS_OFFSET = 100;
    static final int COLS_OFFSET = 104;
    static final int CELL_SIZE_X_OFFSET = 108;
    static final int CELL_SIZE_Y_OFFSET = 116;
    static final int ANGLE_OFFSET = 124;

    /** Cell representations: unsigned byte, 4 byte integer, 4 and 8 byte floating point. */
    static final int CR_UINT1 = 0x00;
    static final int CR_INT4 = 0x26;
    static final int CR_REAL4 = 0x5A;
    static final int CR_REAL8 = 0xDB;

    static final int VS_SCALAR = 0xEB;
    static final int T_RASTER = 1;
    /** y coordinates decrease from top to bottom. */
    static final int PT_YDECT2B = 1;

    private PcRasterUtils() {
    }
}
