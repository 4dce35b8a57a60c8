/*
 * Holds a fixed set of element-wise math operations on float arrays, each stored as a
 * OneArgFloatMathFunction constant, plus a factory for a masking operation. Every constant shares
 * one shape: it validates its arguments through checkArgs, then walks the result window and the
 * args window in step, so that result[resultPos+k] receives the operation applied to
 * args[argsPos+k] for k from 0 to length-1. Most operations compute in double through Math or
 * MathUtils and narrow back to float. The instances hold no state, so the same one can be used for
 * any number of calls.
 */
package nl.ixvodex.util;

import java.util.Arrays;

public final class OneArgFloatMathFunctions {

    private OneArgFloatMathFunctions() {
    }
    
    /**
     * Checks each array against its own position and length through Arguments.require, then
     * rejects a length larger than argsLength. The operations read exactly length elements
     * starting at argsPos, so this keeps those reads inside the args window; argsLength may still
     * exceed length, and the extra args are ignored.
     */
    private static void checkArgs(
        float[] result, int resultPos, int length,
        float[] args, int argsPos, int argsLength) {
        Arguments.require
                .notNullArrayWithValidPosLength(result, resultPos, length)
                .notNullArrayWithValidPosLength(args, argsPos, argsLength);
        if (length > argsLength) {
            throw new IllegalArgumentException("length " + length + " > argsLength " + argsLength);
        }
    }

    public static final OneArgFloatMathFunction SIN = (result, resultPos, length, args, argsPos, argsLength) -> {
        checkArgs(result, resultPos, length, args, argsPos, argsLength);
        // i walks the result window and j walks the args window with the same step, so the two
        // windows may start at different offsets; with length 0 the loop body never runs and
        // nothing is written.
        for (int i = resultPos, limit = resultPos+length, j = argsPos; i < limit; ++i, ++j) {
            // The float is widened to double for Math.sin and the result cast back, so precision
            // is that of the double result rounded to float.
            result[i] = (float) Math.sin(args[j]);
        }
    };

    public static final OneArgFloatMathFunction COS = (result, resultPos, length, args, argsPos, argsLength) -> {
        checkArgs(result, resultPos, length, args, argsPos, argsLength);
        for (int i = resultPos, limit = resultPos+length, j = argsPos; i < limit; ++i, ++j) {
            result[i] = (float) Math.cos(args[j]);
        }
    };

    public static final OneArgFloatMathFunction TAN = (result, resultPos, length, args, argsPos, argsLength) -> {
        checkArgs(result, resultPos, length, args, argsPos, argsLength);
        for (int i = resultPos, limit = resultPos+length, j = argsPos; i < limit; ++i, ++j) {
            result[i] = (float) Math.tan(args[j]);
        }
    };

    public static final OneArgFloatMathFunction ASIN = (result, resultPos, length, args, argsPos, argsLength) -> {
        checkArgs(result, resultPos, length, args, argsPos, argsLength);
        for (int i = resultPos, limit = resultPos+length, j = argsPos; i < limit; ++i, ++j) {
            result[i] = (float) Math.asin(args[j]);
        }
    };

    public static final OneArgFloatMathFunction ACOS = (result, resultPos, length, args, argsPos, argsLength) -> {
        checkArgs(result, resultPos, length, args, argsPos, argsLength);
        for (int i = resultPos, limit = resultPos+length, j = argsPos; i < limit; ++i, ++j) {
            result[i] = (float) Math.acos(args[j]);
        }
    };

    public static final OneArgFloatMathFunction ATAN = (result, resultPos, length, args, argsPos, argsLength) -> {
        checkArgs(result, resultPos, length, args, argsPos, argsLength);
        for (int i = resultPos, limit = resultPos+length, j = argsPos; i < limit; ++i, ++j) {
            result[i] = (float) Math.atan(args[j]);
        }
    };

    public static final OneArgFloatMathFunction EXP = (result, resultPos, length, args, argsPos, argsLength) -> {
        checkArgs(result, resultPos, length, args, argsPos, argsLength);
        for (int i = resultPos, limit = resultPos+length, j = argsPos; i < limit; ++i, ++j) {
            result[i] = (float) Math.exp(args[j]);
        }
    };

    public static final OneArgFloatMathFunction LOG = (result, resultPos, length, args, argsPos, argsLength) -> {
        checkArgs(result, resultPos, length, args, argsPos, argsLength);
        for (int i = resultPos, limit = resultPos+length, j = argsPos; i < limit; ++i, ++j) {
            result[i] = (float) Math.log(args[j]);
        }
    };

    public static final OneArgFloatMathFunction SQRT = (result, resultPos, length, args, argsPos, argsLength) -> {
        checkArgs(result, resultPos, length, args, argsPos, argsLength);
        for (int i = resultPos, limit = resultPos+length, j = argsPos; i < limit; ++i, ++j) {
            result[i] = (float) Math.sqrt(args[j]);
        }
    };

    /**
     * Unlike the Math-based operations, this multiplies in float, so large inputs overflow to
     * Infinity in float range: 2e19 squared is 4e38, which is above Float.MAX_VALUE (about
     * 3.4e38).
     */
    public static final OneArgFloatMathFunction SQR = (result, resultPos, length, args, argsPos, argsLength) -> {
        checkArgs(result, resultPos, length, args, argsPos, argsLength);
        for (int i = resultPos, limit = resultPos+length, j = argsPos; i < limit; ++i, ++j) {
            float aj = args[j];
            result[i] = aj*aj;
        }
    };

    public static final OneArgFloatMathFunction ABS = (result, resultPos, length, args, argsPos, argsLength) -> {
        checkArgs(result, resultPos, length, args, argsPos, argsLength);
        for (int i = resultPos, limit = resultPos+length, j = argsPos; i < limit; ++i, ++j) {
            // Math.abs has a float overload, so no widening or cast is needed here.
            result[i] = Math.abs(args[j]);
        }
    };

    public static final OneArgFloatMathFunction LOG10 = (result, resultPos, length, args, argsPos, argsLength) -> {
        checkArgs(result, resultPos, length, args, argsPos, argsLength);
        for (int i = resultPos, limit = resultPos+length, j = argsPos; i < limit; ++i, ++j) {
            result[i] = (float) Math.log10(args[j]);
        }
    };

    public static final OneArgFloatMathFunction SINH = (result, resultPos, length, args, argsPos, argsLength) -> {
        checkArgs(result, resultPos, length, args, argsPos, argsLength);
        for (int i = resultPos, limit = resultPos+length, j = argsPos; i < limit; ++i, ++j) {
            result[i] = (float) Math.sinh(args[j]);
        }
    };

    public static final OneArgFloatMathFunction COSH = (result, resultPos, length, args, argsPos, argsLength) -> {
        checkArgs(result, resultPos, length, args, argsPos, argsLength);
        for (int i = resultPos, limit = resultPos+length, j = argsPos; i < limit; ++i, ++j) {
            result[i] = (float) Math.cosh(args[j]);
        }
    };

    public static final OneArgFloatMathFunction TANH = (result, resultPos, length, args, argsPos, argsLength) -> {
        checkArgs(result, resultPos, length, args, argsPos, argsLength);
        for (int i = resultPos, limit = resultPos+length, j = argsPos; i < limit; ++i, ++j) {
            result[i] = (float) Math.tanh(args[j]);
        }
    };

    public static final OneArgFloatMathFunction ASINH = (result, resultPos, length, args, argsPos, argsLength) -> {
        checkArgs(result, resultPos, length, args, argsPos, argsLength);
        for (int i = resultPos, limit = resultPos+length, j = argsPos; i < limit; ++i, ++j) {
            result[i] = (float) MathUtils.asinh(args[j]);
        }
    };

    public static final OneArgFloatMathFunction ACOSH = (result, resultPos, length, args, argsPos, argsLength) -> {
        checkArgs(result, resultPos, length, args, argsPos, argsLength);
        for (int i = resultPos, limit = resultPos+length, j = argsPos; i < limit; ++i, ++j) {
            result[i] = (float) MathUtils.acosh(args[j]);
        }
    };

    public static final OneArgFloatMathFunction ATANH = (result, resultPos, length, args, argsPos, argsLength) -> {
        checkArgs(result, resultPos, length, args, argsPos, argsLength);
        for (int i = resultPos, limit = resultPos+length, j = argsPos; i < limit; ++i, ++j) {
            result[i] = (float) MathUtils.atanh(args[j]);
        }
    };

    public static final OneArgFloatMathFunction UMIN = (result, resultPos, length, args, argsPos, argsLength) -> {
        checkArgs(result, resultPos, length, args, argsPos, argsLength);
        for (int i = resultPos, limit = resultPos+length, j = argsPos; i < limit; ++i, ++j) {
            // Plain negation, so zero maps to negative zero and NaN stays NaN.
            result[i] = -args[j];
        }
    };

    /**
     * Produces a 0/1 mask: for args {1.5, NaN, -2} the window becomes {1, 0, 1}; infinities count
     * as non-NaN and give 1.
     */
    public static final OneArgFloatMathFunction ZERO_FOR_NAN_ONE_FOR_NON_NAN = (result, resultPos, length, args, argsPos, argsLength) -> {
        checkArgs(result, resultPos, length, args, argsPos, argsLength);
        for (int i = resultPos, limit = resultPos+length, j = argsPos; i < limit; ++i, ++j) {
            result[i] = Float.isNaN(args[j]) ? 0f : 1f;
        }
    };
    
    /**
     * The inverse mask of the operation above: for args {1.5, NaN, -2} the window becomes {0, 1,
     * 0}.
     */
    public static final OneArgFloatMathFunction ONE_FOR_NAN_ZERO_FOR_NON_NAN = (result, resultPos, length, args, argsPos, argsLength) -> {
        checkArgs(result, resultPos, length, args, argsPos, argsLength);
        for (int i = resultPos, limit = resultPos+length, j = argsPos; i < limit; ++i, ++j) {
            result[i] = Float.isNaN(args[j]) ? 1f : 0f;
        }
    };
    
    /**
     * Builds an operation that keeps only the listed positions and sets every other slot of the
     * result window to NaN. The indices are absolute array positions, not offsets into a window,
     * and the returned lambda reads the given array on each call. It skips checkArgs, so length
     * may exceed argsLength here.
     */
    public static OneArgFloatMathFunction keeping(int[] indices) {
        return (result, resultPos, length, args, argsPos, argsLength) -> {
            Arguments.require
                    .notNullArrayWithValidPosLength(result, resultPos, length)
                    .notNullArrayWithValidPosLength(args, argsPos, argsLength);
            // The whole result window is set to NaN first, so any slot that no index selects ends
            // up as NaN.
            Arrays.fill(result, resultPos, resultPos+length, Float.NaN);
            for (int i : indices) {
                // An index is copied only if it falls inside both windows. With resultPos 2,
                // length 3, argsPos 0, argsLength 4 and indices {1, 3, 4}: 1 lies before the
                // result window, 4 lies past the args window, so only result[3] = args[3] is set
                // and result[2] and result[4] stay NaN. Duplicate indices just copy the same value
                // again.
                if (i>=argsPos && i<argsPos+argsLength && i>=resultPos && i<resultPos+length) {
                    result[i] = args[i];
                }
            }
        };
    }
    
}
