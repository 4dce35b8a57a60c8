/*
 * Declares one accessor that returns an identifier string for implementing types.
 */
package nl.ixvodex.util;

public interface Identifiable
{
	String getId();
}
