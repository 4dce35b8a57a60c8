/*
 * Names the four quadrants of a plane around the origin and tests which one a point falls in.
 */
package nl.ixvodex.util;

public enum Quadrant {
    NORTH_EAST, NORTH_WEST, SOUTH_WEST, SOUTH_EAST;

    /**
     * Zero counts as north and east, so (0, 0) is NORTH_EAST and (0, -1) is SOUTH_EAST; a NaN
     * coordinate fails every case.
     */
    public boolean contains(double x, double y) {
        switch (this) {
            case NORTH_EAST: return x>=0 && y>=0;
            case NORTH_WEST: return x< 0 && y>=0;
            case SOUTH_WEST: return x< 0 && y< 0;
            case SOUTH_EAST: return x>=0 && y< 0;
            default:         throw new RuntimeException();
        }
    }

    public boolean isNorth() {
        return this == NORTH_WEST || this == NORTH_EAST;
    }

    public boolean isSouth() {
        return this == SOUTH_WEST || this == SOUTH_EAST;
    }

    public boolean isWest() {
        return this == NORTH_WEST || this == SOUTH_WEST;
    }

    public boolean isEast() {
        return this == NORTH_EAST || this == SOUTH_EAST;
    }

}
