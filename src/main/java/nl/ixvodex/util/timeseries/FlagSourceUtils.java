/*
 * Row-oriented helpers for flag arrays laid out as flags[field][row]. A null field array means
 * that field carries no flags, and the shared Clasz.byteArrays.emptyArray() instance, compared by
 * identity, stands for no fields at all. The methods copy, resize, clear and compare one row index
 * across every present field, so they assume all present field arrays cover the same rows.
 */
package nl.ixvodex.util.timeseries;

import nl.ixvodex.util.ByteArrayUtils;
import nl.ixvodex.util.Clasz;

final class FlagSourceUtils {
	private FlagSourceUtils() {}

	static byte[][] copyOfRows(byte[][] flags, int from, int to, int newLength) {
		// Returns the shared instance instead of a new array so identity checks against it keep
		// working; fields that are null stay null in the copy.
		if(flags == Clasz.byteArrays.emptyArray()) return Clasz.byteArrays.emptyArray();
		byte[][] copy = new byte[flags.length][];
		for(int i = 0; i < copy.length; i++) {
			byte[] flagArray = flags[i];
			if(flagArray == null) continue;
			copy[i] = Clasz.bytes.copyOfArrayRange(flagArray, from, to, newLength);
		}
		return copy;
	}

	/**
	 * Swaps each present field array inside the outer array, so a caller holding the outer array
	 * sees the resized rows without reassigning it.
	 */
	static void resizeRowCount(byte[][] flags, int newLength) {
		if(flags == Clasz.byteArrays.emptyArray()) return;
		for(int i = 0; i < flags.length; i++) {
			byte[] flagArray = flags[i];
			if(flagArray == null) continue;
			flags[i] = ByteArrayUtils.resize(flagArray, newLength);
		}
	}

	static void clearRow(byte[][] flags, int empty) {
		if(flags == Clasz.byteArrays.emptyArray()) return;
		for(byte[] flagArray : flags) {
			if(flagArray != null) flagArray[empty] = 0;
		}
	}

	/**
	 * For fields the source has and the target lacks, allocates zero-filled columns of rowCount so
	 * a later copyRow can store source values there; fields beyond the target's length cannot be
	 * added.
	 */
	static void initializeMissingColumns(byte[][] sourceFlags, byte[][] targetFlags, int rowCount) {
		// only fields present in both arrays are considered
		int commonFieldCount = Math.min(sourceFlags.length, targetFlags.length);
		for(int field = 0; field < commonFieldCount; field++) {
			if(targetFlags[field] != null) continue;
			if(sourceFlags[field] == null) continue;
			targetFlags[field] = new byte[rowCount];
		}
	}

	/**
	 * The first loop indexes targetFlags with every source field, so targetFlags must be at least
	 * as long as sourceFlags. Target fields that are null are skipped, and fields missing from the
	 * source, or past its length, are written as 0.
	 */
	static void copyRow(byte[][] sourceFlags, int sourceRow, byte[][] targetFlags, int targetRow) {
		if(sourceFlags == Clasz.byteArrays.emptyArray()) {
			clearRow(targetFlags, targetRow);
			return;
		}

		for(int field = 0; field < sourceFlags.length; field++) {
			byte[] targetFlagRow = targetFlags[field];
			if(targetFlagRow == null) continue;
			byte[] sourceFlagRow = sourceFlags[field];
			targetFlagRow[targetRow] = sourceFlagRow == null ? 0 : sourceFlagRow[sourceRow];
		}

		for(int field = sourceFlags.length; field < targetFlags.length; field++) {
			byte[] flagArray = targetFlags[field];
			if(flagArray == null) continue;
			flagArray[targetRow] = 0;
		}
	}

	static void copyRows(byte[][] flags, int oldStart, int newStart, int length) {
		for(byte[] flagArray : flags) {
			if(flagArray == null) continue;
			ByteArrayUtils.arraycopy(flagArray, oldStart, flagArray, newStart, length);
		}
	}

	/**
	 * Builds the same field layout as flags, with each present field zero-filled for timesPerRow
	 * rows.
	 */
	static byte[][] createEmpty(byte[][] flags, int timesPerRow) {
		if(flags == Clasz.byteArrays.emptyArray()) return Clasz.byteArrays.emptyArray();
		byte[][] emptyFlags = new byte[flags.length][];
		for(int i = 0; i < emptyFlags.length; i++) {
			if(flags[i] == null) continue;
			emptyFlags[i] = new byte[timesPerRow];
		}
		return emptyFlags;
	}

	/**
	 * Walks up to the larger field count, treats a field past an array's end as null, and leaves
	 * the null comparison to ByteArrayUtils.equals.
	 */
	static boolean rowsEquals(byte[][] rowsA, int startA, int lengthA, byte[][] rowsB, int startB, int lengthB) {
		if(lengthA != lengthB) return false;
		if(rowsA == Clasz.byteArrays.emptyArray() && rowsB == Clasz.byteArrays.emptyArray()) return true;
		assert rowsA != null;
		assert rowsB != null;

		final int common = Math.max(rowsA.length, rowsB.length);
		for(int j = 0; j < common; j++) {
			byte[] valuesA = j < rowsA.length ? rowsA[j] : null;
			byte[] valuesB = j < rowsB.length ? rowsB[j] : null;
			if(!ByteArrayUtils.equals(valuesA, startA, lengthA, valuesB, startB, lengthB)) return false;
		}
		return true;
	}

	/**
	 * A field that is absent counts as FlagSource.Bytes.NONE, so it matches a present field whose
	 * flag at that row is NONE.
	 */
	static boolean rowEquals(byte[][] rowsA, int rowA, byte[][] rowsB, int rowB) {
		if(rowsA == Clasz.byteArrays.emptyArray() && rowsB == Clasz.byteArrays.emptyArray()) return true;

		final int common = Math.max(rowsA.length, rowsB.length);
		for(int j = 0; j < common; j++) {
			byte[] destRow = j < rowsA.length ? rowsA[j] : null;
			byte[] otherRow = j < rowsB.length ? rowsB[j] : null;
			byte destFlag = destRow == null ? FlagSource.Bytes.NONE : destRow[rowA];
			byte otherFlag = otherRow == null ? FlagSource.Bytes.NONE : otherRow[rowB];
			if(destFlag != otherFlag) return false;
		}
		return true;
	}

}
