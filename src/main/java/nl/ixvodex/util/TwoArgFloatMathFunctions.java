/*
 * Supplies a fixed set of binary float operations as shared constants of type
 * TwoArgFloatMathFunction, each able to combine two scalars or to fill an output array range
 * element by element. Every array form first validates its ranges through one of three private
 * checkers, then walks the output range and its one or two input ranges in lockstep, using a fixed
 * scalar for any operand not given as an array. The constants differ in their arithmetic and in
 * NaN handling: some let NaN propagate, some substitute the other operand, and the comparisons
 * encode truth as 1 or 0. The class and its constants hold no fields, so calls need no particular
 * order.
 */
package nl.ixvodex.util;

/**
 * Library of mathematical functions with two arguments.
 */
public final class TwoArgFloatMathFunctions {

    /**
     * Private so the class is never instantiated; every operation is reached through the static
     * constants below.
     */
    private TwoArgFloatMathFunctions() {
    }

    /**
     * Validates the arguments of the array-then-scalar run overloads, throwing
     * IllegalArgumentException on the first broken rule. Checks run in a fixed order: null arrays,
     * then equal lengths, then negative start positions, then ranges running past the array end. A
     * negative length passes these checks, and the callers' loops then run zero times because end
     * falls below the start.
     */
    private static void checkArgsA(float[] r, int rPos, int rLen, float[] a, int aPos, int aLen) {
        if (r == null) throw new IllegalArgumentException("r == null");
        if (a == null) throw new IllegalArgumentException("a == null");

        // The loops count only rLen steps and advance the a index alongside, so a's range must
        // have exactly the same length as r's for every element to be paired once.
        if (aLen != rLen) throw new IllegalArgumentException("aLen != rLen");

        // Negative starts are rejected here because the loops would otherwise index below zero on
        // their first step.
        if (rPos < 0) throw new IllegalArgumentException("rPos < 0");
        if (aPos < 0) throw new IllegalArgumentException("aPos < 0");

        // The end is exclusive, so a range may touch the last element: with r.length 10, rPos 7
        // and rLen 3 the sum is 10 and passes, while rPos 8 gives 11 and throws.
        if (rPos + rLen > r.length) throw new IllegalArgumentException("rPos + rLen >= r.length");
        if (aPos + aLen > a.length) throw new IllegalArgumentException("aPos + aLen >= a.length");
    }

    /**
     * Counterpart of checkArgsA for the scalar-then-array run overloads, where the array plays the
     * second operand b; the rules and their order are the same.
     */
    private static void checkArgsB(float[] r, int rPos, int rLen, float[] b, int bPos, int bLen) {
        if (r == null) throw new IllegalArgumentException("r == null");
        if (b == null) throw new IllegalArgumentException("a == null");

        if (bLen != rLen) throw new IllegalArgumentException("bLen != rLen");

        if (rPos < 0) throw new IllegalArgumentException("rPos < 0");
        if (bPos < 0) throw new IllegalArgumentException("bPos < 0");

        if (rPos + rLen > r.length) throw new IllegalArgumentException("rPos + rLen >= r.length");
        if (bPos + bLen > b.length) throw new IllegalArgumentException("bPos + bLen >= a.length");
    }

    /**
     * Validates the three-array run overloads: r, a and b must all be non-null, share the length
     * rLen, start at non-negative positions and fit inside their arrays. Because aLen and bLen
     * must equal rLen, checking each upper bound with its own length is equivalent to checking it
     * with rLen.
     */
    private static void checkArgsAB(float[] r, int rPos, int rLen, float[] a, int aPos, int aLen, float[] b, int bPos, int bLen) {
        if (r == null) throw new IllegalArgumentException("r == null");
        if (a == null) throw new IllegalArgumentException("a == null");
        if (b == null) throw new IllegalArgumentException("b == null");

        if (aLen != rLen) throw new IllegalArgumentException("aLen != rLen");
        if (bLen != rLen) throw new IllegalArgumentException("bLen != rLen");

        if (rPos < 0) throw new IllegalArgumentException("rPos < 0");
        if (aPos < 0) throw new IllegalArgumentException("aPos < 0");
        if (bPos < 0) throw new IllegalArgumentException("bPos < 0");

        if (rPos + rLen > r.length) throw new IllegalArgumentException("rPos + rLen >= r.length");
        if (aPos + aLen > a.length) throw new IllegalArgumentException("aPos + aLen >= a.length");
        if (bPos + bLen > b.length) throw new IllegalArgumentException("bPos + bLen >= b.length");
    }

    /**
     * Plain addition. It reports no NaN skipping, and it is the only constant here whose
     * aIsIncrementer and bIsIncrementer both return true.
     */
    public static final TwoArgFloatMathFunction ADD = new TwoArgFloatMathFunction() {

        public String toString() {
            return "add";
        }

        public boolean isSkippingNaN() {
            return false;
        }

        public boolean aIsIncrementer() {
            return true;
        }

        public boolean bIsIncrementer() {
            return true;
        }

        public boolean aIsMultiplier() {
            return false;
        }

        public boolean bIsMultiplier() {
            return false;
        }

        // NaN in either operand yields NaN, and sums beyond the float range become infinity, as in
        // ordinary float arithmetic.
        public float run(float a, float b) {
            return a + b;
        }

        public void run(float[] r, int rPos, int rLen, float[] a, int aPos, int aLen, float scalar) {
            checkArgsA(r, rPos, rLen, a, aPos, aLen);
            // The output index i and input index j advance together, so r[rPos + n] receives
            // a[aPos + n] + scalar for n from 0 to rLen - 1. Each element is read before its
            // result is written, so r may be the same array as a at the same offset; with
            // overlapping ranges where rPos is past aPos, later reads would see values already
            // written.
            for (int i = rPos, end = rPos + rLen, j = aPos; i < end; i++, j++) r[i] = a[j] + scalar;
        }

        public void run(float[] r, int rPos, int rLen, float scalar, float[] b, int bPos, int bLen) {
            checkArgsB(r, rPos, rLen, b, bPos, bLen);
            // Same as the array-then-scalar form with the operands swapped; addition is
            // commutative, so only evaluation order differs.
            for (int i = rPos, end = rPos + rLen, j = bPos; i < end; i++, j++) r[i] = scalar + b[j];
        }

        public void run(float[] r, int rPos, int rLen, float[] a, int aPos, int aLen, float[] b, int bPos, int bLen) {
            checkArgsAB(r, rPos, rLen, a, aPos, aLen, b, bPos, bLen);
            for (int i = rPos, end = rPos + rLen, j = aPos, k = bPos; i < end; i++, j++, k++) r[i] = a[j] + b[k];
        }
    };

    /**
     * Addition that treats NaN as a missing value: a NaN operand is replaced by the other operand
     * instead of poisoning the sum. It is one of four constants here whose isSkippingNaN returns
     * true.
     */
    public static final TwoArgFloatMathFunction ADD_SKIP_NAN = new TwoArgFloatMathFunction() {

        public String toString() {
            return "addSkipNaN";
        }

        public boolean isSkippingNaN() {
            return true;
        }

        public boolean aIsIncrementer() {
            return false;
        }

        public boolean bIsIncrementer() {
            return false;
        }

        public boolean aIsMultiplier() {
            return false;
        }

        public boolean bIsMultiplier() {
            return false;
        }

        public float run(float a, float b) {
            // b is tested before a, so (2, NaN) gives 2, (NaN, 3) gives 3, (2, 3) gives 5, and two
            // NaNs give a, which is NaN.
            if (Float.isNaN(b)) return a;
            if (Float.isNaN(a)) return b;
            return a + b;
        }

        public void run(float[] r, int rPos, int rLen, float[] a, int aPos, int aLen, float scalar) {
            checkArgsA(r, rPos, rLen, a, aPos, aLen);
            for (int i = rPos, end = rPos + rLen, j = aPos; i < end; i++, j++) {
                // The scalar plays b, so it is tested first as in the scalar form; a NaN scalar
                // therefore copies the a range unchanged into r.
                if (Float.isNaN(scalar)) r[i] = a[j];
                else if (Float.isNaN(a[j])) r[i] = scalar;
                else r[i] = a[j] + scalar;
            }
        }

        public void run(float[] r, int rPos, int rLen, float scalar, float[] b, int bPos, int bLen) {
            checkArgsB(r, rPos, rLen, b, bPos, bLen);
            for (int i = rPos, end = rPos + rLen, j = bPos; i < end; i++, j++) {
                // Here the array element plays b and is tested first, matching run(scalar, b[j]):
                // a NaN element yields the scalar, a NaN scalar yields the element.
                if (Float.isNaN(b[j])) r[i] = scalar;
                else if (Float.isNaN(scalar)) r[i] = b[j];
                else r[i] = scalar + b[j];
            }
        }

        public void run(float[] r, int rPos, int rLen, float[] a, int aPos, int aLen, float[] b, int bPos, int bLen) {
            checkArgsAB(r, rPos, rLen, a, aPos, aLen, b, bPos, bLen);
            for (int i = rPos, end = rPos + rLen, j = aPos, k = bPos; i < end; i++, j++, k++) {
                // Both operands are read into locals before r[i] is written, so the NaN tests and
                // the sum use the same values even when r shares storage with a or b.
                float av = a[j];
                float bv = b[k];
                if (Float.isNaN(bv)) r[i] = av;
                else if (Float.isNaN(av)) r[i] = bv;
                else r[i] = av + bv;
            }
        }
    };

    /**
     * Uses b only as a presence flag: a NaN b leaves a unchanged, and any other b adds exactly 1
     * to a regardless of b's value. Its toString returns the same text as ADD, so the two cannot
     * be told apart by name.
     */
    public static final TwoArgFloatMathFunction ADD_ONE_FOR_NON_MISSING = new TwoArgFloatMathFunction() {

        public String toString() {
            return "add";
        }

        public boolean isSkippingNaN() {
            return false;
        }

        public boolean aIsIncrementer() {
            return false;
        }

        public boolean bIsIncrementer() {
            return false;
        }

        public boolean aIsMultiplier() {
            return false;
        }

        public boolean bIsMultiplier() {
            return false;
        }

        public float run(float a, float b) {
            // For a = 3: b = 7 gives 4, b = -100 gives 4, b = NaN gives 3. A NaN a stays NaN,
            // since NaN + 1 is NaN.
            if (Float.isNaN(b)) return a;
            return a + 1;
        }

        public void run(float[] r, int rPos, int rLen, float[] a, int aPos, int aLen, float scalar) {
            checkArgsA(r, rPos, rLen, a, aPos, aLen);
            for (int i = rPos, end = rPos + rLen, j = aPos; i < end; i++, j++) {
                // With the scalar in the b role the decision is the same for every element: a NaN
                // scalar copies the a range, any other scalar adds 1 to each element.
                if (Float.isNaN(scalar)) r[i] = a[j];
                else r[i] = a[j] + 1f;
            }
        }

        public void run(float[] r, int rPos, int rLen, float scalar, float[] b, int bPos, int bLen) {
            checkArgsB(r, rPos, rLen, b, bPos, bLen);
            for (int i = rPos, end = rPos + rLen, j = bPos; i < end; i++, j++) {
                // The scalar plays a here, so each output is either the scalar itself or the
                // scalar plus 1, depending only on whether the matching b element is NaN.
                if (Float.isNaN(b[j])) r[i] = scalar;
                else r[i] = scalar + 1f;
            }
        }

        public void run(float[] r, int rPos, int rLen, float[] a, int aPos, int aLen, float[] b, int bPos, int bLen) {
            checkArgsAB(r, rPos, rLen, a, aPos, aLen, b, bPos, bLen);
            for (int i = rPos, end = rPos + rLen, j = aPos, k = bPos; i < end; i++, j++, k++) {
                // Per element: r[i] is a[j] when b[k] is NaN and a[j] + 1 otherwise; b's numeric
                // value never enters the result.
                if (Float.isNaN(b[k])) r[i] = a[j];
                else r[i] = a[j] + 1;
            }
        }
    };

    /**
     * Returns the first operand unless it is NaN, in which case the second operand fills in.
     * isSkippingNaN returns true for it.
     */
    public static final TwoArgFloatMathFunction REPLACE_NAN = new TwoArgFloatMathFunction() {

        public String toString() {
            return "replaceNaN";
        }

        public boolean isSkippingNaN() {
            return true;
        }

        public boolean aIsIncrementer() {
            return false;
        }

        public boolean bIsIncrementer() {
            return false;
        }

        public boolean aIsMultiplier() {
            return false;
        }

        public boolean bIsMultiplier() {
            return false;
        }

        public float run(float a, float b) {
            // Examples: (4, 9) gives 4, (NaN, 9) gives 9, and (NaN, NaN) gives NaN because the
            // fallback is itself NaN.
            return Float.isNaN(a) ? b : a;
        }

        public void run(float[] r, int rPos, int rLen, float[] a, int aPos, int aLen, float scalar) {
            checkArgsA(r, rPos, rLen, a, aPos, aLen);
            for (int i = rPos, end = rPos + rLen, j = aPos; i < end; i++, j++) {
                float av = a[j];
                // Reading a[j] once into a local means the NaN test and the copied value come from
                // the same read.
                r[i] = Float.isNaN(av) ? scalar : av;
            }
        }

        public void run(float[] r, int rPos, int rLen, float scalar, float[] b, int bPos, int bLen) {
            checkArgsB(r, rPos, rLen, b, bPos, bLen);
            // The scalar is the first operand, so the test is the same for every element: a
            // non-NaN scalar fills the whole range with the scalar and b is not read, while a NaN
            // scalar copies the b range.
            for (int i = rPos, end = rPos + rLen, j = bPos; i < end; i++, j++) r[i] = Float.isNaN(scalar) ? b[j] : scalar;
        }

        public void run(float[] r, int rPos, int rLen, float[] a, int aPos, int aLen, float[] b, int bPos, int bLen) {
            checkArgsAB(r, rPos, rLen, a, aPos, aLen, b, bPos, bLen);
            for (int i = rPos, end = rPos + rLen, j = aPos, k = bPos; i < end; i++, j++, k++) {
                float av = a[j];
                // Only b[k] is read when av is NaN; otherwise av is copied.
                r[i] = Float.isNaN(av) ? b[k] : av;
            }
        }
    };

    /**
     * Magnitude of the difference between the two operands. Only bIsIncrementer returns true among
     * its four flags.
     */
    public static final TwoArgFloatMathFunction ABSOLUTE_DIFFERENCE = new TwoArgFloatMathFunction() {

        public String toString() {
            return "absoluteDifference";
        }

        public boolean isSkippingNaN() {
            return false;
        }

        public boolean aIsIncrementer() {
            return false;
        }

        public boolean bIsIncrementer() {
            return true;
        }

        public boolean aIsMultiplier() {
            return false;
        }

        public boolean bIsMultiplier() {
            return false;
        }

        public float run(float a, float b) {
            // Example: (2, 5) gives |2 - 5| = 3 and (5, 2) also gives 3. A NaN operand yields NaN,
            // and an infinite difference yields positive infinity.
            return Math.abs(a - b);
        }

        public void run(float[] r, int rPos, int rLen, float[] a, int aPos, int aLen, float scalar) {
            checkArgsA(r, rPos, rLen, a, aPos, aLen);
            // Subtraction happens before the absolute value, so a difference that overflows to
            // negative infinity comes out as positive infinity.
            for (int i = rPos, end = rPos + rLen, j = aPos; i < end; i++, j++) r[i] = Math.abs(a[j] - scalar);
        }

        public void run(float[] r, int rPos, int rLen, float scalar, float[] b, int bPos, int bLen) {
            checkArgsB(r, rPos, rLen, b, bPos, bLen);
            for (int i = rPos, end = rPos + rLen, j = bPos; i < end; i++, j++) r[i] = Math.abs(scalar - b[j]);
        }

        public void run(float[] r, int rPos, int rLen, float[] a, int aPos, int aLen, float[] b, int bPos, int bLen) {
            checkArgsAB(r, rPos, rLen, a, aPos, aLen, b, bPos, bLen);
            for (int i = rPos, end = rPos + rLen, j = aPos, k = bPos; i < end; i++, j++, k++) r[i] = Math.abs(a[j] - b[k]);
        }
    };

    /**
     * a minus b; operand order matters, so the scalar-first form computes scalar - b rather than b
     * - scalar. Only bIsIncrementer returns true among its four flags.
     */
    public static final TwoArgFloatMathFunction SUBTRACT = new TwoArgFloatMathFunction() {

        public String toString() {
            return "subtract";
        }

        public boolean isSkippingNaN() {
            return false;
        }

        public boolean aIsIncrementer() {
            return false;
        }

        public boolean bIsIncrementer() {
            return true;
        }

        public boolean aIsMultiplier() {
            return false;
        }

        public boolean bIsMultiplier() {
            return false;
        }

        public float run(float a, float b) {
            // NaN in either operand gives NaN; infinity minus infinity also gives NaN.
            return a - b;
        }

        public void run(float[] r, int rPos, int rLen, float[] a, int aPos, int aLen, float scalar) {
            checkArgsA(r, rPos, rLen, a, aPos, aLen);
            for (int i = rPos, end = rPos + rLen, j = aPos; i < end; i++, j++) r[i] = a[j] - scalar;
        }

        public void run(float[] r, int rPos, int rLen, float scalar, float[] b, int bPos, int bLen) {
            checkArgsB(r, rPos, rLen, b, bPos, bLen);
            // Example: scalar 10 with b element 3 stores 7.
            for (int i = rPos, end = rPos + rLen, j = bPos; i < end; i++, j++) r[i] = scalar - b[j];
        }

        public void run(float[] r, int rPos, int rLen, float[] a, int aPos, int aLen, float[] b, int bPos, int bLen) {
            checkArgsAB(r, rPos, rLen, a, aPos, aLen, b, bPos, bLen);
            for (int i = rPos, end = rPos + rLen, j = aPos, k = bPos; i < end; i++, j++, k++) r[i] = a[j] - b[k];
        }
    };

    /**
     * Plain multiplication; it is the only constant here whose aIsMultiplier and bIsMultiplier
     * both return true.
     */
    public static final TwoArgFloatMathFunction MULTIPLY = new TwoArgFloatMathFunction() {

        public String toString() {
            return "multiply";
        }

        public boolean isSkippingNaN() {
            return false;
        }

        public boolean aIsIncrementer() {
            return false;
        }

        public boolean bIsIncrementer() {
            return false;
        }

        public boolean aIsMultiplier() {
            return true;
        }

        public boolean bIsMultiplier() {
            return true;
        }

        public float run(float a, float b) {
            // NaN propagates, and zero times infinity yields NaN as in ordinary float arithmetic.
            return a * b;
        }

        public void run(float[] r, int rPos, int rLen, float[] a, int aPos, int aLen, float scalar) {
            checkArgsA(r, rPos, rLen, a, aPos, aLen);
            for (int i = rPos, end = rPos + rLen, j = aPos; i < end; i++, j++) r[i] = a[j] * scalar;
        }

        public void run(float[] r, int rPos, int rLen, float scalar, float[] b, int bPos, int bLen) {
            checkArgsB(r, rPos, rLen, b, bPos, bLen);
            for (int i = rPos, end = rPos + rLen, j = bPos; i < end; i++, j++) r[i] = scalar * b[j];
        }

        public void run(float[] r, int rPos, int rLen, float[] a, int aPos, int aLen, float[] b, int bPos, int bLen) {
            checkArgsAB(r, rPos, rLen, a, aPos, aLen, b, bPos, bLen);
            for (int i = rPos, end = rPos + rLen, j = aPos, k = bPos; i < end; i++, j++, k++) r[i] = a[j] * b[k];
        }
    };

    /**
     * Division that maps a zero divisor to NaN instead of the infinity ordinary float division
     * would produce.
     */
    public static final TwoArgFloatMathFunction DIVIDE = new TwoArgFloatMathFunction() {

        public String toString() {
            return "divide";
        }

        public boolean isSkippingNaN() {
            return false;
        }

        public boolean aIsIncrementer() {
            return false;
        }

        public boolean bIsIncrementer() {
            return false;
        }

        public boolean aIsMultiplier() {
            return false;
        }

        public boolean bIsMultiplier() {
            return false;
        }

        public float run(float a, float b) {
            // Example: (6, 3) gives 2, (6, 0) gives NaN rather than infinity, and (0, 0) gives
            // NaN. Negative zero also compares equal to 0, so it too yields NaN; a NaN divisor
            // passes the test and the division then gives NaN.
            return b != 0 ? a / b : Float.NaN;
        }

        public void run(float[] r, int rPos, int rLen, float[] a, int aPos, int aLen, float scalar) {
            checkArgsA(r, rPos, rLen, a, aPos, aLen);
            // The zero test depends only on the scalar, so a zero scalar makes every element in
            // the range NaN.
            for (int i = rPos, end = rPos + rLen, j = aPos; i < end; i++, j++) r[i] = (scalar != 0) ? a[j] / scalar : Float.NaN;
        }

        public void run(float[] r, int rPos, int rLen, float scalar, float[] b, int bPos, int bLen) {
            checkArgsB(r, rPos, rLen, b, bPos, bLen);
            // The divisor is the array element here, so the zero test is made per element and only
            // the matching outputs become NaN.
            for (int i = rPos, end = rPos + rLen, j = bPos; i < end; i++, j++) r[i] = (b[j] != 0) ? scalar / b[j] : Float.NaN;
        }

        public void run(float[] r, int rPos, int rLen, float[] a, int aPos, int aLen, float[] b, int bPos, int bLen) {
            checkArgsAB(r, rPos, rLen, a, aPos, aLen, b, bPos, bLen);
            // Each b element is tested on its own; for a = {6, 6} and b = {3, 0} the result is {2,
            // NaN}.
            for (int i = rPos, end = rPos + rLen, j = aPos, k = bPos; i < end; i++, j++, k++) r[i] = (b[k] != 0) ? a[j] / b[k] : Float.NaN;
        }
    };

    /**
     * Raises the first operand to the power of the second.
     */
    public static final TwoArgFloatMathFunction POW = new TwoArgFloatMathFunction() {

        public String toString() {
            return "pow";
        }

        public boolean isSkippingNaN() {
            return false;
        }

        public boolean aIsIncrementer() {
            return false;
        }

        public boolean bIsIncrementer() {
            return false;
        }

        public boolean aIsMultiplier() {
            return false;
        }

        public boolean bIsMultiplier() {
            return false;
        }

        public float run(float a, float b) {
            // The power is computed in double by Math.pow and narrowed to float, so results beyond
            // the float range become infinity. Math.pow rules apply: (2, 10) gives 1024, a
            // negative base with a non-integer exponent gives NaN, and any base to the power 0
            // gives 1, even NaN.
            return (float) Math.pow(a, b);
        }

        public void run(float[] r, int rPos, int rLen, float[] a, int aPos, int aLen, float scalar) {
            checkArgsA(r, rPos, rLen, a, aPos, aLen);
            for (int i = rPos, end = rPos + rLen, j = aPos; i < end; i++, j++) r[i] = (float) Math.pow(a[j], scalar);
        }

        public void run(float[] r, int rPos, int rLen, float scalar, float[] b, int bPos, int bLen) {
            checkArgsB(r, rPos, rLen, b, bPos, bLen);
            // The scalar is the base and each b element the exponent.
            for (int i = rPos, end = rPos + rLen, j = bPos; i < end; i++, j++) r[i] = (float) Math.pow(scalar, b[j]);
        }

        public void run(float[] r, int rPos, int rLen, float[] a, int aPos, int aLen, float[] b, int bPos, int bLen) {
            checkArgsAB(r, rPos, rLen, a, aPos, aLen, b, bPos, bLen);
            for (int i = rPos, end = rPos + rLen, j = aPos, k = bPos; i < end; i++, j++, k++) r[i] = (float) Math.pow(a[j], b[k]);
        }
    };

    /**
     * Larger of the two operands using Math.max.
     */
    public static final TwoArgFloatMathFunction MAX = new TwoArgFloatMathFunction() {

        public String toString() {
            return "max";
        }

        public boolean isSkippingNaN() {
            return false;
        }

        public boolean aIsIncrementer() {
            return false;
        }

        public boolean bIsIncrementer() {
            return false;
        }

        public boolean aIsMultiplier() {
            return false;
        }

        public boolean bIsMultiplier() {
            return false;
        }

        public float run(float a, float b) {
            // Math.max returns NaN when either operand is NaN and ranks positive zero above
            // negative zero, so (-0, 0) gives 0.
            return Math.max(a, b);
        }

        public void run(float[] r, int rPos, int rLen, float[] a, int aPos, int aLen, float scalar) {
            checkArgsA(r, rPos, rLen, a, aPos, aLen);
            for (int i = rPos, end = rPos + rLen, j = aPos; i < end; i++, j++) r[i] = Math.max(a[j], scalar);
        }

        public void run(float[] r, int rPos, int rLen, float scalar, float[] b, int bPos, int bLen) {
            checkArgsB(r, rPos, rLen, b, bPos, bLen);
            for (int i = rPos, end = rPos + rLen, j = bPos; i < end; i++, j++) r[i] = Math.max(scalar, b[j]);
        }

        public void run(float[] r, int rPos, int rLen, float[] a, int aPos, int aLen, float[] b, int bPos, int bLen) {
            checkArgsAB(r, rPos, rLen, a, aPos, aLen, b, bPos, bLen);
            for (int i = rPos, end = rPos + rLen, j = aPos, k = bPos; i < end; i++, j++, k++) r[i] = Math.max(a[j], b[k]);
        }
    };

    /**
     * Maximum that treats NaN as missing and returns the other operand instead. isSkippingNaN
     * returns true for it.
     */
    public static final TwoArgFloatMathFunction MAX_SKIP_NAN = new TwoArgFloatMathFunction() {

        public String toString() {
            return "maxSkipNaN";
        }

        public boolean isSkippingNaN() {
            return true;
        }

        public boolean aIsIncrementer() {
            return false;
        }

        public boolean bIsIncrementer() {
            return false;
        }

        public boolean aIsMultiplier() {
            return false;
        }

        public boolean bIsMultiplier() {
            return false;
        }

        public float run(float a, float b) {
            // As in ADD_SKIP_NAN, b is tested first: (NaN, 3) gives 3, (7, NaN) gives 7, and two
            // NaNs return a, which is NaN.
            if (Float.isNaN(b)) return a;
            if (Float.isNaN(a)) return b;
            return Math.max(a, b);
        }

        public void run(float[] r, int rPos, int rLen, float[] a, int aPos, int aLen, float scalar) {
            checkArgsA(r, rPos, rLen, a, aPos, aLen);
            for (int i = rPos, end = rPos + rLen, j = aPos; i < end; i++, j++) {
                // The scalar is the b operand, so a NaN scalar copies the a range unchanged,
                // matching run(a[j], scalar).
                if (Float.isNaN(scalar)) r[i] = a[j];
                else if (Float.isNaN(a[j])) r[i] = scalar;
                else r[i] = Math.max(a[j], scalar);
            }
        }

        public void run(float[] r, int rPos, int rLen, float scalar, float[] b, int bPos, int bLen) {
            checkArgsB(r, rPos, rLen, b, bPos, bLen);
            for (int i = rPos, end = rPos + rLen, j = bPos; i < end; i++, j++) {
                // The array element plays b and is tested first, so a NaN element yields the
                // scalar and a NaN scalar yields the element.
                if (Float.isNaN(b[j])) r[i] = scalar;
                else if (Float.isNaN(scalar)) r[i] = b[j];
                else r[i] = Math.max(scalar, b[j]);
            }
        }

        public void run(float[] r, int rPos, int rLen, float[] a, int aPos, int aLen, float[] b, int bPos, int bLen) {
            checkArgsAB(r, rPos, rLen, a, aPos, aLen, b, bPos, bLen);

            for (int i = rPos, end = rPos + rLen, j = aPos, k = bPos; i < end; i++, j++, k++) {
                float av = a[j];
                float bv = b[k];
                // The locals are read before r[i] is written, so the result is unaffected when r
                // shares storage with a or b at the same offset.
                if (Float.isNaN(bv)) r[i] = av;
                else if (Float.isNaN(av)) r[i] = bv;
                else r[i] = Math.max(av, bv);
            }
        }
    };

    /**
     * Smaller of the two operands using Math.min.
     */
    public static final TwoArgFloatMathFunction MIN = new TwoArgFloatMathFunction() {

        public String toString() {
            return "min";
        }

        public boolean isSkippingNaN() {
            return false;
        }

        public boolean aIsIncrementer() {
            return false;
        }

        public boolean bIsIncrementer() {
            return false;
        }

        public boolean aIsMultiplier() {
            return false;
        }

        public boolean bIsMultiplier() {
            return false;
        }

        public float run(float a, float b) {
            // Math.min returns NaN when either operand is NaN and ranks negative zero below
            // positive zero, so (0, -0) gives -0.
            return Math.min(a, b);
        }

        public void run(float[] r, int rPos, int rLen, float[] a, int aPos, int aLen, float scalar) {
            checkArgsA(r, rPos, rLen, a, aPos, aLen);
            for (int i = rPos, end = rPos + rLen, j = aPos; i < end; i++, j++) r[i] = Math.min(a[j], scalar);
        }

        public void run(float[] r, int rPos, int rLen, float scalar, float[] b, int bPos, int bLen) {
            checkArgsB(r, rPos, rLen, b, bPos, bLen);
            for (int i = rPos, end = rPos + rLen, j = bPos; i < end; i++, j++) r[i] = Math.min(scalar, b[j]);
        }

        public void run(float[] r, int rPos, int rLen, float[] a, int aPos, int aLen, float[] b, int bPos, int bLen) {
            checkArgsAB(r, rPos, rLen, a, aPos, aLen, b, bPos, bLen);
            for (int i = rPos, end = rPos + rLen, j = aPos, k = bPos; i < end; i++, j++, k++) r[i] = Math.min(a[j], b[k]);
        }
    };

    /**
     * Minimum that treats NaN as missing and returns the other operand instead. isSkippingNaN
     * returns true for it.
     */
    public static final TwoArgFloatMathFunction MIN_SKIP_NAN = new TwoArgFloatMathFunction() {

        public String toString() {
            return "minSkipNaN";
        }

        public boolean isSkippingNaN() {
            return true;
        }

        public boolean aIsIncrementer() {
            return false;
        }

        public boolean bIsIncrementer() {
            return false;
        }

        public boolean aIsMultiplier() {
            return false;
        }

        public boolean bIsMultiplier() {
            return false;
        }

        public float run(float a, float b) {
            // Order of tests as in MAX_SKIP_NAN: (NaN, 3) gives 3, (7, NaN) gives 7, and two NaNs
            // give NaN.
            if (Float.isNaN(b)) return a;
            if (Float.isNaN(a)) return b;
            return Math.min(a, b);
        }

        public void run(float[] r, int rPos, int rLen, float[] a, int aPos, int aLen, float scalar) {
            checkArgsA(r, rPos, rLen, a, aPos, aLen);
            for (int i = rPos, end = rPos + rLen, j = aPos; i < end; i++, j++) {
                // A NaN scalar copies the a range; a NaN element with a real scalar takes the
                // scalar.
                if (Float.isNaN(scalar)) r[i] = a[j];
                else if (Float.isNaN(a[j])) r[i] = scalar;
                else r[i] = Math.min(a[j], scalar);
            }
        }

        public void run(float[] r, int rPos, int rLen, float scalar, float[] b, int bPos, int bLen) {
            checkArgsB(r, rPos, rLen, b, bPos, bLen);
            for (int i = rPos, end = rPos + rLen, j = bPos; i < end; i++, j++) {
                // b[j] is tested before the scalar, matching run(scalar, b[j]).
                if (Float.isNaN(b[j])) r[i] = scalar;
                else if (Float.isNaN(scalar)) r[i] = b[j];
                else r[i] = Math.min(scalar, b[j]);
            }
        }

        public void run(float[] r, int rPos, int rLen, float[] a, int aPos, int aLen, float[] b, int bPos, int bLen) {
            checkArgsAB(r, rPos, rLen, a, aPos, aLen, b, bPos, bLen);

            for (int i = rPos, end = rPos + rLen, j = aPos, k = bPos; i < end; i++, j++, k++) {
                float av = a[j];
                float bv = b[k];
                // Per element: NaN in b takes av, NaN only in a takes bv, otherwise the smaller
                // value.
                if (Float.isNaN(bv)) r[i] = av;
                else if (Float.isNaN(av)) r[i] = bv;
                else r[i] = Math.min(av, bv);
            }
        }
    };

    /**
     * Comparison producing 1 when a is strictly less than b, 0 when not, and NaN when either
     * operand is NaN; the actual test lives in lessThan.
     */
    public static final TwoArgFloatMathFunction LESS_THAN = new TwoArgFloatMathFunction() {

        public String toString() {
            return "less than";
        }

        public boolean isSkippingNaN() {
            return false;
        }

        public boolean aIsIncrementer() {
            return false;
        }

        public boolean bIsIncrementer() {
            return false;
        }

        public boolean aIsMultiplier() {
            return false;
        }

        public boolean bIsMultiplier() {
            return false;
        }

        public float run(float a, float b) {
            // Delegates to lessThan, which the three array forms also call, so scalar and array
            // results agree element by element.
            return lessThan(a, b);
        }

        public void run(float[] r, int rPos, int rLen, float[] a, int aPos, int aLen, float scalar) {
            checkArgsA(r, rPos, rLen, a, aPos, aLen);
            for (int i = rPos, end = rPos + rLen, j = aPos; i < end; i++, j++) r[i] = lessThan(a[j], scalar);
        }

        public void run(float[] r, int rPos, int rLen, float scalar, float[] b, int bPos, int bLen) {
            checkArgsB(r, rPos, rLen, b, bPos, bLen);
            // The scalar is the left operand, so each output answers whether the scalar is less
            // than b[j].
            for (int i = rPos, end = rPos + rLen, j = bPos; i < end; i++, j++) r[i] = lessThan(scalar, b[j]);
        }

        public void run(float[] r, int rPos, int rLen, float[] a, int aPos, int aLen, float[] b, int bPos, int bLen) {
            checkArgsAB(r, rPos, rLen, a, aPos, aLen, b, bPos, bLen);
            for (int i = rPos, end = rPos + rLen, j = aPos, k = bPos; i < end; i++, j++, k++) r[i] = lessThan(a[j], b[k]);
        }
    };

    /**
     * Returns NaN for a NaN operand rather than 0, so a missing input stays distinguishable from a
     * false comparison.
     */
    private static float lessThan(float a, float b) {
        if (Float.isNaN(a)) return Float.NaN;
        if (Float.isNaN(b)) return Float.NaN;
        // Uses Java's < on floats, where negative zero is not less than positive zero: (-0, 0)
        // gives 0 and (1, 2) gives 1.
        return a < b ? 1f : 0f;
    }

    /**
     * Comparison producing 1 when a is strictly greater than b, 0 when not, and NaN when either
     * operand is NaN, via greaterThan.
     */
    public static final TwoArgFloatMathFunction GREATER_THAN = new TwoArgFloatMathFunction() {

        public String toString() {
            return "greater than";
        }

        public boolean isSkippingNaN() {
            return false;
        }

        public boolean aIsIncrementer() {
            return false;
        }

        public boolean bIsIncrementer() {
            return false;
        }

        public boolean aIsMultiplier() {
            return false;
        }

        public boolean bIsMultiplier() {
            return false;
        }

        public float run(float a, float b) {
            return greaterThan(a, b);
        }

        public void run(float[] r, int rPos, int rLen, float[] a, int aPos, int aLen, float scalar) {
            checkArgsA(r, rPos, rLen, a, aPos, aLen);
            for (int i = rPos, end = rPos + rLen, j = aPos; i < end; i++, j++) r[i] = greaterThan(a[j], scalar);
        }

        public void run(float[] r, int rPos, int rLen, float scalar, float[] b, int bPos, int bLen) {
            checkArgsB(r, rPos, rLen, b, bPos, bLen);
            // The scalar is the left operand: each output answers whether the scalar is greater
            // than b[j].
            for (int i = rPos, end = rPos + rLen, j = bPos; i < end; i++, j++) r[i] = greaterThan(scalar, b[j]);
        }

        public void run(float[] r, int rPos, int rLen, float[] a, int aPos, int aLen, float[] b, int bPos, int bLen) {
            checkArgsAB(r, rPos, rLen, a, aPos, aLen, b, bPos, bLen);
            for (int i = rPos, end = rPos + rLen, j = aPos, k = bPos; i < end; i++, j++, k++) r[i] = greaterThan(a[j], b[k]);
        }
    };

    /**
     * Same NaN rule as lessThan; with both operands real, (3, 2) gives 1 and (2, 2) gives 0.
     */
    private static float greaterThan(float a, float b) {
        if (Float.isNaN(a)) return Float.NaN;
        if (Float.isNaN(b)) return Float.NaN;
        return a > b ? 1f : 0f;
    }

    /**
     * Comparison producing 1 when a is at most b, 0 when not, and NaN when either operand is NaN,
     * via lessEquals.
     */
    public static final TwoArgFloatMathFunction LESS_EQUALS = new TwoArgFloatMathFunction() {

        public String toString() {
            return "less equals";
        }

        public boolean isSkippingNaN() {
            return false;
        }

        public boolean aIsIncrementer() {
            return false;
        }

        public boolean bIsIncrementer() {
            return false;
        }

        public boolean aIsMultiplier() {
            return false;
        }

        public boolean bIsMultiplier() {
            return false;
        }

        public float run(float a, float b) {
            return lessEquals(a, b);
        }

        public void run(float[] r, int rPos, int rLen, float[] a, int aPos, int aLen, float scalar) {
            checkArgsA(r, rPos, rLen, a, aPos, aLen);
            for (int i = rPos, end = rPos + rLen, j = aPos; i < end; i++, j++) r[i] = lessEquals(a[j], scalar);
        }

        public void run(float[] r, int rPos, int rLen, float scalar, float[] b, int bPos, int bLen) {
            checkArgsB(r, rPos, rLen, b, bPos, bLen);
            // The scalar is the left operand: each output answers whether the scalar is at most
            // b[j].
            for (int i = rPos, end = rPos + rLen, j = bPos; i < end; i++, j++) r[i] = lessEquals(scalar, b[j]);
        }

        public void run(float[] r, int rPos, int rLen, float[] a, int aPos, int aLen, float[] b, int bPos, int bLen) {
            checkArgsAB(r, rPos, rLen, a, aPos, aLen, b, bPos, bLen);
            for (int i = rPos, end = rPos + rLen, j = aPos, k = bPos; i < end; i++, j++, k++) r[i] = lessEquals(a[j], b[k]);
        }
    };

    /**
     * NaN operands return NaN before the comparison is reached.
     */
    private static float lessEquals(float a, float b) {
        if (Float.isNaN(a)) return Float.NaN;
        if (Float.isNaN(b)) return Float.NaN;
        // Equal values give 1, so (2, 2) gives 1; negative and positive zero compare equal under
        // <=, so (0, -0) also gives 1.
        return a <= b ? 1f : 0f;
    }

    /**
     * Comparison producing 1 when a is at least b, 0 when not, and NaN when either operand is NaN,
     * via greaterEquals.
     */
    public static final TwoArgFloatMathFunction GREATER_EQUALS = new TwoArgFloatMathFunction() {

        public String toString() {
            return "greater equals";
        }

        public boolean isSkippingNaN() {
            return false;
        }

        public boolean aIsIncrementer() {
            return false;
        }

        public boolean bIsIncrementer() {
            return false;
        }

        public boolean aIsMultiplier() {
            return false;
        }

        public boolean bIsMultiplier() {
            return false;
        }

        public float run(float a, float b) {
            return greaterEquals(a, b);
        }

        public void run(float[] r, int rPos, int rLen, float[] a, int aPos, int aLen, float scalar) {
            checkArgsA(r, rPos, rLen, a, aPos, aLen);
            for (int i = rPos, end = rPos + rLen, j = aPos; i < end; i++, j++) r[i] = greaterEquals(a[j], scalar);
        }

        public void run(float[] r, int rPos, int rLen, float scalar, float[] b, int bPos, int bLen) {
            checkArgsB(r, rPos, rLen, b, bPos, bLen);
            // The scalar is the left operand: each output answers whether the scalar is at least
            // b[j].
            for (int i = rPos, end = rPos + rLen, j = bPos; i < end; i++, j++) r[i] = greaterEquals(scalar, b[j]);
        }

        public void run(float[] r, int rPos, int rLen, float[] a, int aPos, int aLen, float[] b, int bPos, int bLen) {
            checkArgsAB(r, rPos, rLen, a, aPos, aLen, b, bPos, bLen);
            for (int i = rPos, end = rPos + rLen, j = aPos, k = bPos; i < end; i++, j++, k++) r[i] = greaterEquals(a[j], b[k]);
        }
    };

    /**
     * Same NaN rule as the other ordered comparisons; (2, 2) and (3, 2) give 1, (1, 2) gives 0.
     */
    private static float greaterEquals(float a, float b) {
        if (Float.isNaN(a)) return Float.NaN;
        if (Float.isNaN(b)) return Float.NaN;
        return a >= b ? 1f : 0f;
    }

    /**
     * Inequality test built on MathUtils.equals, returning 1 for unequal and 0 for equal operands.
     */
    public static final TwoArgFloatMathFunction NOT_EQUALS = new TwoArgFloatMathFunction() {

        public String toString() {
            return "not equals";
        }

        public boolean isSkippingNaN() {
            return false;
        }

        public boolean aIsIncrementer() {
            return false;
        }

        public boolean bIsIncrementer() {
            return false;
        }

        public boolean aIsMultiplier() {
            return false;
        }

        public boolean bIsMultiplier() {
            return false;
        }

        public float run(float a, float b) {
            // Delegates to notEquals so the scalar and array forms share one definition of
            // equality.
            return notEquals(a, b);
        }

        public void run(float[] r, int rPos, int rLen, float[] a, int aPos, int aLen, float scalar) {
            checkArgsA(r, rPos, rLen, a, aPos, aLen);
            for (int i = rPos, end = rPos + rLen, j = aPos; i < end; i++, j++) r[i] = notEquals(a[j], scalar);
        }

        public void run(float[] r, int rPos, int rLen, float scalar, float[] b, int bPos, int bLen) {
            checkArgsB(r, rPos, rLen, b, bPos, bLen);
            for (int i = rPos, end = rPos + rLen, j = bPos; i < end; i++, j++) r[i] = notEquals(scalar, b[j]);
        }

        public void run(float[] r, int rPos, int rLen, float[] a, int aPos, int aLen, float[] b, int bPos, int bLen) {
            checkArgsAB(r, rPos, rLen, a, aPos, aLen, b, bPos, bLen);
            for (int i = rPos, end = rPos + rLen, j = aPos, k = bPos; i < end; i++, j++, k++) r[i] = notEquals(a[j], b[k]);
        }
    };

    /**
     * Unlike the ordered comparisons, this has no NaN branch of its own and returns only 0 or 1;
     * how NaN or signed zeros compare is decided entirely by MathUtils.equals. It is always the
     * exact complement of eq for the same operands.
     */
    private static float notEquals(float a, float b) {
        return MathUtils.equals(a, b) ? 0f : 1f;
    }

    /**
     * Equality test built on MathUtils.equals, returning 1 for equal and 0 for unequal operands.
     */
    public static final TwoArgFloatMathFunction EQUALS = new TwoArgFloatMathFunction() {

        public String toString() {
            return "equals";
        }

        public boolean isSkippingNaN() {
            return false;
        }

        public boolean aIsIncrementer() {
            return false;
        }

        public boolean bIsIncrementer() {
            return false;
        }

        public boolean aIsMultiplier() {
            return false;
        }

        public boolean bIsMultiplier() {
            return false;
        }

        public float run(float a, float b) {
            // Delegates to eq, which the array forms also use, keeping every form consistent with
            // NOT_EQUALS.
            return eq(a, b);
        }

        public void run(float[] r, int rPos, int rLen, float[] a, int aPos, int aLen, float scalar) {
            checkArgsA(r, rPos, rLen, a, aPos, aLen);
            for (int i = rPos, end = rPos + rLen, j = aPos; i < end; i++, j++) r[i] = eq(a[j], scalar);
        }

        public void run(float[] r, int rPos, int rLen, float scalar, float[] b, int bPos, int bLen) {
            checkArgsB(r, rPos, rLen, b, bPos, bLen);
            for (int i = rPos, end = rPos + rLen, j = bPos; i < end; i++, j++) r[i] = eq(scalar, b[j]);
        }

        public void run(float[] r, int rPos, int rLen, float[] a, int aPos, int aLen, float[] b, int bPos, int bLen) {
            checkArgsAB(r, rPos, rLen, a, aPos, aLen, b, bPos, bLen);
            for (int i = rPos, end = rPos + rLen, j = aPos, k = bPos; i < end; i++, j++, k++) r[i] = eq(a[j], b[k]);
        }
    };

    /**
     * Returns only 0 or 1, never NaN, so a NaN input cannot pass through as NaN; its outcome
     * follows MathUtils.equals.
     */
    private static float eq(float a, float b) {
        return MathUtils.equals(a, b) ? 1f : 0f;
    }

}
