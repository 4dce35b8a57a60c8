/*
 * Single-method interface through which a wildcard file-name pattern is passed in.
 */
package nl.ixvodex.util;

public interface FileNamePatternConsumer {
	/**
	 * As the only abstract method, a lambda can implement it.
	 */
	void setFileNamePattern(WildcardPattern fileNamePattern);
}
