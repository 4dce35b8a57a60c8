/*
 * Abstraction over externally stored floats: count, rescale, serialize to bytes, wrap as a
 * resource.
 */
package nl.ixvodex.util;

public interface ExternalFloatsReference {
    int getValueCount();

    ExternalFloatsReference applyUnitConversion(final float scale, final float offset);

    byte[] marshall();

    BytesSegmentResource toResource(byte[] data);

}
