/*
 * Packs a set of strings into one byte buffer of arraySize fixed-width slots of maxStringLength
 * bytes, padded with spaces. Element j occupies bytes j * maxStringLength up to (j + 1) *
 * maxStringLength - 1, so for sizes 2 and 4 the strings "ab" and "xyz12" become "ab  xyz1".
 * getStringArray cuts the buffer back into one string per slot.
 */
package nl.ixvodex.util;

import com.sun.jna.Native;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class FortranStringArray {

	int arraySize;
	int maxStringLength;
	final byte[] byteArray;

	public FortranStringArray(int arraySize, int maxStringLength) {
		this(arraySize, maxStringLength, null);
	}

	public FortranStringArray(final int arraySize, final int maxStringLength, final String[] nameVarElems) {
		// Non-positive sizes throw IllegalStateException before any buffer is allocated.
		if (arraySize <= 0) throw new IllegalStateException("arraySize should be > 0");
		if (maxStringLength <= 0) throw new IllegalStateException("maxStringLength should be > 0");

		this.arraySize = arraySize;
		this.maxStringLength = maxStringLength;

		// Start with spaces
		final StringBuilder sbStringArray = new StringBuilder(8);
		for (int j = 0; j < maxStringLength * arraySize; j++) {
			sbStringArray.append(' ');
		}
		this.byteArray = Arrays.copyOf(sbStringArray.toString().getBytes(), sbStringArray.toString().length());

		// Fill array with all string elements
		if (nameVarElems != null) {
			// nameVarElems needs at least arraySize non-null entries; each is trimmed and
			// truncated to the slot width.
			for (int j = 0; j < arraySize; j++) {
				final String strCpy = nameVarElems[j].trim();
				for (int k = 0; k < Math.min(strCpy.length(), maxStringLength); k++) {
					byteArray[j * maxStringLength + k] = strCpy.getBytes()[k];
				}
			}
		}
	}

	public byte[] getBytes() {
		return ObjectUtils.unsafe(byteArray);
	}

	public List<String> getStringArray() {
		List<String> list = new ArrayList<>();
		byte[] byteArrayCpy = new byte[maxStringLength];
		for (int i = 0; i < arraySize; i++) {
			System.arraycopy(byteArray, (i * maxStringLength), byteArrayCpy, 0, maxStringLength);
			// JNA Native.toString stops at the first NUL byte, so trailing space padding stays in
			// each returned string.
			list.add(Native.toString(byteArrayCpy));
		}
		return list;
	}
}
