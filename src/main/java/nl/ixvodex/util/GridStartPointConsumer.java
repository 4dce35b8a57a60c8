/*
 * Accepts a GridCornerType as the starting point of a grid.
 */
package nl.ixvodex.util;

public interface GridStartPointConsumer {
    void setGridStartPoint(GridCornerType gridCornertype);
}
