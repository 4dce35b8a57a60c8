package nl.ixvodex.util;

/**
 * Value of {@link NoneConstructor}: whether a NONE instance holds the NONE instances of other
 * classes.
 */
public enum ReferencesOtherNones {
    YES,
    NO
}
