/*
 * Unchecked exception with no message or fields of its own.
 */
package nl.ixvodex.util;

public class MissingSwitchCase extends RuntimeException {
}
