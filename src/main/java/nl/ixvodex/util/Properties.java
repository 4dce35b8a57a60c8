/*
 * Holds a list of key/value pairs as two parallel arrays, keys and values, where values[i] belongs
 * to keys[i]. A nested Builder collects entries in growable arrays: add* rejects a key that is
 * already present, put* overwrites it, and build() copies the used range into a new instance or
 * returns the shared empty NONE. Lookup by key scans the keys linearly for up to 32 entries and
 * otherwise uses an index map cached under the instance's identity key. Typed getters require the
 * stored value's exact class and can report each read index to an optional consumer, which
 * logWarningAboutNonQueriedProperties pairs with a bit set of read indices. The deduplicate*
 * methods swap keys and text values in place for shared interned instances.
 */
package nl.ixvodex.util;

import java.util.Arrays;
import java.util.Date;
import java.util.Objects;
import java.util.function.IntConsumer;

import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A thread-safe list of key=value pairs.
 *
 * Instances are created through a Properties.Builder. For more than 32 keys, the key indices are kept in a shared
 * identity cache to speed up the lookup by key.
 */
@Immutable
public final class Properties implements MemorySizeProvider, IdentityKeyProvider, None, FastEquals<Properties> {
	public static final Clasz<Properties> clasz = Clasz.get(Properties.class);
	private static final Logger log = LogManager.getLogger();

	/**
	 * Shared empty instance. build() returns it when nothing was added and no file name was set,
	 * and many methods test for it by identity, so NONE equals nothing but itself and stays NONE
	 * when copied or given a consumer.
	 */
	public static final Properties NONE = new Properties();
	/**
	 * Maps an instance's identityKey to a key-to-index map, which indexOf fills lazily and only
	 * for instances with more than 32 values.
	 */
	private static final IdentityCache<IntValueMap<String>> INDICES_CACHE = new IdentityCache<>();

	/**
	 * Taken from IdentityKey.next() at construction and used as the INDICES_CACHE key, so two
	 * equal instances still get separate index maps.
	 */
	private final long identityKey = IdentityKey.next();

	/**
	 * Not final, since deduplicateKeyList replaces the array by an equal shared one.
	 */
	private String[] keys;

	/**
	 * Holds CharSequence, Integer, Float, Double, Boolean or Date objects, the classes getType
	 * recognises.
	 */
	private final Comparable<?>[] values;

	/**
	 * Named in error and warning messages and part of fastEquals and hashCode; NONE uses "none".
	 */
	private final String virtualFileName;
	/**
	 * When set, receives the index of each value read through getObject or the typed index
	 * getters; it is null in NONE and in every built instance.
	 */
	@Nullable
	private final IntConsumer queriedConsumer;

	/**
	 * Only the first size slots of keys and values count, and a builder can be reused after
	 * clear().
	 */
	public static final class Builder {
		private String virtualFileName = "";
		private String[] keys = Clasz.strings.emptyArray();
		private Comparable<?>[] values = Clasz.comparables.emptyArray();
		private int size = 0;

		public void clear() {
			// Only the count is reset; stale slots are overwritten by later adds, and build()
			// copies just the first size entries.
			size = 0;
		}

		public Builder setVirtualFileName(String virtualFileName) {
			this.virtualFileName = virtualFileName;
			return this;
		}

		/**
		 * Removing an absent key does nothing. Otherwise the tail shifts left over the removed
		 * slot: with size 4 and index 1, entries 2 and 3 move to slots 1 and 2 and size drops to
		 * 3.
		 */
		public Builder removeIfExists(String key) {
			int index = StringArrayUtils.indexOf(keys, 0, size, key);
			if (index == -1) {
				return this;
			}
			// move back all higher entries one position
			ObjectArrayUtils.arraycopy(keys, index + 1, keys, index, size - index - 1);
			ObjectArrayUtils.arraycopy(values, index + 1, values, index, size - index - 1);

			size--;
			return this;
		}

		public Builder addString(String key, CharSequence value) {
			// Accepts any CharSequence; getters later convert it to a String unless a CharSequence
			// is requested.
			Arguments.require.notNull(value);
			return add(key, (Comparable<?>) value);
		}

		public Builder putString(String key, String value) {
			Arguments.require.notNull(value);
			return put(key, value);
		}

		public Builder addInt(String key, int value) {
			return add(key, value);
		}

		public Builder putInt(String key, int value) {
			return put(key, value);
		}

		public Builder addFloat(String key, float value) {
			return add(key, value);
		}

		public Builder putFloat(String key, float value) {
			return put(key, value);
		}

		public Builder addDouble(String key, double value) {
			return add(key, value);
		}

		public Builder putDouble(String key, double value) {
			return put(key, value);
		}

		public Builder addBoolean(String key, boolean value) {
			return add(key, value);
		}

		public Builder putBoolean(String key, boolean value) {
			return put(key, value);
		}

		public Builder addDateTime(String key, long value) {
			// Stores the epoch milliseconds as a java.util.Date; getDateTime returns the
			// milliseconds again.
			return add(key, new Date(value));
		}

		public Builder putDateTime(String key, long value) {
			return put(key, new Date(value));
		}

		/**
		 * Copy all elements from @p properties to this event properties list.
		 *
		 * @param properties the event properties to be added
		 * @return this event properties list
		 */
		public Builder addAll(Properties properties) {
			Arguments.require.notNull(properties);
			// The keys of a built instance are unique, so on an empty builder they cannot clash
			// and the per-key check is skipped; add still throws if a key repeats.
			boolean allowDuplicates = size == 0;
			for (int i = 0; i < properties.keys.length; i++) {
				String key = properties.keys[i];
				if (!allowDuplicates && StringArrayUtils.indexOf(keys, 0, size, key) != -1) {
					throw new IllegalStateException("Key " + key + " already exists, use addWhenKeyNotExists");
				}
				add(key, properties.values[i]);
			}
			return this;
		}

		/**
		 * Keeps the builder's existing value for any key already present and appends only the new
		 * keys, in the source's order.
		 */
		public Builder addWhenKeyNotExists(Properties properties) {
			Arguments.require.notNull(properties);
			for (int i = 0; i < properties.keys.length; i++) {
				String key = properties.keys[i];
				if (StringArrayUtils.indexOf(keys, 0, size, key) == -1) {
					add(key, properties.values[i]);
				}
			}
			return this;
		}

		public Builder addObject(String key, Comparable<?> value) {
			// Only Integer, String, Date, Double and Float pass the check; any other Comparable
			// fails the isTrue requirement.
			Arguments.require.notNull(key).isTrue(
					value instanceof Integer ||
					value instanceof String ||
					value instanceof Date ||
					value instanceof Double ||
					value instanceof Float);
			return add(key, value);
		}

		private Builder add(String key, Comparable<?> propertyValue) {
			Arguments.require.notNull(key);

			int index = StringArrayUtils.indexOf(keys, 0, size, key);
			if (index != -1) {
				// The DuplicateException carries both the stored value and the rejected one.
				throw new DuplicateException("Key " + key + " already exists, use put* instead of add*", values[index], propertyValue);
			}

			if (keys.length == size) {
				// Likely a resize happens much earlier, with more helpful estimate
				int newCapacity = ObjectArrayUtils.newCapacity(size + 1);
				ensureCapacity(newCapacity);
			}
			keys[size] = key;
			values[size] = propertyValue;
			size++;
			return this;
		}

		private Builder put(String key, Comparable<?> propertyValue) {
			Arguments.require.notNull(key);

			int index = StringArrayUtils.indexOf(keys, 0, size, key);
			if (index != -1) {
				// Replacing a value keeps the key at its position.
				values[index] = propertyValue;
				return this;
			}

			if (keys.length == size) {
				// Likely a resize happens earlier, with more helpful estimate
				int newCapacity = ObjectArrayUtils.newCapacity(size + 1);
				ensureCapacity(newCapacity);
			}
			keys[size] = key;
			values[size] = propertyValue;
			size++;
			return this;
		}

		/**
		 * Only grows: a capacity at or below the current length leaves the arrays untouched.
		 */
		public void ensureCapacity(int capacity) {
			if (keys.length >= capacity) {
				return;
			}
			keys = Clasz.strings.resizeArray(keys, capacity);
			values = Clasz.comparables.resizeArray(values, capacity);
		}

		public Properties build() {
			// An empty builder that has a file name still yields a new empty instance, so the name
			// is kept.
			if (size == 0 && virtualFileName.isEmpty()) {
				return Properties.NONE;
			}
			// The constructor copies only the used prefix, so clearing and reusing the builder
			// leaves built instances unaffected.
			return new Properties(this);
		}

	}

	@NoneConstructor(ReferencesOtherNones.NO)
	private Properties() {
		this.keys = Clasz.strings.emptyArray();
		this.values = Clasz.comparables.emptyArray();
		this.virtualFileName = "none";
		this.queriedConsumer = null;
	}

	private Properties(String[] keys, Comparable<?>[] values, String virtualFileName, @Nullable IntConsumer queriedConsumer) {
		this.keys = keys;
		this.values = values;
		this.virtualFileName = virtualFileName;
		this.queriedConsumer = queriedConsumer;
	}

	private Properties(Builder builder) {
		this.keys = Clasz.strings.copyOfArrayRange(builder.keys, 0, builder.size);
		this.values = Clasz.comparables.copyOfArrayRange(builder.values, 0, builder.size);
		this.virtualFileName = builder.virtualFileName;
		this.queriedConsumer = null;
	}

	/**
	 * The new instance shares this instance's key and value arrays and differs only in reporting
	 * reads to the consumer; NONE is returned unchanged.
	 */
	public Properties withQueriedConsumer(IntConsumer queriedConsumer) {
		if (this == NONE) {
			return NONE;
		}
		return new Properties(this.keys, this.values, this.virtualFileName, queriedConsumer);
	}

	public int size() {
		return values.length;
	}

	public boolean isEmpty() {
		return values.length == 0;
	}

	public String getKey(int index) {
		return keys[index];
	}

	/**
	 * Classifies by exact runtime class, except that any CharSequence counts as STRING; an
	 * unrecognised class throws IllegalArgumentException.
	 */
	public PropertyType getType(int index) {
		Comparable<?> value = values[index];
		if (value instanceof CharSequence) {
			return PropertyType.STRING;
		}
		assert value != null;
		Class<?> valueClass = value.getClass();
		if (valueClass == Integer.class) {
			return PropertyType.INT;
		} else if (valueClass == Float.class) {
			return PropertyType.FLOAT;
		} else if (valueClass == Double.class) {
			return PropertyType.DOUBLE;
		} else if (valueClass == Boolean.class) {
			return PropertyType.BOOLEAN;
		} else if (valueClass == Date.class) {
			return PropertyType.DATE_TIME;
		}
		throw new IllegalArgumentException();
	}

	public Comparable<?> getObject(int index) {
		// Reports the read before converting a CharSequence value to a String.
		if (queriedConsumer != null) {
			queriedConsumer.accept(index);
		}
		Comparable<?> value = values[index];
		if (value instanceof CharSequence) {
			return value.toString();
		}
		return value;
	}

	public String getString(int index) {
		return get(index, String.class);
	}

	public CharSequence getCharSequence(int index) {
		return get(index, CharSequence.class);
	}

	public String getString(String key) {
		return getRequired(key, String.class);
	}

	@Nullable
	public String getString(String key, @Nullable String defaultValue) {
		String value = get(key, String.class);
		if (value == null) {
			return defaultValue;
		}
		return value;
	}

	public int getInt(int index) {
		return get(index, Integer.class);
	}

	public int getInt(String key) {
		return getRequired(key, Integer.class);
	}

	public int getInt(String key, int defaultValue) {
		Integer value = get(key, Integer.class);
		if (value == null) {
			return defaultValue;
		}
		return value;
	}

	public float getFloat(int index) {
		return get(index, Float.class);
	}

	public float getFloat(String key) {
		return getRequired(key, Float.class);
	}

	public float getFloat(String key, float defaultValue) {
		Float value = get(key, Float.class);
		if (value == null) {
			return defaultValue;
		}
		return value;
	}

	public double getDouble(int index) {
		return get(index, Double.class);
	}

	public double getDouble(String key) {
		return getRequired(key, Double.class);
	}

	public double getDouble(String key, double defaultValue) {
		Double value = get(key, Double.class);
		if (value == null) {
			return defaultValue;
		}
		return value;
	}

	public boolean getBool(int index) {
		return get(index, Boolean.class);
	}

	public boolean getBool(String key) {
		return getRequired(key, Boolean.class);
	}

	public boolean getBool(String key, boolean defaultValue) {
		Boolean value = get(key, Boolean.class);
		if (value == null) {
			return defaultValue;
		}
		return value;
	}

	public long getDateTime(int index) {
		return get(index, Date.class).getTime();
	}

	public long getDateTime(String key) {
		return Objects.requireNonNull(getRequired(key, Date.class)).getTime();
	}

	public long getDateTime(String key, long defaultValue) {
		Date value = get(key, Date.class);
		if (value == null) {
			return defaultValue;
		}
		return value.getTime();
	}

	/**
	 * A missing key throws IllegalArgumentException; a present value of the wrong class throws
	 * IllegalStateException from get(int, Class).
	 */
	private <T> T getRequired(String key, Class<T> clazz) {
		T value = get(key, clazz);
		if (value != null) {
			return value;
		}
		throw new IllegalArgumentException("Required property " + key + " is missing in " + virtualFileName);
	}

	/**
	 * Requires an exact class match, so an Integer requested as Double throws
	 * IllegalStateException naming the key, both types and the file. A CharSequence is returned as
	 * is for CharSequence.class and converted through toString for any other request, which lets
	 * getString read non-String text.
	 */
	private <T> T get(int index, Class<T> clazz) {
		Comparable<?> value = values[index];
		if (queriedConsumer != null) {
			queriedConsumer.accept(index);
		}
		if (value instanceof CharSequence) {
			if (clazz == CharSequence.class) {
				return (T) value; // no checked cast exception here
			}
			value = value.toString();
		}
		if (value.getClass() == clazz) {
			return (T) value;
		}
		throw new IllegalStateException("Property " + keys[index] + " is of type " + value.getClass().getSimpleName() + " instead of " + clazz.getSimpleName() + " in the file " + virtualFileName);
	}

	@Nullable
	private <T> T get(String key, Class<T> clazz) {
		// A missing key gives null, which callers turn into their default value or, through
		// getRequired, into an exception.
		int idx = indexOf(key);
		if (idx == -1) {
			return null;
		}
		return get(idx, clazz);
	}

	@Override
	public long getIdentityKey() {
		return identityKey;
	}

	public int indexOf(String key) {
		// NONE always reports a miss.
		if(isNone())
			return -1;
		final String[] locKeys = keys; // to make sure that we have the same between check and use

		// Up to 32 entries a linear scan is used; above that the map is built once per identityKey
		// and reused, and an unknown key yields -1.
		if (values.length <= 32) {
			return StringArrayUtils.indexOf(locKeys, key);
		}
		return INDICES_CACHE.computeIfAbsent(identityKey, Properties::computeIndices, this, IntValueMap::getShallowMemUsage).get(key, -1);
	}

	/**
	 * Creates an IntValueMap with indices for concurrently used keys array.
	 */
	private IntValueMap<String> computeIndices() {
		// Reads keys once, so the map is built from one array even if deduplicateKeyList replaces
		// it meanwhile.
		final String[] logKeys = keys;

		IntValueMap<String> indices = new IntValueMap<>();
		for (int i = 0; i < logKeys.length; i++) {
			indices.put(logKeys[i], i, -1);
		}
		return indices;
	}

	/**
	 * Returns whether any warning has been emitted.
	 *
	 * @param hasBeenQueried Whether the key has been read or not.
	 *
	 * @return Whether any warning has been emitted.
	 *
	 */
	public boolean logWarningAboutNonQueriedProperties(long[] hasBeenQueried) {
		if (this == NONE) {
			return false;
		}

		String[] locKeys = keys;
		StringJoiner unqueriedKeys = null;
		for (int i = 0; i < locKeys.length; i++) { // The assigned key values

			// Bit i marks key i as read, matching the indices passed to queriedConsumer; with keys
			// a, b, c and only bit 1 set, a and c are reported.
			if (!BinaryUtils.isBitSet(hasBeenQueried, i)) { // Has it been accessed?
				if(unqueriedKeys == null)
					unqueriedKeys = StringJoiner.newSkipMissing(",");
				unqueriedKeys.add(locKeys[i]);
			}
		}
		if(unqueriedKeys == null) {
			return false;
		}
		log.warn("Config.Warn. Unrecognized property keys used:%s\n%s", unqueriedKeys, virtualFileName);
		return true;
	}

	@Override
	public String toString() {
		if (this == NONE) {
			return "none";
		}
		// Renders entries as key=value separated by spaces, e.g. "a=1 b=x".
		String[] values = new String[keys.length];
		for (int i = 0; i < keys.length; i++) {
			values[i] = keys[i] + "=" + this.values[i];
		}
		return TextUtils.join(values, ' ');
	}

	@Override
	public boolean equals(@Nullable Object obj) {
		return obj instanceof Properties && fastEquals((Properties) obj);
	}

	@Override
	public boolean fastEquals(@Nullable Properties other) {
		if (this == other) {
			return true;
		}
		if (other == null) {
			return false;
		}
		// NONE equals only itself, even compared with another empty instance.
		if (this == NONE || other == NONE) {
			return false;
		}

		if (!TextUtils.equals(virtualFileName, other.virtualFileName)) {
			return false;
		}
		if (!StringArrayUtils.equals(keys, other.keys)) {
			return false;
		}

		assert keys.length == values.length;
		assert values.length == other.values.length;
		for (int i = 0; i < values.length; i++) {
			Comparable<?> thisValue = values[i];
			Comparable<?> otherValue = other.values[i];

			// Two CharSequence values are compared through TextUtils.equals instead of equals; all
			// other pairs use Objects.equals.
			if (thisValue instanceof CharSequence && otherValue instanceof CharSequence) {
				if (!TextUtils.equals((CharSequence) thisValue, (CharSequence) otherValue)) {
					return false;
				}
			} else if (!Objects.equals(thisValue, otherValue)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public int hashCode() {
		int result = Arrays.hashCode(keys);
		for (Comparable<?> value : values) {
			// Text values hash by their String form, so a non-String CharSequence hashes like the
			// String with the same characters.
			result = 31 * result + (value instanceof CharSequence ? value.toString().hashCode() : Objects.hashCode(value));
		}
		result = 31 * result + virtualFileName.hashCode();
		return result;
	}

	@Override
	public long getMemorySize() {
		// Returns 0 once MemorySizeUtils has counted this instance, so an instance reached twice
		// is counted once.
		if (MemorySizeUtils.isAlreadyCounted(this)) {
			return 0;
		}
		return clasz.getShallowMemorySize() +
				MemorySizeUtils.sizeOf(keys) +
				MemorySizeUtils.sizeOf(values) +
				MemorySizeUtils.sizeOf(virtualFileName);
	}

	/**
	 * Unlike getMemorySize, this leaves out the keys array and the text values, and counts only
	 * the values array, non-text values and the file name.
	 */
	public long getShallowMemorySize() {
		long result = clasz.getShallowMemorySize() +
				MemorySizeUtils.getShallowSizeOf(values);
		for (Comparable<?> value : values) {
			if (value != null && !(value instanceof CharSequence)) {
				result += MemorySizeUtils.sizeOf(value);
			}
		}
		result += MemorySizeUtils.sizeOf(virtualFileName);
		return result;
	}

	/**
	 * Two nulls are equal; exactly one null is not.
	 */
	public static boolean equals(@Nullable Properties a, @Nullable Properties b) {
		if (a == b) {
			return true;
		}
		if (a == null || b == null) {
			return false;
		}
		return a.fastEquals(b);
	}

	/**
	 * Mutates the arrays in place, replacing each key and text value by the set's interned
	 * instance after compacting String values; instances created through withQueriedConsumer share
	 * these arrays and see the change.
	 */
	public void deduplicateStrings(IndexedExtendOnlyHashSet<CharSequence> allStringSet) {
		for (int i = 0; i < values.length; i++) {
			keys[i] = allStringSet.intern(TextUtils.tryCompact(keys[i])).toString();

			Object value = values[i];
			if (value != null && value instanceof CharSequence) {
				if (value.getClass() == String.class) {
					value = TextUtils.tryCompact((String) value);
				}
				values[i] = (Comparable<?>) allStringSet.intern((CharSequence) value);
			}
		}
	}

	/**
	 * Ensures that the properties key strings contain each value only once.
	 *
	 * @param keysSet A set of duplicate key values.
	 *
	 */
	public void deduplicatePropertyKeys(IndexedExtendOnlyHashSet<String> keysSet) {
		for (int i = 0; i < values.length; i++) {
			keys[i] = keysSet.intern(keys[i]);
		}
	}

	/**
	 * Interns the whole key array and adopts the set's equal array, so instances with the same
	 * keys in the same order share one array. The returned index is what marshallProperties writes
	 * for readProperties to look up.
	 */
	public int deduplicateKeyList(IndexedExtendOnlyHashSet<StringArrayWrapper> keyListSet) {
		StringArrayWrapper wrapper = new StringArrayWrapper(keys);
		int index = keyListSet.internIndexOf(wrapper);
		keys = keyListSet.getEqualValue(wrapper).getArray();
		return index;
	}

	public boolean contains(String key) {
		// Always scans linearly, unlike indexOf, and does not report to queriedConsumer.
		return StringArrayUtils.indexOf(keys, key) != -1;
	}

	/**
	 * Every key of the argument must be present here with a value equal by equals; an empty
	 * argument yields true.
	 */
	public boolean containsAll(Properties properties) {
		String[] otherKeys = properties.keys;
		for (int i = 0; i < otherKeys.length; i++) {
			String key = otherKeys[i];
			int thisKeyIdx = StringArrayUtils.indexOf(keys, key);
			if (thisKeyIdx == -1) {
				return false;
			}
			if (!values[thisKeyIdx].equals(properties.values[i])) {
				return false;
			}
		}
		return true;
	}

	public String getVirtualFileName() {
		return this.virtualFileName;
	}

	public Builder toBuilder() {
		// The new builder gets copies of the entries but not the virtual file name.
		Builder builder = new Builder();
		builder.addAll(this);
		return builder;
	}

	public Properties createDeepCopy() {
		if (this == NONE) {
			return NONE;
		}
		// Builds fresh arrays, so the copy shares no array with this instance, though the value
		// objects are the same.
		return new Builder()
				.addAll(this)
				.setVirtualFileName(virtualFileName)
				.build();
	}

	/**
	 * Shortens both arrays by one and keeps the consumer and the file name.
	 */
	@Deprecated
	public Properties removeLast() {
		if (this == NONE) {
			return NONE;
		}
		return new Properties(
				Clasz.strings.resizeArray(keys, keys.length - 1),
				Clasz.comparables.resizeArray(values, values.length - 1),
				virtualFileName,
				queriedConsumer);
	}

	@Override
	public boolean isNone() {
		return this == NONE;
	}

}
