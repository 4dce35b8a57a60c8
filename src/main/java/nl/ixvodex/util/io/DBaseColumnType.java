/*
 * Lists the dBase field kinds, each with the single character that identifies it and the
 * DBaseVersion it is tied to.
 */
package nl.ixvodex.util.io;

import nl.ixvodex.util.TextUtils;

public enum DBaseColumnType {
	CHARACTER('C', DBaseVersion.IV),
	NUMERIC('N', DBaseVersion.IV),
	LOGICAL('L', DBaseVersion.IV),
	DATE('D', DBaseVersion.IV),
	TIME_STAMP('@', DBaseVersion.VII),
	DOUBLE('O', DBaseVersion.VII);

	private static final DBaseColumnType[] ALL = DBaseColumnType.class.getEnumConstants();

	private final char ch;
	private final DBaseVersion version;

	DBaseColumnType(final char ch, final DBaseVersion version) {
		this.ch = ch;
		this.version = version;
	}

	static DBaseColumnType getByChar(final char ch) {
		// Matching is case-insensitive, so 'c' yields CHARACTER; an unknown character yields null.
		final char c = TextUtils.toUpperCase(ch);
		for (final DBaseColumnType type : ALL)
			if (type.ch == c) return type;
		return null;
	}

	char getCharId() {
		return ch;
	}

	public DBaseVersion getVersion() {
		return version;
	}
}
