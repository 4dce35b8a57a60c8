package nl.ixvodex.util;

/**
 * Float function of one argument applied element by element: result[resultPos + i] =
 * f(args[argsPos + i]) for i below length. See {@link OneArgFloatMathFunctions} for the functions.
 */
@FunctionalInterface
public interface OneArgFloatMathFunction {
    void run(float[] result, int resultPos, int length, float[] args, int argsPos, int argsLength);
}
