/*
 * Holds a stage/discharge table that replaces a rating curve over a time period, and reads or
 * writes it in a tagged binary format. The stream constructor and marshall use the same field
 * order: tag, version, optional comment, period start and end, compact byte, size, stages,
 * discharges, and flags only for 2.x versions. applyTo writes a changed copy of the table at the
 * period start and at each existing entry inside the period. It then puts the curve that was
 * active at the period end back at that end time. Entries written by this class get value source
 * 2, and both inject helpers skip when the entry they would copy from has that source.
 */
package nl.ixvodex.util.timeseries;

import java.io.IOException;
import java.util.Objects;

import nl.ixvodex.util.ByteArrayUtils;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.io.FastBufferedInputStream;
import nl.ixvodex.util.io.FastBufferedOutputStream;
import nl.ixvodex.util.ratingcurve.RatingCurve;
import nl.ixvodex.util.ratingcurve.TableRatingCurve;

public class TableRatingCurveModifier implements RatingCurveModifier {
//	--------------------------------------------------------------------------
//	Class data
//	--------------------------------------------------------------------------

	public static final TableRatingCurveModifier DEFAULT = new TableRatingCurveModifier(
		Period.ANY_TIME, null, new float[] {Float.MIN_VALUE, Float.MAX_VALUE}, new float[] {Float.MIN_VALUE, Float.MAX_VALUE}, null);

	/**
	 * Never null; both constructors reject a null period.
	 */
	private final Period period;
	private final TableRatingCurve tableRatingCurve;
	/**
	 * Optional. On the stream it is written as the string "NULL" when absent, so a real comment
	 * equal to "NULL" reads back as null.
	 */
	private final String comment;

//	--------------------------------------------------------------------------
//	Class methods
//	--------------------------------------------------------------------------

	@SuppressWarnings({"ConstantConditions"})
	public static TimeSeriesModifier.Unmarshaller getUnmarshaller() {
		// Type, step and geometry are ignored; every field comes from the stream.
		return (type, step, stream, geometry) -> new TableRatingCurveModifier(stream);
	}

//	--------------------------------------------------------------------------
//	Constructors
//	--------------------------------------------------------------------------

	public TableRatingCurveModifier(final Period period, final String comment, final float[] stages, final float[] discharges, final byte[] flags) {
		if (period == null) throw new IllegalArgumentException("period == null");
		this.period = period;
		this.comment = comment;
		// Flags may be null, as DEFAULT passes.
		this.tableRatingCurve = new TableRatingCurve(stages, discharges, flags);
	}

	/**
	 * Used by the conversion methods, which pass a curve they have already duplicated, so
	 * instances never share one table.
	 */
	private TableRatingCurveModifier(final Period period, final String comment, final TableRatingCurve tableRatingCurve) {
		if (period == null) throw new IllegalArgumentException("period == null");
		if (tableRatingCurve == null) throw new IllegalArgumentException("tableRatingCurve == null");
		this.period = period;
		this.comment = comment;
		this.tableRatingCurve = tableRatingCurve;
	}

	public TableRatingCurveModifier(final FastBufferedInputStream stream) throws IOException {
		// TRTSM tag
		String tag = stream.readUTF();
		// A wrong first field fails at once, before any other field is read.
		if(!tag.equals("TRTSM")) throw new IOException("Illegal format; TRTSM tag missing;" + tag);

		// Version
		String version = stream.readUTF();
		// Maps the version string to 10, 11, 20 or 21; any other string throws.
		int v = parseVersion(version);

		// comment
		if(v == 11 || v == 21)
		{
			// Only versions 1.1 and 2.1 carry a comment field; 1.0 and 2.0 go straight to the
			// period.
			String commentString = stream.readUTF();
			if(commentString.equals("NULL"))
				this.comment = null;
			else
				this.comment = commentString;
		}
		else
		{
			this.comment = null;
		}

		// Period
		long startTime = stream.readLong();
		long endTime = stream.readLong();
		this.period = Period.create(startTime, endTime);

		// Compact byte
		byte compact = stream.readByte();
		// Any byte other than 1 selects the non-compact float layout. marshall always writes 0.
		boolean floatsCompact = compact == 1;

		// Size
		int size = stream.readInt();
		// Rejected before any array is sized from it.
		if (size < 0) throw new IOException("Illegal format; size < 0;" + size);

		// Stages, discharges and flags
		float[] stages = TableRatingCurve.readFloats(stream, floatsCompact, size);
		float[] discharges = TableRatingCurve.readFloats(stream, floatsCompact, size);
		// Versions 1.0 and 1.1 hold no flag block, so flags stay null.
		byte[] flags = (v == 10 || v == 11) ? null : TableRatingCurve.readFlags(stream, floatsCompact, size);
		this.tableRatingCurve = new TableRatingCurve(stages, discharges, flags);
	}

//	--------------------------------------------------------------------------
//	Access
//	--------------------------------------------------------------------------

	public boolean isDefault() {
		// Compares only the table; period and comment do not affect the result.
		return tableRatingCurve.equals(DEFAULT.tableRatingCurve);
	}

	public float[] getStages() {
		// Each getter fills a new array sized by the table, so callers can change it freely.
		float[] array = new float[tableRatingCurve.size()];
		tableRatingCurve.readStages(array);
		return array;
	}

	public float[] getDischarges() {
		float[] array = new float[tableRatingCurve.size()];
		tableRatingCurve.readDischarges(array);
		return array;
	}

	public byte[] getFlags() {
		byte[] array = new byte[tableRatingCurve.size()];
		tableRatingCurve.readFlags(array);
		return array;
	}

	public String getComment() {return comment;}

	public Period getPeriod() {return period;}

	public boolean applyTo(final TimeSeriesArray timeSeriesArray, final Period period, final long version) {
		if (timeSeriesArray.type!=TimeSeriesArray.Type.RATING_CURVE) throw new IllegalArgumentException("timeSeriesArray.type != RATING_CURVE");
		// The original curve is put back at the end only when the requested period reaches that
		// far. For example, with a modifier period of 10 to 20, a request ending at 15 writes
		// nothing at 20.
		if (period.getEndTime() >= this.period.getEndTime()) injectOriginalRatingCurve(this.period.getEndTime(), timeSeriesArray);
		// Writing the start first makes sure the modified curve takes effect exactly at the period
		// start, even when no entry exists there.
		injectModifiedRatingCurve(this.period.getStartTime(), timeSeriesArray);
		int firstIndexAfterOrAt = timeSeriesArray.firstIndexAfterOrAtTime(this.period.getStartTime());
		int lastIndexBeforeOrAt = timeSeriesArray.lastIndexBeforeOrAtTime(this.period.getEndTime());
		// When a curve precedes the start, the first index is the entry just written there. That
		// entry has value source 2, so visiting it again leaves it as it is.
		for (int i = Math.max(firstIndexAfterOrAt, 0); i <= lastIndexBeforeOrAt; i++) {
			long time = timeSeriesArray.getTime(i);
			// The strict comparison skips an entry exactly at the end time, which holds the
			// restored original curve.
			if(this.period.getEndTime() > time) injectModifiedRatingCurve(time, timeSeriesArray);
		}
		return true;
	}

	public void marshall(final FastBufferedOutputStream out) throws IOException {
		byte c = 0;

		// Write tag
		out.writeUTF("TRTSM");

		// Version
		int size = tableRatingCurve.size();
		float[] stages = new float[size];
		tableRatingCurve.readStages(stages);
		float[] discharges = new float[size];
		tableRatingCurve.readDischarges(discharges);
		byte[] flags = new byte[size];
		tableRatingCurve.readFlags(flags);
		// Uses format 2.1 only when at least one flag is nonzero. Otherwise it writes 1.1 and
		// leaves out the flag block, which then reads back as null flags.
		boolean write2_x = ByteArrayUtils.count(flags, (byte)0) != flags.length;
		if(write2_x)
			out.writeUTF("2.1");
		else
			out.writeUTF("1.1");

		// comment
		if(comment!= null)
			out.writeUTF(comment);
		else
			out.writeUTF("NULL");

		// Period
		out.writeLong(period.getStartTime());
		// The reader passes these two longs to Period.create in the same order.
		out.writeLong(period.getEndTime());

		// Compact byte
		out.writeByte(c);

		// Size
		out.writeInt(stages.length);

		// Stages, discharges and flags
		TableRatingCurve.marshallFloats(out, false, stages);
		// Floats are always written non-compact, which matches the compact byte 0 written above.
		TableRatingCurve.marshallFloats(out, false, discharges);
		// Must follow the version choice above, because the reader expects flags only for 2.x.
		if(write2_x)
			TableRatingCurve.marshallFlags(out, false, flags);
	}

	public TimeSeriesModifierType getType() {
		return TimeSeriesModifierType.RATINGCURVETABLE;
	}

	public TimeSeriesModifier applyUnitConversion(float factor, float offset) {
		// Factor and offset are not used; the result holds a copy of the same table.
		return new TableRatingCurveModifier(this.period, this.comment, tableRatingCurve.duplicate());
	}

	public RatingCurveModifier applyStageUnitConversion(final float factor, final float offset) {
		TableRatingCurve duplicate = tableRatingCurve.duplicate();
		duplicate.applyStageUnitConversion(factor, offset);
		return new TableRatingCurveModifier(this.period, this.comment, duplicate);
	}

	public RatingCurveModifier applyDischargeUnitConversion(final float factor, final float offset) {
		TableRatingCurve duplicate = tableRatingCurve.duplicate();
		duplicate.applyDischargeUnitConversion(factor, offset);
		return new TableRatingCurveModifier(this.period, this.comment, duplicate);

	}

//	--------------------------------------------------------------------------
//	Object overrides
//	--------------------------------------------------------------------------

	public boolean equals(final Object other) {
		if (this == other) return true;
		if (other == null) return false;
		if (getClass() != other.getClass()) return false;
		// Cheap early reject. It is consistent with the checks below because hashCode is built
		// from the same three fields.
		if (hashCode() != other.hashCode()) return false;
		TableRatingCurveModifier tableRatingCurveModifier = (TableRatingCurveModifier)other;
		if (!Objects.equals(comment, tableRatingCurveModifier.comment)) return false;
		if (!period.equals(tableRatingCurveModifier.period)) return false;
		return tableRatingCurve.equals(tableRatingCurveModifier.tableRatingCurve);
	}

	public int hashCode() {
		int result = 0;
		// A null comment counts as 0, so two instances that differ only by comment being null
		// versus a string with hash 0 get the same hash. equals still tells them apart.
		result = 31*result + (comment==null ? 0 : comment.hashCode());
		result = 31*result + period.hashCode();
		result = 31*result + tableRatingCurve.hashCode();
		return result;
	}

	public String toString() {
		return "TableRatingCurveModifier " + tableRatingCurve;
    }

//	--------------------------------------------------------------------------
//	Helper methods
//	--------------------------------------------------------------------------

	private static void injectOriginalRatingCurve(final long time, final TimeSeriesArray timeSeriesArray) {
		// Nothing is written when no entry exists at or before the time (-1), or when that entry
		// was itself written by a modifier (source 2).
		int lastIndexBeforeOrAt = timeSeriesArray.lastIndexBeforeOrAtTime(time);
		if (lastIndexBeforeOrAt!=-1 && timeSeriesArray.getValueSource(lastIndexBeforeOrAt)!=2) {
			RatingCurve value = timeSeriesArray.getRatingCurve(lastIndexBeforeOrAt);
			String comment = timeSeriesArray.getComment(lastIndexBeforeOrAt);
			timeSeriesArray.putValue(time, value);

			if(comment != null)
			{
				// The index is looked up after putValue because inserting at a new time can shift
				// indices.
				int index = timeSeriesArray.indexOfTime(time);
				timeSeriesArray.setComment(index, comment);
			}

		}
	}

	private void injectModifiedRatingCurve(final long time, final TimeSeriesArray timeSeriesArray) {
		int lastIndexBeforeOrAt = timeSeriesArray.lastIndexBeforeOrAtTime(time);
		if (lastIndexBeforeOrAt!=-1 && timeSeriesArray.getValueSource(lastIndexBeforeOrAt)!=2) {
			RatingCurve value = timeSeriesArray.getRatingCurve(lastIndexBeforeOrAt);
			// Works on a duplicate, so this modifier's table is never changed by the limits set
			// below.
			TableRatingCurve tableRatingCurveCopy = this.tableRatingCurve.duplicate();
			// Limit new rating curve by original
			float[] stages = new float[tableRatingCurveCopy.size()];
			tableRatingCurveCopy.readStages(stages);
			// Takes the lower of the two minimum stages. For example, an original minimum of 0.5
			// and a first table stage of 1.2 give 0.5.
			tableRatingCurveCopy.setMinStage(Math.min(value.getMinStage(), stages[0]));

			float maxCurveStage = value.getMaxStage();
			// Do not override Inf with the maximum stage of modified curve
			if(!Float.isInfinite(maxCurveStage))
				maxCurveStage = Math.max(maxCurveStage, stages[stages.length - 1]);
				
			tableRatingCurveCopy.setMaxStage(maxCurveStage);
			// Keeps the interpolation method of the curve being replaced.
			tableRatingCurveCopy.setInterpolationMethod(value.getInterpolationMethod());

			// Value source 2 marks this entry as modified, which is the value both helpers test
			// before writing.
			timeSeriesArray.putValue(time, tableRatingCurveCopy, (byte)2, (byte)2, (byte)3, (byte)0, (byte)0);

			if(comment != null)
			{
				int index = timeSeriesArray.indexOfTime(time);
				// Uses this modifier's comment, not the comment of the replaced entry.
				timeSeriesArray.setComment(index, comment);
			}
		}
	}

	public static int parseVersion(String version) throws IOException
	{
		// Encodes major and minor as major times ten plus minor; for example, "2.1" gives 21.
		if(version.equals("1.0"))
			return 10;
		else if(version.equals("1.1"))
			return 11;
		else if(version.equals("2.0"))
			return 20;
		else if(version.equals("2.1"))
			return 21;			
		else
			throw new IOException("Illegal format; Unknown version; " + version);
	}
}
