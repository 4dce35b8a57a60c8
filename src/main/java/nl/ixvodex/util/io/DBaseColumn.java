/*
 * Describes one field of a dBase record: its name, type, byte position and width, decimal count
 * and, optionally, an integer encoding backed by a dictionary of strings, fixed-point decimals or
 * doubles. The public constructors check the layout rules with assertions and derive scale from
 * decimals. The package constructor rebinds an existing column to a reader or writer at a new
 * position while sharing its dictionary arrays. Static helpers measure whole column arrays, and
 * isBinaryTransferable tells callers whether raw field bytes can be moved unchanged between two
 * columns.
 */
package nl.ixvodex.util.io;

import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.MathUtils;
import nl.ixvodex.util.NumberType;
import nl.ixvodex.util.ObjectUtils;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.UnmodifiableSet;

public final class DBaseColumn {
	@SuppressWarnings("unused")
	public static final Clasz<DBaseColumn> clasz = Clasz.get(DBaseColumn.class);

	private final Object parent;
	private final String name;
	private final DBaseColumnType type;
	private final int pos;
	private final int length;
	private final int decimals;
	/**
	 * Derived once from decimals through MathUtils.exp10Long; the rebinding constructor copies it
	 * instead of recomputing it.
	 */
	private final long scale;
	private final NumberType intType;
	/**
	 * Up to three tables read with the same index; an entry of null, Long.MIN_VALUE or
	 * Double.NEGATIVE_INFINITY means that table has no value there, and the lookups then try the
	 * next table.
	 */
	private final String[] dictionary;
	private final int dictionaryMaxLength;
	private final long[] dictionaryDecimals;
	private final double[] dictionaryDoubles;
	private final UnmodifiableSet<String> dictionaryLookup;

	public DBaseColumn(Object parent, String name, DBaseColumnType type, int pos, int length, int decimals, NumberType intType, String[] dictionary, long[] dictionaryDecimals, double[] dictionaryDoubles, int dictionaryMaxLength) {
		this(parent, name, type, pos, length, decimals, intType, dictionary, dictionaryDecimals, dictionaryDoubles, dictionaryMaxLength, null);
	}

	public DBaseColumn(Object parent, String name, DBaseColumnType type, int pos, int length, int decimals, NumberType intType, String[] dictionary, long[] dictionaryDecimals, double[] dictionaryDoubles, int dictionaryMaxLength, UnmodifiableSet<String> dictionaryLookup) {
		// These checks run only with -ea. Dictionaries are allowed only on CHARACTER columns with
		// an integer intType whose byte size equals length. DATE must be 3 bytes wide when
		// integer-encoded and 8 bytes otherwise.
		assert parent == null || parent instanceof DBaseFileReader || parent instanceof DBaseFileWriter;
		assert name != null;
		assert !name.isEmpty();
		assert type != null;
		assert pos >= 0;
		assert length >= 1;
		assert length <= 255;
		assert decimals >= 0;
		assert intType != null || decimals < length;
		assert intType == null || intType.isInteger();
		assert intType == null || intType.getSize() == length;
		assert (dictionary == null && dictionaryDecimals == null) || intType != null;
		assert (dictionary == null && dictionaryDecimals == null) || type == DBaseColumnType.CHARACTER;
		assert dictionary == null || dictionary.length > 0;
		assert dictionaryDecimals == null || dictionaryDecimals.length > 0;
		assert type != DBaseColumnType.LOGICAL || length == 1;
		assert type != DBaseColumnType.DOUBLE || length == 8;
		assert type != DBaseColumnType.DATE || length == (intType == null ? 8 : 3);
		assert type != DBaseColumnType.TIME_STAMP || length == 8;

		this.parent = parent;
		this.name = name;
		this.type = type;
		this.pos = pos;
		this.length = length;
		this.decimals = decimals;
		this.scale = MathUtils.exp10Long(decimals);
		this.intType = intType;
		this.dictionary = ObjectUtils.unsafe(dictionary);
		this.dictionaryDecimals = ObjectUtils.unsafe(dictionaryDecimals);
		this.dictionaryDoubles = ObjectUtils.unsafe(dictionaryDoubles);
		this.dictionaryMaxLength = dictionaryMaxLength;
		this.dictionaryLookup = dictionaryLookup;
	}

	/**
	 * Fields are assigned directly, so the dictionary arrays are the same objects as in column,
	 * which keeps isBinaryTransferable true between the two.
	 */
	DBaseColumn(Object parent, int pos, DBaseColumn column) {
		assert parent instanceof DBaseFileReader || parent instanceof DBaseFileWriter;
		this.parent = parent;

		this.pos = pos;
		this.name = column.name;
		this.type = column.type;
		this.length = column.length;
		this.decimals = column.decimals;
		this.scale = column.scale;
		this.intType = column.intType;
		this.dictionary = column.dictionary;
		this.dictionaryDecimals = column.dictionaryDecimals;
		this.dictionaryDoubles = column.dictionaryDoubles;
		this.dictionaryMaxLength = column.dictionaryMaxLength;
		this.dictionaryLookup = column.dictionaryLookup;
	}

	public Object getParent() {
		return parent;
	}

	public String getName() {
		return name;
	}

	public DBaseColumnType getType() {
		return type;
	}

	public int getPos() {
		return pos;
	}

	public int getLength() {
		return length;
	}

	public int getDecimals() {
		return decimals;
	}

	public long getScale() {
		return scale;
	}

	public NumberType getIntType() {
		return intType;
	}

	/**
	 * Tries the string table, then the decimal table, then the doubles table formatted through
	 * TextUtils.format. index must lie within the tables. If no table has a value there, null is
	 * returned when assertions are off.
	 */
	public String getDictionaryString(final int index) {
		if (dictionary != null) {
			final String s = dictionary[index];
			if (s != null) return s;
		}

		if (dictionaryDecimals != null) {
			final long d = dictionaryDecimals[index];
			if (d != Long.MIN_VALUE) return DBaseUtils.decimalToString(d);
		}

		if (dictionaryDoubles != null) {
			final double d = dictionaryDoubles[index];
			if (d != Double.NEGATIVE_INFINITY) return TextUtils.format(d, '.', 0, 8, new char[20]);
		}

		assert false;
		return null;
	}

	/**
	 * Decimal entries win over doubles. A doubles entry is returned as stored, so
	 * Double.NEGATIVE_INFINITY signals no numeric value in every case.
	 */
	double getDictionaryDouble(final int index) {
		if (dictionaryDecimals != null) {
			final long d = dictionaryDecimals[index];
			if (d != Long.MIN_VALUE) return DBaseUtils.decimalToDouble(d);
		}

		if (dictionaryDoubles != null) return dictionaryDoubles[index];

		return Double.NEGATIVE_INFINITY;
	}

	int getDictionaryIndex(final String s) {
		// Needs the column to have been built with a lookup set; the shorter constructor leaves it
		// null, and this call would then throw NullPointerException.
		return dictionaryLookup.indexOf(s.hashCode(), s, TextUtils::equals);
	}

	public int getDictionarySize() {
		// The doubles table is not counted, so a column with only doubles reports 0.
		if (dictionary != null) return dictionary.length;
		if (dictionaryDecimals != null) return dictionaryDecimals.length;
		return 0;
	}

	public int getDictionaryMaxLength() {
		return dictionaryMaxLength;
	}

	/**
	 * Sum of field widths, e.g. widths 10, 8 and 1 give 19; an empty array gives 0.
	 */
	static int getTotalLength(final DBaseColumn[] columns) {
		int totalLength = 0;
		for (final DBaseColumn c : columns) {
			totalLength += c.length;
		}
		return totalLength;
	}

	static int getMaximumNameLength(final DBaseColumn[] columns) {
		int maximum = 0;
		for (final DBaseColumn column : columns) {
			final int length = column.name.length();
			if (length >= maximum) maximum = length;
		}
		return maximum;
	}

	static int getMaximumLength(final DBaseColumn[] columns) {
		int maximum = 0;
		for (final DBaseColumn column : columns) {
			final int length = column.length;
			if (length >= maximum) maximum = length;
		}
		return maximum;
	}

	@Override
	public String toString() {
		return name;
	}

	boolean isBinaryTransferable(final DBaseColumn column) {
		// Compares format only and ignores name, position, parent and lookup. Dictionary arrays
		// are compared by identity, so tables with equal contents that were built separately do
		// not match.
		if (type != column.type) return false;
		if (length != column.length) return false;
		if (intType != column.intType) return false;
		if (decimals != column.decimals) return false;
		if (dictionary != column.dictionary) return false;
		if (dictionaryDecimals != column.dictionaryDecimals) return false;
		if (dictionaryDoubles != column.dictionaryDoubles) return false;
		return true;
	}
}
