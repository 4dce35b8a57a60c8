/*
 * A hash key over a private copy of a string array, whose hash is computed once in the
 * constructor. equals and fastEquals compare the cached hashes before the element-wise
 * Arrays.equals, so most unequal keys are rejected by one int compare.
 */
package nl.ixvodex.util;

import java.util.Arrays;

public final class InternedStringsKey implements Key {
    public static final Clasz<InternedStringsKey> clasz = Clasz.get(InternedStringsKey.class);
    private final String[] array;
    private final int hashCode;

    public InternedStringsKey(String[] strings) {
        array = Clasz.strings.copyOfArray(strings);
        // Runs only when assertions are enabled.
        assert TextUtils.isIntern(strings[0]);
        // Hashes the argument rather than the copy; both hold the same elements, so the hash
        // matches the stored array.
        hashCode = Arrays.hashCode(strings);
    }

    /**
     * Same test as equals, but typed to this class and without the getClass check.
     */
    public boolean fastEquals(InternedStringsKey o) {
        if (this == o) return true;
        if (o == null) return false;
        if (hashCode != o.hashCode) return false;
        return Arrays.equals(array, o.array);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final InternedStringsKey that = (InternedStringsKey) o;
        if (hashCode != that.hashCode) return false;
        return Arrays.equals(array, that.array);
    }

    @Override
    public int hashCode() {
        return hashCode;
    }

    @Override
    public long getMemorySize() {
        return clasz.getShallowMemorySize() + MemorySizeUtils.getShallowSizeOf(array);
    }

    public static InternedStringsKey asKey(String... strings) {
        return new InternedStringsKey(strings);
    }
}
