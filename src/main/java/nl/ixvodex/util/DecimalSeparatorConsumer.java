/*
 * Lets a caller pass an implementer the decimal separator character through one setter.
 */
package nl.ixvodex.util;

public interface DecimalSeparatorConsumer {

    void setDecimalSeparator(char decimalSeparator);
}
