/*
 * Holds shapes of one ShapeType together with per-attribute value arrays, text and numeric, looked
 * up by attribute name, plus a modification time. getMemorySize estimates the memory the shapes
 * and attribute arrays use.
 */
package nl.ixvodex.util;

import java.util.Map;

import javax.annotation.concurrent.Immutable;

import nl.ixvodex.util.geodatum.GeoMultiPoints;

@Immutable
public class AttributedShapes {
    private final ShapeType shapeType;
    private final GeoMultiPoints shapes;
    private final Map<String, String[]> attributeTextValues;
    private final Map<String, double[]> attributeNumberValues;
    private final long modifiedTime;

    public AttributedShapes(ShapeType shapeType, GeoMultiPoints shapes, Map<String, String[]> attributeTextValues, Map<String, double[]> attributeNumberValues, long modifiedTime) {
        Arguments.require.notNull(shapeType).notNull(shapes).notNull(attributeTextValues).notNull(attributeNumberValues);
        this.shapeType = shapeType;
        this.shapes = shapes;
        this.attributeTextValues = ObjectUtils.unsafe(attributeTextValues);
        this.attributeNumberValues = ObjectUtils.unsafe(attributeNumberValues);
        this.modifiedTime = modifiedTime;
    }

    /**
     * Adds the shapes' size, the shallow size of each text array and the full size of each numeric
     * array. Strings are collected through a UniqueList and each list entry is sized once, rather
     * than once per array slot.
     */
    public long getMemorySize() {
        long memorySize = 0;
        memorySize += shapes.getMemorySize();

        Map<String, String[]> attributeTextValues = this.attributeTextValues;
        UniqueList<String> strings = Clasz.strings.newUniqueList();
        for (String[] value : attributeTextValues.values()) {
            memorySize += MemorySizeUtils.getShallowSizeOf(value);
            for (String string : value) strings.intern(string);
        }
        int n = strings.size();
        for (int i = 0; i < n; i++) {
            String string = strings.get(i);
            memorySize += MemorySizeUtils.sizeOf(string);
        }

        for (double[] value : attributeNumberValues.values()) {
            memorySize += MemorySizeUtils.sizeOf(value);
        }
        return memorySize;
    }

    public int size() {
        return shapes.size();
    }
    public ShapeType getShapeType() {
        return shapeType;
    }

    public GeoMultiPoints getShapes() {
        return shapes;
    }

    /**
     * Returns the stored array itself, or null when the map has no entry for the name.
     */
    public String[] getAttributeTextValues(String attributeName) {
        return attributeTextValues.get(attributeName);
    }

    public double[] getAttributeNumberValues(String attributeName) {
        return attributeNumberValues.get(attributeName);
    }

    public long getModifiedTime() {
        return modifiedTime;
    }
}
