/*
 * Static helpers for the rating curve code: in-place linear unit conversion of float arrays,
 * binary write and read pairs for Period and Season, a byte count for their marshalled form, and a
 * check that the stream starts with an expected tag. Each read method consumes fields in exactly
 * the order its write counterpart emits them. A format change to one side of a pair must therefore
 * be made to the other side as well.
 */
package nl.ixvodex.util.ratingcurve;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import nl.ixvodex.util.ByteArrayUtils;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.Season;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.io.FastBufferedInputStream;
import nl.ixvodex.util.io.FastBufferedOutputStream;
import nl.ixvodex.util.output.IntegerOutput;
import nl.ixvodex.util.output.Output;

final class RatingCurveUtils {
	//@formatter:off

	private RatingCurveUtils() {}

	/*
	*   Other
	***********************************************************************************************/
	static void convertUnit(float[] values, float multiplier, float increment) {
		// A null array is a no-op, but invalid arguments are still rejected for non-null arrays
		// only after this check.
		if (values == null) return;
		if (multiplier == 0f) throw new IllegalArgumentException("multiplier == 0f");
		if (multiplier < 0f) throw new IllegalArgumentException("multiplier < 0f");
		if (Float.isNaN(multiplier)) throw new IllegalArgumentException("Float.isNaN(multiplier)");
		if (Float.isNaN(increment)) throw new IllegalArgumentException("Float.isNaN(increment)");
		if (Float.isInfinite(multiplier)) throw new IllegalArgumentException("Float.isInfinite(multiplier)");
		if (Float.isInfinite(increment)) throw new IllegalArgumentException("Float.isInfinite(increment)");
		// Multiplying by 1 and adding 0 leaves every value unchanged, so the loop is skipped.
		if (increment == 0f && multiplier == 1f) return;
		for (int i = 0; i < values.length; i++) {
			// Example: multiplier 100 and increment 0 turn 1.5 into 150, while multiplier 1 and
			// increment -273.15 shift 300 to 26.85.
			values[i] = values[i] * multiplier + increment;
		}
	}

	static void writePeriod(Period period, FastBufferedOutputStream fastBufferedOutputStream) throws IOException {
		// Start is written before end, which is the order readPeriod expects.
		fastBufferedOutputStream.writeLong(period.getStartTime());
		fastBufferedOutputStream.writeLong(period.getEndTime());
	}

	static Period readPeriod(FastBufferedInputStream fastBufferedInputStream) throws IOException {
		final long start = fastBufferedInputStream.readLong();
		final long end = fastBufferedInputStream.readLong();
		return new Period(start, end);
	}

	/**
	 * The number of bytes that writePeriod and writeSeason write for a season.
	 */
	static long getPeriodAndSeasonMarshalledSize(Season season) {
		// Counts two 8-byte longs, a 2-byte prefix for the id string plus its encoded length, then
		// four 4-byte ints; an id encoding to 6 bytes gives 16 + 2 + 6 + 16 = 40.
		return 8 + 8 + 2 + TextUtils.getUtfLen(season.getId()) + 4 * 4;
	}

	/**
	 * The id comes first, then start month, start day, end month and end day.
	 */
	static void writeSeason(Season season, FastBufferedOutputStream fastBufferedOutputStream) throws IOException {
		fastBufferedOutputStream.writeUTF(season.getId());
		fastBufferedOutputStream.writeInt(season.getStartMonth());
		fastBufferedOutputStream.writeInt(season.getStartDayOfMonth());
		fastBufferedOutputStream.writeInt(season.getEndMonth());
		fastBufferedOutputStream.writeInt(season.getEndDayOfMonth());
	}

	static Season readSeason(FastBufferedInputStream fastBufferedInputStream) throws IOException {
		String id = fastBufferedInputStream.readUTF();
		int startMonth = fastBufferedInputStream.readInt();
		int startDayOfMonth = fastBufferedInputStream.readInt();
		int endMonth = fastBufferedInputStream.readInt();
		int endDayOfMonth = fastBufferedInputStream.readInt();

		// No time zone is stored in the stream, so every read season is rebuilt with GMT.
		return Season.getInstance(id, TimeZoneUtils.GMT, startMonth, startDayOfMonth, endMonth, endDayOfMonth);
	}

	/**
	 * Reads an unsigned-short length l, then l tag bytes, and compares them with m; getDirectBytes
	 * reports through offset where in the returned array those bytes start.
	 */
	static void checkTag(byte[] m, FastBufferedInputStream fastBufferedInputStream) throws IOException {
		int l = fastBufferedInputStream.readUnsignedShort();
		IntegerOutput offset = Output.of(0);
		byte[] b = fastBufferedInputStream.getDirectBytes(l, offset);
		// Both the comparison and the error text read from the reported offset, not from index 0.
		if (!ByteArrayUtils.equals(b, offset.get(), l, m, 0, m.length)) {
			throw new IOException("Illegal format; TRC tag missing;" + new String(b, offset.get(), l, StandardCharsets.UTF_8));
		}
	}

	//@formatter:on
}
