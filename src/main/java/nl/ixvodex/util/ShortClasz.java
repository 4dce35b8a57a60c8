/*
 * Provides short-array helpers: allocation that reuses one shared empty array, resizing, amortized
 * growth, copying, and building arrays from arrays, lists, iterables or maps through a mapper and
 * an optional filter. When the final count is unknown, a builder grows a working array through
 * ensureCapacity, which sizes it with newCapacity, and trims it once at the end with resizeArray.
 * list and listUnsafe choose one of three ShortUnmodifiableList forms by length.
 */
package nl.ixvodex.util;

import java.util.ArrayList;
import java.util.Map;

import javax.annotation.concurrent.Immutable;

import nl.ixvodex.util.function.ShortPredicate;
import nl.ixvodex.util.function.ToShortBiFunction;
import nl.ixvodex.util.function.ToShortFunction;

/**
 * Keeps no instance state; every method works only on its arguments and the shared empty array.
 */
@SuppressWarnings("PublicField")
@Immutable
public final class ShortClasz
{
    /**
     * Shared zero-length result, so empty results from this class are not distinct instances.
     */
    private static final short[] EMPTY_ARRAY = new short[0];

    ShortClasz() {}

    public long getShallowMemorySize()
    {
        return 2L;
    }

    public short[] emptyArray()
    {
        return EMPTY_ARRAY;
    }

    /**
     * A negative size makes the array creation throw NegativeArraySizeException; an
     * OutOfMemoryError is rethrown with the requested size in its message.
     */
    public short[] newArray(int size)
    {
        if (size == 0)
            return emptyArray();
        try
        {
            return new short[size];
        }
        catch (OutOfMemoryError e)
        {
            throw new OutOfMemoryError("not enough memory to create array of " + size + " " + e.getMessage());
        }
    }

    public ShortArrayBuilder newArrayBuilder()
    {
        return new ShortArrayBuilder();
    }

    public ShortListBuilder newListBuilder()
    {
        return new ShortListBuilder();
    }

    /**
     * Copies the values first so later writes to the caller's array do not reach the list; zero
     * values give the shared empty list, one gives a ShortUnmodifiableSingle, and two or more give
     * a ShortUnmodifiableArray.
     */
    public ShortUnmodifiableList list(short... values)
    {
        if (values.length == 0)
            return ShortUnmodifiableEmpty.INSTANCE;

        if (values.length == 1)
            return new ShortUnmodifiableSingle(values[0]);

        return new ShortUnmodifiableArray(copyOfArray(values));
    }

    /**
     * Makes the same choice as list, but passes the caller's array on without the copy, so the
     * caller must not write to it afterwards.
     */
    public ShortUnmodifiableList listUnsafe(short[] values)
    {
        if (values.length == 0)
            return ShortUnmodifiableEmpty.INSTANCE;

        if (values.length == 1)
            return new ShortUnmodifiableSingle(values[0]);

        return new ShortUnmodifiableArray(values);
    }

    public ShortUnmodifiableList emptyList()
    {
        return ShortUnmodifiableEmpty.INSTANCE;
    }

    /**
     * Keeps the first min(newLength, values.length) values and leaves any extra slots zero, so a
     * 5-element array resized to 3 keeps 3 values; an equal length returns the same instance.
     */
    public short[] resizeArray(short[] values, int newLength)
    {
        Arguments.require.notNull(values).notNegative(newLength);

        if (newLength == 0)
            return emptyArray();

        int oldLength = values.length;
        if (oldLength == newLength)
            return values;

        short[] newArray = newArray(newLength);
        int copyLength = Math.min(newLength, oldLength);
        if (copyLength > 0)
            ShortArrayUtils.arraycopy(values, 0, newArray, 0, copyLength);
        return newArray;
    }

    public short[] ensureCapacity(short[] values, int minCapacity)
    {
        return ensureCapacity(values, values.length, minCapacity);
    }

    public short[] ensureCapacity(short[] values, int usedLength, int minCapacity)
    {
        return ensureCapacity(values, usedLength, minCapacity, (short)0);
    }

    /**
     * Returns values itself when it already has minCapacity slots; otherwise copies only the first
     * usedLength values into newCapacity(minCapacity) slots.
     */
    public short[] ensureCapacity(short[] values, int usedLength, int minCapacity, short defaultValue)
    {
        Arguments.require.notNull(values);

        if (values.length >= minCapacity)
            return values;

        int newCapacity = newCapacity(minCapacity);
        short[] newArray = newArray(newCapacity);
        ShortArrayUtils.arraycopy(values, 0, newArray, 0, usedLength);
        // A new array already holds zeros, so the tail is filled only for a non-zero default.
        if (defaultValue != 0)
            ShortArrayUtils.fill(newArray, usedLength, newArray.length - usedLength, defaultValue);
        return newArray;
    }

    public short[] copyOfArray(short[] values) { return copyOfArrayRange(values, 0, values.length); }

    public short[] copyOfArrayRange(short[] values, int from, int to) { return copyOfArrayRange(values, from, to, to); }

    public short[] copyOfArrayRange(short[] values, int from, int to, int newLength)
    {
        if (newLength == 0)
            return emptyArray();

        short[] newArray = newArray(newLength);
        ShortArrayUtils.arraycopy(values, from, newArray, 0, to);
        return newArray;
    }

    /**
     * Accepted values are packed from index 0. Each growth request is capped at the input length,
     * but newCapacity may overshoot, so resizeArray trims at the end: with 5 accepted values the
     * array grows 0, 1, 4, 8 and is cut to 5, and with none accepted the result is the shared
     * empty array.
     */
    public <I, E1 extends Throwable, E2 extends Throwable> short[] newArrayFromMappedWhere(
            I[] inputItems, ToShortFunction<I, E1> mapper, ShortPredicate<E2> condition) throws E1, E2
    {
        short[] values = EMPTY_ARRAY;
        int j = 0;
        for (I input : inputItems)
        {
            short value = mapper.applyAsShort(input);
            if (!condition.test(value))
                continue;

            values = ensureCapacity(values, Math.min(j + 1, inputItems.length));
            values[j++] = value;
        }

        return resizeArray(values, j);
    }

    /**
     * Allocates one slot per input, so j ends at the array length and resizeArray hands back the
     * same array.
     */
    public <I, E extends Throwable> short[] newArrayFromMapped(I[] inputItems, ToShortFunction<I, E> mapper) throws E
    {
        short[] values = newArray(inputItems.length);
        int j = 0;
        for (I input : inputItems)
        {
            short value = mapper.applyAsShort(input);
            values[j++] = value;
        }

        return resizeArray(values, j);
    }

    public <E extends Throwable> short[] newArrayFromWhere(short[] inputItems, ShortPredicate<E> condition) throws E
    {
        short[] values = EMPTY_ARRAY;
        int j = 0;
        for (short value : inputItems)
        {
            if (!condition.test(value))
                continue;

            values = ensureCapacity(values, Math.min(j + 1, inputItems.length));
            values[j++] = value;
        }

        return resizeArray(values, j);
    }

    public <I, E1 extends Throwable, E2 extends Throwable> short[] newArrayFromMappedWhere(
            UnmodifiableList<I> inputItems, ToShortFunction<I, E1> mapper, ShortPredicate<E2> condition)
            throws E1, E2
    {
        short[] values = EMPTY_ARRAY;
        int j = 0;
        int size = inputItems.size();
        for (int i = 0; i < size; i++)
        {
            short value = mapper.applyAsShort(inputItems.get(i));
            if (!condition.test(value))
                continue;

            values = ensureCapacity(values, Math.min(j + 1, size));
            values[j++] = value;
        }

        return resizeArray(values, j);
    }

    public <I, E extends Throwable> short[] newArrayFromMapped(UnmodifiableList<I> inputItems,
                                                               ToShortFunction<I, E> mapper) throws E
    {
        short[] values = newArray(inputItems.size());
        int j = 0;
        for (int i = 0; i < values.length; i++)
        {
            short value = mapper.applyAsShort(inputItems.get(i));
            values[j++] = value;
        }

        return resizeArray(values, j);
    }

    /**
     * An ArrayList is sized up front and read by index; other iterables have no known size, so
     * growth is uncapped and the result is trimmed at the end.
     */
    public <I, E extends Throwable> short[] newArrayFromMapped(Iterable<I> inputItems, ToShortFunction<I, E> mapper)
            throws E
    {
        short[] values;
        int j = 0;
        if (inputItems instanceof ArrayList)
        {
            ArrayList<I> list = (ArrayList<I>)inputItems;
            values = newArray(list.size());
            for (int i = 0, size = list.size(); i < size; i++)
            {
                short value = mapper.applyAsShort(list.get(i));
                values[j++] = value;
            }

            return resizeArray(values, j);
        }

        values = EMPTY_ARRAY;
        for (I input : inputItems)
        {
            short value = mapper.applyAsShort(input);
            values = ensureCapacity(values, j + 1);
            values[j++] = value;
        }

        return resizeArray(values, j);
    }

    /**
     * Entries are never filtered, so the result has one value per entry, in the map's iteration
     * order.
     */
    public <K, V, E extends Throwable> short[] newArrayFromKeyValues(Map<K, V> map,
                                                                     ToShortBiFunction<K, V, E> mapper)
            throws E
    {
        short[] values = EMPTY_ARRAY;
        int j = 0;
        int size = map.size();
        for (Map.Entry<K, V> entry : map.entrySet())
        {
            short value = mapper.applyAsShort(entry.getKey(), entry.getValue());
            values = ensureCapacity(values, Math.min(j + 1, size));
            values[j++] = value;
        }

        return resizeArray(values, j);
    }
    
    /**
     * Grows by about half plus one: 4 gives 7 and 10 gives 16, while 0 and 1 come back unchanged.
     * If minCapacity * 3 overflows, the wrapped result falls below minCapacity and Math.max
     * returns minCapacity.
     */
    private static int newCapacity(int minCapacity)
    {
        if (minCapacity <= 1)
            return minCapacity;

        return Math.max(minCapacity * 3 / 2 + 1, minCapacity);
    }

    /**
     * Only the ArrayList path caps each growth request at the list size; other iterables grow
     * without a cap.
     */
    public <I, E1 extends Throwable, E2 extends Throwable> short[] newArrayFromWhere(Iterable<? extends I> inputItems,
                                                                                     ToShortFunction<I, E1> mapper,
                                                                                     ShortPredicate<E2> condition)
            throws E1, E2
    {
        short[] values = EMPTY_ARRAY;
        int j = 0;
        if (inputItems instanceof ArrayList)
        {
            ArrayList<? extends I> list = (ArrayList<? extends I>)inputItems;
            for (int i = 0, size = list.size(); i < size; i++)
            {
                short input = mapper.applyAsShort(list.get(i));
                if (!condition.test(input))
                    continue;

                values = ensureCapacity(values, Math.min(j + 1, size));
                values[j++] = input;
            }

            return resizeArray(values, j);
        }

        for (I input : inputItems)
        {
            short value = mapper.applyAsShort(input);
            if (!condition.test(value))
                continue;

            values = ensureCapacity(values, j + 1);
            values[j++] = value;
        }

        return resizeArray(values, j);
    }

    /**
     * Counting first lets the result be allocated at its exact size, and if every value matches,
     * the input array itself is returned. The condition runs once in ShortArrayUtils.count and
     * again in the loop, so it must give the same answer both times for the filled count to equal
     * the allocated length.
     */
    public <E extends Throwable> short[] remain(short[] values, ShortPredicate<E> condition) throws E
    {
        int remainLength = ShortArrayUtils.count(values, condition);
        if (remainLength == values.length)
            return values;

        short[] newArray = newArray(remainLength);
        int j = 0;
        for (short value : values)
            if (condition.test(value))
                newArray[j++] = value;

        assert newArray.length == j;

        return newArray;
    }
}
