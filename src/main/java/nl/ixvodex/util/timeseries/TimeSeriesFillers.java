package nl.ixvodex.util.timeseries;

/**
 * Each filler receives a gap of length slots starting at index from. It returns true when it
 * filled or marked the range, and false, before changing anything, when it cannot handle the gap.
 */
public final class TimeSeriesFillers {
	private TimeSeriesFillers() {
	}

	public static final TimeSeriesArrayFiller LINEAR_FILLER = (array, from, length) -> {
		// The checks on the series ends come before the isMissingValue calls, so from - 1 and from
		// + length are always valid indices when those calls are made.
		if (from == 0)
			return false; // can not linearly interpolate the first time steps of the time series.
		if (from + length == array.size)
			return false; // can not linearly interpolate the last time steps of the time series.
		if (array.isMissingValue(from - 1))
			return false; // can not do linear interpolation if value before starting point is not a valid value
		if (array.isMissingValue(from + length))
			return false; // can not do linear interpolation if value after end point is not a valid value

		array.interpolateLinear(from, length);
		return true;
	};

	public static final TimeSeriesArrayFiller BLOCK_FILLER = (array, from, length) -> {
		// first try to use first value, else if not valid try last value, else block failed

		int newValueIndex = array.lastIndexOfNonGapValue(from);
		// The value found from the gap start is preferred; the one found from the gap end is used
		// only when the first search returns -1.
		if (newValueIndex == -1)
			newValueIndex = array.indexOfNonGapValue((from + length - 1));
		if (newValueIndex == -1)
			return false; // no valid value, so nothing to do

		array.copySingleValueToRange(array, newValueIndex, from, length);
		return true;
	};

	/**
	 * The manual variants write through setManualFlag, whereas MARK_RELIABLE uses setFlag. Each
	 * new flag is derived from the flag already at that index.
	 */
	public static final TimeSeriesArrayFiller MANUAL_MARK_RELIABLE = (array, from, length) -> {
		// With length 0 the loop does nothing and the filler still returns true; the same holds
		// for every loop-based filler here.
		int end = from + length;
		for (int i = from; i < end; i++)
			array.setManualFlag(i, TimeSeriesArray.toReliableFlag(array.getFlag(i)));
		return true;
	};

	public static final TimeSeriesArrayFiller MANUAL_MARK_DOUBTFUL = (array, from, length) -> {
		int end = from + length;
		for (int i = from; i < end; i++)
			array.setManualFlag(i, TimeSeriesArray.toDoubtfulFlag(array.getFlag(i)));
		return true;
	};

	public static final TimeSeriesArrayFiller MANUAL_MARK_UNRELIABLE = (array, from, length) -> {
		int end = from + length;
		for (int i = from; i < end; i++)
			array.setManualFlag(i, TimeSeriesArray.toUnreliableFlag(array.getFlag(i)));
		return true;
	};

	public static final TimeSeriesArrayFiller MARK_RELIABLE = (array, from, length) -> {
		int end = from + length;
		for (int i = from; i < end; i++)
			array.setFlag(i, TimeSeriesArray.toReliableFlag(array.getFlag(i)));
		return true;
	};

	/**
	 * The four state fillers write codes 0 normal, 1 dried, 2 inundated and 3 ice.
	 */
	public static final TimeSeriesArrayFiller MARK_STATE_NORMAL = (array, from, length) -> {
		int end = from + length;
		for (int i = from; i < end; i++)
			array.setState(i, (byte) 0);
		return true;
	};

	public static final TimeSeriesArrayFiller MARK_DRIED = (array, from, length) -> {
		int end = from + length;
		for (int i = from; i < end; i++)
			array.setState(i, (byte) 1);
		return true;
	};

	public static final TimeSeriesArrayFiller MARK_INUNDATED = (array, from, length) -> {
		int end = from + length;
		for (int i = from; i < end; i++)
			array.setState(i, (byte) 2);
		return true;
	};

	public static final TimeSeriesArrayFiller MARK_ICE = (array, from, length) -> {
		int end = from + length;
		for (int i = from; i < end; i++)
			array.setState(i, (byte) 3);
		return true;
	};

	public static final TimeSeriesArrayFiller START_UNRELIABLE = (array, from, length) -> {
		int end = from + length;
		for (int i = from; i < end; i++) {
			array.setValueUnreliable(i);
			array.setFlagSource(i, (byte) 16);
		}
		return true;
	};

	public static final TimeSeriesArrayFiller CLEAR_COMMENTS = (array, from, length) -> {
		int end = from + length;
		for (int i = from; i < end; i++) {
			array.clearComment(i);
		}
		return true;
	};

	public static final TimeSeriesArrayFiller MARK_VALUE_MANUAL_EDITED = (array, from, length) -> {
		int end = from + length;
		for (int i = from; i < end; i++) {
			array.setValueSource(i, (byte) 1);
		}
		return true;
	};

	/**
	 * Detection range codes are 0 inside, 1 below, 2 above and 3 varying; below is 1 and above is
	 * 2, not the order in which these fillers are declared.
	 */
	public static final TimeSeriesArrayFiller MARK_INSIDE_DETECTION_RANGE = (array, from, length) -> {
		int end = from + length;
		for (int i = from; i < end; i++) {
			array.setOutOfDetectionRange(i, (byte) 0);
		}
		return true;
	};

	public static final TimeSeriesArrayFiller MARK_ABOVE_DETECTION_RANGE = (array, from, length) -> {
		int end = from + length;
		for (int i = from; i < end; i++) {
			array.setOutOfDetectionRange(i, (byte) 2);
		}
		return true;
	};

	public static final TimeSeriesArrayFiller MARK_BELOW_DETECTION_RANGE = (array, from, length) -> {
		int end = from + length;
		for (int i = from; i < end; i++) {
			array.setOutOfDetectionRange(i, (byte) 1);
		}
		return true;
	};

	public static final TimeSeriesArrayFiller MARK_VARYING_DETECTION_RANGE = (array, from, length) -> {
		int end = from + length;
		for (int i = from; i < end; i++) {
			array.setOutOfDetectionRange(i, (byte) 3);
		}
		return true;
	};

	/**
	 * The comment is captured once and added to every index of the range, so the filler always
	 * returns true.
	 */
	public static TimeSeriesArrayFiller createCommentFiller(final String comment) {
		return (array, from, length) -> {
			int end = from + length;
			for (int i = from; i < end; i++) {
				array.addComment(i, comment);
			}
			return true;

		};
	}

	/**
	 * Same checks as LINEAR_FILLER, plus a limit on the gap: with maxGap 3, a gap of 3 is filled
	 * but a gap of 4 is refused.
	 */
	public static TimeSeriesArrayFiller createLinearMaxGapFiller(final int maxGap) {
		return (array, from, length) -> {

			if (from == 0)
				return false; // can not linearly interpolate the first time steps of the time series.
			if (length > maxGap)
				return false; // can not linearly interpolate a gap greater then max.
			if (from + length == array.size)
				return false; // can not linearly interpolate the last time steps of the time series.
			if (array.isMissingValue(from - 1))
				return false; // can not do linear interpolation if value before starting point is not a valid value
			if (array.isMissingValue(from + length))
				return false; // can not do linear interpolation if value after end point is not a valid value

			array.interpolateLinear(from, length);
			return true;
		};
	}

	/**
	 * BLOCK_FILLER with a gap limit; a gap equal to maxGap is still filled.
	 */
	public static TimeSeriesArrayFiller createBlockMaxGapFiller(final int maxGap) {
		return (array, from, length) -> {
			if (length > maxGap)
				return false; // gap is larger then max

			// first try to use first value, else if not valid try last value, else block failed

			int newValueIndex = array.lastIndexOfNonGapValue(from);
			if (newValueIndex == -1)
				newValueIndex = array.indexOfNonGapValue((from + length - 1));
			if (newValueIndex == -1)
				return false;

			array.copySingleValueToRange(array, newValueIndex, from, length);
			return true;
		};
	}

	/**
	 * Only the search from the gap end is used, so unlike the block fillers a value before the gap
	 * is never taken.
	 */
	public static TimeSeriesArrayFiller createFirstNonGapValueBlockFiller(final int maxGap) {
		return (array, from, length) -> {
			if (length > maxGap)
				return false; // gap is larger then max

			// use the first valid value after the gap, else block failed

			int newValueIndex = array.indexOfNonGapValue(from + length - 1);
			if (newValueIndex == -1)
				return false;

			array.copySingleValueToRange(array, newValueIndex, from, length);
			return true;
		};
	}

}
