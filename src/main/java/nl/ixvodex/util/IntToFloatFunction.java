/*
 * Functional interface mapping a primitive int to a primitive float, with no boxing.
 */
package nl.ixvodex.util;

@FunctionalInterface
public interface IntToFloatFunction {
    float applyAsFloat(int value);
}
