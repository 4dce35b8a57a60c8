/*
 * Combines FastEquals and Comparable so a single bound demands both.
 */
package nl.ixvodex.util;

public interface FastComparable<T> extends FastEquals<T>, Comparable<T> {
}
