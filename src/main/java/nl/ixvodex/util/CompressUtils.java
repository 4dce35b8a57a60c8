package nl.ixvodex.util;

import java.nio.ByteOrder;
import java.util.List;
import java.util.zip.DataFormatException;

/**
 * The general compressed Byte Array Format is as follows (counters start at 0):
 * <p/>
 * 0-0   uint8 0 = false no extra meta data, 1 = true extra meta data<br/>
 * if (1) { <br/>
 * 1-4   int32 the number of bytes that the bytes array resolves too<br/>
 * 5-5   uint8  stepping value, must be at least 1<br/>
 * } else {<br/>
 * 1-1   uint8  stepping value, must be at least 1<br/>
 * }<br/>
 * <p/>
 * if (1) {
 * 6-    RLE impulses, see docs for detailed description of rle
 * } else {
 * 2-    plain original elements
 * }
 * <p/>
 * The maximum compressed size must be calculated beforehand and +2 bytes extra are needed for this format
 * <p/>
 * <strong>NOTE: the general Byte Array Format does NOT support the maximum uncompressed size 2^31-6-1 bytes!</strong>.
 * The maximum compressed size must be calculated beforehand and +2 bytes extra are needed for this format
 * <p/>
 * A better name for this class is 'ExtendedRunLengthEncodingUtils'
 */
public final class CompressUtils {

	/**
	 * Static methods only.
	 */
	private CompressUtils() {
	}

	public static int getUncompressedSize(final BytesSegment src) throws DataFormatException {
		return getUncompressedSize(src.bytes, src.pos, src.length);
	}

	/**
	 * Reads only the header, and checks but does not consume the elementSize byte, which must be 1
	 * to 8. For raw data the size is srcLen - 2, so 10 bytes give 8. For compressed data the
	 * stored int is returned, and the six header bytes must be present. Frames are not checked
	 * here.
	 */
	public static int getUncompressedSize(final byte[] src, final int srcPos, final int srcLen) throws DataFormatException {
		Arguments.require.notNullArrayWithValidPosLength(src, srcPos, srcLen);

		int srcPos2 = srcPos;
		final byte compressedByte = src[srcPos2++];
		if (compressedByte != 0 && compressedByte != 1) {
			throw new DataFormatException("compressedByte != 0 && compressedByte != 1:" + compressedByte);
		}
		final boolean compressed = compressedByte == 1;

		final int size;
		if (compressed) {
			if (srcLen < 6) {
				throw new DataFormatException("srcLen can not be smaller than  6 for compressed bytes");
			}
			size = BinaryUtils.getInt(src, srcPos2);
			srcPos2 += 4;
		} else {
			if (srcLen < 2) {
				throw new DataFormatException("srcLen can not be smaller than 2 for uncompressed bytes");
			}
			size = srcLen - 2;
		}

		final byte elementSize = src[srcPos2];
		if (elementSize < 1) {
			throw new DataFormatException("elementSize < 1");
		}
		if (elementSize > 8) {
			throw new DataFormatException("elementSize > 8");
		}
		return size;
	}

	public static int getMaxCompressedSize(final int elementCount, final NumberType numberType) {
		return getMaxCompressedSize(elementCount * numberType.getSize(), numberType.getSize());
	}

	public static int getMaxCompressedSize(final int byteCount, final int elementSize) {
		// byteCount must be a non-negative multiple of elementSize. The extra 2 bytes are the raw
		// layout's flag and elementSize, which is the dst size compress requires.
		Arguments.require.notNegative(byteCount).multiple(elementSize, byteCount);
		// byte 1: compressed byte
		// byte 2 : element size
		return byteCount + 2;
	}

	public static int expand(final BytesSegment src, final byte[] dst, final int dstPos, final int dstLen) throws DataFormatException {
		return expand(src.bytes, src.pos, src.length, dst, dstPos, dstLen);
	}

	/**
	 * Returns the uncompressed byte count. Raw data is copied from just after the two header
	 * bytes. Compressed data is decoded plane by plane and must end exactly at srcPos + srcLen.
	 */
	public static int expand(final byte[] src, final int srcPos, final int srcLen, final byte[] dst, final int dstPos, final int dstLen) throws DataFormatException {
		Arguments.require.notNullArrayWithValidPosLength(src, srcPos, srcLen).notNullArrayWithValidPosLength(dst, dstPos, dstLen);

		int srcPos2 = srcPos;
		final byte compressedByte = src[srcPos2++];
		if (compressedByte != 0 && compressedByte != 1) {
			throw new DataFormatException("compressedByte != 0 && compressedByte != 1:" + compressedByte);
		}
		final boolean compressed = compressedByte == 1;

		final int size;
		if (compressed) {
			if (srcLen < 6) {
				throw new DataFormatException("srcLen can not be smaller than  6 for compressed bytes");
			}
			size = BinaryUtils.getInt(src, srcPos2);
			srcPos2 += 4;
		} else {
			if (srcLen < 2) {
				throw new DataFormatException("srcLen can not be smaller than 2 for uncompressed bytes");
			}
			size = srcLen - 2;
		}

		final byte elementSize = src[srcPos2++];
		if (elementSize < 1) {
			throw new DataFormatException("elementSize < 1");
		}
		if (elementSize > 8) {
			throw new DataFormatException("elementSize > 8");
		}

		// dst must hold the whole result; nothing is decoded partially.
		if (size > dstLen) {
			throw new DataFormatException("getUncompressedSize(src, srcOff, srcLen) >  dstLen:" + size + " > " + dstLen);
		}

		if (!compressed) {
			ByteArrayUtils.arraycopy(src, srcPos + 2, dst, dstPos, size);
			return size;
		}

		for (int i = 0; i < elementSize; i++) {
			// Each plane's frame starts where the previous one ended, so the remaining length
			// shrinks each time.
			srcPos2 = expand(src, srcPos2, srcLen - (srcPos2 - srcPos), dst, dstPos, dstLen, elementSize, i);
		}

		// Bytes left over after the last frame are treated as corrupt data.
		if (srcPos + srcLen != srcPos2) {
			throw new DataFormatException("(srcOff + srcLen) != srcPos:" + srcPos + " + " + srcLen + " +  != " + srcPos2);
		}

		return size;
	}


	/**
	 * Uncompresses compressedBytes[srcPos, srcPos+srcLen-1] and writes the uncompressed selected elements to dst
	 *
	 * @param src              RLE compressedBytes
	 * @param srcPos           position of first compressed byte
	 * @param srcLen           number of compressed bytes
	 * @param dst              the uncompressed bytes
	 * @param dstPos           the first position of the uncompressed elements in the {@code dst} array
	 * @param dstLen           amount of bytes the {@code dst} array can contain
	 * @param selectedElements the indices of the selected (uncompressed) elements
	 * @throws DataFormatException when the compressed bytes are invalid
	 */
	public static void expand(byte[] src, int srcPos, int srcLen, byte[] dst, int dstPos, int dstLen, int[] selectedElements) throws DataFormatException {
		Arguments.require.notNullArrayWithValidPosLength(src, srcPos, srcLen).notNullArrayWithValidPosLength(dst, dstPos, dstLen);

		final int size = getUncompressedSize(src, srcPos, srcLen);

		int srcPos2 = srcPos;

		final boolean compressed = src[srcPos2++] == 1;
		if (compressed) {
			srcPos2 += 4;
		}

		final byte elementSize = src[srcPos2++];
		if (elementSize < 1) {
			throw new DataFormatException("elementSize < 1");
		}
		if (elementSize > 8) {
			throw new DataFormatException("elementSize > 8");
		}
		// Integer division, so trailing bytes that do not fill an element cannot be selected.
		final int elementCount = size / elementSize;
		checkSelectedElements(selectedElements, elementCount);

		// The output is packed, so it needs selectedElements.length * elementSize bytes.
		if (selectedElements.length * elementSize > dstLen) {
			throw new DataFormatException("elements.length * elementSize >  dstLen " + elementSize * selectedElements.length + " > " + dstLen);
		}

		// An empty list returns before plane decoding, because the plane decoder requires a
		// non-empty list.
		if (selectedElements.length == 0) {
			return;
		}

		if (!compressed) {
			int dstPos2 = dstPos;
			for (final int elementIndex : selectedElements) {
				// Raw elements start after the flag byte and the elementSize byte.
				ByteArrayUtils.arraycopy(src, elementIndex * elementSize + srcPos + 2, dst, dstPos2, elementSize);
				dstPos2 += elementSize;
			}
		} else {
			for (int i = 0; i < elementSize; i++) {
				srcPos2 = expand(src, srcPos2, srcLen - (srcPos2 - srcPos), dst, dstPos, dstLen, elementSize, i, selectedElements);
			}
			if (srcPos + srcLen != srcPos2) {
				throw new DataFormatException("(srcOff + srcLen) != srcPos:" + srcPos + " + " + srcLen + " != " + srcPos2);
			}
		}
	}

	/**
	 * Uncompresses compressedBytes[srcPos, srcPos+srcLen-1] and writes the uncompressed elements of the range to dst
	 *
	 * @param src    RLE compressedBytes
	 * @param srcPos position of first compressed byte
	 * @param srcLen number of compressed bytes
	 * @param dst    the uncompressed bytes
	 * @param dstPos the first position of the uncompressed elements in the {@code dst} array
	 * @param dstLen amount of bytes the {@code dst} array can contain
	 * @param range  the indices of the selected (uncompressed) elements
	 * @throws DataFormatException when the compressed bytes are invalid
	 */
	public static void expand(byte[] src, int srcPos, int srcLen, byte[] dst, int dstPos, int dstLen, IntRange range) throws DataFormatException {
		Arguments.require.notNullArrayWithValidPosLength(src, srcPos, srcLen).notNullArrayWithValidPosLength(dst, dstPos, dstLen);

		final int size = getUncompressedSize(src, srcPos, srcLen);

		int srcPos2 = srcPos;

		final boolean compressed = src[srcPos2++] == 1;
		if (compressed) {
			srcPos2 += 4;
		}

		final byte elementSize = src[srcPos2++];
		if (elementSize < 1) {
			throw new DataFormatException("elementSize < 1");
		}
		if (elementSize > 8) {
			throw new DataFormatException("elementSize > 8");
		}

		final int elementCount = size / elementSize;
		// A range that covers every element is handed to the full decoder.
		if (range.getMinInt() == 0 && range.size() == elementCount) {
			expand(src, srcPos, srcLen, dst, dstPos, dstLen);
		} else {
			if (compressed) {
				for (int i = 0; i < elementSize; i++) {
					srcPos2 = expand(src, srcPos2, srcLen - (srcPos2 - srcPos), dst, dstPos, dstLen, elementSize, i, range);
				}

				if (srcPos + srcLen != srcPos2) {
					throw new DataFormatException("(srcOff + srcLen) != srcPos:" + srcPos + " + " + srcLen + " != " + srcPos2);
				}
			} else {
				// Raw data needs only one contiguous copy, starting at the range's first element.
				ByteArrayUtils.arraycopy(src, srcPos + 2 + range.getMinInt() * elementSize, dst, dstPos, range.size() * elementSize);
			}
		}
	}


	/**
	 * Validates src[srcPos, srcPos+srcLen-1]
	 * Throws exception if not valid
	 *
	 * @param src    Compressed bytes
	 * @param srcPos first byte of of src
	 * @param srcLen amount of bytes in src
	 * @throws DataFormatException when the compressed bytes are invalid
	 */
	public static void validate(byte[] src, int srcPos, int srcLen) throws DataFormatException {
		// Decodes only the last element into a scratch buffer. This still parses every frame, so
		// truncated frames, a zero first counter and trailing bytes are all detected. Raw data
		// gets only the header checks.
		final int size = getUncompressedSize(src, srcPos, srcLen);

		int srcPos2 = srcPos;

		final boolean compressed = src[srcPos2++] == 1;
		if (compressed) {
			srcPos2 += 4;
		}

		final byte elementSize = src[srcPos2++];
		if (elementSize < 1) {
			throw new DataFormatException("elementSize < 1");
		}
		if (elementSize > 8) {
			throw new DataFormatException("elementSize > 8");
		}
		final int elementCount = size / elementSize;
		final int[] selectedElements = {elementCount - 1};
		byte[] dst = new byte[elementSize];
		if (compressed) {
			for (int i = 0; i < elementSize; i++) {
				srcPos2 = expand(src, srcPos2, srcLen - (srcPos2 - srcPos), dst, 0, elementSize, elementSize, i, selectedElements);
			}
			if (srcPos + srcLen != srcPos2) {
				throw new DataFormatException("(srcOff + srcLen) != srcPos:" + srcPos + " + " + srcLen + " != " + srcPos2);
			}
		}
	}

	/**
	 * An empty list passes. Otherwise indices must be non-negative, ascending (duplicates allowed)
	 * and below elementCount. Violations are argument errors, not data errors.
	 */
	private static void checkSelectedElements(final int[] selectedElements, final int elementCount) {
		if (selectedElements.length == 0) {
			return;
		}
		int minValue = selectedElements[0];
		if (minValue < 0) {
			throw new IllegalArgumentException("Index out of bounds, elements[0] < 0, " + minValue + " < 0");
		}
		for (int i = 1; i < selectedElements.length; i++) {
			int elementValue = selectedElements[i];
			if (elementValue < minValue) {
				throw new IllegalArgumentException("Ascending order required, selectedElements[" + i +
					"]  < selectedElements[" + (i - 1) + "], " + elementValue + " < " + minValue);
			}
			minValue = elementValue;
		}
		if (minValue >= elementCount) {
			throw new IllegalArgumentException("Index out of bounds, selectedElements[selectedElements.length - 1] >= elementCount, " + minValue + " >= " + elementCount);
		}
	}

	private static int expand(final byte[] src, final int srcPos, final int srcLen, final byte[] dst, final int dstPos, final int dstLen, final int elementSize, final int elementIndex)
		throws DataFormatException {
		// Decodes one frame for plane elementIndex, writing byte elementIndex of element k at
		// dstPos + elementIndex + k * elementSize. Returns the position just after the frame's 0
		// counter, which is where the next plane's frame starts.
		assert srcPos + srcLen <= src.length;
		assert dstPos + dstLen <= dst.length;
		assert elementIndex >= 0;
		assert elementIndex < elementSize;
		assert dstLen % elementSize == 0;
		assert elementSize <= 8;

		int i = srcPos;
		int dstPos2 = dstPos + elementIndex;

		final int endSrcPos = srcPos + srcLen - 1;
		// A frame that starts with 0 holds no values; compress never writes one.
		if (src[i] == 0) {
			throw new DataFormatException("firstCounter == 0");
		}

		for (; ; ) {
			// Running past the end without reaching a 0 counter means the frame is truncated.
			if (i > endSrcPos) {
				throw new DataFormatException("i > endSrcPos");
			}
			final byte counter = src[i++];
			if (counter > 0) {
				fill(dst, dstPos2, counter, elementSize, elementIndex, src[i++]);

				// Example: counter 5 with elementSize 4 advances 20 bytes, which is five elements
				// of this plane.
				dstPos2 += counter * elementSize;
			} else if (counter < 0) {
				copy(src, i, dst, dstPos2, -counter, elementSize);
				// counter is negative here, so this moves forward by -counter literal bytes.
				i -= counter;
				dstPos2 -= counter * elementSize;
			} else {
				// counter 0 terminates the frame
				break;
			}
		}

		return i;
	}

	/**
	 * Writes value to counter elements of one plane, elementSize bytes apart, starting at dstPos.
	 * dstPos already points at the plane's byte, elementIndex is not added again.
	 */
	private static void fill(final byte[] dst, final int dstPos, final byte counter, final int elementSize, final int elementIndex, final byte value) {
		for (int i = 0, dstIndex = dstPos; i < counter; i++, dstIndex += elementSize) {
			dst[dstIndex] = value;
		}
	}

	/**
	 * Copies count literal bytes to one plane, elementSize bytes apart, starting at dstPos.
	 */
	private static void copy(final byte[] src, final int srcPos, final byte[] dst, final int dstPos, final int count, final int elementSize) {
		for (int i = 0, dstIndex = dstPos; i < count; i++, dstIndex += elementSize) {
			dst[dstIndex] = src[srcPos + i];
		}
	}

	/**
	 * Decodes one plane and writes the elements of range packed from dstPos, as the list of its
	 * consecutive indices would.
	 */
	private static int expand(final byte[] src, final int srcPos, final int srcLen, final byte[] dst, final int dstPos, final int dstLen, final int elementSize, final int elementIndex, final IntRange range)
		throws DataFormatException {
		final int[] selectedElements = new int[range.size()];
		for (int i = 0; i < selectedElements.length; i++) {
			selectedElements[i] = range.getMinInt() + i;
		}
		return expand(src, srcPos, srcLen, dst, dstPos, dstLen, elementSize, elementIndex, selectedElements);
	}

	public static int size(final byte[] src, final int srcPos, final int srcLen) throws DataFormatException {
		// Returns the byte length of one frame including its 0 terminator, without writing
		// anything. Example: the bytes 3, 7, -2, 1, 2, 0 give 6.
		assert srcPos + srcLen <= src.length;
		assert srcLen > 0;

		int i = srcPos;

		final int endSrcPos = srcPos + srcLen - 1;
		if (src[i] == 0) {
			throw new DataFormatException("firstCounter == 0");
		}

		for (; ; ) {
			if (i > endSrcPos) {
				throw new DataFormatException("i > endSrcPos");
			}
			final byte counter = src[i++];
			if (counter > 0) {
				// skip the repeated value
				i++;
			} else if (counter < 0) {
				// skip the literal values
				i -= counter;
			} else {
				break;
			}
		}

		return i - srcPos;
	}

	private static int expand(final byte[] src, final int srcPos, final int srcLen, final byte[] dst, final int dstPos, final int dstLen, final int elementSize, final int elementIndex, final int[] selectedElements)
		throws DataFormatException {
		// Decodes one plane but writes only the elements listed in selectedElements, packed in
		// list order at dstPos + elementIndex + n * elementSize. The list must be ascending, and a
		// repeated index is written once per occurrence. The whole frame is always parsed, so the
		// returned position is valid for the next plane.
		assert srcPos + srcLen <= src.length;
		assert dstPos + dstLen <= dst.length;
		assert elementIndex >= 0;
		assert elementIndex < elementSize;
		assert dstLen % elementSize == 0;
		assert elementSize <= 8;
		assert selectedElements.length > 0;

		int i = srcPos;
		int dstIndex = dstPos + elementIndex;

		final int endSrcPos = srcPos + srcLen - 1;
		if (src[i] == 0) {
			throw new DataFormatException("firstCounter == 0");
		}
		// nextSelectedElement is the next wanted element index, and currentElement is the index of
		// the first element of the current block.
		int nextSelectedElement = selectedElements[0];
		int nextSelectedElementIndex = 1;
		int currentElement = 0;

		for (; ; ) {
			if (i > endSrcPos) {
				throw new DataFormatException("i > endSrcPos");
			}
			byte counter = src[i++];
			if (counter > 0) {
				// The run covers currentElement to currentElement + counter - 1. The loop below
				// writes only the wanted indices inside it.
				if (nextSelectedElement <= currentElement + counter) {
					currentElement += counter;
					//expand selectedElements in incoming array
					final byte value = src[i++];
					while (nextSelectedElement < currentElement) {
						dst[dstIndex] = value;

						dstIndex += elementSize;
						if (nextSelectedElementIndex < selectedElements.length) {
							nextSelectedElement = selectedElements[nextSelectedElementIndex++];
						} else {
							// Integer.MAX_VALUE means nothing more is wanted. No later block
							// matches, but parsing continues to the terminator.
							nextSelectedElement = Integer.MAX_VALUE;
							nextSelectedElementIndex = Integer.MAX_VALUE;
						}
					}
				} else {
					currentElement += counter;
					//don't expand not selected elements
					i++;
				}
			} else if (counter < 0) {
				//Note that counter is negative!
				if (nextSelectedElement < currentElement - counter) {
					// With a negative counter the block covers currentElement to currentElement -
					// counter - 1, and only here are the bytes read one at a time.
					for (int jj = 0; jj < -counter; jj++) {
						if (currentElement < nextSelectedElement) {
							//don't expand not selected element
							i++;
							currentElement++;
						} else {
							byte value = src[i++];
							dst[dstIndex] = value;
							currentElement++;
							dstIndex += elementSize;
							int next = nextSelectedElement;
							// Repeated indices in the list get the same byte. The first different
							// index becomes the next wanted element.
							if (nextSelectedElementIndex < selectedElements.length) {
								//expand all consecutive identical elements
								while ((next = selectedElements[nextSelectedElementIndex++]) == nextSelectedElement) {
									dst[dstIndex] = value;
									dstIndex += elementSize;
									if (nextSelectedElementIndex >= selectedElements.length) {
										next = Integer.MAX_VALUE;
										nextSelectedElementIndex = Integer.MAX_VALUE;
										break;
									}
								}
								nextSelectedElement = next;
							} else {
								nextSelectedElement = Integer.MAX_VALUE;
								nextSelectedElementIndex = Integer.MAX_VALUE;
							}
						}
					}
				} else {
					// Next element is not in src
					currentElement -= counter;
					i -= counter;
				}
			} else {
				// counter 0 terminates the frame
				break;
			}
		}

		return i;
	}

	public static int compress(final byte[] src, final int srcPos, final int srcLen, final byte[] dst, final int dstPos, final int dstLen, final int elementSize) {

		// Writes the general layout. With more than four elements the output is flag 1, the byte
		// count as four bytes with the most significant first, elementSize, and then one frame per
		// byte plane in plane order. Otherwise, or when a frame does not fit, it writes flag 0,
		// elementSize and the raw bytes. dstLen must be at least srcLen + 2, so the raw fallback
		// always fits. Returns the position after the output.
		Arguments.require.notNullArrayWithValidPosLength(src, srcPos, srcLen).notNullArrayWithValidPosLength(dst, dstPos, dstLen)
			.inRange(1, 8, elementSize).multiple(elementSize, srcLen).min(getMaxCompressedSize(srcLen, elementSize), dstLen);

		int dstPos2 = dstPos;

		// Example: with elementSize 4, compression is tried only when srcLen exceeds 16 bytes,
		// that is, five or more elements.
		final boolean compress = srcLen > 4 * elementSize;
		//First initialize the values which are common for all possible result arrays
		if (compress) {
			dst[dstPos2++] = 1; // Byte 0: true
			dst[dstPos2++] = (byte) (srcLen >>> 24); // int 1: uncompressed length
			dst[dstPos2++] = (byte) (srcLen >>> 16);
			dst[dstPos2++] = (byte) (srcLen >>> 8);
			dst[dstPos2++] = (byte) srcLen;
			dst[dstPos2++] = (byte) elementSize; // Byte: elementSize
			for (int i = 0; i < elementSize; i++) {
				dstPos2 = compress(src, srcPos, srcLen, dst, dstPos2, dstLen - (dstPos2 - dstPos), elementSize, i);
				if (dstPos2 == -1) {
					// Resetting to dstPos lets the raw branch below overwrite the partial header
					// and frames.
					dstPos2 = dstPos; // Cancel compress
					break;
				}
			}
		}
		if (dstPos2 == dstPos) {
			dst[dstPos2++] = 0; // Byte 0: false
			dst[dstPos2++] = (byte) elementSize; // Byte: elementSize

			ByteArrayUtils.arraycopy(src, srcPos, dst, dstPos2, srcLen);
			dstPos2 += srcLen;
		}

		return dstPos2;
	}


	/**
	 * Compresses src[pos+componentIndex, src.length-1] using the RLE-algorithm
	 * Only the [dstPos ... dstPos+algo.getMaxCompressedSize(srcLen, ??) ] part of dst will be used.
	 *
	 * @param src            bytes to compressedBytes
	 * @param srcPos         first byte of src to compressedBytes
	 * @param srcLen         amount of elements in src to compressedBytes (src.length must exactly fit all elements)
	 * @param dst            buffer to store compressedBytes series as result
	 * @param dstPos         first element of dst to be used for result compressed series
	 * @param dstLen         amount of elements in {@code dst} that are available
	 * @param elementSize    Size of series elements
	 * @param componentIndex Index of element to take of compress in each successive elements.
	 * @return the dst position after the stored result, or -1 when the result does not fit
	 */
	private static int compress(final byte[] src, final int srcPos, final int srcLen, final byte[] dst, final int dstPos, final int dstLen, final int elementSize, final int componentIndex) {
		// Encodes one byte plane: the byte at componentIndex of every element, read elementSize
		// bytes apart. The output is a frame of signed counters. A counter c > 0 is followed by
		// one byte that repeats c times, c < 0 is followed by -c literal bytes, and 0 ends the
		// frame. A run holds at most 127 elements and a literal block at most 128. At least two
		// elements are needed; the public compress only calls this for more than four.
		assert srcPos + srcLen <= src.length;
		assert dstPos + dstLen <= dst.length;
		assert componentIndex >= 0;
		assert componentIndex < elementSize;
		assert srcLen % elementSize == 0;
		assert elementSize <= 8;

		// counterPos is the slot reserved for the open block's counter, which is filled in once
		// the block closes. A counter of 0 means no block is open.
		int counterPos = -1;
		byte counter = 0;

		int dstPos2 = dstPos;

		// These two values seed a window of three consecutive plane values. vi0 is the next value
		// to emit, and vi1 and vi2 look ahead.
		byte vi0 = src[srcPos + componentIndex];
		byte vi1 = src[srcPos + componentIndex + elementSize];

		// Each step writes at most two bytes. Returning -1 makes the caller fall back to the
		// uncompressed layout.
		final int maxDstPos2 = dstPos + dstLen - 4;
		final int end = srcPos + srcLen;
		// The loop starts at the third value. The last two values never leave the window and are
		// written as the closing literal block.
		for (int si = srcPos + componentIndex + 2 * elementSize; si < end; si += elementSize) {
			if (dstPos2 > maxDstPos2) return -1;
			byte vi2 = src[si];
			// A run at 126 falls through to the last branch, which takes it to 127 and closes it,
			// so the counter never passes Byte.MAX_VALUE.
			if (counter > 0 && counter < 126 && vi0 == vi1) {
				//increment counter for impulse
				counter++;
				vi0 = vi1;
				vi1 = vi2;
			} else if (counter < 0 && counter > -127 && vi0 != vi1) {
				//decrement counter for none-impulse
				counter--;
				dst[dstPos2++] = vi0;
				vi0 = vi1;
				vi1 = vi2;
			} else if (counter <= 0 && vi0 == vi1 && vi0 == vi2) {
				//new impulse found

				// Finish previous counter
				if (counter < 0) {
					//finish omitted counter
					dst[counterPos] = counter;
				}

				//save counterPos
				counterPos = dstPos2++;  // Save position to counter
				// A run starts only on three equal values, so two equal values stay inside a
				// literal block. The counter counts values already emitted: 1 covers vi0 here, and
				// vi1 is added on the next step.
				counter = 1; // Impulse start 3 identical values counter = 1
				dst[dstPos2++] = vi0;
				//shift window
				vi0 = vi1;
				vi1 = vi2;
			} else if (counter == 0) {
				//new none-impulse found
				counterPos = dstPos2++; // Save position to counter
				counter = -1; // First none impulse
				dst[dstPos2++] = vi0;
				vi0 = vi1;
				vi1 = vi2;
			} else {

				// Reached when a run meets a different value, a run hits its cap, a literal block
				// is at -127, or a literal block meets an equal pair with no third. In every case
				// vi0 is still counted into the open block.
				if (counter > 0) {
					//add to impulse
					counter++;
				} else {
					//add to none-impulse
					counter--;
					dst[dstPos2++] = vi0;
				}
				// -128 is Byte.MIN_VALUE, and the decoder reads it as 128 literal bytes.
				if (counter == -128) {
					//none-impulse window is full
					dst[counterPos] = Byte.MIN_VALUE;

					counter = 0; // None impulse counter needs to be restarted
				}
				// A run closes at 127, or when the next value differs; the vi0 just counted still
				// equalled the run value.
				if (counter == 127 || (counter > 0 && vi0 != vi1)) {
					//save counter result
					dst[counterPos] = counter;
					//new none-impulse sprouted up
					counter = 0; // None impulse counter needs to be restarted
				}
				//shift window
				vi0 = vi1;
				vi1 = vi2;
			}
		}

		//Handle end of list
		// Finish previous counter
		if (counter != 0) {
			//finish omitted counter
			dst[counterPos] = counter;
		}

		// The tail needs four bytes. When they do not fit, -1 selects the uncompressed fallback.
		if (dstPos2 + 4 > dstPos + dstLen) {
			//compressedBytes result is larger than original src array
			return -1;
		}

		// 0xFE is -2 as a signed byte. Every frame therefore ends with a two-value literal block
		// and a 0, and its first counter is never 0, which the decoders check.
		dst[dstPos2++] = (byte) 0xFE; // none-impulse counter for the two remaining values
		dst[dstPos2++] = vi0;
		dst[dstPos2++] = vi1;
		dst[dstPos2++] = 0; // End of Frame indicator

		return dstPos2;
	}


	private static final List<NumberType> ALLOWED_INT_NUMBER_TYPES = List.of(
		NumberType.INT8, NumberType.INT16, NumberType.UINT24, NumberType.INT32
	);
	/**
	 * INT32 and UINT32 are absent because a four-byte code takes as much space as the float
	 * itself.
	 */
	private static final List<NumberType> ALLOWED_FLOAT_TO_INT_NUMBER_TYPES = List.of(
		NumberType.INT8, NumberType.UINT8, NumberType.INT16, NumberType.UINT24
	);
	/**
	 * Four-byte codes are allowed here because they take half the size of a double.
	 */
	private static final List<NumberType> ALLOWED_DOUBLE_TO_INT_NUMBER_TYPES = List.of(
		NumberType.INT8, NumberType.UINT8, NumberType.INT16, NumberType.UINT24, NumberType.INT32, NumberType.UINT32
	);

	/**
	 * 20 bytes = a 4-byte type id + an 8-byte offset + an 8-byte resolution; elements are costed
	 * at 4 bytes.
	 */
	public static int getMaxCompressedSize(final int elementCount) {
		// byte/int/offset(min val) + optionally resolution
		int headerSize = 20; // max 20 bytes = byte + int + offset(min val) + resolution
		return headerSize + getMaxCompressedSize(elementCount * 4, 4);
	}


	//Methods getMaxCompressedSize() return maximum possible compressed size needed,
	//args of real type (min, max, resolution) using to estimate resulting number type (int, float, etc.),
	//headerSize is 4 bytes for int id and 8-16 bytes for offset(min val) and resolution
	public static int getMaxCompressedSize(final int elementCount, final double min, final double max, final double resolution) {
		final NumberType numberType = getNumberType(min, max, resolution);
		// DOUBLE stores only the type id, while integer types add a double offset and a double
		// resolution.
		int headerSize = 4 + (numberType == NumberType.DOUBLE ? 0 : 8 + 8);
		return headerSize + getMaxCompressedSize(elementCount * numberType.getSize(), numberType.getSize());
	}

	public static int getMaxCompressedSize(final int elementCount, final float min, final float max, final float resolution) {
		final NumberType numberType = getNumberType(min, max, resolution);
		int headerSize = 4 + (numberType == NumberType.FLOAT ? 0 : 8 + 8);
		return headerSize + getMaxCompressedSize(elementCount * numberType.getSize(), numberType.getSize());
	}

	public static int getMaxCompressedSize(int elementCount, int min, int max) {
		NumberType negNumType = NumberType.getBestSuitableIntType(ALLOWED_INT_NUMBER_TYPES, min, max);
		// When no allowed type fits, INT32 is used, matching compress.
		final NumberType numberType = negNumType != null ? negNumType : NumberType.INT32;
		// The int layout has a type id plus an int32 offset.
		int headerSize = 8;
		return headerSize + getMaxCompressedSize(elementCount * numberType.getSize(), numberType.getSize());
	}


	/**
	 * Compresses the float[] src[srcPos, srcPos+srcLen-1] into dst starting at dstPos
	 *
	 * @param src        the values to compress
	 * @param srcPos     first position in src
	 * @param srcLen     amount of values in src
	 * @param dst        buffer for the compressed result
	 * @param dstPos     first position in dst
	 * @param dstLen     amount of bytes available in dst
	 * @param min        the minimal value of the source array
	 * @param max        the maximum value of the source array
	 * @param resolution the resolution of the source array
	 * @param buffer     work buffer, allocated when null
	 * @return the dst position after the compressed result
	 */
	public static int compress(final float[] src, final int srcPos, final int srcLen, final byte[] dst, final int dstPos, final int dstLen, final float min, final float max, final float resolution, byte[] buffer) {
		// Layout: an int32 number type id, then for integer types a double offset and a double
		// resolution, then the general layout of the packed values. FLOAT stores its values
		// without an offset or resolution.
		Arguments.require.notNullArrayWithValidPosLength(src, srcPos, srcLen).notNullArrayWithValidPosLength(dst, dstPos, dstLen)
			.min(min, max).positive(resolution);

		final NumberType numberType = getNumberType(min, max, resolution);
		final float valueOffSet = getValueOffSet(numberType, min, max, resolution);

		int dstPos2 = dstPos;
		int dstLen2 = dstLen;

		BinaryUtils.putInt(dst, dstPos2, numberType.getIntId());
		dstPos2 += NumberType.INT32_SIZE;
		dstLen2 -= NumberType.INT32_SIZE;

		if (buffer == null) {
			// Allocated only when null; a supplied buffer must hold srcLen * numberType.getSize()
			// bytes.
			buffer = new byte[srcLen * numberType.getSize()];
		}

		if (numberType == NumberType.FLOAT) {
			assert Float.isNaN(valueOffSet);

			BinaryUtils.copy(src, srcPos, srcLen, buffer, 0, srcLen * NumberType.FLOAT.getSize(), ByteOrder.BIG_ENDIAN);
		} else {
			assert numberType.isInteger();
			assert numberType.getSize() <= NumberType.INT32_SIZE;
			assert !Float.isNaN(valueOffSet);

			BinaryUtils.copy(src, srcPos, srcLen, buffer, 0, srcLen * numberType.getSize(), numberType, valueOffSet, resolution, (int) numberType.getDefaultMissingValue(), ByteOrder.BIG_ENDIAN);

			BinaryUtils.putDouble(dst, dstPos2, valueOffSet);
			dstPos2 += 8;
			dstLen2 -= 8;

			BinaryUtils.putDouble(dst, dstPos2, resolution);
			dstPos2 += 8;
			dstLen2 -= 8;
		}
		return compress(buffer, 0, srcLen * numberType.getSize(), dst, dstPos2, dstLen2, numberType.getSize());
	}

	/**
	 * Compresses the double[] src[srcPos, srcPos+srcLen-1] into dst starting at dstPos
	 *
	 * @param src        the values to compress
	 * @param srcPos     first position in src
	 * @param srcLen     amount of values in src
	 * @param dst        buffer for the compressed result
	 * @param dstPos     first position in dst
	 * @param dstLen     amount of bytes available in dst
	 * @param min        the minimal value of the source array
	 * @param max        the maximum value of the source array
	 * @param resolution the resolution of the source array
	 * @param buffer     work buffer, allocated when null
	 * @return the dst position after the compressed result
	 */
	public static int compress(final double[] src, final int srcPos, final int srcLen, final byte[] dst, final int dstPos, final int dstLen, final double min, final double max, final double resolution, byte[] buffer) {
		// resolution may be 0 here, which gives DOUBLE, whereas the float overload requires a
		// positive resolution.
		Arguments.require.notNullArrayWithValidPosLength(src, srcPos, srcLen).notNullArrayWithValidPosLength(dst, dstPos, dstLen)
			.min(min, max).notNegative(resolution);

		final NumberType numberType = getNumberType(min, max, resolution);
		// getNumberType for doubles returns DOUBLE, INT8 or a type from
		// ALLOWED_DOUBLE_TO_INT_NUMBER_TYPES, never FLOAT.
		assert numberType != NumberType.FLOAT;
		final double valueOffSet = getValueOffSet(numberType, min, max, resolution);

		int dstPos2 = dstPos;
		int dstLen2 = dstLen;

		BinaryUtils.putInt(dst, dstPos2, numberType.getIntId());
		dstPos2 += NumberType.INT32_SIZE;
		dstLen2 -= NumberType.INT32_SIZE;

		if (buffer == null) {
			buffer = new byte[srcLen * numberType.getSize()];
		}

		if (numberType == NumberType.DOUBLE) {
			assert Double.isNaN(valueOffSet);

			BinaryUtils.copy(src, srcPos, srcLen, buffer, 0, srcLen * NumberType.DOUBLE.getSize(), ByteOrder.BIG_ENDIAN);
		} else {
			assert numberType.isInteger();
			assert numberType.getSize() < 8;
			assert !Double.isNaN(valueOffSet);

			BinaryUtils.copy(src, srcPos, srcLen, buffer, 0, srcLen * numberType.getSize(), numberType, valueOffSet, resolution, (int) numberType.getDefaultMissingValue());

			BinaryUtils.putDouble(dst, dstPos2, valueOffSet);
			dstPos2 += 8;
			dstLen2 -= 8;

			BinaryUtils.putDouble(dst, dstPos2, resolution);
			dstPos2 += 8;
			dstLen2 -= 8;
		}
		return compress(buffer, 0, srcLen * numberType.getSize(), dst, dstPos2, dstLen2, numberType.getSize());
	}

	public static float getValueOffSet(final NumberType numberType, final float min, final float max, final float resolution) {
		// min and max must be both NaN or both not NaN, and a NaN resolution is allowed only for
		// FLOAT. Returns NaN for FLOAT, 0 when all values are missing or no offset is needed, and
		// otherwise min rounded down to a multiple of the resolution. Example: min 12.34 with
		// resolution 0.1 gives floor(123.4) = 123, so an offset of about 12.3. Codes at the long
		// limits are rejected.
		Arguments.require.not(Float.isNaN(min) ^ Float.isNaN(max)).not(Float.isNaN(resolution) && numberType.isInteger());

		if (numberType == NumberType.FLOAT) {
			return Float.NaN; // Float numberType never has an offset
		}
		if (Float.isNaN(min)) {
			// All values are missing
			return 0f;
		}

		long minIntValue = MathUtils.floorToLong(min / resolution);

		if (minIntValue == Long.MIN_VALUE || minIntValue == Long.MAX_VALUE) {
			throw new IllegalArgumentException("minIntValue == Long.MIN_VALUE || minIntValue == Long.MAX_VALUE");
		} else {
			float minValue = minIntValue * resolution;
			// Rounding in minIntValue * resolution can land just above min, and clamping keeps
			// every value at or above the offset.
			if (minValue > min) {
				minValue = min;
			}
			long maxIntNonOffsetValue = MathUtils.roundToLong(max / resolution);
			if (maxIntNonOffsetValue == Long.MIN_VALUE || maxIntNonOffsetValue == Long.MAX_VALUE) {
				throw new IllegalArgumentException("nonOffsetMaxValue == Long.MIN_VALUE || nonOffsetMaxValue == Long.MAX_VALUE");
			} else {
				long preliminaryRangeLong = MathUtils.roundToLong((max - minValue) / resolution);
				if (preliminaryRangeLong == Long.MIN_VALUE || preliminaryRangeLong == Long.MAX_VALUE) {
					throw new IllegalArgumentException("range == Long.MIN_VALUE || range == Long.MAX_VALUE");
				} else {
					assert (preliminaryRangeLong >= 0);
					long usingOffsetMaxValue = MathUtils.inc(minIntValue, preliminaryRangeLong);
					if (usingOffsetMaxValue == Long.MAX_VALUE) {
						throw new IllegalArgumentException("usingOffsetMaxValue == Long.MAX_VALUE");
					} else {
						// The larger of the maximum code without offset and the minimum code plus
						// the range is checked, so either encoding fits.
						long requiredOffset = numberType.requiredOffset(minIntValue, Math.max(maxIntNonOffsetValue, usingOffsetMaxValue));
						assert (requiredOffset == 0 || requiredOffset == minIntValue);

						return requiredOffset == 0 ? 0 : minValue;
					}
				}
			}
		}
	}

	private static double getValueOffSet(final NumberType numberType, final double min, final double max, final double resolution) {
		Arguments.require.not(Double.isNaN(min) ^ Double.isNaN(max)).not(Double.isNaN(resolution) && numberType.isInteger());

		if (numberType == NumberType.DOUBLE) {
			return Double.NaN; // Double numberType never has an offset
		}
		if (Double.isNaN(min)) {
			// All values are missing
			return 0d;
		}

		long minIntValue = MathUtils.floorToLong(min / resolution);
		if (minIntValue == Long.MIN_VALUE || minIntValue == Long.MAX_VALUE) {
			throw new IllegalArgumentException("minIntValue == Long.MIN_VALUE || minIntValue == Long.MAX_VALUE");
		} else {
			double minValue = minIntValue * resolution;
			if (minValue > min) {
				minValue = min;
			}
			long maxIntNonOffsetValue = MathUtils.roundToLong(max / resolution);
			if (maxIntNonOffsetValue == Long.MIN_VALUE || maxIntNonOffsetValue == Long.MAX_VALUE) {
				throw new IllegalArgumentException("nonOffsetMaxValue == Long.MIN_VALUE || nonOffsetMaxValue == Long.MAX_VALUE");
			} else {
				long preliminaryRangeLong = MathUtils.roundToLong((max - minValue) / resolution);
				if (preliminaryRangeLong == Long.MIN_VALUE || preliminaryRangeLong == Long.MAX_VALUE) {
					throw new IllegalArgumentException("range == Long.MIN_VALUE || range == Long.MAX_VALUE");
				} else {
					assert (preliminaryRangeLong >= 0);
					long usingOffsetMaxValue = MathUtils.inc(minIntValue, preliminaryRangeLong);
					if (usingOffsetMaxValue == Long.MAX_VALUE) {
						throw new IllegalArgumentException("usingOffsetMaxValue == Long.MAX_VALUE");
					} else {
						long maxLongValue = Math.max(maxIntNonOffsetValue, usingOffsetMaxValue);
						boolean autoMakeUnsigned = min > 0 || max < 0;
						assert numberType == NumberType.getBestSuitableIntType(ALLOWED_DOUBLE_TO_INT_NUMBER_TYPES, minIntValue, maxLongValue, autoMakeUnsigned);

						long requiredOffset = numberType.requiredOffset(minIntValue, maxLongValue);
						assert (requiredOffset == 0 || requiredOffset == minIntValue);

						return requiredOffset == 0 ? 0 : minValue;
					}
				}
			}
		}
	}

	public static NumberType getNumberType(final float min, final float max, final float resolution) {
		// Picks the smallest allowed integer type for the scaled range. It falls back to FLOAT
		// when there is no usable resolution, a code falls at the long limits, no allowed type
		// fits, or the round trip does not reproduce min and max. All-missing data (NaN min and
		// max) gets INT8.
		Arguments.require.not(Float.isNaN(min) ^ Float.isNaN(max));

		if (resolution == 0d) {
			return NumberType.FLOAT;
		}
		if (Float.isNaN(resolution)) {
			// No resolution known
			return NumberType.FLOAT;
		}
		if (Float.isNaN(min)) {
			// All values are missing
			return NumberType.INT8;
		}

		long minIntValue = MathUtils.floorToLong(min / resolution);
		if (minIntValue == Long.MIN_VALUE || minIntValue == Long.MAX_VALUE) {
			return NumberType.FLOAT;
		} else {
			float minValue = minIntValue * resolution;
			if (minValue > min) {
				minValue = min;
			}
			long maxIntNonOffsetValue = MathUtils.roundToLong(max / resolution);
			if (maxIntNonOffsetValue == Long.MIN_VALUE || maxIntNonOffsetValue == Long.MAX_VALUE) {
				return NumberType.FLOAT;
			} else {
				// Calculate range of values when using minIntValue as offset
				long preliminaryRangeLong = MathUtils.roundToLong((max - minValue) / resolution);
				if (preliminaryRangeLong == Long.MIN_VALUE || preliminaryRangeLong == Long.MAX_VALUE) {
					return NumberType.FLOAT;
				} else {
					assert (preliminaryRangeLong >= 0);
					long usingOffsetMaxValue = MathUtils.inc(minIntValue, preliminaryRangeLong);
					if (usingOffsetMaxValue == Long.MAX_VALUE) {
						return NumberType.FLOAT;
					} else {
						long maxLongValue = Math.max(maxIntNonOffsetValue, usingOffsetMaxValue);

						// Unsigned types are allowed only when the range does not cross zero.
						boolean autoMakeUnsigned = min > 0 || max < 0;

						NumberType result = NumberType.getBestSuitableIntType(ALLOWED_FLOAT_TO_INT_NUMBER_TYPES, minIntValue, maxLongValue, autoMakeUnsigned);
						if (result == null) {
							return NumberType.FLOAT;
						} else {
							if (!isResolutionAchievable(min, max, resolution, getValueOffSet(result, min, max, resolution))) {
								return NumberType.FLOAT;
							}
						}

						return result;
					}
				}
			}
		}
	}

	public static NumberType getNumberType(final double min, final double max, final double resolution) {
		Arguments.require.not(Double.isNaN(min) ^ Double.isNaN(max));

		if (resolution == 0d) {
			return NumberType.DOUBLE;
		}
		if (Double.isNaN(resolution)) {
			// No resolution known
			return NumberType.DOUBLE;
		}
		if (Double.isNaN(min)) {
			// All values are missing
			return NumberType.INT8;
		}

		long minIntValue = MathUtils.floorToLong(min / resolution);
		if (minIntValue == Long.MIN_VALUE || minIntValue == Long.MAX_VALUE) {
			return NumberType.DOUBLE;
		} else {
			double minValue = minIntValue * resolution;
			if (minValue > min) {
				minValue = min;
			}
			long maxIntNonOffsetValue = MathUtils.roundToLong(max / resolution);
			if (maxIntNonOffsetValue == Long.MIN_VALUE || maxIntNonOffsetValue == Long.MAX_VALUE) {
				return NumberType.DOUBLE;
			} else {
				// Calculate range of values when using minIntValue as offset
				long preliminaryRangeLong = MathUtils.roundToLong((max - minValue) / resolution);
				if (preliminaryRangeLong == Long.MIN_VALUE || preliminaryRangeLong == Long.MAX_VALUE) {
					return NumberType.DOUBLE;
				} else {
					assert (preliminaryRangeLong >= 0);
					long usingOffsetMaxValue = MathUtils.inc(minIntValue, preliminaryRangeLong);
					if (usingOffsetMaxValue == Long.MAX_VALUE) {
						return NumberType.DOUBLE;
					} else {
						long maxLongValue = Math.max(maxIntNonOffsetValue, usingOffsetMaxValue);

						boolean autoMakeUnsigned = min > 0 || max < 0;

						NumberType result = NumberType.getBestSuitableIntType(ALLOWED_DOUBLE_TO_INT_NUMBER_TYPES, minIntValue, maxLongValue, autoMakeUnsigned);
						if (result == null) {
							return NumberType.DOUBLE;
						} else {
							if (!isResolutionAchievable(min, max, resolution, getValueOffSet(result, min, max, resolution))) {
								return NumberType.DOUBLE;
							}
						}

						return result;
					}
				}
			}
		}
	}

	private static boolean isResolutionAchievable(float min, float max, float resolution, float offset) {
		// The check runs only when 1/resolution is a whole number, e.g. resolution 0.01 gives 100.
		// Resolution 0.3 gives 3.33…, and then true is returned unchecked. Otherwise min and max
		// are encoded and decoded again and must round to the same step as before.
		float reciprocalResolution = MathUtils.getReciprocalResolution(resolution);
		if (reciprocalResolution != MathUtils.round(reciprocalResolution)) {
			return true;
		}

		int minIntValue = MathUtils.round((min - offset) * reciprocalResolution);
		int maxIntValue = MathUtils.round((max - offset) * reciprocalResolution);

		// An offset is used only when the range does not cross zero.
		assert min > 0 || max < 0 || offset == 0;

		// Compare for min
		if (MathUtils.roundToReciprocalResolution(offset + (float) minIntValue / reciprocalResolution, reciprocalResolution) != MathUtils.roundToReciprocalResolution(min, reciprocalResolution)) {
			return false;
		}

		// Compare for max
		if (MathUtils.roundToReciprocalResolution(offset + (float) maxIntValue / reciprocalResolution, reciprocalResolution) != MathUtils.roundToReciprocalResolution(max, reciprocalResolution)) {
			return false;
		}

		return true;
	}

	private static boolean isResolutionAchievable(double min, double max, double resolution, double offset) {
		double reciprocalResolution = MathUtils.getReciprocalResolution(resolution);
		if (reciprocalResolution != MathUtils.round(reciprocalResolution)) {
			return true;
		}

		int minIntValue = MathUtils.round((min - offset) * reciprocalResolution);
		int maxIntValue = MathUtils.round((max - offset) * reciprocalResolution);

		assert min > 0 || max < 0 || offset == 0;

		// Compare for min
		if (MathUtils.roundToReciprocalResolution(offset + minIntValue / reciprocalResolution, reciprocalResolution) != MathUtils.roundToReciprocalResolution(min, reciprocalResolution)) {
			return false;
		}

		// Compare for max
		if (MathUtils.roundToReciprocalResolution(offset + maxIntValue / reciprocalResolution, reciprocalResolution) != MathUtils.roundToReciprocalResolution(max, reciprocalResolution)) {
			return false;
		}

		return true;
	}


	public static int compress(final int[] src, final int srcPos, final int srcLen, final byte[] dst, final int dstPos, final int dstLen, final int min, final int max) {
		return compress(src, srcPos, srcLen, dst, dstPos, dstLen, min, max, null);
	}

	/**
	 * Compresses the int[] src[srcPos, srcPos+srcLen-1] into dst starting at dstPos
	 * The maximum compressed size must be calculated beforehand and +8 bytes extra are needed for the header
	 *
	 * @param src    to be compressed
	 * @param srcLen amount of values in src
	 * @param dstPos first position in dst
	 * @param min    is the minimal value in the array
	 * @param max    is the maximum value. This value is needed in order to determine the byte-size of each element
	 * @param buffer work buffer, allocated when null
	 * @return the dst position after the compressed result
	 */
	public static int compress(final int[] src, final int srcPos, final int srcLen, final byte[] dst, final int dstPos, final int dstLen, final int min, final int max, byte[] buffer) {
		Arguments.require.notNullArrayWithValidPosLength(src, srcPos, srcLen).notNullArrayWithValidPosLength(dst, dstPos, dstLen)
			.min(min, max);

		// Picks the smallest of INT8, INT16, UINT24 and INT32 that holds min to max, shifted by
		// requiredOffset. When none fits, INT32 is used with offset 0.
		NumberType numberType = NumberType.getBestSuitableIntType(ALLOWED_INT_NUMBER_TYPES, min, max);
		final int valueOffset;
		if (numberType == null) {
			numberType = NumberType.INT32;
			valueOffset = 0;
		} else {
			valueOffset = (int) numberType.requiredOffset(min, max);
		}

		int dstPos2 = dstPos;
		int dstLen2 = dstLen;

		int bufferLen = srcLen * numberType.getSize();
		if (buffer == null) {
			buffer = new byte[bufferLen];
		}
		BinaryUtils.copy( src, srcPos, srcLen, buffer, 0, bufferLen, numberType, valueOffset);

		BinaryUtils.putInt(dst, dstPos2, numberType.getIntId());
		dstPos2 += NumberType.INT32_SIZE;
		dstLen2 -= NumberType.INT32_SIZE;

		// The offset is always written, even when it is 0.
		BinaryUtils.putInt(dst, dstPos2, valueOffset);
		dstPos2 += NumberType.INT32_SIZE;
		dstLen2 -= NumberType.INT32_SIZE;

		return compress(buffer, 0, srcLen * numberType.getSize(), dst, dstPos2, dstLen2, numberType.getSize());
	}

	public static NumberType getNumberType(final byte[] src, final int srcPos, final int srcLen) throws DataFormatException {

		// The first four bytes hold the type id; an unknown id is a data error.
		if (srcLen < NumberType.INT32_SIZE) { //type 32 bits
			throw new DataFormatException("srcLen < NumberType.INT32_SIZE");
		}

		final int numberTypeByte = BinaryUtils.getInt(src, srcPos);
		final NumberType numberType = NumberType.getByIntId(numberTypeByte);
		if (numberType == null) {
			throw new DataFormatException("Unknown number type " + numberTypeByte);
		}
		return numberType;
	}

	/**
	 * Reads the real-valued header layout. FLOAT and DOUBLE carry no resolution, so NaN is
	 * returned, and a stored resolution of 0 is rejected.
	 */
	public static double getValueResolution(final byte[] src, final int srcPos, final int srcLen) throws DataFormatException {
		final NumberType numberType = getNumberType(src, srcPos, srcLen);

		int srcPos2 = srcPos + NumberType.INT32_SIZE;

		final double valueResolution;
		if (numberType == NumberType.FLOAT || numberType == NumberType.DOUBLE) {
			valueResolution = Double.NaN;
		} else {
			assert numberType.isInteger();

			// skip value offset
			srcPos2 += 8;

			valueResolution = BinaryUtils.getDouble(src, srcPos2);
			srcPos2 += 8;

			if (valueResolution == 0d) {
				throw new DataFormatException("resolution == 0d");
			}
		}
		return valueResolution;
	}

	/**
	 * buffer is not allocated here and must hold the uncompressed byte count. dstLen must equal
	 * the stored element count exactly.
	 */
	public static void expand(final byte[] src, final int srcPos, final int srcLen, final float[] dst, final int dstPos, final int dstLen, byte[] buffer) throws DataFormatException {
		final NumberType numberType = getNumberType(src, srcPos, srcLen);

		int srcPos2 = srcPos + NumberType.INT32_SIZE;
		int srcLen2 = srcLen - 4;

		final float valueResolution;
		final float valueOffSet;
		if (numberType == NumberType.FLOAT || numberType == NumberType.DOUBLE) {
			valueOffSet = Float.NaN;
			valueResolution = Float.NaN;
		} else {
			assert numberType.isInteger();

			// The offset is stored as a double and is narrowed to float before use.
			final float storedValueOffSet = (float) BinaryUtils.getDouble(src, srcPos2);
			srcPos2 += 8;
			srcLen2 -= 8;

			valueResolution = (float) BinaryUtils.getDouble(src, srcPos2);
			srcPos2 += 8;
			srcLen2 -= 8;

			if (valueResolution == 0f) {
				throw new DataFormatException("resolution == 0");
			}
			valueOffSet = MathUtils.roundToResolution(storedValueOffSet, valueResolution);
		}

		final int size = getUncompressedSize(src, srcPos2, srcLen2);
		if (size % numberType.getSize() != 0) {
			throw new DataFormatException("size % numberType.getSize() != 0");
		}
		// A dst of the wrong length is a caller error, not a data error.
		if (dstLen * numberType.getSize() != size) {
			throw new IllegalArgumentException("dstLen != getUncompressedSize(src, srcPos, srcLen)");
		}

		int bufferLen = size;
		expand(src, srcPos2, srcLen2, buffer, 0, bufferLen);
		BinaryUtils.copy(buffer, 0, size, dst, dstPos, dstLen, numberType, valueOffSet, valueResolution, (int) numberType.getDefaultMissingValue(), ByteOrder.BIG_ENDIAN);
	}

	public static void expand(final byte[] src, final int srcPos, final int srcLen, final float[] dst, final int dstPos, final int dstLen, byte[] buffer, final IntRange range) throws DataFormatException {
		// Only the range is decoded, so buffer needs dstLen * numberType.getSize() bytes.
		assert dstLen == range.size();

		final NumberType numberType = getNumberType(src, srcPos, srcLen);

		int srcPos2 = srcPos + NumberType.INT32_SIZE;
		int srcLen2 = srcLen - 4;

		final float valueResolution;
		final float valueOffSet;
		if (numberType == NumberType.FLOAT || numberType == NumberType.DOUBLE) {
			valueOffSet = Float.NaN;
			valueResolution = Float.NaN;
		} else {
			assert numberType.isInteger();

			final float storedValueOffSet = (float) BinaryUtils.getDouble(src, srcPos2);
			srcPos2 += 8;
			srcLen2 -= 8;

			valueResolution = (float) BinaryUtils.getDouble(src, srcPos2);
			srcPos2 += 8;
			srcLen2 -= 8;

			if (valueResolution == 0f) {
				throw new DataFormatException("resolution == 0");
			}
			valueOffSet = MathUtils.roundToResolution(storedValueOffSet, valueResolution);
		}

		if (getUncompressedSize(src, srcPos2, srcLen2) % numberType.getSize() != 0) {
			throw new DataFormatException("size % numberType.getSize() != 0");
		}


		expand(src, srcPos2, srcLen2, buffer, 0, dstLen * numberType.getSize(), range);
		BinaryUtils.copy(buffer, 0, dstLen * numberType.getSize(), dst, dstPos, dstLen, numberType, valueOffSet, valueResolution, (int) numberType.getDefaultMissingValue(), ByteOrder.BIG_ENDIAN);
	}

	public static void expand(final byte[] src, final int srcPos, final int srcLen, final double[] dst, final int dstPos, final int dstLen, byte[] buffer) throws DataFormatException {
		final NumberType numberType = getNumberType(src, srcPos, srcLen);

		int srcPos2 = srcPos + NumberType.INT32_SIZE;
		int srcLen2 = srcLen - 4;

		final double valueResolution;
		final double valueOffSet;
		if (numberType == NumberType.FLOAT || numberType == NumberType.DOUBLE) {
			valueOffSet = Double.NaN;
			valueResolution = Double.NaN;
		} else {
			assert (numberType.isInteger());

			valueOffSet = BinaryUtils.getDouble(src, srcPos2);
			srcPos2 += 8;
			srcLen2 -= 8;

			valueResolution = BinaryUtils.getDouble(src, srcPos2);
			srcPos2 += 8;
			srcLen2 -= 8;

			if (valueResolution == 0d) {
				throw new DataFormatException("resolution == 0");
			}
		}

		final int size = getUncompressedSize(src, srcPos2, srcLen2);
		if (size % numberType.getSize() != 0) {
			throw new DataFormatException("size % numberType.getSize() != 0");
		}
		if (dstLen * numberType.getSize() != size) {
			throw new IllegalArgumentException("dstLen != getUncompressedSize(src, srcPos, srcLen)");
		}

		expand(src, srcPos2, srcLen2, buffer, 0, size);
		BinaryUtils.copy(buffer, 0, size, dst, dstPos, dstLen, numberType, valueOffSet, valueResolution, (int) numberType.getDefaultMissingValue());
	}

	public static void expand(final byte[] src, final int srcPos, final int srcLen, final int[] dst, final int dstPos, final int dstLen, byte[] buffer) throws DataFormatException {
		Arguments.require.notNullArrayWithValidPosLength(src, srcPos, srcLen).notNullArrayWithValidPosLength(dst, dstPos, dstLen);

		final NumberType numberType = getNumberType(src, srcPos, srcLen);

		int srcPos2 = srcPos + NumberType.INT32_SIZE;
		int srcLen2 = srcLen - 4;

		// The int layout always has an int32 offset after the type id, including INT32 with offset
		// 0.
		final int valueOffSet = BinaryUtils.getInt(src, srcPos2);
		srcPos2 += 4;
		srcLen2 -= 4;

		final int size = getUncompressedSize(src, srcPos2, srcLen2);
		if (size % numberType.getSize() != 0) {
			throw new DataFormatException("size % numberType.getSize() != 0");
		}
		if (dstLen * numberType.getSize() != size) {
			throw new IllegalArgumentException("dstLen != getUncompressedSize(src, srcPos, srcLen)");
		}

		expand(src, srcPos2, srcLen2, buffer, 0, size);
		BinaryUtils.copy(buffer, 0, size, dst, dstPos, dstLen, numberType, valueOffSet);
	}

	public static void expand(final byte[] src, final int srcPos, final int srcLen, final int[] dst, final int dstPos, final int dstLen, byte[] buffer, final IntRange range) throws DataFormatException {
		Arguments.require.notNullArrayWithValidPosLength(src, srcPos, srcLen).notNullArrayWithValidPosLength(dst, dstPos, dstLen);

		final NumberType numberType = getNumberType(src, srcPos, srcLen);

		int srcPos2 = srcPos + NumberType.INT32_SIZE;
		int srcLen2 = srcLen - 4;

		final int valueOffSet = BinaryUtils.getInt(src, srcPos2);
		srcPos2 += 4;
		srcLen2 -= 4;

		if (getUncompressedSize(src, srcPos2, srcLen2) % numberType.getSize() != 0) {
			throw new DataFormatException("size % numberType.getSize() != 0");
		}

		expand(src, srcPos2, srcLen2, buffer, 0, dstLen * numberType.getSize(), range);
		BinaryUtils.copy(buffer, 0, dstLen * numberType.getSize(), dst, dstPos, dstLen, numberType, valueOffSet);
	}

	public static void validateReals(final byte[] src, final int srcPos, final int srcLen) throws DataFormatException {
		final NumberType numberType = getNumberType(src, srcPos, srcLen);
		assert numberType != null;

		int srcPos2 = srcPos + NumberType.INT32_SIZE;
		int srcLen2 = srcLen - 4;

		// FLOAT and DOUBLE have no offset or resolution bytes in front of the general layout.
		if (!numberType.isInteger()) {
			validate(src, srcPos2, srcLen2);
			return;
		}

		// skip value offset
		srcPos2 += 8;
		srcLen2 -= 8;

		final float valueResolution = (float) BinaryUtils.getDouble(src, srcPos2);
		srcPos2 += 8;
		srcLen2 -= 8;

		if (valueResolution == 0f) {
			throw new DataFormatException("resolution == 0");
		}

		validate(src, srcPos2, srcLen2);
	}

	public static void validateInts(final byte[] src, final int srcPos, final int srcLen) throws DataFormatException {
		final NumberType numberType = getNumberType(src, srcPos, srcLen);
		assert numberType != null;

		int srcPos2 = srcPos + NumberType.INT32_SIZE;
		int srcLen2 = srcLen - 4;

		// skip value offset
		srcPos2 += 4;
		srcLen2 -= 4;

		validate(src, srcPos2, srcLen2);
	}


	public static float getValueResolution(final float min) {
		float resolution;

		// Guesses a resolution from the decimals of min: 250 gives 10, 3.5 gives 0.1 and 0 gives
		// 100. NaN, or a value that no step matches, gives NaN, which getNumberType treats as no
		// resolution.
		if (min % 100 == 0) {
			resolution = 100;
		} else if (min % 10 == 0) {
			resolution = 10;
		} else if (min % 1 == 0) {
			resolution = 1;
		} else if ((min * 10) % 1f == 0) {
			resolution = 0.1f;
		} else if ((min * 100) % 1f == 0) {
			resolution = 0.01f;
		} else if ((min * 1000) % 1f == 0) {
			resolution = 0.001f;
		} else {
			resolution = Float.NaN;
		}
		return resolution;

	}
}
