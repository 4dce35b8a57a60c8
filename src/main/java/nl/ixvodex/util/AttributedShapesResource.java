/*
 * Describes a tiled source of AttributedShapes: callers name the attributes they want, then ask
 * per tile index and bounding box whether loading or a cache update is needed, and load.
 */
package nl.ixvodex.util;

public interface AttributedShapesResource extends MemorySizeProvider {

    void addWantedTextAttribute(String attributeName);

    void addWantedNumberAttribute(String attributeName);

    ShapeType getShapeType() throws Exception;

    int getTileCount() throws Exception;

    int getCachedTileCount() throws Exception;

    int getMaxTileCount();

    /**
     * AttributedShapesResourceUtils calls updateCache before this and treats a null result as a
     * failed attempt.
     */
    AttributedShapes load(int tileIndex, double xMin, double xMax, double yMin, double yMax) throws Exception;

    void updateCache(int tileIndex, double xMin, double xMax, double yMin, double yMax) throws Exception;

    boolean isLoadRequired(int tileIndex, double xMin, double xMax, double yMin, double yMax);

    boolean isUpdateCacheRequired(int tileIndex, double xMin, double xMax, double yMin, double yMax) throws Exception;

    AttributedShapes getLoadedShapes(int tileIndex, double xMin, double xMax, double yMin, double yMax);

    void clearErrors();
}
