/*
 * Holds a one-element short list in a single field, with no backing array.
 */
package nl.ixvodex.util;

final class ShortUnmodifiableSingle implements ShortUnmodifiableList
{
    private static final Clasz<ShortUnmodifiableSingle> clasz = Clasz.get(ShortUnmodifiableSingle.class);
    private final short element;

    ShortUnmodifiableSingle(short value)
    {
        element = value;
    }

    @Override
    public int size() { return 1; }

    @Override
    public short get(int i)
    {
        // Index 0 is the only valid index; any other index throws.
        if (i != 0)
            throw new IndexOutOfBoundsException("index != 0");
        return element;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        // Requires the exact same class, so this equals only another ShortUnmodifiableSingle.
        if (o == null || getClass() != o.getClass()) return false;

        ShortUnmodifiableSingle that = (ShortUnmodifiableSingle)o;
        return element == that.element;
    }

    @Override
    public int hashCode()
    {
        return Short.hashCode(element);
    }

    @Override
    public boolean contains(short value) { return element == value; }

    @Override
    public String toString()
    {
        // Prints the bare number, unlike the short{...} form of the array list.
        return Short.toString(element);
    }

    /**
     * Counts only the object itself because there is no array to add.
     */
    @Override public long getMemorySize()
    {
        return MemorySizeUtils.isAlreadyCounted(this) ? 0 :
                clasz.getShallowMemorySize();
    }
}
