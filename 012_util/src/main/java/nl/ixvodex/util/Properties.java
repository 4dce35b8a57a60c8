/*
 * Stores a small ordered set of typed key/value properties (text, int, float, double, boolean,
 * date) and reads them back by index or by key. The nested Builder fills parallel key and value
 * arrays, rejecting repeated keys on add* and overwriting on put*; build() trims them into a new
 * instance or returns the shared NONE. Key lookups go through indexOf, which scans up to 32
 * entries and above that uses a key-to-index map kept in a static cache under the instance's
 * identity key. Typed getters demand an exact stored class and report each read index to an
 * optional consumer. The deduplicate* methods swap keys and values in place for interned ones, so
 * an instance can change after it is built.
 */
package nl.ixvodex.util;

import static nl.ixvodex.util.Arguments.require;
import static nl.ixvodex.util.MemorySizeUtils.sizeOf;
import static nl.ixvodex.util.ObjectArrayUtils.arraycopy;
import static nl.ixvodex.util.ObjectArrayUtils.newCapacity;
import static nl.ixvodex.util.TextUtils.join;
import static nl.ixvodex.util.TextUtils.tryCompact;

import java.util.Arrays;
import java.util.Date;
import java.util.Objects;
import java.util.function.IntConsumer;

import javax.annotation.Nullable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class Properties implements MemorySizeProvider, IdentityKeyProvider, None {

    public static final Clasz<Properties> clasz = Clasz.get(Properties.class);
    private static final Logger log = LogManager.getLogger();

    /**
     * Shared empty instance that equals only itself; its virtual file name reads "none" and it
     * reports zero memory.
     */
    public static final Properties NONE = new Properties();

    /**
     * Holds the lazily built key-to-index maps used by indexOf for instances with more than 32
     * entries.
     */
    private static final IdentityCache<IntValueMap<String>> INDICES_CACHE = new IdentityCache<>();
    /**
     * Each instance, including those made by withQueriedConsumer or removeLast, draws its own key
     * and so gets its own cached index map.
     */
    private final long identityKey = IdentityKey.next();

    /**
     * Not final because deduplicateKeyList swaps in an equal array shared with other instances.
     */
    private String[] keys;
    private final Comparable[] values;
    private final String virtualFileName;
    /**
     * Null means reads are not reported.
     */
    private final IntConsumer queriedConsumer;

    /**
     * Only the first size slots of keys and values are valid; the arrays grow on demand and never
     * shrink.
     */
    public static class Builder {
        private String virtualFileName = "";
        private String[] keys = Clasz.strings.emptyArray();
        private Comparable[] values = Clasz.comparables.emptyArray();
        private int size;

        /**
         * Keeps the capacity and the virtual file name; old entries stay in the arrays until
         * overwritten.
         */
        public void clear() {
            this.size = 0;
        }

        public Builder setVirtualFileName(String virtualFileName) {
            this.virtualFileName = virtualFileName;
            return this;
        }

        /**
         * Shifts the tail left, so the order of the remaining keys is kept: removing b from
         * [a,b,c] copies c into slot 1 and size drops to 2.
         */
        public Builder removeIfExists(String key) {
            int i = StringArrayUtils.indexOf(keys, 0, size, key);
            if (i != -1) {
                arraycopy(keys, i + 1, keys, i, size - i - 1);
                arraycopy(values, i + 1, values, i, size - i - 1);
                size--;
            }
            return this;
        }

        /**
         * Anything but a CompactString is turned into a String, so the value stored is a snapshot
         * of the text at this call.
         */
        public Builder addString(String key, CharSequence value) {
            require.notNull(value);
            if (!(value instanceof CompactString)) {
                value = value.toString();
            }
            return add(key, (Comparable) value);
        }

        public Builder putString(String key, String value) {
            require.notNull(value);
            return put(key, value);
        }

        public Builder addInt(String key, int value) {
            return add(key, Integer.valueOf(value));
        }

        public Builder putInt(String key, int value) {
            return put(key, Integer.valueOf(value));
        }

        public Builder addFloat(String key, float value) {
            return add(key, Float.valueOf(value));
        }

        public Builder putFloat(String key, float value) {
            return put(key, Float.valueOf(value));
        }

        public Builder addDouble(String key, double value) {
            return add(key, Double.valueOf(value));
        }

        public Builder putDouble(String key, double value) {
            return put(key, Double.valueOf(value));
        }

        public Builder addBoolean(String key, boolean value) {
            return add(key, Boolean.valueOf(value));
        }

        public Builder putBoolean(String key, boolean value) {
            return put(key, Boolean.valueOf(value));
        }

        public Builder addDateTime(String key, long unixMillis) {
            return add(key, new Date(unixMillis));
        }

        public Builder putDateTime(String key, long unixMillis) {
            return put(key, new Date(unixMillis));
        }

        /**
         * skip only avoids the pre-check on an empty builder; add still rejects repeats. On a
         * non-empty builder a clash throws IllegalStateException before add is reached.
         */
        public Builder addAll(Properties properties) {
            require.notNull(properties);
            final boolean skip = size == 0;
            for (int i = 0; i < properties.keys.length; i++) {
                String key = properties.keys[i];
                if (!skip && StringArrayUtils.indexOf(keys, 0, size, key) != -1) {
                    throw new IllegalStateException("Key " + key + " already exists, use addWhenKeyNotExists");
                }
                add(key, properties.values[i]);
            }
            return this;
        }

        /**
         * On a shared key the builder's existing value wins and the one in properties is dropped.
         */
        public Builder addWhenKeyNotExists(Properties properties) {
            require.notNull(properties);
            for (int p = 0; p < properties.keys.length; p++) {
                String key = properties.keys[p];
                if ((StringArrayUtils.indexOf(keys, 0, size, key)) == -1) {
                    add(key, properties.values[p]);
                }
            }
            return this;
        }

        public Builder addObject(String key, Comparable value) {
            // Only Integer, String, Date, Double and Float pass; Boolean and CompactString are
            // refused here even though other add* methods store them.
            require.notNull(key).isTrue(value instanceof Integer || value instanceof String || value instanceof Date || value instanceof Double || value instanceof Float);
            return add(key, value);
        }

        /**
         * Appends at the end, so entries keep insertion order, which equals, hashCode and toString
         * depend on.
         */
        private Builder add(String key, Comparable value) {
            require.notNull(key);
            int i = StringArrayUtils.indexOf(keys, 0, size, key);
            if (i != -1) {
                throw new DuplicateException("Key " + key + " already exists, use put* instead of add*", values[i], value);
            }
            if (keys.length == size) {
                ensureCapacity(newCapacity(size + 1));
            }
            keys[size] = key;
            values[size] = value;
            size++;
            return this;
        }

        /**
         * Overwriting keeps the key at its old position; only a new key is appended.
         */
        private Builder put(String key, Comparable value) {
            require.notNull(key);
            int i = StringArrayUtils.indexOf(keys, 0, size, key);
            if (i != -1) {
                values[i] = value;
                return this;
            }
            if (keys.length == size) {
                ensureCapacity(newCapacity(size + 1));
            }
            keys[size] = key;
            values[size] = value;
            size++;
            return this;
        }

        /**
         * A capacity at or below the current length is ignored.
         */
        public void ensureCapacity(int newCapacity) {
            if (keys.length >= newCapacity) {
                return;
            }
            keys = Clasz.strings.resizeArray(keys, newCapacity);
            values = Clasz.comparables.resizeArray(values, newCapacity);
        }

        /**
         * An unnamed builder with no entries yields NONE, while a named but empty one yields a
         * real instance; virtualFileName must not be null here.
         */
        public Properties build() {
            if (size == 0 && virtualFileName.isEmpty()) {
                return NONE;
            }
            return new Properties(this);
        }
    }

    private Properties() {
        this.keys = Clasz.strings.emptyArray();
        this.values = Clasz.comparables.emptyArray();
        this.virtualFileName = "none";
        queriedConsumer = null;
    }

    private Properties(String[] keys, Comparable[] values, String virtualFileName, IntConsumer queriedConsumer) {
        this.keys = keys;
        this.values = values;
        this.virtualFileName = virtualFileName;
        this.queriedConsumer = queriedConsumer;
    }

    /**
     * Only the first size entries are taken, leaving the spare capacity behind.
     */
    private Properties(Builder builder) {
        assert builder.size > 0 || builder.virtualFileName != null;
        this.keys = Clasz.strings.copyOfArrayRange(builder.keys, 0, builder.size);
        this.values = Clasz.comparables.copyOfArrayRange(builder.values, 0, builder.size);
        this.virtualFileName = builder.virtualFileName;
        queriedConsumer = null;
    }

    /**
     * The new instance shares the key and value arrays of this one, so in-place deduplication
     * later reaches both.
     */
    public Properties withQueriedConsumer(IntConsumer queriedConsumer) {
        if (this == NONE) {
            return NONE;
        }
        return new Properties(keys, values, virtualFileName, queriedConsumer);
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
     * The CharSequence test comes first so a CompactString counts as STRING; all other types need
     * an exact class match, and anything else throws.
     */
    public PropertyType getType(int index) {
        Comparable comparable = values[index];
        if (comparable instanceof CharSequence) {
            return PropertyType.STRING;
        }
        assert comparable != null;
        Class aClass = comparable.getClass();
        if (aClass == Integer.class) {
            return PropertyType.INT;
        }
        if (aClass == Float.class) {
            return PropertyType.FLOAT;
        }
        if (aClass == Double.class) {
            return PropertyType.DOUBLE;
        }
        if (aClass == Boolean.class) {
            return PropertyType.BOOLEAN;
        }
        if (aClass == Date.class) {
            return PropertyType.DATE_TIME;
        }
        throw new IllegalArgumentException();
    }

    /**
     * Text is always handed out as a String, never as a CompactString.
     */
    public Comparable getObject(int index) {
        if (queriedConsumer != null) {
            queriedConsumer.accept(index);
        }
        Comparable comparable = values[index];
        if (comparable instanceof CharSequence) {
            return comparable.toString();
        }
        return comparable;
    }

    public String getString(int index) {
        return get(index, String.class);
    }

    /**
     * Returns the stored text object as is, which may be a CompactString.
     */
    public CharSequence getCharSequence(int index) {
        return get(index, CharSequence.class);
    }

    public String getString(String key) {
        return getRequired(key, String.class);
    }

    /**
     * The default covers only a missing key; a key holding another type still throws
     * IllegalStateException.
     */
    public @Nullable String getString(String key, @Nullable String defaultValue) {
        String t = get(key, String.class);
        return t == null ? defaultValue : t;
    }

    /**
     * A stored value of another class throws IllegalStateException instead of being converted.
     */
    public int getInt(int index) {
        return get(index, Integer.class);
    }

    public int getInt(String key) {
        return getRequired(key, Integer.class);
    }

    public int getInt(String key, int defaultValue) {
        Integer t = get(key, Integer.class);
        return t == null ? defaultValue : t;
    }

    public float getFloat(int index) {
        return get(index, Float.class);
    }

    public float getFloat(String key) {
        return getRequired(key, Float.class);
    }

    public float getFloat(String key, float defaultValue) {
        Float t = get(key, Float.class);
        return t == null ? defaultValue : t;
    }

    public double getDouble(int index) {
        return get(index, Double.class);
    }

    public double getDouble(String key) {
        return getRequired(key, Double.class);
    }

    public double getDouble(String key, double defaultValue) {
        Double t = get(key, Double.class);
        return t == null ? defaultValue : t;
    }

    public boolean getBool(int index) {
        return get(index, Boolean.class);
    }

    public boolean getBool(String key) {
        return getRequired(key, Boolean.class);
    }

    public boolean getBool(String key, boolean defaultValue) {
        Boolean t = get(key, Boolean.class);
        return t == null ? defaultValue : t;
    }

    public long getDateTime(int index) {
        return get(index, Date.class).getTime();
    }

    public long getDateTime(String key) {
        return Objects.requireNonNull(getRequired(key, Date.class)).getTime();
    }

    public long getDateTime(String key, long defaultValue) {
        Date t = get(key, Date.class);
        return t == null ? defaultValue : t.getTime();
    }

    /**
     * A missing key throws IllegalArgumentException, also for the getters that unbox, such as
     * getInt or getBool.
     */
    private <T> T getRequired(String key, Class<T> clasz) {
        T t = get(key, clasz);
        if (t != null) {
            return t;
        }
        throw new IllegalArgumentException("Required property " + key + " is missing in " + virtualFileName);
    }

    /**
     * The consumer is told about the index before the type check, so a read that then fails still
     * counts as queried. Stored text is returned unchanged only when CharSequence is asked for;
     * otherwise it becomes a String before the exact-class test. For example an Integer 5 read
     * with Double.class throws naming the key, Integer, Double and the file.
     */
    private <T> T get(int index, Class<T> c) {
        Comparable comparable = values[index];
        if (queriedConsumer != null) {
            queriedConsumer.accept(index);
        }
        if (comparable instanceof CharSequence) {
            if (c == CharSequence.class) {
                return (T) (Object) comparable;
            } else {
                comparable = comparable.toString();
            }
        }
        if (comparable.getClass() == c) {
            return (T) comparable;
        }
        throw new IllegalStateException("Property " + keys[index] + " is of type " + comparable.getClass().getSimpleName() + " instead of " + c.getSimpleName() + " in the file " + virtualFileName);
    }

    /**
     * Returns null for a missing key, which the default-value getters and getRequired rely on.
     */
    private <T> T get(String key, Class<T> c) {
        int index = indexOf(key);
        return index == -1 ? null : get(index, c);
    }

    @Override
    public long getIdentityKey() {
        return identityKey;
    }

    public int indexOf(String key) {
        final String[] ks = keys;
        // small sets use a linear scan, larger ones a cached key-to-index map
        if (values.length <= 32) {
            return StringArrayUtils.indexOf(ks, key);
        }
        // The map is built by computeIndices on the first lookup and kept under identityKey, with
        // its shallow size given to the cache for accounting.
        return INDICES_CACHE.computeIfAbsent(identityKey, Properties::computeIndices, this, IntValueMap::getShallowMemUsage).get(key, -1);
    }

    /**
     * Maps each key to its position; keys are unique, so no slot is overwritten.
     */
    private IntValueMap<String> computeIndices() {
        String[] ks = keys;
        IntValueMap<String> map = new IntValueMap<>();
        for (int i = 0; i < ks.length; i++) {
            map.put(ks[i], i, -1);
        }
        return map;
    }


    /**
     * Reports every key whose bit in handled is clear and returns true when at least one was
     * found; NONE always returns false.
     */
    public boolean logWarningAboutNonQueriedProperties(long[] handled) {
        if (this == NONE) {
            return false;
        }
        StringJoiner errors = null;
        for (int i = 0, keysLength = keys.length; i < keysLength; i++) {
            if (!BinaryUtils.isBitSet(handled, i)) {
                if (errors == null) {
                    errors = StringJoiner.newSkipMissing(",");
                }
                errors.add(keys[i]);
            }
        }

        if (errors == null) {
            return false;
        }

        log.warn("Config.Warn. Unrecognized property keys used:%s\n%s", errors, virtualFileName);
        return true;
    }

    @Override
    public String toString() {
        if (this == NONE) {
            return "none";
        }
        String[] entries = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            entries[i] = keys[i] + '=' + values[i];
        }
        return join(entries, ' ');
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (this == NONE || obj == NONE) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        return fastEquals((Properties) obj);
    }

    /**
     * Keys must match in the same order, so the same entries in another order are unequal. Text
     * values match by content, letting a String equal a CompactString with the same text.
     */
    public boolean fastEquals(Properties other) {
        if (this == other) {
            return true;
        }
        if (other == null) {
            return false;
        }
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
            Comparable a = values[i];
            Comparable b = other.values[i];
            if (a instanceof CharSequence && b instanceof CharSequence) {
                if (!TextUtils.equals((CharSequence) a, (CharSequence) b)) {
                    return false;
                }
            } else if (!Objects.equals(a, b)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 0;
        result = prime * result + Arrays.hashCode(keys);
        for (Comparable value : values) {
            result = prime * result + (value instanceof CharSequence ? value.toString().hashCode() : Objects.hashCode(value));
        }
        return prime * result + virtualFileName.hashCode();
    }

    @Override
    public long getMemorySize() {
        if (this == NONE) {
            return 0;
        }
        return clasz.getShallowMemorySize() + sizeOf(keys) + sizeOf(values) + sizeOf(virtualFileName);
    }

    /**
     * Counts the value array and every non-text value, but neither the key array nor the text
     * values.
     */
    public long getShallowMemorySize() {
        long size = clasz.getShallowMemorySize();
        size += MemorySizeUtils.getShallowSizeOf(values);
        for (Comparable value : values) {
            if (value != null && !(value instanceof CharSequence)) {
                size += sizeOf(value);
            }
        }
        size += MemorySizeUtils.sizeOf(virtualFileName);
        return size;
    }

    /**
     * Null-tolerant form of fastEquals: two nulls are equal, one null is not.
     */
    public static boolean equals(Properties a, Properties b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        return a.fastEquals(b);
    }

    /**
     * Keys are compacted where possible, interned and stored back as String; String values are
     * compacted first, and all text values are replaced by the interned instance.
     */
    public void deduplicateStrings(IndexedExtendOnlyHashSet<CharSequence> internedStrings) {
        for (int i = 0; i < values.length; i++) {
            keys[i] = internedStrings.intern(tryCompact(keys[i])).toString();
            Object value = values[i];
            if (value != null && value instanceof CharSequence) {
                if (value.getClass() == String.class) {
                    value = tryCompact((String) value);
                }
                values[i] = (Comparable) internedStrings.intern((CharSequence) value);
            }
        }
    }

    /**
     * Replaces each key with the set's equal instance; the array is written in place.
     */
    public void deduplicatePropertyKeys(IndexedExtendOnlyHashSet<String> internedPropertyKeys) {
        for (int i = 0; i < values.length; i++) {
            keys[i] = internedPropertyKeys.intern(keys[i]);
        }
    }

    /**
     * After this the key array may be shared with other instances, so any later write to keys[i]
     * reaches all of them. Returns the key list's index in the set.
     */
    public int deduplicateKeyList(IndexedExtendOnlyHashSet<StringArrayWrapper> internedKeyList) {
        StringArrayWrapper wrapper = new StringArrayWrapper(keys);
        int index = internedKeyList.internIndexOf(wrapper);
        keys = internedKeyList.getEqualValue(wrapper).getArray();
        return index;
    }

    /**
     * Always a linear scan; the cached index map is not used.
     */
    public boolean contains(String key) {
        return StringArrayUtils.indexOf(keys, key) != -1;
    }

    /**
     * Each key of properties must be present here with a value that is equal by equals, unlike the
     * content comparison fastEquals uses for text.
     */
    public boolean containsAll(Properties properties) {
        final String[] otherKeys = properties.keys;
        for (int i = 0; i < otherKeys.length; i++) {
            String key = otherKeys[i];
            int index = StringArrayUtils.indexOf(keys, key);
            if (index == -1) {
                return false;
            }
            if (!values[index].equals(properties.values[i])) {
                return false;
            }
        }
        return true;
    }

    public String getVirtualFileName() {
        return virtualFileName;
    }

    /**
     * The virtual file name is not carried over, so building from an otherwise empty result gives
     * NONE.
     */
    public Builder toBuilder() {
        Builder builder = new Builder();
        builder.addAll(this);
        return builder;
    }

    /**
     * Unlike toBuilder, the name is kept; the copy has fresh arrays and no queried consumer.
     */
    public Properties createDeepCopy() {
        if (this == NONE) {
            return NONE;
        }
        return new Properties.Builder().addAll(this).setVirtualFileName(virtualFileName).build();
    }

    @Deprecated
    public Properties removeLast() {
        if (this == NONE) {
            return NONE;
        }
        return new Properties(Clasz.strings.resizeArray(keys, keys.length - 1), Clasz.comparables.resizeArray(values, values.length - 1), virtualFileName, queriedConsumer);
    }

    @Override
    public boolean isNone() {
        return this == Properties.NONE;
    }


}
