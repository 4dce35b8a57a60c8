/*
 * Reads coverages stored in older version 1.0 layouts and builds current Coverage objects from
 * them. The three grid readers check the version, get a geometry through unmarshalGeometry, read
 * the min/max and encoding fields, wrap the values in Floats, and pass the geometry through
 * GeometryUtils.fixGeometry with the value count and the optional next geometry. The longitudinal
 * profile reader instead maps label/value pairs onto a given geometry. All reads come one after
 * another from a single stream, so each method must consume fields in exactly the order they were
 * written.
 */
package nl.ixvodex.util.coverage;

import java.io.IOException;
import java.util.Arrays;

import javax.annotation.Nullable;

import nl.ixvodex.util.BytesSegmentResource;
import nl.ixvodex.util.Cursor;
import nl.ixvodex.util.Floats;
import nl.ixvodex.util.Missings;
import nl.ixvodex.util.NumberType;
import nl.ixvodex.util.io.FastBufferedInputStream;

/**
 * Obsolete coverage formats that we still need to convert to the current format.
 *
 */
final class ObsoleteCoverageFormats
{
    /**
     * Holds only static readers and is never instantiated.
     */
    private ObsoleteCoverageFormats()
    {
    }

    //region unmarshalling
    static Coverage unmarshalGridCoverage(final String version, final FastBufferedInputStream in,
                                          final BytesSegmentResource valueResource, final Cursor cursor,
                                          final Coverage previousGridCoverage,  @Nullable final Geometry nextGeometry) throws IOException
    {
        // Check version
        if (!version.equals("1.0"))
            throw new IOException("Illegal format; Unknown version format;" + version);

        // Read geometry
        final boolean containsGeometry = in.readByte() != 0;
        // Here the geometry flag is a single byte, whereas the float and short grid readers read
        // an int flag.
        final Geometry geometry = unmarshalGeometry(in, previousGridCoverage, containsGeometry);

        // Read max and min
        final float min = in.readFloat();
        final float max = in.readFloat();
        // min and max must both be NaN or both be numbers. Both NaN marks every value missing
        // (Missings.ALL); otherwise the missing state is UNKNOWN.
        if (Float.isNaN(min) ^ Float.isNaN(max))
            throw new IOException("Float.isNaN(minValue) ^ Float.isNaN(maxValue)");
        final Missings missings = Float.isNaN(min) ? Missings.ALL : Missings.UNKNOWN;

        // Read the number type and offset and factor
        final byte intId = in.readByte();
        final NumberType numberType = NumberType.getByIntId(intId);
        // An id with no matching number type makes the stream unreadable, so it fails with an
        // IOException.
        if (numberType == null)
            throw new IOException("Unknown number type " + intId);

        final int nanId;
        final float factor;
        final float offset;
        // Only integer number types store a NaN sentinel id, a scale factor and an offset on the
        // stream. Other types read none of these and get Integer.MIN_VALUE, NaN and NaN.
        if (numberType.isInteger())
        {
            nanId = in.readInt();
            factor = in.readFloat();
            offset = in.readFloat();
        }
        else
        {
            nanId = Integer.MIN_VALUE;
            factor = Float.NaN;
            offset = Float.NaN;
        }

        // Without a value resource, the values follow inline as a length-prefixed byte block. With
        // one, the stream holds only counts, and the bytes are read from the resource at an offset
        // taken from the cursor.
        if (valueResource == null)
        {
            final byte[] values = unmarshalCompressedBytes(in);
            final Floats newValues = new Floats(values, min, max, missings, numberType, factor, offset, nanId);
            return new Coverage(GeometryUtils.fixGeometry(geometry, nextGeometry, newValues.size()), newValues);
        }
        else
        {
            final int valueCount = in.readInt();
            final int valuesOffset = cursor.move(valueCount);
            // For an inlined resource the byte count is computed from the resource itself;
            // otherwise it is the next int on the stream, so the stream layout depends on the
            // resource kind.
            final int byteCount = valueResource.isInlined() ?
                    Floats.getInlinedValueCount(valueResource, valuesOffset, valueCount, numberType) :
                    in.readInt();
            final Floats values = new Floats(valueResource, valuesOffset, valueCount, byteCount, min, max, missings,
                    numberType, factor, offset, nanId);
            return new Coverage(GeometryUtils.fixGeometry(geometry, nextGeometry, values.size()), values);
        }
    }

    static Coverage unmarshalFloatGrid(final String version, final FastBufferedInputStream in,
                                       final Coverage previousGridCoverage, final Geometry nextGeometry) throws IOException
    {
        // Check version
        if (!version.equals("1.0"))
            throw new IOException("Illegal format; Unknown version format;" + version);

        // Read geometry
        final boolean containsGeometry = in.readInt() != 0;
        // Here the geometry flag is read as an int, unlike the byte flag in unmarshalGridCoverage.
        final Geometry geometry = unmarshalGeometry(in, previousGridCoverage, containsGeometry);

        final float minValue = in.readFloat();
        final float maxValue = in.readFloat();

        if (Float.isNaN(minValue) ^ Float.isNaN(maxValue))
            throw new IOException("Float.isNaN(minValue) ^ Float.isNaN(maxValue)");
        final Missings missings = Float.isNaN(minValue) ? Missings.ALL : Missings.UNKNOWN;

        final byte[] values = unmarshalCompressedBytes(in);
        // Float grids are stored unscaled: type FLOAT, NaN factor and offset, and
        // Integer.MIN_VALUE as the NaN id.
        final Floats newValues = new Floats(values, minValue, maxValue, missings, NumberType.FLOAT, Float.NaN, Float.NaN,
                Integer.MIN_VALUE);
        return new Coverage(GeometryUtils.fixGeometry(geometry, nextGeometry, newValues.size()), newValues);
    }

    static Coverage unmarshalShortGrid(final String version, final FastBufferedInputStream in,
                                       final Coverage previousGridCoverage, final Geometry nextGeometry) throws IOException
    {
        // Check version
        if (!version.equals("1.0"))
            throw new IOException("Illegal format; Unknown version format;" + version);

        // Read geometry
        final boolean containsGeometry = in.readInt() != 0;
        final Geometry geometry = unmarshalGeometry(in, previousGridCoverage, containsGeometry);

        // Read the data
        final short minValue = in.readShort();
        final short maxValue = in.readShort();
        final short nanValue = in.readShort();
        final float factor = in.readFloat();
        final float offset = in.readFloat();

        // Raw shorts are scaled as offset + factor * raw; for example, raw 10, factor 0.5 and
        // offset 2 give 7. Both bounds become NaN when the raw minimum equals the raw NaN
        // sentinel.
        final float min = minValue == nanValue ? Float.NaN : offset + factor * minValue;
        final float max = minValue == nanValue ? Float.NaN : offset + factor * maxValue;
        if (Float.isNaN(min) ^ Float.isNaN(max))
            throw new IOException("Float.isNaN(minValue) ^ Float.isNaN(maxValue)");
        final Missings missings = Float.isNaN(min) ? Missings.ALL : Missings.UNKNOWN;

        final byte[] values = unmarshalCompressedBytes(in);
        // The raw short sentinel is passed on as the NaN id, widened to int.
        final Floats newValues = new Floats(values, min, max, missings, NumberType.INT16, factor, offset, nanValue);
        return new Coverage(GeometryUtils.fixGeometry(geometry, nextGeometry, newValues.size()), newValues);
    }

    private static byte[] unmarshalCompressedBytes(final FastBufferedInputStream in) throws IOException
    {
        // Reads an int length followed by that many bytes, returned as-is with no decoding here.
        final int size = in.readInt();
        return in.readBytes(size);
    }

    private static Geometry unmarshalGeometry(final FastBufferedInputStream in, final Coverage previousGridCoverage, final boolean containsGeometry) throws IOException
    {
        final Geometry geometry;
        // Three cases: a geometry stored inline, the previous coverage's geometry, or null when
        // there is neither.
        if (containsGeometry)
        {
            // Read the format name
            final String format = in.readUTF();
            // An "irregular" geometry is read past and discarded, so the geometry becomes null and
            // fixGeometry works from the next geometry and the value count.
            if (format.equals("irregular"))
            {
                skipIrregularGridGeometry(in);
                geometry = null;
            }
            else
            {
                // Any other format name must map to a GeometryType, whose own unmarshaller reads
                // the rest.
                final GeometryType type = GeometryType.get(format);
                if (type == null)
                    throw new IOException("Unknown geometry type " + format);

                final GeometryUnmarshaller unmarshaller = type.getUnmarshaller();
                geometry = unmarshaller.unmarshal(in);
            }
        }
        else if (previousGridCoverage != null)
        {
            // When the flag is clear, the grid reuses the previous coverage's geometry, so
            // consecutive grids can share one stored definition.
            geometry = previousGridCoverage.getGeometry();
        }
        else
        {
            geometry = null;
        }

        return geometry;
    }

    private static void skipIrregularGridGeometry(final FastBufferedInputStream in) throws IOException
    {
        // Get and check tag
        final String tag = in.readUTF();
        if (!tag.equals("IrregularGridDefinition"))
            throw new IOException("Illegal format; IrregularGridDefinition tag missing;" + tag);

        // Get and check version
        final String version = in.readUTF();
        if (!version.equals("1.0"))
            throw new IOException("Illegal format; Unknown version format;" + version);

        // Read the data
        final int columnCount = in.readInt();
        // Skips a UTF string and two ints, then three 8-byte values per column; 10 columns skip
        // 240 bytes. The 3L factor keeps the product in long arithmetic.
        in.readUTF();
        in.readInt();
        in.readInt();
        in.skipNBytes(3L * columnCount * 8L);
    }

    static Coverage unmarshalLongitudinalProfile(final String version, final FastBufferedInputStream in,
                                                 final Coverage previousGridCoverage, final Geometry geometry) throws IOException
    {
        // Check version
        if (!version.equals("1.0"))
            throw new IOException("Illegal format; Unknown version format;" + version);

        // Read profile size flag
        final boolean containsProfileSize = in.readInt() != 0;

        // The profile size comes either from the stream or from the size recorded on the previous
        // coverage. With neither available, reading fails.
        if (previousGridCoverage == null && !containsProfileSize)
            throw new IOException("previousGridCoverage == null && !containsProfileSize");
        final int profileSize = containsProfileSize ? in.readInt() : previousGridCoverage.getObsoleteProfileSize();

        // Read the data
        final float[] values = new float[geometry.size()];
        // Every slot starts as NaN, so any cell whose label never appears in the stream stays
        // missing.
        Arrays.fill(values, Float.NaN);
        for (int i = 0; i < profileSize; i++)
        {
            final String key = in.readUTF();
            final float value = in.readFloat();
            // Pairs whose label the geometry does not know are read and dropped, and a repeated
            // label overwrites the earlier value.
            final int index = geometry.indexOfLabel(key);
            if (index != -1)
                values[index] = value;
        }

        final Coverage generalLongitudinalProfile = new Coverage(geometry, values, Float.NaN);
        // Records the size so that a following profile without its own size flag can inherit it
        // through previousGridCoverage.
        generalLongitudinalProfile.setObsoleteProfileSize(profileSize);
        return generalLongitudinalProfile;
    }
    //endregion
}
