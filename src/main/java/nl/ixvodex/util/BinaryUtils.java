/*
 * Converts between byte arrays and Java numeric arrays in big- or little-endian order, for packed
 * integer widths of one to eight bytes and for IEEE float and double. The public copy overloads
 * check positions and lengths through Arguments.require, then run one unrolled loop per number
 * type and byte order; several overloads first pick a raw or scaled path and forward to another
 * overload or a private loop. Scaled copies turn packed integer codes into floats or doubles using
 * an offset and a resolution factor, mapping a missing-value code to NaN, and the reverse
 * direction maps NaN back to that code. Single-value get and put helpers, bit set helpers over
 * long arrays and a stream parsing wrapper complete the class, whose only shared state is the
 * BIT_BASE constant.
 */
package nl.ixvodex.util;

import java.io.IOException;
import java.nio.ByteOrder;

import nl.ixvodex.util.io.BinaryParser;
import nl.ixvodex.util.io.FastByteArrayInputStream;

/**
 * Holds static methods only; they work on arrays owned by the caller and keep nothing between
 * calls.
 */
public final class BinaryUtils
{
    /**
     * Private so the class cannot be instantiated.
     */
    private BinaryUtils()
    {
    }

    /**
     * Decodes dstLength packed integers of numberType from src into ints, reading
     * numberType.getSize() bytes per element in srcByteOrder. Signed types are sign-extended and
     * unsigned types zero-extended. Only INT8, UINT8, INT16, UINT16, INT24, UINT24 and INT32 have
     * branches; every other type, UINT32 and INT64 included, ends in IllegalArgumentException.
     */
    public static void copy(byte[] src, int srcPos, int srcLength, int[] dst, int dstPos, int dstLength, NumberType numberType, ByteOrder srcByteOrder)
    {
        // The byte count must equal dstLength times the element size, e.g. ten INT24 values need
        // exactly 30 source bytes; these checks run before either loop starts.
        Arguments.require.notNullArrayWithValidPosLength(src, srcPos, srcLength)
                .notNullArrayWithValidPosLength(dst, dstPos, dstLength).notNull(numberType).equals(dstLength * numberType.getSize(), srcLength).notNull(srcByteOrder);
        // Only srcIndex and dstIndex advance; the loops stop on dstIndexEnd, so exactly dstLength
        // * size bytes are read from srcPos, which the length check ties to srcLength.
        int dstIndex = dstPos;
        int dstIndexEnd = dstPos + dstLength;
        int srcIndex = srcPos;

        // Any order other than BIG_ENDIAN takes the else branch and is read least significant byte
        // first.
        if(srcByteOrder == ByteOrder.BIG_ENDIAN)
        {
            // Each & 0xff removes the sign extension Java applies when a byte is widened, so only
            // the top byte shifted by 24 decides the sign: bytes 80 00 00 01 give -2147483647.
            if(numberType == NumberType.INT32)
                while (dstIndex < dstIndexEnd)
                    dst[dstIndex++] = ((src[srcIndex++] & 0xff) << 24) + ((src[srcIndex++] & 0xff) << 16) + ((src[srcIndex++] & 0xff) << 8) + (src[srcIndex++] & 0xff);
            else if(numberType == NumberType.INT24)
                while (dstIndex < dstIndexEnd)
                {
                    // The three bytes are first assembled as an unsigned value in 0..16777215.
                    int v = ((src[srcIndex++] & 0xff) << 16) + ((src[srcIndex++] & 0xff) << 8) + (src[srcIndex++] & 0xff);
                    // A set bit 23 marks a negative 24-bit two's complement value, so 2^24 is
                    // subtracted: bytes FF FF FE assemble to 16777214, which becomes -2.
                    if (v >= 1 << 23)
                        v -= 1 << 24;
                    dst[dstIndex++] = v;
                }
            else if(numberType == NumberType.UINT24)
                while (dstIndex < dstIndexEnd)
                    dst[dstIndex++] = ((src[srcIndex++] & 0xff) << 16) + ((src[srcIndex++] & 0xff) << 8) + (src[srcIndex++] & 0xff);
            else if(numberType == NumberType.INT16)
                while (dstIndex < dstIndexEnd)
                    dst[dstIndex++] = (short)(((src[srcIndex++] & 0xff) << 8) + (src[srcIndex++] & 0xff));
            else if(numberType == NumberType.UINT16)
                while (dstIndex < dstIndexEnd)
                    dst[dstIndex++] = ((src[srcIndex++] & 0xff) << 8) + (src[srcIndex++] & 0xff);
            else if(numberType == NumberType.INT8)
                while (dstIndex < dstIndexEnd)
                    dst[dstIndex++] = src[srcIndex++];
            else if(numberType == NumberType.UINT8)
                while (dstIndex < dstIndexEnd)
                    dst[dstIndex++] = src[srcIndex++] & 0xff;
            else
                throw new IllegalArgumentException("unsupported number type " + numberType);
        }
        else
        {
            // Little-endian branch: the first byte read is the least significant one.
            if(numberType == NumberType.INT32)
                while (dstIndex < dstIndexEnd)
                {
                    // The bytes are buffered into locals because the operands below are evaluated
                    // left to right and the lowest-address byte must end in bits 0-7; v2 holds
                    // bits 0-7, v1 bits 8-15 and v0 bits 16-23, so 01 00 00 80 give 0x80000001.
                    int v2 = src[srcIndex++] & 0xff;
                    int v1 = src[srcIndex++] & 0xff;
                    int v0 = src[srcIndex++] & 0xff;
                    // The last byte read is shifted into bits 24-31 and its high bit becomes the
                    // sign of the int.
                    dst[dstIndex++] = ((src[srcIndex++] & 0xff) << 24) + (v0 << 16) + (v1 << 8) + v2;
                }
            else if(numberType == NumberType.INT24)
                while (dstIndex < dstIndexEnd)
                {
                    int v2 = src[srcIndex++] & 0xff;
                    int v1 = src[srcIndex++] & 0xff;
                    // The third byte read is the most significant, so 01 00 80 assemble to
                    // 0x800001 before the sign step turns it into -8388607.
                    int v0 = ((src[srcIndex++] & 0xff) << 16) + (v1 << 8) + v2;
                    if (v0 >= 1 << 23)
                        v0 -= 1 << 24;
                    dst[dstIndex++] = v0;
                }
            else if(numberType == NumberType.UINT24)
                while (dstIndex < dstIndexEnd)
                {
                    int v2 = src[srcIndex++] & 0xff;
                    int v1 = src[srcIndex++] & 0xff;
                    dst[dstIndex++] = ((src[srcIndex++] & 0xff) << 16) + (v1 << 8) + v2;
                }
            else if(numberType == NumberType.INT16)
                while (dstIndex < dstIndexEnd)
                {
                    int v1 = src[srcIndex++] & 0xff;
                    // Casting to short keeps the low 16 bits and sign-extends them, so bytes FF 7F
                    // read as 32767 while 00 80 give -32768.
                    dst[dstIndex++] = (short)(((src[srcIndex++] & 0xff) << 8) + v1);
                }
            else if(numberType == NumberType.UINT16)
                while (dstIndex < dstIndexEnd)
                {
                    int v1 = src[srcIndex++] & 0xff;
                    // Without the short cast the same bytes 00 80 give 32768.
                    dst[dstIndex++] = ((src[srcIndex++] & 0xff) << 8) + v1;
                }
            else if(numberType == NumberType.INT8)
                while (dstIndex < dstIndexEnd)
                    dst[dstIndex++] = src[srcIndex++];
            else if(numberType == NumberType.UINT8)
                while (dstIndex < dstIndexEnd)
                    dst[dstIndex++] = src[srcIndex++] & 0xff;
            else
                throw new IllegalArgumentException("unsupported number type " + numberType);
        }
    }

    /**
     * Long counterpart of the int decoder: reads dstLength values of numberType from src into dst
     * in srcByteOrder, each numberType.getSize() bytes wide. INT64 is decoded in full alongside
     * the widths up to four bytes; UINT32, the five- to seven-byte widths and the real types have
     * no branch and end in IllegalArgumentException.
     */
    public static void copy(byte[] src, int srcPos, int srcLength, long[] dst, int dstPos, int dstLength, NumberType numberType, ByteOrder srcByteOrder)
    {
        // The byte count must equal dstLength * numberType.getSize(), e.g. three INT64 values need
        // 24 bytes.
        Arguments.require.notNullArrayWithValidPosLength(src, srcPos, srcLength)
                .notNullArrayWithValidPosLength(dst, dstPos, dstLength).notNull(numberType).equals(dstLength * numberType.getSize(), srcLength).notNull(srcByteOrder);
        int dstIndex = dstPos;
        int dstIndexEnd = dstPos + dstLength;
        int srcIndex = srcPos;

        if(srcByteOrder == ByteOrder.BIG_ENDIAN)
        {
            // All eight bytes are combined in long arithmetic; the first byte is not masked
            // because its sign-extension bits are shifted out past bit 63, leaving its own top bit
            // as the sign.
            if(numberType == NumberType.INT64)
                while (dstIndex < dstIndexEnd)
                    dst[dstIndex++] =
                        ((long)(src[srcIndex++]) << 56) + ((long)(src[srcIndex++] & 0xff) << 48) + ((long)(src[srcIndex++] & 0xff) << 40) + ((long)(src[srcIndex++] & 0xff) << 32) +
                        ((long)(src[srcIndex++] & 0xff) << 24) + ((long)(src[srcIndex++] & 0xff) << 16) + ((long)(src[srcIndex++] & 0xff) <<  8) +  (long)(src[srcIndex++] & 0xff);
            else if(numberType == NumberType.INT32)
                while (dstIndex < dstIndexEnd)
                    dst[dstIndex++] = (long)((src[srcIndex++] & 0xff) << 24) + ((src[srcIndex++] & 0xff) << 16) + ((src[srcIndex++] & 0xff) << 8) + (src[srcIndex++] & 0xff);
            else if(numberType == NumberType.INT24)
                while (dstIndex < dstIndexEnd)
                {
                    // INT24 is assembled and sign-corrected in int range and widened only on
                    // assignment, so the long gets the same value the int decoder gives.
                    int v = ((src[srcIndex++] & 0xff) << 16) + ((src[srcIndex++] & 0xff) << 8) + (src[srcIndex++] & 0xff);
                    if (v >= 1 << 23)
                        v -= 1 << 24;
                    dst[dstIndex++] = v;
                }
            else if(numberType == NumberType.UINT24)
                while (dstIndex < dstIndexEnd)
                    dst[dstIndex++] = ((long)(src[srcIndex++] & 0xff) << 16) + ((src[srcIndex++] & 0xff) << 8) + (src[srcIndex++] & 0xff);
            else if(numberType == NumberType.INT16)
                while (dstIndex < dstIndexEnd)
                    dst[dstIndex++] = (short)(((src[srcIndex++] & 0xff) << 8) + (src[srcIndex++] & 0xff));
            else if(numberType == NumberType.UINT16)
                while (dstIndex < dstIndexEnd)
                    dst[dstIndex++] = ((long)(src[srcIndex++] & 0xff) << 8) + (src[srcIndex++] & 0xff);
            else if(numberType == NumberType.INT8)
                while (dstIndex < dstIndexEnd)
                    dst[dstIndex++] = src[srcIndex++];
            else if(numberType == NumberType.UINT8)
                while (dstIndex < dstIndexEnd)
                    dst[dstIndex++] = src[srcIndex++] & 0xff;
            else
                throw new IllegalArgumentException("unsupported number type " + numberType);
        }
        else
        {
            // Little-endian INT64: v0 holds the least significant byte and the last byte read
            // supplies bits 56-63.
            if(numberType == NumberType.INT64)
                while (dstIndex < dstIndexEnd)
                {
                    // v0 to v2 can stay int because they are shifted by at most 16, which leaves
                    // them non-negative and below 2^24.
                    int v0 = src[srcIndex++] & 0xff;
                    int v1 = src[srcIndex++] & 0xff;
                    int v2 = src[srcIndex++] & 0xff;
                    // From v3 on the locals are long: v3 << 24 in int arithmetic would turn a byte
                    // of 0x80 or more into a negative int, and an int shifted by 32 or more only
                    // moves by the distance modulo 32.
                    long v3 = src[srcIndex++] & 0xff;
                    long v4 = src[srcIndex++] & 0xff;
                    long v5 = src[srcIndex++] & 0xff;
                    long v6 = src[srcIndex++] & 0xff;
                    // The int terms are non-negative, so widening them into the long sum adds no
                    // sign bits.
                    dst[dstIndex++] = ((long)(src[srcIndex++]) << 56) + (v6 << 48) + (v5 << 40) + (v4 << 32) + (v3 << 24) + (v2 << 16) + (v1 << 8) + v0;
                }
            else if(numberType == NumberType.INT32)
                while (dstIndex < dstIndexEnd)
                {
                    int v0 = src[srcIndex++] & 0xff;
                    int v1 = src[srcIndex++] & 0xff;
                    int v2 = src[srcIndex++] & 0xff;
                    // The (long) cast applies only to the finished int shift, so a top byte of
                    // 0x80 or more gives a negative value and INT32 is sign-extended: 00 00 00 80
                    // give -2147483648.
                    dst[dstIndex++] = (long)((src[srcIndex++] & 0xff) << 24) + (v2 << 16) + (v1 << 8) + v0;
                }
            else if(numberType == NumberType.INT24)
                while (dstIndex < dstIndexEnd)
                {
                    int v0 = src[srcIndex++] & 0xff;
                    int v1 = src[srcIndex++] & 0xff;
                    // Same assembly and 24-bit sign step as the big-endian branch, with the third
                    // byte read as the most significant.
                    int v = ((src[srcIndex++] & 0xff) << 16) + (v1 << 8) + v0;
                    if (v >= 1 << 23)
                        v -= 1 << 24;
                    dst[dstIndex++] = v;
                }
            else if(numberType == NumberType.UINT24)
                while (dstIndex < dstIndexEnd)
                {
                    int v0 = src[srcIndex++] & 0xff;
                    int v1 = src[srcIndex++] & 0xff;
                    // Casting before the shift keeps UINT24 non-negative in 0..16777215.
                    dst[dstIndex++] = ((long)(src[srcIndex++] & 0xff) << 16) + (v1 << 8) + v0;
                }
            else if(numberType == NumberType.INT16)
                while (dstIndex < dstIndexEnd)
                {
                    int v0 = src[srcIndex++] & 0xff;
                    // The short cast sign-extends, and the implicit widening to long keeps that
                    // sign.
                    dst[dstIndex++] = (short)(((src[srcIndex++] & 0xff) << 8) + v0);
                }
            else if(numberType == NumberType.UINT16)
                while (dstIndex < dstIndexEnd)
                {
                    int v0 = src[srcIndex++] & 0xff;
                    // UINT16 casts to long before shifting, so the result stays in 0..65535.
                    dst[dstIndex++] = ((long)(src[srcIndex++] & 0xff) << 8) + v0;
                }
            else if(numberType == NumberType.INT8)
                while (dstIndex < dstIndexEnd)
                    dst[dstIndex++] = src[srcIndex++];
            else if(numberType == NumberType.UINT8)
                while (dstIndex < dstIndexEnd)
                    dst[dstIndex++] = src[srcIndex++] & 0xff;
            else
                throw new IllegalArgumentException("unsupported number type " + numberType);
        }
    }

    /**
     * Reinterprets each four bytes as the IEEE 754 bits of a float through Float.intBitsToFloat;
     * no numeric conversion takes place. The byte count must be exactly four per float.
     */
    public static void copy(byte[] src, int srcPos, int srcLength, float[] dst, int dstPos, int dstLength, ByteOrder srcByteOrder)
    {
        Arguments.require.notNullArrayWithValidPosLength(src, srcPos, srcLength)
                .notNullArrayWithValidPosLength(dst, dstPos, dstLength).notNull(srcByteOrder).equals(dstLength * 4, srcLength);
        if(srcByteOrder == ByteOrder.BIG_ENDIAN)
        {
            int dstIndexEnd = dstPos + dstLength;
            int srcIndex = srcPos;

            for (int dstIndex = dstPos; dstIndex < dstIndexEnd; dstIndex++)
            {
                // Big-endian: v3 is the first byte and supplies bits 24-31, so 3F 80 00 00 decode
                // to 1.0f.
                int v3 = src[srcIndex++] & 0xff;
                int v2 = src[srcIndex++] & 0xff;
                int v1 = src[srcIndex++] & 0xff;
                dst[dstIndex] = Float.intBitsToFloat((v3 << 24) + (v2 << 16) + (v1 << 8) + (src[srcIndex++] & 0xff));
            }
        }
        else
        {
            int dstIndexEnd = dstPos + dstLength;
            int srcIndex = srcPos;

            for (int dstIndex = dstPos; dstIndex < dstIndexEnd; dstIndex++)
            {
                // Little-endian: the last byte read supplies the top eight bits; it is left
                // unmasked because shifting it by 24 discards every sign-extension bit, so 00 00
                // 80 3F also decode to 1.0f.
                int v0 = src[srcIndex++] & 0xff;
                int v1 = src[srcIndex++] & 0xff;
                int v2 = src[srcIndex++] & 0xff;
                dst[dstIndex] = Float.intBitsToFloat((src[srcIndex++] << 24) + (v2 << 16) + (v1 << 8) + v0);
            }
        }
    }

    /**
     * Decodes float or double source bytes into a double array. DOUBLE is forwarded to the raw
     * double overload; FLOAT is read four bytes at a time and widened, which is exact; any other
     * type is refused before any argument check runs.
     */
    public static void copy(byte[] src, int srcPos, int srcLength, double[] dst, int dstPos, int dstLength, NumberType srcNumberType, ByteOrder srcByteOrder)
    {
        if(srcNumberType == NumberType.DOUBLE)
        {
            // The DOUBLE path is validated by the overload it forwards to, with eight bytes per
            // value, and returns at once.
            copy(src, srcPos, srcLength, dst, dstPos, dstLength, srcByteOrder);
            return;
        }
        if(srcNumberType != NumberType.FLOAT)
            throw new IllegalArgumentException("srcNumberType != NumberType.FLOAT && srcNumberType != srcNumberType.DOUBLE");

        // For FLOAT input four bytes feed each double, so srcLength must be 4 * dstLength.
        Arguments.require.notNullArrayWithValidPosLength(src, srcPos, srcLength)
                .notNullArrayWithValidPosLength(dst, dstPos, dstLength).notNull(srcByteOrder).equals(dstLength * 4, srcLength);
        if(srcByteOrder == ByteOrder.BIG_ENDIAN)
        {
            int dstIndexEnd = dstPos + dstLength;
            int srcIndex = srcPos;

            for (int dstIndex = dstPos; dstIndex < dstIndexEnd; dstIndex++)
            {
                int v3 = src[srcIndex++] & 0xff;
                int v2 = src[srcIndex++] & 0xff;
                int v1 = src[srcIndex++] & 0xff;
                // The float is decoded first and widened on assignment to the double element, so
                // 3F 80 00 00 store 1.0.
                dst[dstIndex] = Float.intBitsToFloat((v3 << 24) + (v2 << 16) + (v1 << 8) + (src[srcIndex++] & 0xff));
            }
        }
        else
        {
            int dstIndexEnd = dstPos + dstLength;
            int srcIndex = srcPos;

            for (int dstIndex = dstPos; dstIndex < dstIndexEnd; dstIndex++)
            {
                int v0 = src[srcIndex++] & 0xff;
                int v1 = src[srcIndex++] & 0xff;
                int v2 = src[srcIndex++] & 0xff;
                dst[dstIndex] = Float.intBitsToFloat((src[srcIndex++] << 24) + (v2 << 16) + (v1 << 8) + v0);
            }
        }
    }

    /**
     * Reinterprets each eight bytes as the IEEE 754 bits of a double through
     * Double.longBitsToDouble, so srcLength must be exactly 8 * dstLength.
     */
    public static void copy(byte[] src, int srcPos, int srcLength, double[] dst, int dstPos, int dstLength, ByteOrder srcByteOrder)
    {
        Arguments.require.notNullArrayWithValidPosLength(src, srcPos, srcLength)
                .notNullArrayWithValidPosLength(dst, dstPos, dstLength).notNull(srcByteOrder).equals(dstLength * 8, srcLength);
        if(srcByteOrder == ByteOrder.BIG_ENDIAN)
        {
            int dstIndexEnd = dstPos + dstLength;
            int srcIndex = srcPos;

            for (int dstIndex = dstPos; dstIndex < dstIndexEnd; dstIndex++)
            {
                // Each byte is widened to long before its shift; an int shifted by 56 would only
                // move by 24, because int shift distances use the low five bits.
                long v7 = (long) (src[srcIndex++] & 0xff) << 56;
                long v6 = (long) (src[srcIndex++] & 0xff) << 48;
                long v5 = (long) (src[srcIndex++] & 0xff) << 40;
                long v4 = (long) (src[srcIndex++] & 0xff) << 32;
                long v3 = (long) (src[srcIndex++] & 0xff) << 24;
                long v2 = (long) (src[srcIndex++] & 0xff) << 16;
                long v1 = (long) (src[srcIndex++] & 0xff) << 8;
                // The last byte is a masked int term in 0..255 added to the long sum; bytes 3F F0
                // 00 00 00 00 00 00 decode to 1.0.
                dst[dstIndex] = Double.longBitsToDouble(v7 + v6 + v5 + v4 + v3 + v2 + v1 + (src[srcIndex++] & 0xff));
            }
        }
        else
        {
            int dstIndexEnd = dstPos + dstLength;
            int srcIndex = srcPos;

            for (int dstIndex = dstPos; dstIndex < dstIndexEnd; dstIndex++)
            {
                // Little-endian: v0 is the least significant byte, and every local is long so the
                // shifts below stay within 64 bits.
                long v0 = src[srcIndex++] & 0xff;
                long v1 = src[srcIndex++] & 0xff;
                long v2 = src[srcIndex++] & 0xff;
                long v3 = src[srcIndex++] & 0xff;
                long v4 = src[srcIndex++] & 0xff;
                long v5 = src[srcIndex++] & 0xff;
                long v6 = src[srcIndex++] & 0xff;
                // The last byte read supplies bits 56-63, including the sign bit of the double.
                long v7 = (long) (src[srcIndex++] & 0xff) << 56;
                dst[dstIndex] = Double.longBitsToDouble(v7 + (v6 << 48) + (v5 << 40) + (v4 << 32) + (v3 << 24) + (v2 << 16) + (v1 << 8) + v0);
            }
        }
    }

    /**
     * Decodes float or double source bytes into a float array. FLOAT is forwarded to the raw float
     * overload; DOUBLE is read eight bytes per value and narrowed; any other type is refused
     * before any argument check.
     */
    public static void copy(byte[] src, int srcPos, int srcLength, float[] dst, int dstPos, int dstLength, NumberType srcNumberType, ByteOrder srcByteOrder)
    {
        if(srcNumberType == NumberType.FLOAT)
        {
            copy(src, srcPos, srcLength, dst, dstPos, dstLength, srcByteOrder);
            return;
        }
        if(srcNumberType != NumberType.DOUBLE)
            throw new IllegalArgumentException("srcNumberType != NumberType.FLOAT && srcNumberType != NumberType.DOUBLE");

        // For DOUBLE input eight bytes feed each float, so srcLength must be 8 * dstLength.
        Arguments.require.notNullArrayWithValidPosLength(src, srcPos, srcLength)
                .notNullArrayWithValidPosLength(dst, dstPos, dstLength).notNull(srcByteOrder).equals(dstLength * 8, srcLength);
        if(srcByteOrder == ByteOrder.BIG_ENDIAN)
        {
            int dstIndexEnd = dstPos + dstLength;
            int srcIndex = srcPos;

            for (int dstIndex = dstPos; dstIndex < dstIndexEnd; dstIndex++)
            {
                long v7 = (long) (src[srcIndex++] & 0xff) << 56;
                long v6 = (long) (src[srcIndex++] & 0xff) << 48;
                long v5 = (long) (src[srcIndex++] & 0xff) << 40;
                long v4 = (long) (src[srcIndex++] & 0xff) << 32;
                long v3 = (long) (src[srcIndex++] & 0xff) << 24;
                long v2 = (long) (src[srcIndex++] & 0xff) << 16;
                long v1 = (long) (src[srcIndex++] & 0xff) << 8;
                // The (float) cast narrows with round-to-nearest: precision beyond 24 significant
                // bits is lost, magnitudes above Float.MAX_VALUE become infinity and very small
                // ones become zero.
                dst[dstIndex] = (float)Double.longBitsToDouble(v7 + v6 + v5 + v4 + v3 + v2 + v1 + (src[srcIndex++] & 0xff));
            }
        }
        else
        {
            int dstIndexEnd = dstPos + dstLength;
            int srcIndex = srcPos;

            for (int dstIndex = dstPos; dstIndex < dstIndexEnd; dstIndex++)
            {
                long v0 = src[srcIndex++] & 0xff;
                long v1 = src[srcIndex++] & 0xff;
                long v2 = src[srcIndex++] & 0xff;
                long v3 = src[srcIndex++] & 0xff;
                long v4 = src[srcIndex++] & 0xff;
                long v5 = src[srcIndex++] & 0xff;
                long v6 = src[srcIndex++] & 0xff;
                long v7 = (long) (src[srcIndex++] & 0xff) << 56;
                dst[dstIndex] = (float)Double.longBitsToDouble(v7 + (v6 << 48) + (v5 << 40) + (v4 << 32) + (v3 << 24) + (v2 << 16) + (v1 << 8) + v0);
            }
        }
    }

    /**
     * Encodes each float as the four bytes of Float.floatToIntBits, writing 4 * srcLength bytes
     * from dstPos in dstByteOrder. Float.floatToIntBits gives every NaN the same canonical bit
     * pattern, so NaN payloads are not kept.
     */
    public static void copy(float[] src, int srcPos, int srcLength, byte[] dst, int dstPos, int dstLength, ByteOrder dstByteOrder)
    {
        // Unlike the other encoders, dstByteOrder is not passed to notNull; any value other than
        // BIG_ENDIAN, null included, produces little-endian output.
        Arguments.require.notNullArrayWithValidPosLength(src, srcPos, srcLength)
                .notNullArrayWithValidPosLength(dst, dstPos, dstLength).equals(srcLength * 4, dstLength);

        if(dstByteOrder == ByteOrder.BIG_ENDIAN)
        {
            int dstIndex = dstPos;
            int srcIndexEnd = srcPos + srcLength;

            for (int srcIndex = srcPos; srcIndex < srcIndexEnd; srcIndex++)
            {
                int value = Float.floatToIntBits(src[srcIndex]);
                // >>> shifts in zeros and each (byte) cast keeps the low eight bits, so 1.0f
                // (0x3F800000) is written as 3F 80 00 00.
                dst[dstIndex++] = (byte)(value >>> 24);
                dst[dstIndex++] = (byte)(value >>> 16);
                dst[dstIndex++] = (byte)(value >>> 8);
                dst[dstIndex++] = (byte)value;
            }
        }
        else
        {
            int dstIndex = dstPos;
            int srcIndexEnd = srcPos + srcLength;

            for (int srcIndex = srcPos; srcIndex < srcIndexEnd; srcIndex++)
            {
                int value = Float.floatToIntBits(src[srcIndex]);
                // Low byte first: 1.0f is written as 00 00 80 3F.
                dst[dstIndex++] = (byte)value;
                dst[dstIndex++] = (byte)(value >>> 8);
                dst[dstIndex++] = (byte)(value >>> 16);
                dst[dstIndex++] = (byte)(value >>> 24);
            }
        }
    }

    /**
     * Encodes each int as four bytes in dstByteOrder; srcLength ints fill exactly 4 * srcLength
     * bytes from dstPos.
     */
    public static void copy(int[] src, int srcPos, int srcLength, byte[] dst, int dstPos, int dstLength, ByteOrder dstByteOrder)
    {
        Arguments.require.notNullArrayWithValidPosLength(src, srcPos, srcLength)
                .notNullArrayWithValidPosLength(dst, dstPos, dstLength).notNull(dstByteOrder).equals(srcLength * 4, dstLength);
        if(dstByteOrder == ByteOrder.BIG_ENDIAN)
        {
            int dstIndex = dstPos;
            int srcIndexEnd = srcPos + srcLength;

            for (int srcIndex = srcPos; srcIndex < srcIndexEnd; srcIndex++)
            {
                int value = src[srcIndex];
                // Unsigned shifts make the bytes independent of sign: -2 (0xFFFFFFFE) is written
                // as FF FF FF FE.
                dst[dstIndex++] = (byte)(value >>> 24);
                dst[dstIndex++] = (byte)(value >>> 16);
                dst[dstIndex++] = (byte)(value >>> 8);
                dst[dstIndex++] = (byte)value;
            }
        }
        else
        {
            int dstIndex = dstPos;
            int srcIndexEnd = srcPos + srcLength;

            for (int srcIndex = srcPos; srcIndex < srcIndexEnd; srcIndex++)
            {
                int value = src[srcIndex];
                // Low byte first, so 0x01020304 becomes 04 03 02 01.
                dst[dstIndex++] = (byte)value;
                dst[dstIndex++] = (byte)(value >>> 8);
                dst[dstIndex++] = (byte)(value >>> 16);
                dst[dstIndex++] = (byte)(value >>> 24);
            }
        }
    }

    /**
     * Encodes each long as eight bytes in dstByteOrder; dstLength must be exactly 8 * srcLength.
     */
    public static void copy(long[] src, int srcPos, int srcLength, byte[] dst, int dstPos, int dstLength, ByteOrder dstByteOrder)
    {
        Arguments.require.notNullArrayWithValidPosLength(src, srcPos, srcLength)
                .notNullArrayWithValidPosLength(dst, dstPos, dstLength).notNull(dstByteOrder).equals(srcLength * 8, dstLength);
        if(dstByteOrder == ByteOrder.BIG_ENDIAN)
        {
            int dstIndex = dstPos;
            int srcIndexEnd = srcPos + srcLength;

            for (int srcIndex = srcPos; srcIndex < srcIndexEnd; srcIndex++)
            {
                long value = src[srcIndex];
                // Most significant byte first: 1L is written as 00 00 00 00 00 00 00 01.
                dst[dstIndex++] = (byte)(value >>> 56);
                dst[dstIndex++] = (byte)(value >>> 48);
                dst[dstIndex++] = (byte)(value >>> 40);
                dst[dstIndex++] = (byte)(value >>> 32);
                dst[dstIndex++] = (byte)(value >>> 24);
                dst[dstIndex++] = (byte)(value >>> 16);
                dst[dstIndex++] = (byte)(value >>> 8);
                dst[dstIndex++] = (byte)value;
            }
        }
        else
        {
            int dstIndex = dstPos;
            int srcIndexEnd = srcPos + srcLength;

            for (int srcIndex = srcPos; srcIndex < srcIndexEnd; srcIndex++)
            {
                long value = src[srcIndex];
                // Least significant byte first, mirroring the big-endian loop.
                dst[dstIndex++] = (byte)value;
                dst[dstIndex++] = (byte)(value >>> 8);
                dst[dstIndex++] = (byte)(value >>> 16);
                dst[dstIndex++] = (byte)(value >>> 24);
                dst[dstIndex++] = (byte)(value >>> 32);
                dst[dstIndex++] = (byte)(value >>> 40);
                dst[dstIndex++] = (byte)(value >>> 48);
                dst[dstIndex++] = (byte)(value >>> 56);
            }
        }
    }

    /**
     * Encodes each double as the eight bytes of Double.doubleToLongBits, which gives every NaN the
     * same canonical pattern; dstLength must be 8 * srcLength.
     */
    public static void copy(double[] src, int srcPos, int srcLength, byte[] dst, int dstPos, int dstLength, ByteOrder dstByteOrder)
    {
        Arguments.require.notNullArrayWithValidPosLength(src, srcPos, srcLength)
                .notNullArrayWithValidPosLength(dst, dstPos, dstLength).notNull(dstByteOrder).equals(srcLength * 8, dstLength);
        if(dstByteOrder == ByteOrder.BIG_ENDIAN)
        {
            int dstIndex = dstPos;
            int srcIndexEnd = srcPos + srcLength;

            for (int srcIndex = srcPos; srcIndex < srcIndexEnd; srcIndex++)
            {
                // 1.0 has the bits 0x3FF0000000000000 and is written as 3F F0 00 00 00 00 00 00.
                long value = Double.doubleToLongBits(src[srcIndex]);
                dst[dstIndex++] = (byte)(value >>> 56);
                dst[dstIndex++] = (byte)(value >>> 48);
                dst[dstIndex++] = (byte)(value >>> 40);
                dst[dstIndex++] = (byte)(value >>> 32);
                dst[dstIndex++] = (byte)(value >>> 24);
                dst[dstIndex++] = (byte)(value >>> 16);
                dst[dstIndex++] = (byte)(value >>> 8);
                dst[dstIndex++] = (byte)value;
            }
        }
        else
        {
            int dstIndex = dstPos;
            int srcIndexEnd = srcPos + srcLength;

            for (int srcIndex = srcPos; srcIndex < srcIndexEnd; srcIndex++)
            {
                // Same bits as the big-endian loop, written low byte first: 1.0 becomes 00 00 00
                // 00 00 00 F0 3F.
                long value = Double.doubleToLongBits(src[srcIndex]);
                dst[dstIndex++] = (byte)value;
                dst[dstIndex++] = (byte)(value >>> 8);
                dst[dstIndex++] = (byte)(value >>> 16);
                dst[dstIndex++] = (byte)(value >>> 24);
                dst[dstIndex++] = (byte)(value >>> 32);
                dst[dstIndex++] = (byte)(value >>> 40);
                dst[dstIndex++] = (byte)(value >>> 48);
                dst[dstIndex++] = (byte)(value >>> 56);
            }
        }
    }

    /**
     * Packs floats into integer codes of dstNumberType: srcOffset is subtracted, the difference is
     * multiplied by the factor MathUtils.getReciprocalResolution returns for srcResolution, passed
     * through MathUtils.round and written in byteOrder, while NaN writes dstMissingValue. A FLOAT
     * target copies the raw float bits instead, and a DOUBLE target throws
     * UnsupportedOperationException.
     */
    public static void copy(float[] src, int srcPos, int srcLength, byte[] dst, int dstPos, int dstLength, NumberType dstNumberType,
                            float srcOffset, float srcResolution, int dstMissingValue, ByteOrder byteOrder)
    {
        // Each float takes dstNumberType.getSize() bytes, so dstLength must equal srcLength times
        // that size; dstNumberType is used here before the dispatch below.
        Arguments.require.notNullArrayWithValidPosLength(src, srcPos, srcLength)
                .notNullArrayWithValidPosLength(dst, dstPos, dstLength).equals(srcLength * dstNumberType.getSize(), dstLength);
        if(dstNumberType == NumberType.FLOAT)
        {
            // For a FLOAT target srcOffset, srcResolution and dstMissingValue play no part; the
            // raw float encoder also does the length check again.
            copy(src, srcPos, srcLength, dst, dstPos, dstLength, byteOrder);
        }
        else if(dstNumberType == NumberType.DOUBLE)
            throw new UnsupportedOperationException("destNumberType == NumberType.DOUBLE");
        else
        {
            // Computed once outside the loops; every element is multiplied by this factor.
            float reciprocalSrcResolution = MathUtils.getReciprocalResolution(srcResolution);
            int srcIndexEnd = srcPos + srcLength;
            int dstIndex = dstPos;

            // Single-byte targets have no byte order, so INT8 and UINT8 share one loop whatever
            // byteOrder is.
            if(dstNumberType == NumberType.INT8 || dstNumberType == NumberType.UINT8)
            {
                // The missing value is narrowed once, so a NaN writes its low eight bits: 255 and
                // -1 both store byte FF.
                byte byteDstMissingValue = (byte)dstMissingValue;
                for (int srcIndex = srcPos; srcIndex < srcIndexEnd; srcIndex++)
                {
                    float value = src[srcIndex];
                    // The (byte) cast keeps only the low eight bits of the rounded int: a scaled
                    // value of exactly 300.0 rounds to 300 and is stored as 44.
                    dst[dstIndex++] = Float.isNaN(value) ? byteDstMissingValue : (byte)MathUtils.round((value - srcOffset) * reciprocalSrcResolution);
                }
            }
            else if(byteOrder == ByteOrder.BIG_ENDIAN)
            {
                if(dstNumberType == NumberType.INT16 || dstNumberType == NumberType.UINT16)
                {
                    // INT16 and UINT16 share one loop: the short cast keeps the low 16 bits, so
                    // signed and unsigned codes with the same bit pattern produce the same two
                    // bytes.
                    short shortDstMissingValue = (short)dstMissingValue;
                    for (int srcIndex = srcPos; srcIndex < srcIndexEnd; srcIndex++)
                    {
                        float value = src[srcIndex];
                        // With srcOffset 0.5 and a factor of 10, a value of 2.5 scales to exactly
                        // 20.0 and is written as 00 14.
                        short shortVal = Float.isNaN(value) ? shortDstMissingValue : (short)MathUtils.round((value - srcOffset) * reciprocalSrcResolution);
                        dst[dstIndex++] = (byte)(shortVal >>> 8);
                        dst[dstIndex++] = (byte)shortVal;
                    }
                }
                else if(dstNumberType == NumberType.INT24)
                    for (int srcIndex = srcPos; srcIndex < srcIndexEnd; srcIndex++)
                    {
                        float value = src[srcIndex];
                        // NaN is tested before scaling, so a NaN never reaches MathUtils.round.
                        int intVal = Float.isNaN(value) ? dstMissingValue : MathUtils.round((value - srcOffset) * reciprocalSrcResolution);
                        // Negative codes are moved into 24-bit two's complement by adding 2^24: -2
                        // becomes 16777214 and is written FF FF FE.
                        if(intVal < 0)
                            intVal += 1 << 24;
                        // Checks, only when assertions are enabled, that the code fits in 24 bits;
                        // without assertions the three bytes written are the low 24 bits of
                        // intVal.
                        assert intVal >>> 24 == 0;
                        dst[dstIndex++] = (byte)(intVal >>> 16);
                        dst[dstIndex++] = (byte)(intVal >>> 8);
                        dst[dstIndex++] = (byte)intVal;
                    }
                else if(dstNumberType == NumberType.UINT24)
                    for (int srcIndex = srcPos; srcIndex < srcIndexEnd; srcIndex++)
                    {
                        float value = src[srcIndex];
                        int intVal = Float.isNaN(value) ? dstMissingValue : MathUtils.round((value - srcOffset) * reciprocalSrcResolution);
                        // UINT24 has no sign step, so only codes in 0..16777215 pass this check
                        // when assertions run.
                        assert intVal >>> 24 == 0;
                        dst[dstIndex++] = (byte)(intVal >>> 16);
                        dst[dstIndex++] = (byte)(intVal >>> 8);
                        dst[dstIndex++] = (byte)intVal;
                    }
                else if(dstNumberType == NumberType.INT32)
                    for (int srcIndex = srcPos; srcIndex < srcIndexEnd; srcIndex++)
                    {
                        float value = src[srcIndex];
                        int intVal = Float.isNaN(value) ? dstMissingValue : MathUtils.round((value - srcOffset) * reciprocalSrcResolution);
                        // INT32 writes all four bytes of the rounded int, most significant first.
                        dst[dstIndex++] = (byte)(intVal >>> 24);
                        dst[dstIndex++] = (byte)(intVal >>> 16);
                        dst[dstIndex++] = (byte)(intVal >>> 8);
                        dst[dstIndex++] = (byte)intVal;
                    }
                else if(dstNumberType == NumberType.UINT32)
                    for (int srcIndex = srcPos; srcIndex < srcIndexEnd; srcIndex++)
                    {
                        float value = src[srcIndex];
                        // UINT32 rounds to long and keeps the low 32 bits, so codes above
                        // Integer.MAX_VALUE survive: a scaled value of 3.0E9 gives the long
                        // 3000000000, the int -1294967296 and the bytes B2 D0 5E 00.
                        int intVal = Float.isNaN(value) ? dstMissingValue : (int)MathUtils.roundToLong((value - srcOffset) * reciprocalSrcResolution);
                        dst[dstIndex++] = (byte)(intVal >>> 24);
                        dst[dstIndex++] = (byte)(intVal >>> 16);
                        dst[dstIndex++] = (byte)(intVal >>> 8);
                        dst[dstIndex++] = (byte)intVal;
                    }
                else
                    throw new IllegalArgumentException("unsupported number type " + dstNumberType);
            }
            else
            {
                // Little-endian variant of the loops above: the same scaling and missing-value
                // rules, low byte written first.
                if(dstNumberType == NumberType.INT16 || dstNumberType == NumberType.UINT16)
                {
                    short shortDstMissingValue = (short)dstMissingValue;
                    for (int srcIndex = srcPos; srcIndex < srcIndexEnd; srcIndex++)
                    {
                        float value = src[srcIndex];
                        short shortVal = Float.isNaN(value) ? shortDstMissingValue : (short)MathUtils.round((value - srcOffset) * reciprocalSrcResolution);
                        // Low byte first, so the code 20 becomes 14 00.
                        dst[dstIndex++] = (byte)shortVal;
                        dst[dstIndex++] = (byte)(shortVal >>> 8);
                    }
                }
                else if(dstNumberType == NumberType.INT24)
                    for (int srcIndex = srcPos; srcIndex < srcIndexEnd; srcIndex++)
                    {
                        float value = src[srcIndex];
                        int intVal = Float.isNaN(value) ? dstMissingValue : MathUtils.round((value - srcOffset) * reciprocalSrcResolution);
                        // Same 24-bit two's complement step as the big-endian branch: -1 becomes
                        // 16777215 and is written FF FF FF.
                        if(intVal < 0)
                            intVal += 1 << 24;
                        dst[dstIndex++] = (byte)intVal;
                        dst[dstIndex++] = (byte)(intVal >>> 8);
                        dst[dstIndex++] = (byte)(intVal >>> 16);
                        // Here the assertion runs after the three writes, so when it fails those
                        // bytes are already in dst.
                        assert intVal >>> 24 == 0;
                    }
                else if(dstNumberType == NumberType.UINT24)
                    for (int srcIndex = srcPos; srcIndex < srcIndexEnd; srcIndex++)
                    {
                        float value = src[srcIndex];
                        int intVal = Float.isNaN(value) ? dstMissingValue : MathUtils.round((value - srcOffset) * reciprocalSrcResolution);
                        dst[dstIndex++] = (byte)intVal;
                        dst[dstIndex++] = (byte)(intVal >>> 8);
                        dst[dstIndex++] = (byte)(intVal >>> 16);
                        assert intVal >>> 24 == 0;
                    }
                else if(dstNumberType == NumberType.INT32)
                    for (int srcIndex = srcPos; srcIndex < srcIndexEnd; srcIndex++)
                    {
                        float value = src[srcIndex];
                        int intVal = Float.isNaN(value) ? dstMissingValue : MathUtils.round((value - srcOffset) * reciprocalSrcResolution);
                        dst[dstIndex++] = (byte)intVal;
                        dst[dstIndex++] = (byte)(intVal >>> 8);
                        dst[dstIndex++] = (byte)(intVal >>> 16);
                        dst[dstIndex++] = (byte)(intVal >>> 24);
                    }
                else if(dstNumberType == NumberType.UINT32)
                    for (int srcIndex = srcPos; srcIndex < srcIndexEnd; srcIndex++)
                    {
                        float value = src[srcIndex];
                        // UINT32 again rounds through roundToLong so codes from 2^31 to 2^32 - 1
                        // keep their 32-bit pattern in the int.
                        int intVal = Float.isNaN(value) ? dstMissingValue : (int)MathUtils.roundToLong((value - srcOffset) * reciprocalSrcResolution);
                        dst[dstIndex++] = (byte)intVal;
                        dst[dstIndex++] = (byte)(intVal >>> 8);
                        dst[dstIndex++] = (byte)(intVal >>> 16);
                        dst[dstIndex++] = (byte)(intVal >>> 24);
                    }
                else
                    throw new IllegalArgumentException("unsupported number type " + dstNumberType);
            }
        }
    }

    /**
     * Writes each int minus srcOffset as a packed integer of dstNumberType, always big-endian.
     * There is no rounding or missing-value mapping; the subtraction is plain int arithmetic and
     * wraps on overflow.
     */
    public static void copy(int[] src, int srcPos, int srcLength, byte[] dst, int dstPos, int dstLength, NumberType dstNumberType, int srcOffset)
    {
        // Besides the array checks, dstLength must equal srcLength times the target size and
        // dstNumberType must not be a real type.
        Arguments.require.notNullArrayWithValidPosLength(src, srcPos, srcLength).notNullArrayWithValidPosLength(dst, dstPos, dstLength)
                .equals(srcLength * dstNumberType.getSize(), dstLength).not(dstNumberType.isReal());
        int dstIndex = dstPos;
        int srcIndexEnd = srcPos + srcLength;

        if(dstNumberType == NumberType.INT8 || dstNumberType == NumberType.UINT8)
        {
            // The (byte) cast keeps the low eight bits: 1000 with offset 0 is written as E8, that
            // is 232.
            for (int srcIndex = srcPos; srcIndex < srcIndexEnd; srcIndex++)
                dst[dstIndex++] = (byte)(src[srcIndex] - srcOffset);
        }
        else if(dstNumberType == NumberType.INT16 || dstNumberType == NumberType.UINT16)
        {
            for (int srcIndex = srcPos; srcIndex < srcIndexEnd; srcIndex++)
            {
                // Both 16-bit types write the low 16 bits of the shifted value: 1300 with offset
                // 100 gives 1200, written 04 B0.
                int value = src[srcIndex] - srcOffset;
                dst[dstIndex++] = (byte) (value >>> 8);
                dst[dstIndex++] = (byte) value;
            }
        }
        else if(dstNumberType == NumberType.INT24)
            for (int srcIndex = srcPos; srcIndex < srcIndexEnd; srcIndex++)
            {
                int v = src[srcIndex] - srcOffset;
                // Negative values take 24-bit two's complement: -1 becomes 16777215 and is written
                // FF FF FF.
                if(v < 0)
                    v += 1 << 24;
                assert v >>> 24 == 0;
                dst[dstIndex++] = (byte)(v >>> 16);
                dst[dstIndex++] = (byte)(v >>> 8);
                dst[dstIndex++] = (byte)v;
            }
        else if(dstNumberType == NumberType.UINT24)
            for (int srcIndex = srcPos; srcIndex < srcIndexEnd; srcIndex++)
            {
                int v = src[srcIndex] - srcOffset;
                // For UINT24 the shifted value must already lie in 0..16777215; only the assertion
                // checks it.
                assert v >>> 24 == 0;
                dst[dstIndex++] = (byte)(v >>> 16);
                dst[dstIndex++] = (byte)(v >>> 8);
                dst[dstIndex++] = (byte)v;
            }
        else if(dstNumberType == NumberType.INT32 || dstNumberType == NumberType.UINT32)
            for (int srcIndex = srcPos; srcIndex < srcIndexEnd; srcIndex++)
            {
                int v = src[srcIndex] - srcOffset;
                // INT32 and UINT32 have the same 32-bit pattern, so one loop serves both.
                dst[dstIndex++] = (byte)(v >>> 24);
                dst[dstIndex++] = (byte)(v >>> 16);
                dst[dstIndex++] = (byte)(v >>> 8);
                dst[dstIndex++] = (byte)v;
            }
        else
            throw new IllegalArgumentException("unsupported number type " + dstNumberType);
    }

    /**
     * Packs doubles into integer codes of dstNumberType, always big-endian: NaN writes
     * dstMissingValue and any other value becomes MathUtils.round((value - srcOffset) /
     * srcResolution). A DOUBLE target copies raw double bits instead; FLOAT has no branch and ends
     * in IllegalArgumentException.
     */
    public static void copy(double[] src, int srcPos, int srcLength, byte[] dst, int dstPos, int dstLength, NumberType dstNumberType,
                            double srcOffset, double srcResolution, int dstMissingValue)
    {
        // dstLength must equal srcLength times dstNumberType.getSize(), e.g. four values as INT24
        // need 12 bytes.
        Arguments.require.notNullArrayWithValidPosLength(src, srcPos, srcLength).notNullArrayWithValidPosLength(dst, dstPos, dstLength)
                .equals(srcLength * dstNumberType.getSize(), dstLength);
        if(dstNumberType == NumberType.DOUBLE)
        {
            // Raw big-endian copy for DOUBLE; offset, resolution and missing value are not used.
            copy(src, srcPos, srcLength, dst, dstPos, dstLength, ByteOrder.BIG_ENDIAN);
        }
        else
        {
            int srcIndexEnd = srcPos + srcLength;
            int dstIndex = dstPos;

            if(dstNumberType == NumberType.INT8 || dstNumberType == NumberType.UINT8)
            {
                byte byteDstMissingValue = (byte)dstMissingValue;
                for (int srcIndex = srcPos; srcIndex < srcIndexEnd; srcIndex++)
                {
                    double value = src[srcIndex];
                    // Divides by srcResolution directly: value 12.5, offset 10 and resolution 0.5
                    // give exactly 5.0, stored as byte 05.
                    dst[dstIndex++] = Double.isNaN(value) ? byteDstMissingValue : (byte)MathUtils.round((value - srcOffset) / srcResolution);
                }
            }
            else if(dstNumberType == NumberType.INT16 || dstNumberType == NumberType.UINT16)
            {
                short shortDstMissingValue = (short)dstMissingValue;
                for (int srcIndex = srcPos; srcIndex < srcIndexEnd; srcIndex++)
                {
                    double value = src[srcIndex];
                    // The short cast keeps the low 16 bits, so a rounded 40000 is written as 9C 40
                    // whether the type is INT16 or UINT16.
                    short shortVal = Double.isNaN(value) ? shortDstMissingValue : (short)MathUtils.round((value - srcOffset) / srcResolution);
                    dst[dstIndex++] = (byte)(shortVal >>> 8);
                    dst[dstIndex++] = (byte)shortVal;
                }
            }
            else if(dstNumberType == NumberType.INT24)
                for (int srcIndex = srcPos; srcIndex < srcIndexEnd; srcIndex++)
                {
                    double value = src[srcIndex];
                    int intVal = Double.isNaN(value) ? dstMissingValue : MathUtils.round((value - srcOffset) / srcResolution);
                    // -2 becomes 16777214 and is written FF FF FE.
                    if(intVal < 0)
                        intVal += 1 << 24;
                    assert intVal >>> 24 == 0;
                    dst[dstIndex++] = (byte)(intVal >>> 16);
                    dst[dstIndex++] = (byte)(intVal >>> 8);
                    dst[dstIndex++] = (byte)intVal;
                }
            else if(dstNumberType == NumberType.UINT24)
                for (int srcIndex = srcPos; srcIndex < srcIndexEnd; srcIndex++)
                {
                    double value = src[srcIndex];
                    int intVal = Double.isNaN(value) ? dstMissingValue : MathUtils.round((value - srcOffset) / srcResolution);
                    // UINT24 expects the rounded code in 0..16777215; only the assertion checks
                    // it.
                    assert intVal >>> 24 == 0;
                    dst[dstIndex++] = (byte)(intVal >>> 16);
                    dst[dstIndex++] = (byte)(intVal >>> 8);
                    dst[dstIndex++] = (byte)intVal;
                }
            else if(dstNumberType == NumberType.INT32 || dstNumberType == NumberType.UINT32)
                for (int srcIndex = srcPos; srcIndex < srcIndexEnd; srcIndex++)
                {
                    double value = src[srcIndex];
                    // INT32 and UINT32 share this loop, which rounds to int through
                    // MathUtils.round before writing four bytes.
                    int intVal = Double.isNaN(value) ? dstMissingValue : MathUtils.round((value - srcOffset) / srcResolution);
                    dst[dstIndex++] = (byte)(intVal >>> 24);
                    dst[dstIndex++] = (byte)(intVal >>> 16);
                    dst[dstIndex++] = (byte)(intVal >>> 8);
                    dst[dstIndex++] = (byte)intVal;
                }
            else
                throw new IllegalArgumentException("unsupported number type " + dstNumberType);
        }
    }

    /**
     * Unpacks integer codes of srcNumberType into floats as dstOffset + code / factor, where
     * factor is MathUtils.getReciprocalResolution(dstResolution), and maps codes equal to
     * srcMissingValue to NaN. FLOAT and DOUBLE sources are forwarded to the raw decoder and ignore
     * offset, resolution and missing value. Integer sources go to one of three private loops
     * chosen by how the offset can be applied.
     */
    public static void copy(byte[] src, int srcPos, int srcLength, float[] dst, int dstPos, int dstLength, NumberType srcNumberType,
                            float dstOffset, float dstResolution, int srcMissingValue, ByteOrder srcByteOrder)
    {
        // Forwarding passes srcByteOrder on, so raw float and double input keeps the caller's byte
        // order.
        if(srcNumberType == NumberType.FLOAT || srcNumberType == NumberType.DOUBLE)
            copy(src, srcPos, srcLength, dst, dstPos, dstLength, srcNumberType, srcByteOrder);
        else
        {
            // The argument checks run only on the integer path; the forwarding branch relies on
            // the checks of the overload it calls.
            Arguments.require.notNullArrayWithValidPosLength(src, srcPos, srcLength)
                    .notNullArrayWithValidPosLength(dst, dstPos, dstLength).equals(dstLength * srcNumberType.getSize(), srcLength);

            // Computed once; the private loops divide each code by this factor.
            float reciprocalResolution = MathUtils.getReciprocalResolution(dstResolution);
            // The offset in code units: with factor 10 and dstOffset 2.5 it is 25.0, the integer
            // loop adds round(25.0) = 25 to each code, and a raw code 7 becomes (25 + 7) / 10 =
            // 3.2, the same as 2.5 + 7 / 10 in the float-offset loop. A zero offset takes the loop
            // with no addition at all, and an offset whose sums leave int range takes the
            // float-offset loop.
            float dstOffsetTimes = reciprocalResolution * dstOffset;
            // the scaled offset can be added as an integer when the sums stay within int range
            if(dstOffset == 0)
                copy(src, srcPos, dst, dstPos, dstLength, srcNumberType, srcMissingValue, reciprocalResolution, srcByteOrder);
            else if(-(1L << 31) < dstOffsetTimes - srcNumberType.getMinAllowedValue() && dstOffsetTimes + srcNumberType.getMaxAllowedValue() < (1L << 31))
                copy(src, srcPos, dst, dstPos, dstLength, srcNumberType, srcMissingValue, reciprocalResolution, MathUtils.round(dstOffsetTimes), srcByteOrder);
            else
                copy(src, srcPos, dst, dstPos, dstLength, srcNumberType, dstOffset, srcMissingValue, reciprocalResolution, srcByteOrder);
        }
    }

    /**
     * Loop for a zero offset: each code c becomes c / srcScale, and a code equal to
     * srcMissingValue becomes NaN. Single-byte types are read without regard to byte order; wider
     * types pick a nested switch by srcByteOrder.
     */
    private static void copy(byte[] src, int srcPos, float[] dst, int dstPos, int dstLength, NumberType srcNumberType,
                             int srcMissingValue, float srcScale, ByteOrder srcByteOrder)
    {
        int dstIndex = dstPos;
        int dstIndexEnd = dstPos + dstLength;
        int srcIndex = srcPos;

        // The switch handles INT8 and UINT8 directly and sends every other type to the default,
        // where only the six wider integer types have cases and the rest throw.
        switch (srcNumberType)
        {
            case INT8:
                {
                    // The missing value is narrowed to byte so the comparison is made on the
                    // signed byte: srcMissingValue 255 and -1 both match raw byte FF.
                    byte srcMissingByteValue = (byte) srcMissingValue;
                    while(dstIndex < dstIndexEnd)
                    {
                        byte value = src[srcIndex++];
                        dst[dstIndex++] = value == srcMissingByteValue ? Float.NaN : value / srcScale;
                    }
                }
                break;
            case UINT8:
                while(dstIndex < dstIndexEnd)
                {
                    // UINT8 compares the unsigned code in 0..255 with srcMissingValue unchanged,
                    // so 255 matches byte FF while -1 matches nothing.
                    int value = src[srcIndex++] & 0xff;
                    dst[dstIndex++] = value == srcMissingValue ? Float.NaN : value / srcScale;
                }
                break;
            default:

                // Any order other than BIG_ENDIAN uses the little-endian switch.
                if(srcByteOrder == ByteOrder.BIG_ENDIAN)
                    switch (srcNumberType)
                    {
                        case INT16:
                            {
                                // As for INT8, the missing value is narrowed to short, so 65535
                                // and -1 both match bytes FF FF.
                                short srcMissingShortValue = (short) srcMissingValue;
                                while(dstIndex < dstIndexEnd)
                                {
                                    short value = (short)(((src[srcIndex++] & 0xff) << 8) + (src[srcIndex++] & 0xff));
                                    dst[dstIndex++] = value == srcMissingShortValue ? Float.NaN : value / srcScale;
                                }
                            }
                            break;
                        case UINT16:
                            while(dstIndex < dstIndexEnd)
                            {
                                int value = ((src[srcIndex++] & 0xff) << 8) + (src[srcIndex++] & 0xff);
                                // The unsigned code in 0..65535 is compared with srcMissingValue
                                // as given.
                                dst[dstIndex++] = value == srcMissingValue ? Float.NaN : value / srcScale;
                            }
                            break;
                        case INT24:
                            while(dstIndex < dstIndexEnd)
                            {
                                int value = ((src[srcIndex++] & 0xff) << 16) + ((src[srcIndex++] & 0xff) << 8) + (src[srcIndex++] & 0xff);
                                // Sign step for 24 bits: FF FF FF becomes -1 before the missing
                                // test.
                                if(value >= 1 << 23)
                                    value -= 1 << 24;
                                // The test uses the sign-corrected value, so missing bytes FF FF
                                // FF match srcMissingValue -1, not 16777215.
                                dst[dstIndex++] = value == srcMissingValue ? Float.NaN : value / srcScale;
                            }
                            break;
                        case UINT24:
                            while(dstIndex < dstIndexEnd)
                            {
                                int value = ((src[srcIndex++] & 0xff) << 16) + ((src[srcIndex++] & 0xff) << 8) + (src[srcIndex++] & 0xff);
                                dst[dstIndex++] = value == srcMissingValue ? Float.NaN : value / srcScale;
                            }
                            break;
                        case INT32:
                            while(dstIndex < dstIndexEnd)
                            {
                                // Dividing the int by the float srcScale converts it to float
                                // first, which keeps 24 significant bits: 16777217 becomes
                                // 16777216.0f before the division.
                                int value = ((src[srcIndex++] & 0xff) << 24) + ((src[srcIndex++] & 0xff) << 16) + ((src[srcIndex++] & 0xff) << 8) + (src[srcIndex++] & 0xff);
                                dst[dstIndex++] = value == srcMissingValue ? Float.NaN : value / srcScale;
                            }
                            break;
                        case UINT32:
                            while(dstIndex < dstIndexEnd)
                            {
                                int value = ((src[srcIndex++]&0xff) << 24) + ((src[srcIndex++] & 0xff) << 16) + ((src[srcIndex++] & 0xff) << 8) + (src[srcIndex++] & 0xff);
                                // UINT32 tests the missing value on the raw int pattern, then
                                // widens it to an unsigned long, so FF FF FF FF divide as
                                // 4294967295 rather than -1.
                                dst[dstIndex++] = value == srcMissingValue ? Float.NaN : (value & 0xffffffffL) / srcScale;
                            }
                            break;
                        default:
                            throw new IllegalArgumentException("unsupported number type " + srcNumberType);
                    }
                else
                    switch (srcNumberType)
                    {
                        case INT16:
                            {
                                short srcMissingShortValue = (short) srcMissingValue;
                                while(dstIndex < dstIndexEnd)
                                {
                                    // Little-endian: the first byte is the low one and is buffered
                                    // before the high byte is read.
                                    int v0 = src[srcIndex++] & 0xff;
                                    short value = (short)(((src[srcIndex++] & 0xff) << 8) + v0);
                                    dst[dstIndex++] = value == srcMissingShortValue ? Float.NaN : value / srcScale;
                                }
                            }
                            break;
                        case UINT16:
                            while(dstIndex < dstIndexEnd)
                            {
                                int v0 = src[srcIndex++] & 0xff;
                                int value = ((src[srcIndex++] & 0xff) << 8) + v0;
                                dst[dstIndex++] = value == srcMissingValue ? Float.NaN : value / srcScale;
                            }
                            break;
                        case INT24:
                            while(dstIndex < dstIndexEnd)
                            {
                                // v0 and v1 hold bits 0-7 and 8-15; the third byte supplies bits
                                // 16-23 before the same sign step as the big-endian case.
                                int v0 = src[srcIndex++] & 0xff;
                                int v1 = src[srcIndex++] & 0xff;
                                int value = ((src[srcIndex++] & 0xff) << 16) + (v1 << 8) + v0;
                                if(value >= 1 << 23)
                                    value -= 1 << 24;
                                dst[dstIndex++] = value == srcMissingValue ? Float.NaN : value / srcScale;
                            }
                            break;
                        case UINT24:
                            while(dstIndex < dstIndexEnd)
                            {
                                int v0 = src[srcIndex++] & 0xff;
                                int v1 = src[srcIndex++] & 0xff;
                                int value = ((src[srcIndex++] & 0xff) << 16) + (v1 << 8) + v0;
                                dst[dstIndex++] = value == srcMissingValue ? Float.NaN : value / srcScale;
                            }
                            break;
                        case INT32:
                            while(dstIndex < dstIndexEnd)
                            {
                                int v0 = src[srcIndex++] & 0xff;
                                int v1 = src[srcIndex++] & 0xff;
                                int v2 = src[srcIndex++] & 0xff;
                                // The fourth byte read supplies bits 24-31 and the sign of the
                                // int.
                                int value = ((src[srcIndex++] & 0xff) << 24) + (v2 << 16) + (v1 << 8) + v0;
                                dst[dstIndex++] = value == srcMissingValue ? Float.NaN : value / srcScale;
                            }
                            break;
                        case UINT32:
                            while(dstIndex < dstIndexEnd)
                            {
                                int v0 = src[srcIndex++] & 0xff;
                                int v1 = src[srcIndex++] & 0xff;
                                int v2 = src[srcIndex++] & 0xff;
                                int value = ((src[srcIndex++] & 0xff) << 24) + (v2 << 16) + (v1 << 8) + v0;
                                // As in the big-endian case, the int pattern is widened to
                                // unsigned only after the missing test.
                                dst[dstIndex++] = value == srcMissingValue ? Float.NaN : (value & 0xffffffffL) / srcScale;
                            }
                            break;
                        default:
                            throw new IllegalArgumentException("unsupported number type " + srcNumberType);
                    }
                break;
        }
    }

    /**
     * Loop for an offset that fits in code units as an int: each code c becomes (resultOffset + c)
     * / srcScale, with NaN for srcMissingValue. The missing test uses the raw code, before the
     * offset is added.
     */
    private static void copy(byte[] src, int srcPos, float[] dst, int dstPos, int dstLength, NumberType srcNumberType,
                             int srcMissingValue, float srcScale, int resultOffset, ByteOrder srcByteOrder)
    {
        int dstIndex = dstPos;
        int dstIndexEnd = dstPos + dstLength;
        int srcIndex = srcPos;

        switch (srcNumberType)
        {
            case INT8:
                {
                    byte srcMissingByteValue = (byte) srcMissingValue;
                    while(dstIndex < dstIndexEnd)
                    {
                        byte value = src[srcIndex++];
                        // resultOffset + value is int arithmetic; the caller sends only offsets
                        // whose sums with the type's minimum and maximum stay within int range
                        // here, so this sum does not wrap.
                        dst[dstIndex++] = value == srcMissingByteValue ? Float.NaN : (resultOffset + value) / srcScale;
                    }
                }
                break;
            case UINT8:
                while(dstIndex < dstIndexEnd)
                {
                    int value = src[srcIndex++] & 0xff;
                    // Unsigned byte code in 0..255 plus the offset, e.g. resultOffset 25, byte 07
                    // and factor 10 give 3.2.
                    dst[dstIndex++] = value == srcMissingValue ? Float.NaN : (resultOffset + value) / srcScale;
                }
                break;
            default:

                if(srcByteOrder == ByteOrder.BIG_ENDIAN)
                    switch (srcNumberType)
                    {
                        case INT16:
                            {
                                short srcMissingShortValue = (short) srcMissingValue;
                                while(dstIndex < dstIndexEnd)
                                {
                                    short value = (short)(((src[srcIndex++] & 0xff) << 8) + (src[srcIndex++] & 0xff));
                                    // The short code is sign-extended before the addition, so FF
                                    // FE with resultOffset 10 and factor 1 gives 8.
                                    dst[dstIndex++] = value == srcMissingShortValue ? Float.NaN : (resultOffset + value) / srcScale;
                                }
                            }
                            break;
                        case UINT16:
                            while(dstIndex < dstIndexEnd)
                            {
                                int value = ((src[srcIndex++] & 0xff) << 8) + (src[srcIndex++] & 0xff);
                                dst[dstIndex++] = value == srcMissingValue ? Float.NaN : (resultOffset + value) / srcScale;
                            }
                            break;
                        case INT24:
                            while(dstIndex < dstIndexEnd)
                            {
                                int value = ((src[srcIndex++] & 0xff) << 16) + ((src[srcIndex++] & 0xff) << 8) + (src[srcIndex++] & 0xff);
                                if(value >= 1 << 23)
                                    value -= 1 << 24;
                                dst[dstIndex++] = value == srcMissingValue ? Float.NaN : (resultOffset + value) / srcScale;
                            }
                            break;
                        case UINT24:
                            while(dstIndex < dstIndexEnd)
                            {
                                int value = ((src[srcIndex++] & 0xff) << 16) + ((src[srcIndex++] & 0xff) << 8) + (src[srcIndex++] & 0xff);
                                dst[dstIndex++] = value == srcMissingValue ? Float.NaN : (resultOffset + value) / srcScale;
                            }
                            break;
                        case INT32:
                            while(dstIndex < dstIndexEnd)
                            {
                                int value = ((src[srcIndex++] & 0xff) << 24) + ((src[srcIndex++] & 0xff) << 16) + ((src[srcIndex++] & 0xff) << 8) + (src[srcIndex++] & 0xff);
                                dst[dstIndex++] = value == srcMissingValue ? Float.NaN : (resultOffset + value) / srcScale;
                            }
                            break;
                        case UINT32:
                            while(dstIndex < dstIndexEnd)
                            {
                                int value = ((src[srcIndex++]&0xff) << 24) + ((src[srcIndex++] & 0xff) << 16) + ((src[srcIndex++] & 0xff) << 8) + (src[srcIndex++] & 0xff);
                                // UINT32 adds resultOffset to the unsigned long code, so this sum
                                // is formed in long arithmetic.
                                dst[dstIndex++] = value == srcMissingValue ? Float.NaN : (resultOffset + (value & 0xffffffffL)) / srcScale;
                            }
                            break;
                        default:
                            throw new IllegalArgumentException("unsupported number type " + srcNumberType);
                    }
                else
                    switch (srcNumberType)
                    {
                        case INT16:
                            {
                                short srcMissingShortValue = (short) srcMissingValue;
                                while(dstIndex < dstIndexEnd)
                                {
                                    int v0 = src[srcIndex++] & 0xff;
                                    short value = (short)(((src[srcIndex++] & 0xff) << 8) + v0);
                                    // Little-endian INT16 with the same narrowed missing test and
                                    // int offset addition as the big-endian case.
                                    dst[dstIndex++] = value == srcMissingShortValue ? Float.NaN : (resultOffset + value) / srcScale;
                                }
                            }
                            break;
                        case UINT16:
                            while(dstIndex < dstIndexEnd)
                            {
                                int v0 = src[srcIndex++] & 0xff;
                                int value = ((src[srcIndex++] & 0xff) << 8) + v0;
                                dst[dstIndex++] = value == srcMissingValue ? Float.NaN : (resultOffset + value) / srcScale;
                            }
                            break;
                        case INT24:
                            while(dstIndex < dstIndexEnd)
                            {
                                int v0 = src[srcIndex++] & 0xff;
                                int v1 = src[srcIndex++] & 0xff;
                                int value = ((src[srcIndex++] & 0xff) << 16) + (v1 << 8) + v0;
                                if(value >= 1 << 23)
                                    value -= 1 << 24;
                                // The 24-bit sign step comes before both the missing test and the
                                // offset.
                                dst[dstIndex++] = value == srcMissingValue ? Float.NaN : (resultOffset + value) / srcScale;
                            }
                            break;
                        case UINT24:
                            while(dstIndex < dstIndexEnd)
                            {
                                int v0 = src[srcIndex++] & 0xff;
                                int v1 = src[srcIndex++] & 0xff;
                                int value = ((src[srcIndex++] & 0xff) << 16) + (v1 << 8) + v0;
                                dst[dstIndex++] = value == srcMissingValue ? Float.NaN : (resultOffset + value) / srcScale;
                            }
                            break;
                        case INT32:
                            while(dstIndex < dstIndexEnd)
                            {
                                int v0 = src[srcIndex++] & 0xff;
                                int v1 = src[srcIndex++] & 0xff;
                                int v2 = src[srcIndex++] & 0xff;
                                int value = ((src[srcIndex++] & 0xff) << 24) + (v2 << 16) + (v1 << 8) + v0;
                                dst[dstIndex++] = value == srcMissingValue ? Float.NaN : (resultOffset + value) / srcScale;
                            }
                            break;
                        case UINT32:
                            while(dstIndex < dstIndexEnd)
                            {
                                int v0 = src[srcIndex++] & 0xff;
                                int v1 = src[srcIndex++] & 0xff;
                                int v2 = src[srcIndex++] & 0xff;
                                int value = ((src[srcIndex++] & 0xff) << 24) + (v2 << 16) + (v1 << 8) + v0;
                                // The unsigned long code keeps FF FF FF FF at 4294967295 before
                                // the offset is added.
                                dst[dstIndex++] = value == srcMissingValue ? Float.NaN : (resultOffset + (value & 0xffffffffL)) / srcScale;
                            }
                            break;
                        default:
                            throw new IllegalArgumentException("unsupported number type " + srcNumberType);
                    }
                break;
        }
    }

    /**
     * Loop for an offset that cannot be applied as an int in code units: each code c becomes
     * dstOffset + c / srcScale in float arithmetic, with NaN for srcMissingValue. The offset is
     * added after the division, so it is not rounded to a whole number of steps.
     */
    private static void copy(byte[] src, int srcPos, float[] dst, int dstPos, int dstLength, NumberType srcNumberType,
                             float dstOffset, int srcMissingValue, float srcScale, ByteOrder srcByteOrder)
    {
        int dstIndex = dstPos;
        int dstIndexEnd = dstPos + dstLength;
        int srcIndex = srcPos;

        switch (srcNumberType)
        {
            case INT8:
                {
                    byte srcMissingByteValue = (byte) srcMissingValue;
                    while(dstIndex < dstIndexEnd)
                    {
                        byte value = src[srcIndex++];
                        // With dstOffset 1.0E10 and factor 10 the caller picks this loop, and a
                        // code of 7 gives 1.0E10 + 0.7, which at float precision stays 1.0E10
                        // because float spacing there is 1024.
                        dst[dstIndex++] = value == srcMissingByteValue ? Float.NaN : dstOffset + value / srcScale;
                    }
                }
                break;
            case UINT8:
                while(dstIndex < dstIndexEnd)
                {
                    int value = src[srcIndex++] & 0xff;
                    // UINT8 code in 0..255, divided first and then offset.
                    dst[dstIndex++] = value == srcMissingValue ? Float.NaN : dstOffset + value / srcScale;
                }
                break;
            default:

                if(srcByteOrder == ByteOrder.BIG_ENDIAN)
                    switch (srcNumberType)
                    {
                        case INT16:
                            {
                                short srcMissingShortValue = (short) srcMissingValue;
                                while(dstIndex < dstIndexEnd)
                                {
                                    short value = (short)(((src[srcIndex++] & 0xff) << 8) + (src[srcIndex++] & 0xff));
                                    // The missing test compares the short code with the narrowed
                                    // missing value.
                                    dst[dstIndex++] = value == srcMissingShortValue ? Float.NaN : dstOffset + value / srcScale;
                                }
                            }
                            break;
                        case UINT16:
                            while(dstIndex < dstIndexEnd)
                            {
                                int value = ((src[srcIndex++] & 0xff) << 8) + (src[srcIndex++] & 0xff);
                                dst[dstIndex++] = value == srcMissingValue ? Float.NaN : dstOffset + value / srcScale;
                            }
                            break;
                        case INT24:
                            while(dstIndex < dstIndexEnd)
                            {
                                int value = ((src[srcIndex++] & 0xff) << 16) + ((src[srcIndex++] & 0xff) << 8) + (src[srcIndex++] & 0xff);
                                if(value >= 1 << 23)
                                    value -= 1 << 24;
                                // The 24-bit sign step precedes the missing test, as in the other
                                // loops.
                                dst[dstIndex++] = value == srcMissingValue ? Float.NaN : dstOffset + value / srcScale;
                            }
                            break;
                        case UINT24:
                            while(dstIndex < dstIndexEnd)
                            {
                                int value = ((src[srcIndex++] & 0xff) << 16) + ((src[srcIndex++] & 0xff) << 8) + (src[srcIndex++] & 0xff);
                                dst[dstIndex++] = value == srcMissingValue ? Float.NaN : dstOffset + value / srcScale;
                            }
                            break;
                        case INT32:
                            while(dstIndex < dstIndexEnd)
                            {
                                int value = ((src[srcIndex++] & 0xff) << 24) + ((src[srcIndex++] & 0xff) << 16) + ((src[srcIndex++] & 0xff) << 8) + (src[srcIndex++] & 0xff);
                                dst[dstIndex++] = value == srcMissingValue ? Float.NaN : dstOffset + value / srcScale;
                            }
                            break;
                        case UINT32:
                            while(dstIndex < dstIndexEnd)
                            {
                                int value = ((src[srcIndex++] & 0xff) << 24) + ((src[srcIndex++] & 0xff) << 16) + ((src[srcIndex++] & 0xff) << 8) + (src[srcIndex++] & 0xff);
                                // The unsigned long code is divided by the float factor, which
                                // converts it to float, before dstOffset is added.
                                dst[dstIndex++] = value == srcMissingValue ? Float.NaN : dstOffset + (value & 0xffffffffL) / srcScale;
                            }
                            break;
                        default:
                            throw new IllegalArgumentException("unsupported number type " + srcNumberType);
                    }
                else
                    switch (srcNumberType)
                    {
                        case INT16:
                            {
                                short srcMissingShortValue = (short) srcMissingValue;
                                while(dstIndex < dstIndexEnd)
                                {
                                    int v0 = src[srcIndex++] & 0xff;
                                    short value = (short)(((src[srcIndex++] & 0xff) << 8) + v0);
                                    // Little-endian INT16, low byte buffered first.
                                    dst[dstIndex++] = value == srcMissingShortValue ? Float.NaN : dstOffset + value / srcScale;
                                }
                            }
                            break;
                        case UINT16:
                            while(dstIndex < dstIndexEnd)
                            {
                                int v0 = src[srcIndex++] & 0xff;
                                int value = ((src[srcIndex++] & 0xff) << 8) + v0;
                                dst[dstIndex++] = value == srcMissingValue ? Float.NaN : dstOffset + value / srcScale;
                            }
                            break;
                        case INT24:
                            while(dstIndex < dstIndexEnd)
                            {
                                int v0 = src[srcIndex++] & 0xff;
                                int v1 = src[srcIndex++] & 0xff;
                                int value = ((src[srcIndex++] & 0xff) << 16) + (v1 << 8) + v0;
                                if(value >= 1 << 23)
                                    value -= 1 << 24;
                                dst[dstIndex++] = value == srcMissingValue ? Float.NaN : dstOffset + value / srcScale;
                            }
                            break;
                        case UINT24:
                            while(dstIndex < dstIndexEnd)
                            {
                                int v0 = src[srcIndex++] & 0xff;
                                int v1 = src[srcIndex++] & 0xff;
                                int value = ((src[srcIndex++] & 0xff) << 16) + (v1 << 8) + v0;
                                dst[dstIndex++] = value == srcMissingValue ? Float.NaN : dstOffset + value / srcScale;
                            }
                            break;
                        case INT32:
                            while(dstIndex < dstIndexEnd)
                            {
                                int v0 = src[srcIndex++] & 0xff;
                                int v1 = src[srcIndex++] & 0xff;
                                int v2 = src[srcIndex++] & 0xff;
                                int value = ((src[srcIndex++] & 0xff) << 24) + (v2 << 16) + (v1 << 8) + v0;
                                dst[dstIndex++] = value == srcMissingValue ? Float.NaN : dstOffset + value / srcScale;
                            }
                            break;
                        case UINT32:
                            while(dstIndex < dstIndexEnd)
                            {
                                int v0 = src[srcIndex++] & 0xff;
                                int v1 = src[srcIndex++] & 0xff;
                                int v2 = src[srcIndex++] & 0xff;
                                int value = ((src[srcIndex++] & 0xff) << 24) + (v2 << 16) + (v1 << 8) + v0;
                                // FF FF FF FF become 4294967295 before the division.
                                dst[dstIndex++] = value == srcMissingValue ? Float.NaN : dstOffset + (value & 0xffffffffL) / srcScale;
                            }
                            break;
                        default:
                            throw new IllegalArgumentException("unsupported number type " + srcNumberType);
                    }
                break;
        }
    }

    /**
     * Double counterpart of the float unpacker, reading big-endian only: codes become dstOffset +
     * code / factor with factor from MathUtils.getReciprocalResolution(dstResolution), and
     * srcMissingValue becomes NaN. FLOAT and DOUBLE sources are forwarded to the raw decoder and
     * skip scaling.
     */
    public static void copy(byte[] src, int srcPos, int srcLength, double[] dst, int dstPos, int dstLength, NumberType srcNumberType,
                            double dstOffset, double dstResolution, int srcMissingValue)
    {
        // This overload takes no byte order, so the raw path is fixed to BIG_ENDIAN.
        if(srcNumberType == NumberType.FLOAT || srcNumberType == NumberType.DOUBLE)
            copy(src, srcPos, srcLength, dst, dstPos, dstLength, srcNumberType, ByteOrder.BIG_ENDIAN);
        else
        {
            // dstLength * srcNumberType.getSize() must equal srcLength, e.g. five UINT16 codes
            // need ten bytes.
            Arguments.require.notNullArrayWithValidPosLength(src, srcPos, srcLength)
                    .notNullArrayWithValidPosLength(dst, dstPos, dstLength).equals(dstLength * srcNumberType.getSize(), srcLength);

            // There is no separate zero-offset loop; a zero offset goes to whichever of the two
            // loops the range test picks.
            double reciprocalResolution = MathUtils.getReciprocalResolution(dstResolution);
            // Computed in double: factor 100 and dstOffset -3.5 give -350.0, which is rounded to
            // the int resultOffset when the range test passes.
            double dstOffsetTimes = reciprocalResolution * dstOffset;
            // the scaled offset can be added as an integer when the sums stay within int range
            if(-(1L << 31) < dstOffsetTimes - srcNumberType.getMinAllowedValue() && dstOffsetTimes + srcNumberType.getMaxAllowedValue() < (1L << 31) - 1)
                copy(src, srcPos, dst, dstPos, dstLength, srcNumberType, srcMissingValue, reciprocalResolution, MathUtils.round(dstOffsetTimes));
            else
                copy(src, srcPos, dst, dstPos, dstLength, srcNumberType, dstOffset, srcMissingValue, reciprocalResolution);
        }
    }

    /**
     * Big-endian loop adding an int offset in code units: each code c becomes (resultOffset + c) /
     * srcScale in double, with NaN for srcMissingValue; nt selects the width, and any non-integer
     * type throws.
     */
    private static void copy(byte[] src, int srcPos, double[] dst, int dstPos, int dstLength, NumberType nt,
                             int srcMissingValue, double srcScale, int resultOffset)
    {
        int dstIndex = dstPos;
        int dstIndexEnd = dstPos + dstLength;
        int srcIndex = srcPos;

        switch (nt)
        {
            case INT8:
                {
                    byte srcMissingByteValue = (byte) srcMissingValue;
                    while(dstIndex < dstIndexEnd)
                    {
                        byte value = src[srcIndex++];
                        // The sum is formed as int and then divided by the double srcScale:
                        // resultOffset -350, code 400 and factor 100 give 0.5.
                        dst[dstIndex++] = value == srcMissingByteValue ? Double.NaN : (resultOffset + value) / srcScale;
                    }
                }
                break;
            case UINT8:
                while(dstIndex < dstIndexEnd)
                {
                    int value = src[srcIndex++] & 0xff;
                    // Unsigned byte in 0..255, compared with srcMissingValue unchanged.
                    dst[dstIndex++] = value == srcMissingValue ? Double.NaN : (resultOffset + value) / srcScale;
                }
                break;
            case INT16:
                {
                    short srcMissingShortValue = (short) srcMissingValue;
                    while(dstIndex < dstIndexEnd)
                    {
                        short value = (short)(((src[srcIndex++] & 0xff) << 8) + (src[srcIndex++] & 0xff));
                        // The missing test uses the missing value narrowed to short, so 65535 and
                        // -1 both match FF FF.
                        dst[dstIndex++] = value == srcMissingShortValue ? Double.NaN : (resultOffset + value) / srcScale;
                    }
                }
                break;
            case UINT16:
                while(dstIndex < dstIndexEnd)
                {
                    int value = ((src[srcIndex++] & 0xff) << 8) + (src[srcIndex++] & 0xff);
                    dst[dstIndex++] = value == srcMissingValue ? Double.NaN : (resultOffset + value) / srcScale;
                }
                break;
            case INT24:
                while(dstIndex < dstIndexEnd)
                {
                    int value = ((src[srcIndex++] & 0xff) << 16) + ((src[srcIndex++] & 0xff) << 8) + (src[srcIndex++] & 0xff);
                    if(value >= 1 << 23)
                        value -= 1 << 24;
                    // Codes are sign-corrected to 24 bits before the missing test and the offset.
                    dst[dstIndex++] = value == srcMissingValue ? Double.NaN : (resultOffset + value) / srcScale;
                }
                break;
            case UINT24:
                while(dstIndex < dstIndexEnd)
                {
                    int value = ((src[srcIndex++] & 0xff) << 16) + ((src[srcIndex++] & 0xff) << 8) + (src[srcIndex++] & 0xff);
                    dst[dstIndex++] = value == srcMissingValue ? Double.NaN : (resultOffset + value) / srcScale;
                }
                break;
            case INT32:
                while(dstIndex < dstIndexEnd)
                {
                    int value = ((src[srcIndex++] & 0xff) << 24) + ((src[srcIndex++] & 0xff) << 16) + ((src[srcIndex++] & 0xff) << 8) + (src[srcIndex++] & 0xff);
                    dst[dstIndex++] = value == srcMissingValue ? Double.NaN : (resultOffset + value) / srcScale;
                }
                break;
            case UINT32:
                while(dstIndex < dstIndexEnd)
                {
                    int value = ((src[srcIndex++]&0xff) << 24) + ((src[srcIndex++] & 0xff) << 16) + ((src[srcIndex++] & 0xff) << 8) + (src[srcIndex++] & 0xff);
                    // The unsigned long code keeps FF FF FF FF at 4294967295 before resultOffset
                    // is added.
                    dst[dstIndex++] = value == srcMissingValue ? Double.NaN : (resultOffset + (value & 0xffffffffL)) / srcScale;
                }
                break;
            default:
                throw new IllegalArgumentException("unsupported number type " + nt);
        }
    }

    /**
     * Big-endian loop adding a double offset after the division: each code c becomes dstOffset + c
     * / dstResolution, where the caller passes its reciprocal factor as dstResolution. A code
     * equal to srcMissingValue, narrowed to the type's width for INT8 and INT16, becomes NaN.
     */
    private static void copy(byte[] src, int srcPos, double[] dst, int dstPos, int dstLength, NumberType srcNumberType,
                             double dstOffset, int srcMissingValue, double dstResolution)
    {
        if(srcNumberType == NumberType.FLOAT || srcNumberType == NumberType.DOUBLE)
            copy(src, srcPos, dstLength, dst, dstPos, dstLength, srcNumberType, ByteOrder.BIG_ENDIAN);
        else
        {
            int dstIndex = dstPos;
            int dstIndexEnd = dstPos + dstLength;
            int srcIndex = srcPos;
            // The type is tested once; each branch then runs its own loop over all dstLength
            // values.
            if(srcNumberType == NumberType.INT8)
                while(dstIndex < dstIndexEnd)
                {
                    byte value = src[srcIndex++];
                    // The missing value is narrowed to byte inside the comparison, so 255 and -1
                    // both match raw byte FF.
                    dst[dstIndex++] = value == (byte)srcMissingValue ? Double.NaN : dstOffset + value / dstResolution;
                }
            else if(srcNumberType == NumberType.UINT8)
                while(dstIndex < dstIndexEnd)
                {
                    int value = src[srcIndex++] & 0xff;
                    dst[dstIndex++] = value == srcMissingValue ? Double.NaN : dstOffset + value / dstResolution;
                }
            else if(srcNumberType == NumberType.INT16)
                while(dstIndex < dstIndexEnd)
                {
                    short value = (short)(((src[srcIndex++] & 0xff) << 8) + (src[srcIndex++] & 0xff));
                    // The short narrowing makes 65535 and -1 both match bytes FF FF.
                    dst[dstIndex++] = value == (short)srcMissingValue ? Double.NaN : dstOffset + value / dstResolution;
                }
            else if(srcNumberType == NumberType.UINT16)
                while(dstIndex < dstIndexEnd)
                {
                    int value = ((src[srcIndex++] & 0xff) << 8) + (src[srcIndex++] & 0xff);
                    dst[dstIndex++] = value == srcMissingValue ? Double.NaN : dstOffset + value / dstResolution;
                }
            else if(srcNumberType == NumberType.INT24)
                while(dstIndex < dstIndexEnd)
                {
                    int value = ((src[srcIndex++] & 0xff) << 16) + ((src[srcIndex++] & 0xff) << 8) + (src[srcIndex++] & 0xff);
                    if(value >= 1 << 23)
                        value -= 1 << 24;
                    // With factor 100 and dstOffset -3.5, code 400 gives -3.5 + 4.0 = 0.5.
                    dst[dstIndex++] = value == srcMissingValue ? Double.NaN : dstOffset + value / dstResolution;
                }
            else if(srcNumberType == NumberType.UINT24)
                while(dstIndex < dstIndexEnd)
                {
                    int value = ((src[srcIndex++] & 0xff) << 16) + ((src[srcIndex++] & 0xff) << 8) + (src[srcIndex++] & 0xff);
                    dst[dstIndex++] = value == srcMissingValue ? Double.NaN : dstOffset + value / dstResolution;
                }
            else if(srcNumberType == NumberType.INT32)
                while(dstIndex < dstIndexEnd)
                {
                    int value = ((src[srcIndex++] & 0xff) << 24) + ((src[srcIndex++] & 0xff) << 16) + ((src[srcIndex++] & 0xff) << 8) + (src[srcIndex++] & 0xff);
                    dst[dstIndex++] = value == srcMissingValue ? Double.NaN : dstOffset + value / dstResolution;
                }
            else if(srcNumberType == NumberType.UINT32)
                while(dstIndex < dstIndexEnd)
                {
                    int value = ((src[srcIndex++]&0xff) << 24) + ((src[srcIndex++] & 0xff) << 16) + ((src[srcIndex++] & 0xff) << 8) + (src[srcIndex++] & 0xff);
                    // FF FF FF FF are read as 4294967295, divided in double and then offset.
                    dst[dstIndex++] = value == srcMissingValue ? Double.NaN : dstOffset + (value & 0xffffffffL) / dstResolution;
                }
            else
                throw new IllegalArgumentException("unsupported number type " + srcNumberType);
        }
    }

    /**
     * @param numberType - numbertype of substrings
     * @param binaryOffset - offset (shift) to convert binary value to integer value
     */
    public static void copy(byte[] src, int srcPos, int srcLength, int[] dst, int dstPos, int dstLength, NumberType numberType, int binaryOffset)
    {
        // Decodes big-endian packed integers into ints and adds binaryOffset to each; dstLength *
        // numberType.getSize() must equal srcLength. FLOAT is named in the notSame check; DOUBLE
        // and the wider integer types match no case below and reach the throw at the end.
        Arguments.require.notNullArrayWithValidPosLength(src, srcPos, srcLength).notNullArrayWithValidPosLength(dst, dstPos, dstLength)
                .equals(dstLength * numberType.getSize(), srcLength).notSame(NumberType.FLOAT, numberType);

        // A zero offset uses loops without the addition; any other offset uses the Offset
        // variants, which add binaryOffset in int arithmetic.
        if(binaryOffset == 0)
            switch (numberType)
            {
                // These cases have no default: a type outside the eight falls out of the switch to
                // the throw below.
                case UINT8:
                    copyUInt8(src, srcPos, dst, dstPos, dstLength);
                    return;
                case INT8:
                    copyInt8(src, srcPos, dst, dstPos, dstLength);
                    return;
                case INT16:
                    copyInt16(src, srcPos, dst, dstPos, dstLength);
                    return;
                case UINT16:
                    copyUInt16(src, srcPos, dst, dstPos, dstLength);
                    return;
                case INT24:
                    copyInt24(src, srcPos, dst, dstPos, dstLength);
                    return;
                case UINT24:
                    copyUInt24(src, srcPos, dst, dstPos, dstLength);
                    return;
                case INT32:
                    copyInt32(src, srcPos, dst, dstPos, dstLength);
                    return;
                case UINT32:
                    copyUInt32(src, srcPos, dst, dstPos, dstLength);
                    return;
            }
        else switch (numberType)
        {
            case INT8:
                copyInt8Offset(src, srcPos, dst, dstPos, dstLength, binaryOffset);
                return;
            case UINT8:
                copyUInt8Offset(src, srcPos, dst, dstPos, dstLength, binaryOffset);
                return;
            case INT16:
                copyInt16Offset(src, srcPos, dst, dstPos, dstLength, binaryOffset);
                return;
            case UINT16:
                copyUInt16Offset(src, srcPos, dst, dstPos, dstLength, binaryOffset);
                return;
            case INT24:
                copyInt24Offset(src, srcPos, dst, dstPos, dstLength, binaryOffset);
                return;
            case UINT24:
                copyUInt24Offset(src, srcPos, dst, dstPos, dstLength, binaryOffset);
                return;
            case INT32:
                copyInt32Offset(src, srcPos, dst, dstPos, dstLength, binaryOffset);
                return;
            case UINT32:
                copyUInt32Offset(src, srcPos, dst, dstPos, dstLength, binaryOffset);
                return;
        }
        // Reached only for types no case handles, since every matched case returns.
        throw new IllegalArgumentException("unsupported number type " + numberType);
    }

    /**
     * Sign-extends each byte: FF becomes -1.
     */
    private static void copyInt8(byte[] src, int srcPos, int[] dst, int dstPos, int dstLength)
    {
        int dstIndex = dstPos;
        int dstIndexEnd = dstPos + dstLength;
        int srcIndex = srcPos;
        while(dstIndex < dstIndexEnd)
        {
            byte value = src[srcIndex++];
            dst[dstIndex++] = value;
        }
    }

    /**
     * The offset is added after sign extension: FF with offset 100 gives 99.
     */
    private static void copyInt8Offset(byte[] src, int srcPos, int[] dst, int dstPos, int dstLength, int binaryOffset)
    {
        int dstIndex = dstPos;
        int dstIndexEnd = dstPos + dstLength;
        int srcIndex = srcPos;
        while(dstIndex < dstIndexEnd)
        {
            int value = src[srcIndex++];
            dst[dstIndex++] = binaryOffset + value;
        }
    }

    /**
     * Zero-extends each byte: FF becomes 255.
     */
    private static void copyUInt8(byte[] src, int srcPos, int[] dst, int dstPos, int dstLength)
    {
        int dstIndex = dstPos;
        int dstIndexEnd = dstPos + dstLength;
        int srcIndex = srcPos;
        while(dstIndex < dstIndexEnd)
        {
            int value = src[srcIndex++] & 0xff;
            dst[dstIndex++] = value;
        }
    }

    /**
     * FF with offset 100 gives 355.
     */
    private static void copyUInt8Offset(byte[] src, int srcPos, int[] dst, int dstPos, int dstLength, int binaryOffset)
    {
        int dstIndex = dstPos;
        int dstIndexEnd = dstPos + dstLength;
        int srcIndex = srcPos;
        while(dstIndex < dstIndexEnd)
        {
            int value = src[srcIndex++] & 0xff;
            dst[dstIndex++] = binaryOffset + value;
        }
    }

    /**
     * Big-endian 16-bit read; the short cast sign-extends, so FF FE becomes -2.
     */
    private static void copyInt16(byte[] src, int srcPos, int[] dst, int dstPos, int dstLength)
    {
        int dstIndex = dstPos;
        int dstIndexEnd = dstPos + dstLength;
        int srcIndex = srcPos;
        while(dstIndex < dstIndexEnd)
        {
            int value = (short)(((src[srcIndex++] & 0xff) << 8) + (src[srcIndex++] & 0xff));
            dst[dstIndex++] = value;
        }
    }

    /**
     * The offset is added to the sign-extended value: FF FE with offset 10 gives 8.
     */
    private static void copyInt16Offset(byte[] src, int srcPos, int[] dst, int dstPos, int dstLength, int binaryOffset)
    {
        int dstIndex = dstPos;
        int dstIndexEnd = dstPos + dstLength;
        int srcIndex = srcPos;
        while(dstIndex < dstIndexEnd)
        {
            int value = binaryOffset + (short)(((src[srcIndex++] & 0xff) << 8) + (src[srcIndex++] & 0xff));
            dst[dstIndex++] = value;
        }
    }

    /**
     * Unsigned 16-bit read: FF FE becomes 65534.
     */
    private static void copyUInt16(byte[] src, int srcPos, int[] dst, int dstPos, int dstLength)
    {
        int dstIndex = dstPos;
        int dstIndexEnd = dstPos + dstLength;
        int srcIndex = srcPos;
        while(dstIndex < dstIndexEnd)
        {
            int value = ((src[srcIndex++] & 0xff) << 8) + (src[srcIndex++] & 0xff);
            dst[dstIndex++] = value;
        }
    }

    /**
     * FF FE with offset 10 gives 65544.
     */
    private static void copyUInt16Offset(byte[] src, int srcPos, int[] dst, int dstPos, int dstLength, int binaryOffset)
    {
        int dstIndex = dstPos;
        int dstIndexEnd = dstPos + dstLength;
        int srcIndex = srcPos;
        while(dstIndex < dstIndexEnd)
        {
            int value = binaryOffset + (((src[srcIndex++] & 0xff) << 8) + (src[srcIndex++] & 0xff));
            dst[dstIndex++] = value;
        }
    }

    /**
     * Big-endian 24-bit read with the two's complement step: 80 00 00 becomes -8388608.
     */
    private static void copyInt24(byte[] src, int srcPos, int[] dst, int dstPos, int dstLength)
    {
        int dstIndex = dstPos;
        int dstIndexEnd = dstPos + dstLength;
        int srcIndex = srcPos;
        while(dstIndex < dstIndexEnd)
        {
            int value = ((src[srcIndex++] & 0xff) << 16) + ((src[srcIndex++] & 0xff) << 8) + (src[srcIndex++] & 0xff);
            if(value >= 1 << 23)
                value -= 1 << 24;
            dst[dstIndex++] = value;
        }
    }

    /**
     * The sign step runs before the offset is added, so FF FF FF with offset 5 gives 4.
     */
    private static void copyInt24Offset(byte[] src, int srcPos, int[] dst, int dstPos, int dstLength, int binaryOffset)
    {
        int dstIndex = dstPos;
        int dstIndexEnd = dstPos + dstLength;
        int srcIndex = srcPos;
        while(dstIndex < dstIndexEnd)
        {
            int value = ((src[srcIndex++] & 0xff) << 16) + ((src[srcIndex++] & 0xff) << 8) + (src[srcIndex++] & 0xff);
            if(value >= 1 << 23)
                value -= 1 << 24;
            dst[dstIndex++] = binaryOffset + value;
        }
    }

    /**
     * Unsigned 24-bit read in 0..16777215, with no sign step.
     */
    private static void copyUInt24(byte[] src, int srcPos, int[] dst, int dstPos, int dstLength)
    {
        int dstIndex = dstPos;
        int dstIndexEnd = dstPos + dstLength;
        int srcIndex = srcPos;
        while(dstIndex < dstIndexEnd)
        {
            int value = ((src[srcIndex++] & 0xff) << 16) + ((src[srcIndex++] & 0xff) << 8) + (src[srcIndex++] & 0xff);
            dst[dstIndex++] = value;
        }
    }

    /**
     * The offset is added to the unsigned 24-bit code: FF FF FF with offset 1 gives 16777216.
     */
    private static void copyUInt24Offset(byte[] src, int srcPos, int[] dst, int dstPos, int dstLength, int binaryOffset)
    {
        int dstIndex = dstPos;
        int dstIndexEnd = dstPos + dstLength;
        int srcIndex = srcPos;
        while(dstIndex < dstIndexEnd)
        {
            int value = binaryOffset + (((src[srcIndex++] & 0xff) << 16) + ((src[srcIndex++] & 0xff) << 8) + (src[srcIndex++] & 0xff));
            dst[dstIndex++] = value;
        }
    }

    /**
     * The four bytes form the int directly, and the top byte's high bit becomes the sign.
     */
    private static void copyInt32(byte[] src, int srcPos, int[] dst, int dstPos, int dstLength)
    {
        int dstIndex = dstPos;
        int dstIndexEnd = dstPos + dstLength;
        int srcIndex = srcPos;
        while(dstIndex < dstIndexEnd)
        {
            int value = ((src[srcIndex++] & 0xff) << 24) + ((src[srcIndex++] & 0xff) << 16) + ((src[srcIndex++] & 0xff) << 8) + (src[srcIndex++] & 0xff);
            dst[dstIndex++] = value;
        }
    }

    /**
     * The int sum wraps on overflow: 7F FF FF FF with offset 1 gives -2147483648.
     */
    private static void copyInt32Offset(byte[] src, int srcPos, int[] dst, int dstPos, int dstLength, int binaryOffset)
    {
        int dstIndex = dstPos;
        int dstIndexEnd = dstPos + dstLength;
        int srcIndex = srcPos;
        while(dstIndex < dstIndexEnd)
        {
            int value = binaryOffset + (((src[srcIndex++] & 0xff) << 24) + ((src[srcIndex++] & 0xff) << 16) + ((src[srcIndex++] & 0xff) << 8) + (src[srcIndex++] & 0xff));
            dst[dstIndex++] = value;
        }
    }

    /**
     * The code is assembled in int arithmetic before it is widened to long, and the (int) cast
     * returns the same bit pattern, so FF FF FF FF are stored as -1; codes of 2^31 and above
     * appear negative.
     */
    private static void copyUInt32(byte[] src, int srcPos, int[] dst, int dstPos, int dstLength)
    {
        int dstIndex = dstPos;
        int dstIndexEnd = dstPos + dstLength;
        int srcIndex = srcPos;
        while(dstIndex < dstIndexEnd)
        {
            // The widening to long happens after the int sum, so value carries the int's sign.
            long value = ((src[srcIndex++]&0xff) << 24) + ((src[srcIndex++] & 0xff) << 16) + ((src[srcIndex++] & 0xff) << 8) + (src[srcIndex++] & 0xff);
            dst[dstIndex++] = (int)value;
        }
    }

    /**
     * binaryOffset is added in int arithmetic before widening, so the stored value is the low 32
     * bits of the sum: FF FF FF FF with offset 2 gives 1.
     */
    private static void copyUInt32Offset(byte[] src, int srcPos, int[] dst, int dstPos, int dstLength, int binaryOffset)
    {
        int dstIndex = dstPos;
        int dstIndexEnd = dstPos + dstLength;
        int srcIndex = srcPos;
        while(dstIndex < dstIndexEnd)
        {
            long value = binaryOffset + (((src[srcIndex++]&0xff) << 24) + ((src[srcIndex++] & 0xff) << 16) + ((src[srcIndex++] & 0xff) << 8) + (src[srcIndex++] & 0xff));
            dst[dstIndex++] = (int)value;
        }
    }

    /**
     * @param numberType - numbertype of substrings
     * @param binaryOffset - offset (shift) to convert binary value to integer value
     */
    public static void copy(byte[] src, int srcPos, int srcLength, long[] dst, int dstPos, int dstLength, NumberType numberType, long binaryOffset)
    {
        // Long version of the offset decoder, big-endian only: each value is decoded, widened and
        // added to binaryOffset in long arithmetic. INT64 and the five- to seven-byte widths have
        // no branch and throw.
        Arguments.require.notNullArrayWithValidPosLength(src, srcPos, srcLength).notNullArrayWithValidPosLength(dst, dstPos, dstLength)
                .equals(dstLength * numberType.getSize(), srcLength).notSame(NumberType.FLOAT, numberType);
        int dstIndex = dstPos;
        int dstIndexEnd = dstPos + dstLength;
        int srcIndex = srcPos;
        if(numberType == NumberType.INT8)
        {
            while(dstIndex < dstIndexEnd)
            {
                byte value = src[srcIndex++];
                // FF with offset 1000 gives 999.
                dst[dstIndex++] = binaryOffset + value;
            }
        }
        else if(numberType == NumberType.UINT8)
        {
            while(dstIndex < dstIndexEnd)
            {
                int value = src[srcIndex++] & 0xff;
                dst[dstIndex++] = binaryOffset + value;
            }
        }
        else if(numberType == NumberType.INT16)
        {
            while(dstIndex < dstIndexEnd)
            {
                int value = (short)(((src[srcIndex++] & 0xff) << 8) + (src[srcIndex++] & 0xff));
                dst[dstIndex++] = binaryOffset + value;
            }
        }
        else if(numberType == NumberType.UINT16)
        {
            while(dstIndex < dstIndexEnd)
            {
                // Assembled in int and widened; with only 16 bits it is never negative.
                long value = ((src[srcIndex++] & 0xff) << 8) + (src[srcIndex++] & 0xff);
                dst[dstIndex++] = binaryOffset + value;
            }
        }
        else if(numberType == NumberType.INT24)
        {
            while(dstIndex < dstIndexEnd)
            {
                int value = ((src[srcIndex++] & 0xff) << 16) + ((src[srcIndex++] & 0xff) << 8) + (src[srcIndex++] & 0xff);
                // Sign step before widening: 80 00 00 gives -8388608 before the offset.
                if(value >= 1 << 23)
                    value -= 1 << 24;
                dst[dstIndex++] = binaryOffset + value;
            }
        }
        else if(numberType == NumberType.UINT24)
        {
            while(dstIndex < dstIndexEnd)
            {
                long value = ((src[srcIndex++] & 0xff) << 16) + ((src[srcIndex++] & 0xff) << 8) + (src[srcIndex++] & 0xff);
                dst[dstIndex++] = binaryOffset + value;
            }
        }
        else if(numberType == NumberType.INT32)
        {
            while(dstIndex < dstIndexEnd)
            {
                int value = ((src[srcIndex++] & 0xff) << 24) + ((src[srcIndex++] & 0xff) << 16) + ((src[srcIndex++] & 0xff) << 8) + (src[srcIndex++] & 0xff);
                // INT32 is widened from a signed int, so FF FF FF FF with offset 0 give -1.
                dst[dstIndex++] = binaryOffset + value;
            }
        }
        else if(numberType == NumberType.UINT32)
        {
            while(dstIndex < dstIndexEnd)
            {
                // The & 0xffffffffL mask turns the int pattern into its unsigned value, so FF FF
                // FF FF with offset 0 give 4294967295.
                long value = (((src[srcIndex++]&0xff) << 24) + ((src[srcIndex++] & 0xff) << 16) + ((src[srcIndex++] & 0xff) << 8) + (src[srcIndex++] & 0xff)) & 0xffffffffL;
                dst[dstIndex++] = binaryOffset + value;
            }
        }
        else
            throw new IllegalArgumentException("unsupported number type " + numberType);
    }

    /**
     * Decodes big-endian floats into a new array of bytes.length / 4 elements, so the length must
     * be a multiple of four to meet the size check copy makes.
     */
    public static float[] toFloatArray(byte[] bytes)
    {
        float[] floats = new float[bytes.length / 4];
        BinaryUtils.copy(bytes, 0, bytes.length, floats, 0, floats.length, ByteOrder.BIG_ENDIAN);
        return floats;
    }

    /**
     * Little-endian counterpart of toFloatArray, with the same multiple-of-four length rule.
     */
    public static float[] toFloatArrayLE(byte[] bytes)
    {
        float[] floats = new float[bytes.length / 4];
        BinaryUtils.copy(bytes, 0, bytes.length, floats, 0, floats.length, ByteOrder.LITTLE_ENDIAN);
        return floats;
    }

    /**
     * Always allocates bytes.length / 4 ints and decodes big-endian, so the size check in copy
     * passes only when numberType.getSize() times that count equals bytes.length, which for a
     * non-empty array means a four-byte type.
     */
    public static int[] toIntArray(byte[] bytes, NumberType numberType)
    {
        int[] ints = new int[bytes.length / 4];
        BinaryUtils.copy(bytes, 0, bytes.length, ints, 0, ints.length, numberType, ByteOrder.BIG_ENDIAN);
        return ints;
    }

    /**
     * Big-endian doubles, eight bytes each; the length must be a multiple of eight.
     */
    public static double[] toDoubleArray(byte[] bytes)
    {
        double[] doubles = new double[bytes.length / 8];
        BinaryUtils.copy(bytes, 0, bytes.length, doubles, 0, doubles.length, ByteOrder.BIG_ENDIAN);
        return doubles;
    }

    /**
     * Allocates exactly four bytes per float and encodes big-endian, so the size check always
     * holds.
     */
    public static byte[] toByteArray(float[] floats)
    {
        byte[] bytes = new byte[floats.length * 4];
        BinaryUtils.copy(floats, 0, floats.length, bytes, 0, bytes.length, ByteOrder.BIG_ENDIAN);
        return bytes;
    }

    /**
     * Four big-endian bytes per int.
     */
    public static byte[] toByteArray(int[] ints)
    {
        byte[] bytes = new byte[ints.length * 4];
        BinaryUtils.copy(ints, 0, ints.length, bytes, 0, bytes.length, ByteOrder.BIG_ENDIAN);
        return bytes;
    }

    /**
     * Eight big-endian bytes per long.
     */
    public static byte[] toByteArray(long[] longs)
    {
        byte[] bytes = new byte[longs.length * 8];
        BinaryUtils.copy(longs, 0, longs.length, bytes, 0, bytes.length, ByteOrder.BIG_ENDIAN);
        return bytes;
    }

    /**
     * Eight big-endian bytes per double, with NaN canonicalised by Double.doubleToLongBits.
     */
    public static byte[] toByteArray(double[] doubles)
    {
        byte[] bytes = new byte[doubles.length * 8];
        BinaryUtils.copy(doubles, 0, doubles.length, bytes, 0, bytes.length, ByteOrder.BIG_ENDIAN);
        return bytes;
    }

    /**
     * Wraps src in a FastByteArrayInputStream and hands it to parser together with location and
     * group; try-with-resources closes the stream whether or not parsing succeeds.
     */
    public static <H> void parse(byte[] src, String location, BinaryParser<H> parser, H group) throws IOException
    {
        try(FastByteArrayInputStream is = new FastByteArrayInputStream(src))
        {
            parser.parse(is, location, group);
        }
        catch (IOException e)
        {
            // IOExceptions are rethrown unchanged so callers see the parser's own failure.
            throw e;
        }
        catch (Exception e)
        {
            // Any other exception, runtime ones included, becomes an IOException with the original
            // message and cause; Errors are not caught and pass through as they are.
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Package-private, unlike the other getters; any non-zero byte reads as true.
     */
    static boolean getBoolean(byte[] b, int off)
    {
        return b[off] != 0;
    }

    /**
     * Big-endian: b[off] supplies the high byte and is left unmasked since the short cast discards
     * everything above bit 15; FF FE gives -2.
     */
    public static short getShort(byte[] b, int off)
    {
        return (short) ((b[off + 1] & 0xFF) +
                ((b[off + 0]) << 8));
    }

    /**
     * Little-endian: b[off] is the low byte and b[off + 1] the high one, so FE FF gives -2.
     */
    public static short getShortLE(byte[] b, int off)
    {
        return (short) ((b[off + 0] & 0xFF) +
                ((b[off + 1]) << 8));
    }

    /**
     * Both bytes are masked, so the result is in 0..65535: FF FE gives 65534.
     */
    public static int getUnsignedShort(byte[] b, int off)
    {
        return (b[off + 1] & 0xFF) +
                ((b[off + 0] & 0xFF) << 8);
    }

    /**
     * Little-endian unsigned: FE FF gives 65534.
     */
    public static int getUnsignedShortLE(byte[] b, int off)
    {
        return (b[off + 0] & 0xFF) +
                ((b[off + 1] & 0xFF) << 8);
    }

    /**
     * Big-endian int; b[off] is left unmasked because its sign-extension bits are shifted out past
     * bit 31, so 80 00 00 00 gives Integer.MIN_VALUE.
     */
    public static int getInt(byte[] b, int off)
    {
        return (b[off + 3] & 0xFF) +
                ((b[off + 2] & 0xFF) << 8) +
                ((b[off + 1] & 0xFF) << 16) +
                ((b[off + 0]) << 24);
    }

    /**
     * Little-endian: b[off + 3] supplies bits 24-31 and the sign.
     */
    public static int getIntLE(byte[] b, int off)
    {
        return (b[off + 0] & 0xFF) +
                ((b[off + 1] & 0xFF) << 8) +
                ((b[off + 2] & 0xFF) << 16) +
                ((b[off + 3]) << 24);
    }

    /**
     * Unsigned big-endian 24-bit value in 0..16777215; no sign step is applied.
     */
    public static int getUnsignedInt24(byte[] b, int off)
    {
        return (b[off + 2] & 0xFF) +
                ((b[off + 1] & 0xFF) << 8) +
                ((b[off + 0] & 0xFF) << 16);
    }

    /**
     * Reinterprets the big-endian int bits as a float, so 3F 80 00 00 gives 1.0f.
     */
    public static float getFloat(byte[] b, int off)
    {
        return Float.intBitsToFloat(getInt(b, off));
    }

    /**
     * Little-endian float: 00 00 80 3F gives 1.0f.
     */
    public static float getFloatLE(byte[] b, int off)
    {
        return Float.intBitsToFloat(getIntLE(b, off));
    }

    /**
     * Each & 0xFFL widens the byte to long before its shift; only b[off] keeps its sign extension,
     * and shifting it by 56 leaves just its own bits with the top one as the sign.
     */
    public static long getLong(byte[] b, int off)
    {
        return ((b[off + 7] & 0xFFL)) +
                ((b[off + 6] & 0xFFL) << 8) +
                ((b[off + 5] & 0xFFL) << 16) +
                ((b[off + 4] & 0xFFL) << 24) +
                ((b[off + 3] & 0xFFL) << 32) +
                ((b[off + 2] & 0xFFL) << 40) +
                ((b[off + 1] & 0xFFL) << 48) +
                (((long) b[off + 0]) << 56);
    }

    /**
     * Little-endian long: b[off + 7] supplies bits 56-63 and the sign.
     */
    public static long getLongLE(byte[] b, int off)
    {
        return ((b[off + 0] & 0xFFL)) +
                ((b[off + 1] & 0xFFL) << 8) +
                ((b[off + 2] & 0xFFL) << 16) +
                ((b[off + 3] & 0xFFL) << 24) +
                ((b[off + 4] & 0xFFL) << 32) +
                ((b[off + 5] & 0xFFL) << 40) +
                ((b[off + 6] & 0xFFL) << 48) +
                (((long) b[off + 7]) << 56);
    }

    /**
     * Big-endian bits reinterpreted as a double: 3F F0 00 00 00 00 00 00 gives 1.0.
     */
    public static double getDouble(byte[] b, int off)
    {
        return Double.longBitsToDouble(getLong(b, off));
    }

    /**
     * Little-endian bits reinterpreted as a double.
     */
    public static double getDoubleLE(byte[] b, int off)
    {
        return Double.longBitsToDouble(getLongLE(b, off));
    }

    /**
     * Writes 1 for true and 0 for false; getBoolean reads any non-zero byte back as true.
     */
    public static void putBoolean(byte[] b, int off, boolean v)
    {
        b[off] = v ? (byte) 1 : 0;
    }

    /**
     * Big-endian, two bytes; the writes go to different indices, so their order does not matter.
     */
    public static void putChar(byte[] b, int off, char v)
    {
        b[off + 1] = (byte) (v);
        b[off + 0] = (byte) (v >>> 8);
    }

    /**
     * Big-endian short: -2 is written as FF FE.
     */
    public static void putShort(byte[] b, int off, short v)
    {
        b[off + 1] = (byte) (v);
        b[off + 0] = (byte) (v >>> 8);
    }

    /**
     * Little-endian short: -2 is written as FE FF.
     */
    public static void putShortLE(byte[] b, int off, short v)
    {
        b[off + 0] = (byte) (v);
        b[off + 1] = (byte) (v >>> 8);
    }

    /**
     * Only the low 16 bits of v are written, so 65536 stores 00 00 and -1 stores FF FF.
     */
    public static void putUnsignedShort(byte[] b, int off, int v)
    {
        b[off + 1] = (byte) (v);
        b[off + 0] = (byte) (v >>> 8);
    }

    /**
     * Little-endian low 16 bits of v.
     */
    public static void putUnsignedShortLE(byte[] b, int off, int v)
    {
        b[off + 0] = (byte) (v);
        b[off + 1] = (byte) (v >>> 8);
    }

    /**
     * Big-endian; unsigned shifts make the bytes independent of sign, so -1 writes FF FF FF FF.
     */
    public static void putInt(byte[] b, int off, int v)
    {
        b[off + 3] = (byte) (v);
        b[off + 2] = (byte) (v >>> 8);
        b[off + 1] = (byte) (v >>> 16);
        b[off + 0] = (byte) (v >>> 24);
    }

    /**
     * Writes the low 24 bits of v big-endian; higher bits are dropped, so 16777216 writes 00 00
     * 00.
     */
    public static void putUnsignedInt24(byte[] b, int off, int v)
    {
        b[off + 2] = (byte) (v);
        b[off + 1] = (byte) (v >>> 8);
        b[off + 0] = (byte) (v >>> 16);
    }

    /**
     * Little-endian int: 0x01020304 is written as 04 03 02 01.
     */
    public static void putIntLE(byte[] b, int off, int v)
    {
        b[off + 0] = (byte) (v);
        b[off + 1] = (byte) (v >>> 8);
        b[off + 2] = (byte) (v >>> 16);
        b[off + 3] = (byte) (v >>> 24);
    }

    /**
     * Float.floatToIntBits canonicalises NaN, so any NaN is written as the same four bytes.
     */
    public static void putFloat(byte[] b, int off, float v)
    {
        int i = Float.floatToIntBits(v);
        b[off + 3] = (byte) (i);
        b[off + 2] = (byte) (i >>> 8);
        b[off + 1] = (byte) (i >>> 16);
        b[off + 0] = (byte) (i >>> 24);
    }

    /**
     * Little-endian float bits: 1.0f is written as 00 00 80 3F.
     */
    public static void putFloatLE(byte[] b, int off, float v)
    {
        int i = Float.floatToIntBits(v);
        b[off + 0] = (byte) (i);
        b[off + 1] = (byte) (i >>> 8);
        b[off + 2] = (byte) (i >>> 16);
        b[off + 3] = (byte) (i >>> 24);
    }

    /**
     * Big-endian long: 1L ends with byte 01 at b[off + 7].
     */
    public static void putLong(byte[] b, int off, long v)
    {
        b[off + 7] = (byte) (v);
        b[off + 6] = (byte) (v >>> 8);
        b[off + 5] = (byte) (v >>> 16);
        b[off + 4] = (byte) (v >>> 24);
        b[off + 3] = (byte) (v >>> 32);
        b[off + 2] = (byte) (v >>> 40);
        b[off + 1] = (byte) (v >>> 48);
        b[off + 0] = (byte) (v >>> 56);
    }

    /**
     * Little-endian long: 1L starts with byte 01 at b[off].
     */
    public static void putLongLE(byte[] b, int off, long v)
    {
        b[off + 0] = (byte) (v);
        b[off + 1] = (byte) (v >>> 8);
        b[off + 2] = (byte) (v >>> 16);
        b[off + 3] = (byte) (v >>> 24);
        b[off + 4] = (byte) (v >>> 32);
        b[off + 5] = (byte) (v >>> 40);
        b[off + 6] = (byte) (v >>> 48);
        b[off + 7] = (byte) (v >>> 56);
    }

    /**
     * Big-endian double bits, NaN canonicalised by Double.doubleToLongBits.
     */
    public static void putDouble(byte[] b, int off, double v)
    {
        long i = Double.doubleToLongBits(v);
        b[off + 7] = (byte) (i);
        b[off + 6] = (byte) (i >>> 8);
        b[off + 5] = (byte) (i >>> 16);
        b[off + 4] = (byte) (i >>> 24);
        b[off + 3] = (byte) (i >>> 32);
        b[off + 2] = (byte) (i >>> 40);
        b[off + 1] = (byte) (i >>> 48);
        b[off + 0] = (byte) (i >>> 56);
    }

    /**
     * Little-endian double bits: 1.0 ends with F0 3F.
     */
    public static void putDoubleLE(byte[] b, int off, double v)
    {
        long i = Double.doubleToLongBits(v);
        b[off + 0] = (byte) (i);
        b[off + 1] = (byte) (i >>> 8);
        b[off + 2] = (byte) (i >>> 16);
        b[off + 3] = (byte) (i >>> 24);
        b[off + 4] = (byte) (i >>> 32);
        b[off + 5] = (byte) (i >>> 40);
        b[off + 6] = (byte) (i >>> 48);
        b[off + 7] = (byte) (i >>> 56);
    }

    /**
     * Reads one packed integer of numberType at pos as an int in byteOrder. Signed types are
     * sign-extended; UINT32 returns its bit pattern, so values of 2^31 and above come back
     * negative. FLOAT is refused first, and any type without a branch here, DOUBLE and the wider
     * integers included, ends in IllegalArgumentException.
     */
    public static int getInt(byte[] arr, int pos, NumberType numberType, ByteOrder byteOrder)
    {
        if(numberType == NumberType.FLOAT)
            throw new IllegalArgumentException("numberType == NumberType.FLOAT");

        // pos is a parameter copy, so the increments below move only within this call.
        if(byteOrder == ByteOrder.BIG_ENDIAN)
        {
            if(numberType == NumberType.INT8)
                return arr[pos];
            if(numberType == NumberType.UINT8)
                return arr[pos++] & 0xff;
            if(numberType == NumberType.INT16)
                return (short)(((arr[pos++] & 0xff) << 8) + (arr[pos] & 0xff));
            if(numberType == NumberType.UINT16)
                return ((arr[pos++] & 0xff) << 8) + (arr[pos] & 0xff);
            if(numberType == NumberType.INT24)
            {
                // Bytes 80 00 00 assemble to 8388608, which the sign step turns into -8388608.
                int v = ((arr[pos++] & 0xff) << 16) + ((arr[pos++] & 0xff) << 8) + (arr[pos] & 0xff);
                if(v >= 1<<23)
                    v -= 1<<24;
                return v;
            }
            if(numberType == NumberType.UINT24)
                return ((arr[pos++] & 0xff) << 16) + ((arr[pos++] & 0xff) << 8) + (arr[pos] & 0xff);
            if(numberType == NumberType.INT32)
                return ((arr[pos++] & 0xff) << 24) + ((arr[pos++] & 0xff) << 16) + ((arr[pos++] & 0xff) << 8) + (arr[pos] & 0xff);
            // Built in long and cast back, so 80 00 00 01 returns -2147483647, the same bits INT32
            // gives.
            if(numberType == NumberType.UINT32)
                return (int)(((long)(arr[pos++] & 0xff) << 24) + ((arr[pos++] & 0xff) << 16) + ((arr[pos++] & 0xff) << 8) + (arr[pos] & 0xff));
            throw new IllegalArgumentException("unsupported number type " + numberType);
        }
        // The assertion runs only with -ea; without it any order other than BIG_ENDIAN, null
        // included, is decoded little-endian.
        assert byteOrder == ByteOrder.LITTLE_ENDIAN;
        if(numberType == NumberType.INT8)
            return arr[pos];
        if(numberType == NumberType.UINT8)
            return arr[pos] & 0xff;
        if(numberType == NumberType.INT16)
        {
            // The low byte is buffered first because it comes first in the array.
            int v0 = arr[pos++] & 0xff;
            return (short)(((arr[pos] & 0xff) << 8) + v0);
        }
        if(numberType == NumberType.UINT16)
        {
            int v0 = arr[pos++] & 0xff;
            return ((arr[pos] & 0xff) << 8) + v0;
        }
        if(numberType == NumberType.INT24)
        {
            int v0 = arr[pos++] & 0xff;
            int v1 = arr[pos++] & 0xff;
            // The third byte supplies bits 16-23 before the same 24-bit sign step.
            int v = ((arr[pos] & 0xff) << 16) + (v1 << 8) + v0;
            if(v >= 1<<23)
                v -= 1<<24;
            return v;
        }
        if(numberType == NumberType.UINT24)
        {
            int v0 = arr[pos++] & 0xff;
            int v1 = arr[pos++] & 0xff;
            return ((arr[pos] & 0xff) << 16) + (v1 << 8) + v0;
        }
        if(numberType == NumberType.INT32)
        {
            int v0 = arr[pos++] & 0xff;
            int v1 = arr[pos++] & 0xff;
            int v2 = arr[pos++] & 0xff;
            return ((arr[pos] & 0xff) << 24) + (v2 << 16) + (v1 << 8) + v0;
        }
        if(numberType == NumberType.UINT32)
        {
            int v0 = arr[pos++] & 0xff;
            int v1 = arr[pos++] & 0xff;
            int v2 = arr[pos++] & 0xff;
            // UINT32 little-endian returns the same int bit pattern as INT32.
            return ((arr[pos] & 0xff) << 24) + (v2 << 16) + (v1 << 8) + v0;
        }
        throw new IllegalArgumentException("unsupported number type " + numberType);
    }

    /**
     * Reads one packed integer of numberType at pos as a long, for widths of one to eight bytes in
     * byteOrder. Signed types are sign-extended from their width, unsigned types up to 56 bits are
     * zero-extended, and INT64 and UINT64 both return the raw 64-bit pattern. FLOAT is refused
     * first; DOUBLE ends in IllegalArgumentException.
     */
    public static long getLong(byte[] arr, int pos, NumberType numberType, ByteOrder byteOrder)
    {
        if(numberType == NumberType.FLOAT)
            throw new IllegalArgumentException("numberType == NumberType.FLOAT");

        if(byteOrder == ByteOrder.BIG_ENDIAN)
        {
            if(numberType == NumberType.INT8)
                return arr[pos];
            if(numberType == NumberType.UINT8)
                return arr[pos++] & 0xff;
            if(numberType == NumberType.INT16)
                return (short)(((arr[pos++] & 0xff) << 8) + (arr[pos] & 0xff));
            if(numberType == NumberType.UINT16)
                return ((long)(arr[pos++] & 0xff) << 8) + (arr[pos] & 0xff);
            if(numberType == NumberType.INT24)
            {
                // With the first term cast to long the sum is a long; FF FF FF gives 16777215 and
                // the sign step makes it -1.
                long v = ((long)(arr[pos++] & 0xff) << 16) + ((arr[pos++] & 0xff) << 8) + (arr[pos] & 0xff);
                if(v >= 1<<23)
                    v -= 1<<24;
                return v;
            }
            if(numberType == NumberType.UINT24)
                return ((long)(arr[pos++] & 0xff) << 16) + ((arr[pos++] & 0xff) << 8) + (arr[pos] & 0xff);
            // The cast covers the finished int shift, so a top byte of 0x80 or more gives a
            // negative long and INT32 is sign-extended.
            if(numberType == NumberType.INT32)
                return (long)((arr[pos++] & 0xff) << 24) + ((arr[pos++] & 0xff) << 16) + ((arr[pos++] & 0xff) << 8) + (arr[pos] & 0xff);
            // UINT32 masks the sum to 32 bits, so FF FF FF FF returns 4294967295.
            if(numberType == NumberType.UINT32)
                return (((long)(arr[pos++] & 0xff) << 24) + ((arr[pos++] & 0xff) << 16) + ((arr[pos++] & 0xff) << 8) + (arr[pos] & 0xff)) & 0xffffffffL;
            if(numberType == NumberType.INT40)
            {
                // Each of the five bytes is cast to long before shifting, because an int shifted
                // by 32 would not move at all.
                long v = ((long)(arr[pos++] & 0xff) << 32) + ((long)(arr[pos++] & 0xff) << 24) + ((long)(arr[pos++] & 0xff) << 16) + ((long)(arr[pos++] & 0xff) << 8) + (arr[pos] & 0xff);
                // Bit 39 is the sign of a 40-bit value: 80 00 00 00 00 gives 2^39, which becomes
                // -549755813888.
                if(v >= 1L <<39)
                    v -= 1L <<40;
                return v;
            }
            if(numberType == NumberType.UINT40)
                return ((long)(arr[pos++] & 0xff) << 32) + ((long)(arr[pos++] & 0xff) << 24) + ((long)(arr[pos++] & 0xff) << 16) + ((long)(arr[pos++] & 0xff) << 8) + (arr[pos] & 0xff);
            if(numberType == NumberType.INT48)
            {
                long v = ((long)(arr[pos++] & 0xff) << 40) + ((long)(arr[pos++] & 0xff) << 32) + ((long)(arr[pos++] & 0xff) << 24) + ((long)(arr[pos++] & 0xff) << 16) + ((long)(arr[pos++] & 0xff) << 8) + (arr[pos] & 0xff);
                // Same rule at bit 47: FF FF FF FF FF FF becomes -1.
                if(v >= 1L <<47)
                    v -= 1L <<48;
                return v;
            }
            if(numberType == NumberType.UINT48)
                return ((long)(arr[pos++] & 0xff) << 40) + ((long)(arr[pos++] & 0xff) << 32) + ((long)(arr[pos++] & 0xff) << 24) + ((long)(arr[pos++] & 0xff) << 16) + ((long)(arr[pos++] & 0xff) << 8) + (arr[pos] & 0xff);
            if(numberType == NumberType.INT56)
            {
                long v = ((long)(arr[pos++] & 0xff) << 48) + ((long)(arr[pos++] & 0xff) << 40) + ((long)(arr[pos++] & 0xff) << 32) + ((long)(arr[pos++] & 0xff) << 24) + ((long)(arr[pos++] & 0xff) << 16) + ((long)(arr[pos++] & 0xff) << 8) + (arr[pos] & 0xff);
                // INT56 subtracts 2^56 when bit 55 is set.
                if(v >= 1L <<55)
                    v -= 1L <<56;
                return v;
            }
            if(numberType == NumberType.UINT56)
                return ((long)(arr[pos++] & 0xff) << 48) + ((long)(arr[pos++] & 0xff) << 40) + ((long)(arr[pos++] & 0xff) << 32) + ((long)(arr[pos++] & 0xff) << 24) + ((long)(arr[pos++] & 0xff) << 16) + ((long)(arr[pos++] & 0xff) << 8) + (arr[pos] & 0xff);
            // INT64 and UINT64 share one branch because a long holds both as the same 64-bit
            // pattern.
            if(numberType == NumberType.INT64 || numberType == NumberType.UINT64)
                return ((long)(arr[pos++] & 0xff) << 56) + ((long)(arr[pos++] & 0xff) << 48) + ((long)(arr[pos++] & 0xff) << 40) + ((long)(arr[pos++] & 0xff) << 32) +
                       ((long)(arr[pos++] & 0xff) << 24) + ((long)(arr[pos++] & 0xff) << 16) + ((long)(arr[pos++] & 0xff) << 8) + (arr[pos] & 0xff);
            throw new IllegalArgumentException("unsupported number type " + numberType);
        }
        // As in getInt, any order other than BIG_ENDIAN is decoded little-endian when assertions
        // are off.
        assert byteOrder == ByteOrder.LITTLE_ENDIAN;
        if(numberType == NumberType.INT8)
            return arr[pos];
        if(numberType == NumberType.UINT8)
            return arr[pos] & 0xff;
        if(numberType == NumberType.INT16)
        {
            int v0 = arr[pos++] & 0xff;
            return (short)(((arr[pos] & 0xff) << 8) + v0);
        }
        if(numberType == NumberType.UINT16)
        {
            int v0 = arr[pos++] & 0xff;
            return ((long)(arr[pos] & 0xff) << 8) + v0;
        }
        if(numberType == NumberType.INT24)
        {
            int v0 = arr[pos++] & 0xff;
            int v1 = arr[pos++] & 0xff;
            int v = ((arr[pos] & 0xff) << 16) + (v1 << 8) + v0;
            if(v >= 1<<23)
                v -= 1<<24;
            return v;
        }
        if(numberType == NumberType.UINT24)
        {
            int v0 = arr[pos++] & 0xff;
            int v1 = arr[pos++] & 0xff;
            return ((long)(arr[pos] & 0xff) << 16) + (v1 << 8) + v0;
        }
        if(numberType == NumberType.INT32)
        {
            int v0 = arr[pos++] & 0xff;
            int v1 = arr[pos++] & 0xff;
            int v2 = arr[pos++] & 0xff;
            // As in the big-endian case the int shift makes INT32 sign-extended: 00 00 00 80 gives
            // -2147483648.
            return (long)((arr[pos] & 0xff) << 24) + (v2 << 16) + (v1 << 8) + v0;
        }
        if(numberType == NumberType.UINT32)
        {
            int v0 = arr[pos++] & 0xff;
            int v1 = arr[pos++] & 0xff;
            int v2 = arr[pos++] & 0xff;
            // Masking with 0xffffffffL turns the int pattern into the unsigned value.
            return (((arr[pos] & 0xff) << 24) + (v2 << 16) + (v1 << 8) + v0) & 0xffffffffL;
        }
        if(numberType == NumberType.INT40)
        {
            // Wide little-endian types buffer each byte as a long so the shifts by 32 or more
            // work.
            long v0 = arr[pos++] & 0xff;
            long v1 = arr[pos++] & 0xff;
            long v2 = arr[pos++] & 0xff;
            long v3 = arr[pos++] & 0xff;
            // The fifth byte read supplies bits 32-39 before the 40-bit sign step.
            long v = ((long)(arr[pos] & 0xff) << 32) + (v3 << 24) + (v2 << 16) + (v1 << 8) + v0;
            if(v >= 1L <<39)
                v -= 1L <<40;
            return v;
        }
        if(numberType == NumberType.UINT40)
        {
            long v0 = arr[pos++] & 0xff;
            long v1 = arr[pos++] & 0xff;
            long v2 = arr[pos++] & 0xff;
            long v3 = arr[pos++] & 0xff;
            return ((long)(arr[pos] & 0xff) << 32) + (v3 << 24) + (v2 << 16) + (v1 << 8) + v0;
        }
        if(numberType == NumberType.INT48)
        {
            long v0 = arr[pos++] & 0xff;
            long v1 = arr[pos++] & 0xff;
            long v2 = arr[pos++] & 0xff;
            long v3 = arr[pos++] & 0xff;
            long v4 = arr[pos++] & 0xff;
            long v = ((long)(arr[pos] & 0xff) << 40) + (v4 << 32) + (v3 << 24) + (v2 << 16) + (v1 << 8) + v0;
            if(v >= 1L <<47)
                v -= 1L <<48;
            return v;
        }
        if(numberType == NumberType.UINT48)
        {
            long v0 = arr[pos++] & 0xff;
            long v1 = arr[pos++] & 0xff;
            long v2 = arr[pos++] & 0xff;
            long v3 = arr[pos++] & 0xff;
            long v4 = arr[pos++] & 0xff;
            return ((long)(arr[pos] & 0xff) << 40) + (v4 << 32) + (v3 << 24) + (v2 << 16) + (v1 << 8) + v0;
        }
        if(numberType == NumberType.INT56)
        {
            long v0 = arr[pos++] & 0xff;
            long v1 = arr[pos++] & 0xff;
            long v2 = arr[pos++] & 0xff;
            long v3 = arr[pos++] & 0xff;
            long v4 = arr[pos++] & 0xff;
            long v5 = arr[pos++] & 0xff;
            long v = ((long)(arr[pos] & 0xff) << 48) + (v5 << 40) + (v4 << 32) + (v3 << 24) + (v2 << 16) + (v1 << 8) + v0;
            if(v >= 1L <<55)
                v -= 1L <<56;
            return v;
        }
        if(numberType == NumberType.UINT56)
        {
            long v0 = arr[pos++] & 0xff;
            long v1 = arr[pos++] & 0xff;
            long v2 = arr[pos++] & 0xff;
            long v3 = arr[pos++] & 0xff;
            long v4 = arr[pos++] & 0xff;
            long v5 = arr[pos++] & 0xff;
            return ((long)(arr[pos] & 0xff) << 48) + (v5 << 40) + (v4 << 32) + (v3 << 24) + (v2 << 16) + (v1 << 8) + v0;
        }
        if(numberType == NumberType.INT64 || numberType == NumberType.UINT64)
        {
            long v0 = arr[pos++] & 0xff;
            long v1 = arr[pos++] & 0xff;
            long v2 = arr[pos++] & 0xff;
            long v3 = arr[pos++] & 0xff;
            long v4 = arr[pos++] & 0xff;
            long v5 = arr[pos++] & 0xff;
            long v6 = arr[pos++] & 0xff;
            // The last byte read supplies bits 56-63, including the sign.
            return ((long)(arr[pos] & 0xff) << 56) + (v6 << 48) + (v5 << 40) + (v4 << 32) + (v3 << 24) + (v2 << 16) + (v1 << 8) + v0;
        }
        throw new IllegalArgumentException("unsupported number type " + numberType);
    }

    /**
     * Writes v as one packed integer of numberType at pos in byteOrder. Non-integer types are
     * refused, and v must lie within the type's allowed range unless it equals
     * numberType.getDefaultMissingValue(), which skips both range checks. Widths up to four bytes
     * have branches; wider integer types end in IllegalArgumentException.
     */
    public static void putInt(byte[] arr, int pos, NumberType numberType, ByteOrder byteOrder, int v)
    {
        if(!numberType.isInteger())
            throw new IllegalArgumentException("!numberType.isInteger()");
        // A v equal to the default missing value is exempt, so it is written even when it lies
        // outside getMinAllowedValue..getMaxAllowedValue.
        if(v != numberType.getDefaultMissingValue() && v < numberType.getMinAllowedValue())
            throw new IllegalArgumentException("v < numberType.getMinAllowedValue()");
        if(v != numberType.getDefaultMissingValue() && v > numberType.getMaxAllowedValue())
            throw new IllegalArgumentException("v > numberType.getMaxAllowedValue()");

        if(byteOrder == ByteOrder.BIG_ENDIAN)
        {
            // Single-byte types keep the low eight bits of v.
            if(numberType == NumberType.INT8 || numberType == NumberType.UINT8)
                arr[pos] = (byte)v;
            else if(numberType == NumberType.INT16 || numberType == NumberType.UINT16)
            {
                // High byte first: 1200 is written as 04 B0.
                arr[pos++] = (byte)(v >>> 8);
                arr[pos] = (byte)v;
            }
            else if(numberType == NumberType.INT24)
            {
                // -1 becomes 16777215 and is written FF FF FF.
                if(v < 0)
                    v += 1 << 24;
                assert v >>> 24 == 0;
                arr[pos++] = (byte)(v >>> 16);
                arr[pos++] = (byte)(v >>> 8);
                arr[pos] = (byte)v;
            }
            else if(numberType == NumberType.UINT24)
            {
                // UINT24 has no sign step; only the assertion, when enabled, checks the 24-bit
                // range.
                assert v >>> 24 == 0;
                arr[pos++] = (byte)(v >>> 16);
                arr[pos++] = (byte)(v >>> 8);
                arr[pos] = (byte)v;
            }
            else if(numberType == NumberType.INT32 || numberType == NumberType.UINT32)
            {
                // INT32 and UINT32 share one branch because both are the same 32-bit pattern.
                arr[pos++] = (byte)(v >>> 24);
                arr[pos++] = (byte)(v >>> 16);
                arr[pos++] = (byte)(v >>> 8);
                arr[pos] = (byte)v;
            }
            else
                throw new IllegalArgumentException("unsupported number type " + numberType);
        }
        else
        {
            // Little-endian: the same cases, low byte first.
            if(numberType == NumberType.INT8 || numberType == NumberType.UINT8)
                arr[pos] = (byte)v;
            else if(numberType == NumberType.INT16 || numberType == NumberType.UINT16)
            {
                arr[pos++] = (byte)v;
                arr[pos] = (byte)(v >>> 8);
            }
            else if(numberType == NumberType.INT24)
            {
                // Same 24-bit two's complement step before writing low byte first.
                if(v < 0)
                    v += 1 << 24;
                assert v >>> 24 == 0;
                arr[pos++] = (byte)v;
                arr[pos++] = (byte)(v >>> 8);
                arr[pos] = (byte)(v >>> 16);
            }
            else if(numberType == NumberType.UINT24)
            {
                assert v >>> 24 == 0;
                arr[pos++] = (byte)v;
                arr[pos++] = (byte)(v >>> 8);
                arr[pos] = (byte)(v >>> 16);
            }
            else if(numberType == NumberType.INT32 || numberType == NumberType.UINT32)
            {
                arr[pos++] = (byte)v;
                arr[pos++] = (byte)(v >>> 8);
                arr[pos++] = (byte)(v >>> 16);
                arr[pos] = (byte)(v >>> 24);
            }
            else
                throw new IllegalArgumentException("unsupported number type " + numberType);
        }
    }

    /**
     * Long counterpart of putInt: the same type check and missing-value exemption, plus widths of
     * five to eight bytes. Signed odd widths are converted to two's complement of their width
     * before writing.
     */
    public static void putLong(byte[] arr, int pos, NumberType numberType, ByteOrder byteOrder, long v)
    {
        if(!numberType.isInteger())
            throw new IllegalArgumentException("!numberType.isInteger()");
        if(v != numberType.getDefaultMissingValue() && v < numberType.getMinAllowedValue())
            throw new IllegalArgumentException("v < numberType.getMinAllowedValue()");
        if(v != numberType.getDefaultMissingValue() && v > numberType.getMaxAllowedValue())
            throw new IllegalArgumentException("v > numberType.getMaxAllowedValue()");

        if(byteOrder == ByteOrder.BIG_ENDIAN)
        {
            if(numberType == NumberType.INT8 || numberType == NumberType.UINT8)
                arr[pos] = (byte)v;
            else if(numberType == NumberType.INT16 || numberType == NumberType.UINT16)
            {
                arr[pos++] = (byte)(v >>> 8);
                arr[pos] = (byte)v;
            }
            else if(numberType == NumberType.INT24)
            {
                // 1 << 24 is an int constant widened for the addition; -2 becomes 16777214.
                if(v < 0)
                    v += 1 << 24;
                assert v >>> 24 == 0;
                arr[pos++] = (byte)(v >>> 16);
                arr[pos++] = (byte)(v >>> 8);
                arr[pos] = (byte)v;
            }
            else if(numberType == NumberType.UINT24)
            {
                assert v >>> 24 == 0;
                arr[pos++] = (byte)(v >>> 16);
                arr[pos++] = (byte)(v >>> 8);
                arr[pos] = (byte)v;
            }
            else if(numberType == NumberType.INT32 || numberType == NumberType.UINT32)
            {
                arr[pos++] = (byte)(v >>> 24);
                arr[pos++] = (byte)(v >>> 16);
                arr[pos++] = (byte)(v >>> 8);
                arr[pos] = (byte)v;
            }
            else if(numberType == NumberType.INT40)
            {
                // 1L is needed because an int 1 << 40 would equal 1 << 8; -1 becomes 2^40 - 1 and
                // writes FF FF FF FF FF.
                if(v < 0)
                    v += 1L << 40;
                assert v >>> 40 == 0;
                arr[pos++] = (byte)(v >>> 32);
                arr[pos++] = (byte)(v >>> 24);
                arr[pos++] = (byte)(v >>> 16);
                arr[pos++] = (byte)(v >>> 8);
                arr[pos] = (byte)v;
            }
            else if(numberType == NumberType.UINT40)
            {
                // UINT40 has no sign step or assertion; bits above 39 are dropped by the byte
                // casts.
                arr[pos++] = (byte)(v >>> 32);
                arr[pos++] = (byte)(v >>> 24);
                arr[pos++] = (byte)(v >>> 16);
                arr[pos++] = (byte)(v >>> 8);
                arr[pos] = (byte)v;
            }
            else if(numberType == NumberType.INT48)
            {
                // -1 becomes 2^48 - 1 and writes six FF bytes.
                if(v < 0)
                    v += 1L << 48;
                assert v >>> 48 == 0;
                arr[pos++] = (byte)(v >>> 40);
                arr[pos++] = (byte)(v >>> 32);
                arr[pos++] = (byte)(v >>> 24);
                arr[pos++] = (byte)(v >>> 16);
                arr[pos++] = (byte)(v >>> 8);
                arr[pos] = (byte)v;
            }
            else if(numberType == NumberType.UINT48)
            {
                arr[pos++] = (byte)(v >>> 40);
                arr[pos++] = (byte)(v >>> 32);
                arr[pos++] = (byte)(v >>> 24);
                arr[pos++] = (byte)(v >>> 16);
                arr[pos++] = (byte)(v >>> 8);
                arr[pos] = (byte)v;
            }
            else if(numberType == NumberType.INT56)
            {
                // -1 becomes 2^56 - 1 and writes seven FF bytes.
                if(v < 0)
                    v += 1L << 56;
                assert v >>> 56 == 0;
                arr[pos++] = (byte)(v >>> 48);
                arr[pos++] = (byte)(v >>> 40);
                arr[pos++] = (byte)(v >>> 32);
                arr[pos++] = (byte)(v >>> 24);
                arr[pos++] = (byte)(v >>> 16);
                arr[pos++] = (byte)(v >>> 8);
                arr[pos] = (byte)v;
            }
            else if(numberType == NumberType.UINT56)
            {
                arr[pos++] = (byte)(v >>> 48);
                arr[pos++] = (byte)(v >>> 40);
                arr[pos++] = (byte)(v >>> 32);
                arr[pos++] = (byte)(v >>> 24);
                arr[pos++] = (byte)(v >>> 16);
                arr[pos++] = (byte)(v >>> 8);
                arr[pos] = (byte)v;
            }
            else if(numberType == NumberType.INT64 || numberType == NumberType.UINT64)
            {
                // INT64 and UINT64 write the full 64-bit pattern.
                arr[pos++] = (byte)(v >>> 56);
                arr[pos++] = (byte)(v >>> 48);
                arr[pos++] = (byte)(v >>> 40);
                arr[pos++] = (byte)(v >>> 32);
                arr[pos++] = (byte)(v >>> 24);
                arr[pos++] = (byte)(v >>> 16);
                arr[pos++] = (byte)(v >>> 8);
                arr[pos] = (byte)v;
            }
            else
                throw new IllegalArgumentException("unsupported number type " + numberType);
        }
        else
        {
            // Little-endian: the same cases as above with the low byte first.
            if(numberType == NumberType.INT8 || numberType == NumberType.UINT8)
                arr[pos] = (byte)v;
            else if(numberType == NumberType.INT16 || numberType == NumberType.UINT16)
            {
                arr[pos++] = (byte)v;
                arr[pos] = (byte)(v >>> 8);
            }
            else if(numberType == NumberType.INT24)
            {
                if(v < 0)
                    v += 1 << 24;
                assert v >>> 24 == 0;
                arr[pos++] = (byte)v;
                arr[pos++] = (byte)(v >>> 8);
                arr[pos] = (byte)(v >>> 16);
            }
            else if(numberType == NumberType.UINT24)
            {
                assert v >>> 24 == 0;
                arr[pos++] = (byte)v;
                arr[pos++] = (byte)(v >>> 8);
                arr[pos] = (byte)(v >>> 16);
            }
            else if(numberType == NumberType.INT32 || numberType == NumberType.UINT32)
            {
                arr[pos++] = (byte)v;
                arr[pos++] = (byte)(v >>> 8);
                arr[pos++] = (byte)(v >>> 16);
                arr[pos] = (byte)(v >>> 24);
            }
            else if(numberType == NumberType.INT40)
            {
                // Same 40-bit two's complement step, then five bytes low first.
                if(v < 0)
                    v += 1L << 40;
                assert v >>> 40 == 0;
                arr[pos++] = (byte)v;
                arr[pos++] = (byte)(v >>> 8);
                arr[pos++] = (byte)(v >>> 16);
                arr[pos++] = (byte)(v >>> 24);
                arr[pos] = (byte)(v >>> 32);
            }
            else if(numberType == NumberType.UINT40)
            {
                arr[pos++] = (byte)v;
                arr[pos++] = (byte)(v >>> 8);
                arr[pos++] = (byte)(v >>> 16);
                arr[pos++] = (byte)(v >>> 24);
                arr[pos] = (byte)(v >>> 32);
            }
            else if(numberType == NumberType.INT48)
            {
                if(v < 0)
                    v += 1L << 48;
                assert v >>> 48 == 0;
                arr[pos++] = (byte)v;
                arr[pos++] = (byte)(v >>> 8);
                arr[pos++] = (byte)(v >>> 16);
                arr[pos++] = (byte)(v >>> 24);
                arr[pos++] = (byte)(v >>> 32);
                arr[pos] = (byte)(v >>> 40);
            }
            else if(numberType == NumberType.UINT48)
            {
                arr[pos++] = (byte)v;
                arr[pos++] = (byte)(v >>> 8);
                arr[pos++] = (byte)(v >>> 16);
                arr[pos++] = (byte)(v >>> 24);
                arr[pos++] = (byte)(v >>> 32);
                arr[pos] = (byte)(v >>> 40);
            }
            else if(numberType == NumberType.INT56)
            {
                if(v < 0)
                    v += 1L << 56;
                assert v >>> 56 == 0;
                arr[pos++] = (byte)v;
                arr[pos++] = (byte)(v >>> 8);
                arr[pos++] = (byte)(v >>> 16);
                arr[pos++] = (byte)(v >>> 24);
                arr[pos++] = (byte)(v >>> 32);
                arr[pos++] = (byte)(v >>> 40);
                arr[pos] = (byte)(v >>> 48);
            }
            else if(numberType == NumberType.UINT56)
            {
                arr[pos++] = (byte)v;
                arr[pos++] = (byte)(v >>> 8);
                arr[pos++] = (byte)(v >>> 16);
                arr[pos++] = (byte)(v >>> 24);
                arr[pos++] = (byte)(v >>> 32);
                arr[pos++] = (byte)(v >>> 40);
                arr[pos] = (byte)(v >>> 48);
            }
            else if(numberType == NumberType.INT64 || numberType == NumberType.UINT64)
            {
                arr[pos++] = (byte)v;
                arr[pos++] = (byte)(v >>> 8);
                arr[pos++] = (byte)(v >>> 16);
                arr[pos++] = (byte)(v >>> 24);
                arr[pos++] = (byte)(v >>> 32);
                arr[pos++] = (byte)(v >>> 40);
                arr[pos++] = (byte)(v >>> 48);
                arr[pos] = (byte)(v >>> 56);
            }
            else
                throw new IllegalArgumentException("unsupported number type " + numberType);
        }
    }

    /**
     * Scans upward from bit 0 and returns the first set position: 0b101000 gives 3, and zero gives
     * -1.
     */
    public static int indexOfLowestSetBit(int bits)
    {
        for(int i = 0; i < Integer.SIZE; i++)
            if((bits & (1 << i)) != 0)
                return i;
        assert bits == 0;
        return -1;
    }

    /**
     * Scans down from bit 31: 0b101000 gives 5, any negative int gives 31, zero gives -1.
     */
    public static int indexOfHighestSetBit(int bits)
    {
        for(int i = Integer.SIZE - 1; i >= 0; i--)
            if((bits & (1 << i)) != 0)
                return i;
        assert bits == 0;
        return -1;
    }

    /**
     * Long version, scanning bits 0 to 63; zero gives -1.
     */
    public static int indexOfLowestSetBit(long bits)
    {
        for(int i = 0; i < Long.SIZE; i++)
            if((bits & (1L << i)) != 0)
                return i;
        assert bits == 0;
        return -1;
    }

    /**
     * Long version, scanning from bit 63; a negative long gives 63 and zero gives -1.
     */
    public static int indexOfHighestSetBit(long bits)
    {
        for(int i = Long.SIZE - 1; i >= 0; i--)
            if((bits & (1L << i)) != 0)
                return i;
        assert bits == 0;
        return -1;
    }

    /**
     * Both halves are masked to unsigned before combining, so join(1, -1) is 0x1FFFFFFFF; without
     * the mask the sign-extended low word would cancel the high one.
     */
    public static long join(int high, int low)
    {
        return ((high & 0xFFFFFFFFL) << 32) + (low & 0xFFFFFFFFL);
    }

    /**
     * The word index is nodeIndex >> 6, and 1L << nodeIndex uses only the low six bits of the
     * distance, so index 70 tests bit 6 of word 1.
     */
    public static boolean isBitSet(long[] bitSet, int nodeIndex)
    {
        return (bitSet[nodeIndex >> BIT_BASE] & (1L << nodeIndex)) != 0L;
    }

    /**
     * Same word and bit split as isBitSet; index 70 sets bit 6 of word 1.
     */
    public static void setBit(long[] bitSet, int nodeIndex)
    {
        bitSet[nodeIndex >> BIT_BASE] |= (1L << nodeIndex);
    }

    /**
     * 2^6 = 64 bits per long word; an index splits into word (>> 6) and bit (low six bits).
     */
    private static final int BIT_BASE = 6;

    /**
     * Returns a cleared bit set for size bits: a shared empty array for size 0 without toReuse,
     * otherwise toReuse when it is strictly longer than needed, with the needed words cleared,
     * else a new array.
     */
    public static long[] createBitSet(int size, long[] toReuse)
    {
        Arguments.require.notNegative(size);

        // With toReuse given, size 0 needs zero words, so any toReuse with at least one word is
        // returned with nothing cleared.
        if(size == 0 && toReuse == null)
            return Clasz.longs.emptyArray();

        int bitSetArrayLength = getBitSetArrayLength(size);
        // Reuse needs strictly more words than required: a 2-word toReuse for 128 bits is not
        // reused, while a 3-word one is and only its first two words are passed to
        // LongArrayUtils.clear.
        if(toReuse != null && toReuse.length > bitSetArrayLength)
        {
            LongArrayUtils.clear(toReuse, 0, bitSetArrayLength);
            return toReuse;
        }
        else
            return new long[bitSetArrayLength];
    }

    /**
     * Ceiling of size / 64: 64 gives 1, 65 gives 2, and 0 gives 0 because -1 >> 6 is -1.
     */
    public static int getBitSetArrayLength(int size)
    {
        return ((size - 1) >> BIT_BASE) + 1;
    }

    /**
     * Sets bits start to start + length - 1; the end word is derived from the last bit, so the
     * code expects length of at least one.
     */
    public static void setBits(long[] bitSet, int start, int length)
    {
        int startIndex = start >> BIT_BASE;
        int endIndex = (start + length - 1) >> BIT_BASE;
        // Within one word the masks are intersected: -1L << start keeps bits from start % 64 up
        // and -1L >>> (-start - length) keeps bits up to the last one, since only the low six bits
        // of the distance count; start 3, length 5 give distances 3 and 56, so bits 3 to 7.
        if(startIndex == endIndex)
            bitSet[startIndex] |= (-1L << start) & (-1L >>> (-start - length));
        else
        {
            // The first word gets every bit from start % 64 upward, the words in between are
            // filled, and the last word gets the bits up to the last index.
            bitSet[startIndex] |= (-1L << start);
            for(int i = startIndex + 1; i < endIndex; i++)
                bitSet[i] = -1L;
            // When start + length is a multiple of 64 the distance is 0 and the whole last word is
            // set: start 60, length 68 end at bit 127, and -128 & 63 is 0.
            bitSet[endIndex] |= (-1L >>> (-start - length));
        }
    }

    /**
     * Tests whether any bit from start to start + length - 1 is set, with the same word and mask
     * arithmetic as setBits, returning at the first non-zero word.
     */
    public static boolean isAnyBitSet(long[] bitSet, int start, int length)
    {
        int startIndex = start >> BIT_BASE;
        int endIndex = (start + length - 1) >> BIT_BASE;
        if(startIndex == endIndex)
            return (bitSet[startIndex] & (-1L << start) & (-1L >>> (-start - length))) != 0;
        else if((bitSet[startIndex] & (-1L << start)) != 0)
            return true;
        else
        {
            for(int i = startIndex + 1; i < endIndex; i++)
                if(bitSet[i] != 0)
                    return true;

            // The last word is tested with the upper mask only, since the bits below start lie in
            // earlier words.
            return ((bitSet[endIndex] & (-1L >>> (-start - length))) != 0) ||
                   ((bitSet[endIndex] & (-1L >>> (-start - length))) != 0);
        }
    }

    /**
     * Counts set bits in the words that cover size bits; set bits past size in the last word are
     * counted too.
     */
    public static int bitCount(long[] bitSet, int size)
    {
        int bitCount = 0;

        int bitSetArrayLength = getBitSetArrayLength(size);
        for (int i = 0; i < bitSetArrayLength; i++)
        {
            long l = bitSet[i];
            // Zero words are skipped before Long.bitCount is called.
            if(l != 0)
                bitCount += Long.bitCount(l);
        }
        return bitCount;
    }

    /**
     * Counts set bits across every word of bitSet.
     */
    public static int bitCount(long[] bitSet)
    {
        int bitCount = 0;

        for(long l : bitSet)
            if(l != 0)
                bitCount += Long.bitCount(l);
        return bitCount;
    }

    /**
     * Returns options with optionFlag's bits set when supported and cleared otherwise, other bits
     * unchanged: options 0b0101, flag 0b0100 and false give 0b0001.
     */
    public static int setFlag(int options, int optionFlag, boolean supported)
    {
        if(supported)
            options |= optionFlag;
        else
            options &= ~optionFlag;
        return options;
    }

}
