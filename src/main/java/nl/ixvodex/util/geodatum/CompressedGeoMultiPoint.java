/*
 * Stores a multi-part point sequence as three compressed byte streams (x values, y values and part
 * start offsets) plus its bounding box and datum, and serves it back only in bulk. Callers pass
 * destination arrays and a scratch byte buffer of at least getMinByteBufferSize() bytes, and the
 * read methods expand the streams into them through CompressUtils. getQuarterSizeResolution and
 * reduceSize decompress the points and thin them by a distance threshold; reduceSize then
 * recompresses the result into a new instance. Hole flags are computed lazily by validateHoles and
 * must exist before isHole or containsHoles is called on multi-part data, and the hash code is
 * cached after its first computation.
 */
package nl.ixvodex.util.geodatum;

import java.util.Arrays;
import java.util.zip.DataFormatException;

import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.ByteArrayUtils;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.CompressUtils;
import nl.ixvodex.util.DoubleArrayUtils;
import nl.ixvodex.util.MathUtils;
import nl.ixvodex.util.MemorySizeUtils;
import nl.ixvodex.util.NumberType;

/**
 * Fields are final except the lazily filled hole flags and the cached hash, and no per-index
 * coordinate access is offered.
 */
public final class CompressedGeoMultiPoint implements GeoMultiPoint
{
	public static final Clasz<CompressedGeoMultiPoint> clasz = Clasz.get(CompressedGeoMultiPoint.class);
	/**
	 * Shallow instance size plus three array sizes from MemorySizeUtils, one for each compressed
	 * byte array field.
	 */
	public static final long MINIMUM_SIZE = clasz.getShallowMemorySize() + 3 * MemorySizeUtils.getSizeOfPrimitiveArray(1, 1);

	private final GeoDatum geoDatum;
	private final int size;
	private final int partCount;
	/**
	 * Null when the given stream had zero length, which both constructors treat as having no
	 * stored offsets; getMaxCompressedPartOffSetSize reports 0 for one part or fewer without
	 * touching it.
	 */
	private final byte[] compressedPartOffSets;
	private final byte[] compressedXs;
	private final byte[] compressedYs;

	/**
	 * Bounds are kept as given and are not recomputed from the streams; for an empty geometry the
	 * public constructor requires all four to be NaN.
	 */
	private final double minX;
	private final double minY;
	private final double maxX;
	private final double maxY;

	/**
	 * Hole flags are filled by validateHoles, and holeBits64 staying null is what marks them as
	 * not yet computed.
	 */
	private int holeBits0 = 0;
	private int holeBits32 = 0;
	private int[] holeBits64 = null;
	/**
	 * Zero means not computed yet, so a hash that really equals zero is recomputed on every call.
	 */
	private int cachedHashCode = 0;

	public CompressedGeoMultiPoint(final GeoDatum geoDatum,
	                               final int size,
	                               final double minX,
	                               final double minY,
	                               final double maxX,
	                               final double maxY,
	                               final byte[] compressedXs,
	                               final int compressedXsPos,
	                               final int compressedXsLength,
	                               final byte[] compressedYs,
	                               final int compressedYsPos,
	                               final int compressedYsLength,
	                               final int partCount,
	                               final byte[] compressedPartOffSets,
	                               final int comressedPartOffSetsPos,
	                               final int comressedPartOffSetsLength)
	{
		// An empty geometry must carry NaN for every bound, and a non-empty one needs maxX not
		// below minX.
		Arguments.require.notNull(compressedXs)
			.notNull(compressedYs)
			.notNegative(size)
			.notNegative(partCount)
			.max(size, partCount)
			.not(size > 0 && maxX < minX)
			.not(size == 0 && !Double.isNaN(minX))
			.not(size == 0 && !Double.isNaN(maxX))
			.not(size == 0 && !Double.isNaN(minY))
			.not(size == 0 && !Double.isNaN(maxY));

		this.geoDatum = geoDatum;

		// Copies only the used range, so the caller's arrays can be oversized scratch buffers that
		// are reused afterwards.
		this.compressedXs = new byte[compressedXsLength];
		ByteArrayUtils.arraycopy(compressedXs, compressedXsPos, this.compressedXs, 0, compressedXsLength);

		this.compressedYs = new byte[compressedYsLength];
		ByteArrayUtils.arraycopy(compressedYs, compressedYsPos, this.compressedYs, 0, compressedYsLength);

		// A zero length leaves the part offsets absent even when a non-null array was passed.
		if (comressedPartOffSetsLength == 0)
			this.compressedPartOffSets = null;
		else
		{
			this.compressedPartOffSets = new byte[comressedPartOffSetsLength];
			ByteArrayUtils.arraycopy(compressedPartOffSets, comressedPartOffSetsPos, this.compressedPartOffSets, 0, comressedPartOffSetsLength);
		}

		this.size = size;
		this.partCount = partCount;
		this.minX = minX;
		this.minY = minY;
		this.maxX = maxX;
		this.maxY = maxY;
	}

	/**
	 * Takes the given arrays without copying, so callers must hand over arrays nothing else writes
	 * to; reduceSize passes freshly copied ranges.
	 */
	private CompressedGeoMultiPoint(final GeoDatum geoDatum,
	                                final int size,
	                                final double minX,
	                                final double minY,
	                                final double maxX,
	                                final double maxY,
	                                final byte[] compressedXs,
	                                final byte[] compressedYs,
	                                final int partCount,
	                                final byte[] compressedPartOffSets)
	{
		this.geoDatum = geoDatum;
		this.compressedXs = compressedXs;
		this.compressedYs = compressedYs;
		// An empty array is mapped to null, matching the public constructor's zero-length rule and
		// the null check in hashCode.
		if (compressedPartOffSets.length == 0)
			this.compressedPartOffSets = null;
		else
			this.compressedPartOffSets = compressedPartOffSets;
		this.size = size;
		this.partCount = partCount;
		this.minX = minX;
		this.minY = minY;
		this.maxX = maxX;
		this.maxY = maxY;
	}

	public GeoDatum getGeoDatum()
	{
		return geoDatum;
	}

	public int size()
	{
		return size;
	}

	public boolean isEmpty()
	{
		return size == 0;
	}

	/**
	 * Compressed streams cannot be indexed directly; readXs, readYs or readXYs expand all points
	 * at once instead.
	 */
	public double getX(int partIndex)
	{
		throw new UnsupportedOperationException("Not supported for compressed");
	}

	public double getY(int partIndex)
	{
		throw new UnsupportedOperationException("Not supported for compressed");
	}

	public double getHeight(int partIndex)
	{
		throw new UnsupportedOperationException("Not supported for compressed");
	}

	public int getMaxCompressedXSize()
	{
		return compressedXs.length;
	}

	public int getMaxCompressedYSize()
	{
		return compressedYs.length;
	}

	/**
	 * Zero for single-part or empty data, where no offset stream is stored.
	 */
	public int getMaxCompressedPartOffSetSize()
	{
		if (partCount <= 1)
			return 0;
		return compressedPartOffSets.length;
	}

	/**
	 * The argument checks compare maxLength with the stream length; the whole stream is then
	 * copied raw, not expanded, and its byte count is returned.
	 */
	public int readCompressedXs(final byte[] destination, final int pos, final int maxLength)
	{
		Arguments.require
			.notNullArrayWithValidPosLength(destination, pos, maxLength)
			.min(getMaxCompressedXSize(), maxLength);

		ByteArrayUtils.arraycopy(compressedXs, 0, destination, pos, compressedXs.length);
		return compressedXs.length;
	}

	public int readCompressedYs(final byte[] destination, final int pos, final int maxLength)
	{
		Arguments.require
			.notNullArrayWithValidPosLength(destination, pos, maxLength)
			.min(getMaxCompressedYSize(), maxLength);

		ByteArrayUtils.arraycopy(compressedYs, 0, destination, pos, compressedYs.length);
		return compressedYs.length;
	}

	public int readCompressedPartOffSets(final byte[] destination, final int pos, final int maxLength)
	{
		Arguments.require
			.notNullArrayWithValidPosLength(destination, pos, maxLength)
			.min(getMaxCompressedPartOffSetSize(), maxLength);

		// Runs after the argument checks, so for one part or fewer even an otherwise valid call
		// fails, because no offset stream exists.
		if (partCount <= 1)
			throw new IllegalStateException("partCount <= 1");

		ByteArrayUtils.arraycopy(compressedPartOffSets, 0, destination, pos, compressedPartOffSets.length);
		return compressedPartOffSets.length;
	}

	/**
	 * Eight bytes per point (Double.SIZE / Byte.SIZE = 64 / 8); for example, 100 points need an
	 * 800-byte scratch buffer, and readPartOffSets demands the same bound.
	 */
	public int getMinByteBufferSize()
	{
		return size * (Double.SIZE / Byte.SIZE);
	}

	public int readXs(final double[] destination, final byte[] buffer)
	{
		Arguments.require
			.notNull(destination)
			.min(size, destination.length)
			.notNull(buffer)
			.min(getMinByteBufferSize(), buffer.length);

		// Corrupt compressed data surfaces as an unchecked RuntimeException wrapping the
		// DataFormatException.
		try
		{
			CompressUtils.expand(compressedXs, 0, compressedXs.length, destination, 0, size, buffer);
		}
		catch (DataFormatException e)
		{
			throw new RuntimeException(e);
		}

		return size;
	}

	public int readYs(final double[] destination, final byte[] buffer)
	{
		Arguments.require
			.notNull(destination)
			.min(size, destination.length)
			.notNull(buffer)
			.min(getMinByteBufferSize(), buffer.length);

		try
		{
			CompressUtils.expand(compressedYs, 0, compressedYs.length, destination, 0, size, buffer);
		}
		catch (DataFormatException e)
		{
			throw new RuntimeException(e);
		}

		return size;
	}

	public int readHeights(final double[] destination, final byte[] buffer)
	{
		// No heights are stored, so the whole destination, not only its first size entries, is
		// filled with NaN, and buffer goes unused.
		Arrays.fill(destination, Double.NaN);
		return size;
	}

	public int readXYs(final double[] destinationXs, final double[] destinationYs, final byte[] buffer)
	{
		Arguments.require
			.notNull(destinationXs)
			.min(size, destinationXs.length)
			.notNull(destinationYs)
			.min(size, destinationYs.length)
			.notNull(buffer)
			.min(getMinByteBufferSize(), buffer.length);

		try
		{
			CompressUtils.expand(compressedXs, 0, compressedXs.length, destinationXs, 0, size, buffer);
			// The same scratch buffer serves both expansions one after the other, so it only needs
			// room for one axis.
			CompressUtils.expand(compressedYs, 0, compressedYs.length, destinationYs, 0, size, buffer);
		}
		catch (DataFormatException e)
		{
			throw new RuntimeException(e);
		}

		return size;
	}

	/**
	 * Builds an instance from raw coordinate arrays, packing each axis with a number type chosen
	 * from its value range and the precision, and packing part offsets separately when there are
	 * two or more parts. ys is read for xs.length values, and partOffSets holds one ascending
	 * start index per part.
	 */
	public static CompressedGeoMultiPoint getCompressed(final double precision,
	                                                    final GeoDatum geoDatum,
	                                                    final double[] xs,
	                                                    final double[] ys,
	                                                    final int[] partOffSets,
	                                                    final double minX,
	                                                    final double maxX,
	                                                    final double minY,
	                                                    final double maxY)
	{
		final int size = xs.length;
		// With zero or one point, the part count equals the point count and partOffSets is never
		// read.
		final int partCount = size <= 1 ? size : partOffSets.length;

		// The x range is taken from the data with NaN skipped, while the y range comes from the
		// minY and maxY arguments; each range together with precision decides how many bytes a
		// value takes.
		final double minNanX = DoubleArrayUtils.minSkipNaN(xs);
		final double maxNanX = DoubleArrayUtils.maxSkipNaN(xs);
		final NumberType ntX = CompressUtils.getNumberType(minNanX, maxNanX, precision);
		final NumberType ntY = CompressUtils.getNumberType(minY, maxY, precision);

		// One scratch buffer, sized for the wider of the two number types, is shared by both
		// compress calls.
		final byte[] buffer = new byte[Math.max(ntX.getSize(), ntY.getSize()) * xs.length];

		// Sized for the worst case; the public constructor later copies only the
		// compressedXsLength bytes actually written.
		final byte[] tmpCompressedXs = new byte[CompressUtils.getMaxCompressedSize(size, minNanX, maxNanX, precision)];
		final int compressedXsLength = CompressUtils.compress(xs, 0, size, tmpCompressedXs, 0, tmpCompressedXs.length, minNanX, maxNanX, precision, buffer);

		final byte[] tmpCompressedYs = new byte[CompressUtils.getMaxCompressedSize(size, minY, maxY, precision)];
		final int compressedYsLength = CompressUtils.compress(ys, 0, size, tmpCompressedYs, 0, tmpCompressedYs.length, minY, maxY, precision, buffer);

		final byte[] compressedPartOffSets;
		final int comressedPartOffSetsLength;

		if (partCount > 1)
		{
			// The first and last offsets serve as the value range, which relies on offsets rising
			// part by part; for example, offsets {0, 5, 12} give the range 0 to 12.
			final int min = partOffSets[0];
			final int max = partOffSets[partCount - 1];
			final byte[] tmpCompressedPartOffSets = new byte[CompressUtils.getMaxCompressedSize(partCount, min, max)];
			comressedPartOffSetsLength = CompressUtils.compress(partOffSets, 0, partCount, tmpCompressedPartOffSets, 0, tmpCompressedPartOffSets.length, min, max);
			compressedPartOffSets = ByteArrayUtils.resize(tmpCompressedPartOffSets, comressedPartOffSetsLength);
		}
		else
		{
			// No offset stream is built for one part or fewer; the zero length makes the
			// constructor store null.
			compressedPartOffSets = Clasz.bytes.emptyArray();
			comressedPartOffSetsLength = 0;
		}

		return new CompressedGeoMultiPoint(geoDatum, size, minX, minY, maxX, maxY,
			tmpCompressedXs, 0, compressedXsLength,
			tmpCompressedYs, 0, compressedYsLength,
			partCount,
			compressedPartOffSets, 0, comressedPartOffSetsLength);
	}

	public int getPartCount()
	{
		return partCount;
	}

	public double getMinX()
	{
		return minX;
	}

	public double getMinY()
	{
		return minY;
	}

	public double getMaxX()
	{
		return maxX;
	}

	public double getMaxY()
	{
		return maxY;
	}

	public int readPartOffSets(final int[] destination, final byte[] buffer)
	{
		Arguments.require
			.notNull(destination)
			.min(partCount, destination.length)
			.notNull(buffer)
			.min(getMinByteBufferSize(), buffer.length);

		// No stream exists for zero or one part: an empty geometry yields nothing, and a single
		// part always starts at offset 0.
		if (partCount == 0)
			return 0;

		if (partCount == 1)
		{
			destination[0] = 0;
			return 1;
		}

		try
		{
			CompressUtils.expand(compressedPartOffSets, 0, compressedPartOffSets.length, destination, 0, partCount, buffer);
		}
		catch (DataFormatException e)
		{
			throw new RuntimeException(e);
		}

		return partCount;
	}

	public boolean isAnyHeightAvailable()
	{
		return false;
	}

	public boolean isAnyHeightMissing()
	{
		return true;
	}

	public double getConstantHeight()
	{
		return Double.NaN;
	}

	@Override
	public boolean equals(final Object o)
	{
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		// A mismatch in the cached hash rejects the object before any byte arrays are compared.
		if (this.hashCode() != o.hashCode())
			return false;

		final CompressedGeoMultiPoint that = (CompressedGeoMultiPoint) o;

		// The comparison runs on compressed bytes, so equality depends on how the points were
		// packed and not only on their decoded values.
		return
			Double.compare(that.maxX, maxX) == 0 &&
				Double.compare(that.maxY, maxY) == 0 &&
				Double.compare(that.minX, minX) == 0 &&
				Double.compare(that.minY, minY) == 0 &&
				partCount == that.partCount &&
				size == that.size &&
				Arrays.equals(compressedPartOffSets, that.compressedPartOffSets) &&
				Arrays.equals(compressedXs, that.compressedXs) &&
				Arrays.equals(compressedYs, that.compressedYs) &&
				geoDatum.equals(that.geoDatum);
	}

	@Override
	public int hashCode()
	{
		if (cachedHashCode != 0)
			return cachedHashCode;

		int result;
		long temp;
		result = geoDatum.hashCode();
		result = 31 * result + size;
		result = 31 * result + partCount;
		// Both 0.0 and -0.0 map to 0L here, and the high and low 32 bits are folded together as
		// Double.hashCode does.
		temp = minX != 0.0d ? Double.doubleToLongBits(minX) : 0L;
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		temp = minY != 0.0d ? Double.doubleToLongBits(minY) : 0L;
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		temp = maxX != 0.0d ? Double.doubleToLongBits(maxX) : 0L;
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		temp = maxY != 0.0d ? Double.doubleToLongBits(maxY) : 0L;
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		result = 31 * result + (compressedPartOffSets != null ? Arrays.hashCode(compressedPartOffSets) : 0);
		result = 31 * result + Arrays.hashCode(compressedXs);
		result = 31 * result + Arrays.hashCode(compressedYs);

		cachedHashCode = result;

		return result;
	}

	public long getMemorySize()
	{
		// Returns 0 for an instance already counted, so an object reached twice in one memory walk
		// is added only once; holeBits64 counts only after it has been filled.
		if (MemorySizeUtils.isAlreadyCounted(this))
			return 0;

		return
			clasz.getShallowMemorySize() +
				MemorySizeUtils.sizeOf(compressedPartOffSets) +
				MemorySizeUtils.sizeOf(compressedXs) +
				MemorySizeUtils.sizeOf(compressedYs) +
				MemorySizeUtils.sizeOf(holeBits64);
	}

	/**
	 * Searches for a distance threshold that thins the points to about a quarter of their count.
	 * xs, ys and partOffSets are overwritten with the decoded data and need room for size and
	 * partCount entries. Returns positive infinity when a quarter would leave fewer than four
	 * points per part, and 1 when the average segment length is zero.
	 */
	public double getQuarterSizeResolution(final double[] xs,
	                                       final double[] ys,
	                                       final int[] partOffSets,
	                                       final byte[] buffer)
	{
		readXYs(xs, ys, buffer);
		readPartOffSets(partOffSets, buffer);

		// Determine target size
		final int maxSize = this.size / 4;
		// Example: 1000 points in 10 parts give maxSize 250, which is not below 4 * 10 = 40, so
		// the search goes on with minDif = max(1000 / 20, 10) = 50.
		if (maxSize < 4 * partCount)
			return Double.POSITIVE_INFINITY;

		// Define minimum difference
		final int minDif = Math.max(size / 20, 10); // At most 5% difference

		// Determine average line segment length to determine first estimate
		final double avLength = getAverageLineSegmentLength(xs, ys, partOffSets);
		if (avLength == 0)
			return 1;

		// Find reduced size just about one
		double avOne = avLength;
		// Halves the threshold until the reduced count reaches maxSize, giving a lower bound avOne
		// whose count is at or above the target.
		double avOneSize;
		do
			avOneSize = getReducedSize(avOne /= 2, xs, ys, partOffSets, maxSize);
		while (avOneSize < maxSize);

		// Find reduced size just about zero
		double avZero = avLength;
		// Doubles the threshold until the count drops to maxSize or below, giving the upper bound
		// avZero.
		double avZeroSize;
		do
			avZeroSize = getReducedSize(avZero *= 2, xs, ys, partOffSets, maxSize);
		while (avZeroSize > maxSize);

		// Interpolate
		for (;;)
		{
			// Bisects between the bounds: the midpoint replaces whichever bound lies on its side
			// of maxSize, so avZero always keeps a count at or below the target, and the loop also
			// ends once the two counts differ by less than minDif.
			final double avMid = (avOne + avZero) / 2;
			final double avMidSize = getReducedSize(avMid, xs, ys, partOffSets, maxSize);

			// Stops when the midpoint gives no new count, because the bracket can no longer
			// narrow; a count equal to size is excluded, since getReducedSize also returns size
			// when it exceeds maxSize early.
			if (avMidSize != size && (avMidSize == avZeroSize || avMidSize == avOneSize))
				return avZero;

			if (avMidSize > maxSize)
			{
				avOne = avMid;
				avOneSize = avMidSize;
			}
			else
			{
				avZero = avMid;
				avZeroSize = avMidSize;
			}

			// Check difference
			if (avOneSize - avZeroSize < minDif)
				return avZero;
		}
	}

	/**
	 * Counts the points a threshold would keep without writing anything. Within each part, an
	 * interior point is kept when its squared distance from the last kept point, starting at the
	 * part's first point, reaches maxDistance squared. One more is added when a part keeps no
	 * interior point, and one for the last point of any part with two or more points. Once the
	 * running count exceeds maxSize, it returns the full size, which callers read as too many.
	 */
	private int getReducedSize(final double maxDistance,
	                           final double[] pointXs,
	                           final double[] pointYs,
	                           final int[] partOffSets,
	                           final int maxSize)
	{
		// A zero threshold keeps every point.
		if (maxDistance == 0)
			return size;

		final int partCount = this.partCount;
		final boolean wgs84 = geoDatum == GeoDatum.WGS_1984;
		// Squared distances are compared, so no square root is needed per point.
		final double maxDistance2 = maxDistance * maxDistance;
		int pntIndex = 0;
		int size = 0;

		for (int partIndex = 0; partIndex < partCount; partIndex++)
		{
			// Analyze part
			final int partStart = size;
			final int partSize = partIndex < partCount - 1 ? partOffSets[partIndex + 1] - partOffSets[partIndex] : this.size - partOffSets[partIndex];
			double prevX = pointXs[pntIndex];
			double prevY = pointYs[pntIndex];
			pntIndex++;

			// 2. Analyze points within part
			for (int i = 1; i < partSize - 1; i++)
			{
				// Determine deviation from both neighboring points
				final double pntX = pointXs[pntIndex];
				final double pntY = pointYs[pntIndex];
				pntIndex++;
				double devX = pntX - prevX;
				// On WGS 1984, x differences are wrapped across the date line: going from 179 to
				// -179 gives -358, which is corrected to 2.
				if (wgs84)
				{
					if (devX < -180)
						devX += 360;
					if (devX > 180)
						devX -= 360;
				}
				final double devY = pntY - prevY;
				final double distance2 = devX * devX + devY * devY;

				// Check maximum distance
				if (distance2 < maxDistance2)
					continue;

				// Add point to compressed part
				if (++size > maxSize)
					return this.size;
				// The reference moves only to kept points, so a run of close points is measured
				// from one anchor rather than from each neighbour.
				prevX = pntX;
				prevY = pntY;
			}

			// Ensure closure of open ring
			if (partStart - size == 0)
				size++;

			// Add last point
			if (partSize > 1)
			{
				// Steps past the part's last point without testing it, since it is always counted.
				pntIndex++;
				size++;
			}
		}

		return size;
	}

	/**
	 * Thins the points in place with the same rule as getReducedSize, compacting kept points
	 * toward the front of pointXs and pointYs, rewriting partOffSets with the new part starts, and
	 * returning the new point count. The write index never passes the read index, and each value
	 * is read before its slot can be written.
	 */
	private int reduceSize(final double maxDistance,
	                       final double[] pointXs,
	                       final double[] pointYs,
	                       final int[] partOffSets)
	{
		final boolean wgs84 = geoDatum == GeoDatum.WGS_1984;
		final double maxDistance2 = maxDistance * maxDistance;
		int oldPntIndex = 0;
		int newPntIndex = 0;

		for (int partIndex = 0; partIndex < partCount; partIndex++)
		{
			// Analyze part
			final int partSize = partIndex < partCount - 1 ? partOffSets[partIndex + 1] - partOffSets[partIndex] : this.size - partOffSets[partIndex];
			final int partOffset = newPntIndex;
			// partSize was computed from the old offsets first, and only then is this entry
			// overwritten; the next entry is still unchanged when the next part reads it.
			partOffSets[partIndex] = partOffset;
			double lastX = pointXs[oldPntIndex];
			double lastY = pointYs[oldPntIndex];
			oldPntIndex++;
			pointXs[newPntIndex] = lastX;
			pointYs[newPntIndex] = lastY;
			newPntIndex++;

			// 2. Analyze points within part
			for (int i = 1; i < partSize - 1; i++)
			{
				// Determine deviation from both neighboring points
				final double pntX = pointXs[oldPntIndex];
				final double pntY = pointYs[oldPntIndex];
				oldPntIndex++;
				double devX = pntX - lastX;
				if (wgs84)
				{
					if (devX < -180)
						devX += 360;
					if (devX > 180)
						devX -= 360;
				}
				final double devY = pntY - lastY;
				final double distance2 = devX * devX + devY * devY;

				// Check maximum distance
				if (distance2 < maxDistance2)
				{
					// A point too close to the anchor overwrites the slot last written while lastX
					// and lastY stay at the anchor, so distances keep being measured from the
					// point that opened the slot.
					pointXs[newPntIndex - 1] = pntX;
					pointYs[newPntIndex - 1] = pntY;
				}
				else
				{
					// Add point to compressed part
					pointXs[newPntIndex] = pntX;
					pointYs[newPntIndex] = pntY;
					newPntIndex++;
					lastX = pntX;
					lastY = pntY;
				}
			}

			// Ensure closure of open ring
			if (partOffset - newPntIndex == 0)
			{
				pointXs[newPntIndex] = pointXs[partOffset];
				pointYs[newPntIndex] = pointYs[partOffset];
				newPntIndex++;
			}

			// Add last point
			if (partSize > 1)
			{
				// The last point of each part with two or more points is always copied.
				pointXs[newPntIndex] = pointXs[oldPntIndex];
				pointYs[newPntIndex] = pointYs[oldPntIndex];
				oldPntIndex++;
				newPntIndex++;
			}
		}

		return newPntIndex;
	}

	/**
	 * Returns the mean length of segments between consecutive points in each part; the segment
	 * ending at a part's last point is left out because the loop stops one point early. Returns
	 * NaN when no segment was measured, for instance when every part has two points or fewer.
	 */
	private double getAverageLineSegmentLength(final double[] pointXs,
	                                           final double[] pointYs,
	                                           final int[] partOffSets)
	{
		final boolean wgs84 = geoDatum == GeoDatum.WGS_1984;
		double total = 0;
		int count = 0;
		int pntIndex = 0;

		for (int partIndex = 0; partIndex < partCount; partIndex++)
		{
			// Analyze ring
			final int partSize = partIndex < partCount - 1 ? partOffSets[partIndex + 1] - partOffSets[partIndex] : this.size - partOffSets[partIndex];
			double oldX = pointXs[pntIndex];
			double oldY = pointYs[pntIndex];
			pntIndex++;

			// 2. Analyze points within ring
			for (int i = 1; i < partSize - 1; i++)
			{
				// Determine line segment length
				final double pntX = pointXs[pntIndex];
				final double pntY = pointYs[pntIndex];
				pntIndex++;
				double devX = pntX - oldX;
				if (wgs84)
				{
					if (devX < -180)
						devX += 360;
					if (devX > 180)
						devX -= 360;
				}
				final double devY = pntY - oldY;
				total += MathUtils.hypot(devX, devY);
				count++;
				oldX = pntX;
				oldY = pntY;
			}
		}

		if (count == 0)
			return Double.NaN;
		return total / count;
	}

	/**
	 * Returns a new instance thinned with maxDistance as the threshold, which also becomes the
	 * packing precision. xs, ys and partOffSets are overwritten with the decoded and then thinned
	 * data. decompressBuffer receives each compressed stream in turn before it is copied out, so
	 * it must hold the largest of them.
	 */
	public CompressedGeoMultiPoint reduceSize(final double maxDistance,
	                                          final double[] xs,
	                                          final double[] ys,
	                                          final int[] partOffSets,
	                                          final byte[] buffer,
	                                          final byte[] decompressBuffer)
	{
		readXYs(xs, ys, buffer);
		readPartOffSets(partOffSets, buffer);

		final int size = reduceSize(maxDistance, xs, ys, partOffSets);

		// The x range for packing comes from the kept points, whereas y is packed with the stored
		// minY and maxY.
		final double minX = DoubleArrayUtils.minSkipNaN(xs, 0, size);
		final double maxX = DoubleArrayUtils.maxSkipNaN(xs, 0, size);
		final int compressedXsLength = CompressUtils.compress(xs, 0, size, decompressBuffer, 0, decompressBuffer.length, minX, maxX, maxDistance, buffer);
		final byte[] compressedXs = Clasz.bytes.copyOfArrayRange(decompressBuffer, 0, compressedXsLength);

		final int compressedYsLength = CompressUtils.compress(ys, 0, size, decompressBuffer, 0, decompressBuffer.length, this.minY, this.maxY, maxDistance, buffer);
		final byte[] compressedYs = Clasz.bytes.copyOfArrayRange(decompressBuffer, 0, compressedYsLength);

		final byte[] compressedPartOffSets;

		if (partCount > 1)
		{
			final int min = partOffSets[0];
			final int max = partOffSets[partCount - 1];
			final int compressedPartOffSetsLength = CompressUtils.compress(partOffSets, 0, partCount, decompressBuffer, 0, decompressBuffer.length, min, max);
			compressedPartOffSets = Clasz.bytes.copyOfArrayRange(decompressBuffer, 0, compressedPartOffSetsLength);
		}
		else
			compressedPartOffSets = Clasz.bytes.emptyArray();

		// The new instance keeps this instance's bounds and part count, not bounds recomputed from
		// the kept points, and starts without hole flags or a cached hash.
		return new CompressedGeoMultiPoint(geoDatum, size, this.minX, this.minY, this.maxX, this.maxY, compressedXs, compressedYs, partCount, compressedPartOffSets);
	}

	/**
	 * Single-part data never has holes; otherwise partIndex must be below partCount, and
	 * validateHoles must already have run or this throws IllegalStateException.
	 */
	public boolean isHole(final int partIndex)
	{
		if (partCount <= 1)
			return false;
		if (partIndex >= partCount)
			throw new IllegalArgumentException("partIndex  >= partCount");
		if (holeBits64 == null)
			throw new IllegalStateException("First call validateHoles once");
		return GeoPointUtils.isHole(partIndex, holeBits0, holeBits32, holeBits64);
	}

	public boolean containsHoles()
	{
		if (partCount <= 1)
			return false;
		if (holeBits64 == null)
			throw new IllegalStateException("First call validateHoles once");
		return GeoPointUtils.containsHoles(holeBits0, holeBits32, holeBits64);
	}

	/**
	 * Computes the hole flags once from the decoded geometry using the caller's scratch arrays;
	 * later calls return at once, and single-part data needs none.
	 */
	public void validateHoles(final byte[] buffer, final double[] pointXBuffer, final double[] pointYBuffer, final int[] partOffSetBuffer)
	{
		if (partCount <= 1)
			return;

		if (holeBits64 != null)
			return;

		final int[][] holeInts = GeoPointUtils.calculateHoleFlags(this, buffer, pointXBuffer, pointYBuffer, partOffSetBuffer);
		holeBits0 = holeInts[0][0];
		holeBits32 = holeInts[0][1];
		holeBits64 = holeInts[1];
	}

	public boolean isVisible(final double xLeft, final double yTop, final double xRight, final double yBottom)
	{
		// Tests only the stored bounding box against the view rectangle, passing a flag for WGS
		// 1984 wrap-around.
		return GeoPointUtils.intersects(xLeft, yTop, xRight, yBottom, minX, maxX, minY, maxY, geoDatum == GeoDatum.WGS_1984);
	}

	/**
	 * The same datum returns this; otherwise all points are decoded into plain arrays and
	 * converted through LargeGeoMultiPoint, with NaN heights since none are stored.
	 */
	public GeoMultiPoint convert(final GeoDatum targetGeoDatum)
	{
		if (geoDatum == targetGeoDatum)
			return this;

		final double[] xs = new double[size];
		final double[] ys = new double[size];
		final int[] partOffSets = new int[partCount];

		final byte[] buffer = new byte[getMinByteBufferSize()];

		readXYs(xs, ys, buffer);
		readPartOffSets(partOffSets, buffer);

		return new LargeGeoMultiPoint(geoDatum, xs, ys, Double.NaN, partOffSets).convert(targetGeoDatum);
	}

	@Override
	public String toString()
	{
		// Reports counts only, without decoding any point.
		return partCount + " parts, " + size + " points";
	}
}
