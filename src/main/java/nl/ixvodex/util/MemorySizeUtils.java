/*
 * Estimates the heap footprint of objects by modelling a fixed header, the packing of fields by
 * width, and rounding to eight bytes. Typed overloads size strings, primitive arrays and nested
 * arrays directly, while sizeOf(Object) walks any object graph without recursion, using cached
 * per-class layouts (ClassInfo) and a work stack. A per-thread Counter holds the identity hash
 * codes already seen, so an object reached twice inside one context is counted once.
 * getPredefinedSize decides which objects are measured directly, counted as zero, or opened field
 * by field. deduplicateStrings reuses the cached layouts to walk a graph and replace equal strings
 * with one instance.
 */
package nl.ixvodex.util;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.swing.ImageIcon;

import nl.ixvodex.util.function.Consumer;
import nl.ixvodex.util.function.ToLongFunction;

/**
 * Utility class to make shallow and deep memory size calculations of Java objects.
 * <p>
 * Canonical instances (cached Integer/Short/Etc boxes, the boolean singletons and the empty string) are not counted.
 * <p>
 * Built-in support for deep size calculation:
 * <ul>
 * <li>arrays (arrays of primitive types and object references, multidimensional arrays)
 * <li>maps/lists/queues/... ArrayList, HashMap, ...
 * <li>image classes: BufferedImage, Image, ImageIcon
 * <li>CompactString/String/...
 * </ul>
 */
public final class MemorySizeUtils
{
    /**
     * Sizes in bytes of primitives as stored in fields and array elements; BOOLEAN_SIZE equals
     * BYTE_SIZE, CHAR_SIZE equals SHORT_SIZE, FLOAT_SIZE equals INT_SIZE and DOUBLE_SIZE equals
     * LONG_SIZE, and addShallowSizeOf relies on these pairs to group fields by width.
     */
    public static final long BYTE_SIZE = 1;
    public static final long SHORT_SIZE = 2;
    public static final long INT_SIZE = 4;
    public static final long LONG_SIZE = 8;
    public static final long FLOAT_SIZE = 4;
    public static final long DOUBLE_SIZE = 8;
    public static final long BOOLEAN_SIZE = 1;
    public static final long CHAR_SIZE = 2;

    //java.lang.Object
    public static final long OBJECT_HEADER_SIZE = 12L;

    // Distance between two adjacent reference fields: 4 with compressed oops, 8 otherwise
    public static final long REFERENCE_SIZE = ExceptionUtils.uncheck(() -> (int)(ReflectionUtils.getFieldOffset(CompressedOopsDetector.class.getDeclaredField("b")) - ReflectionUtils.getFieldOffset(CompressedOopsDetector.class.getDeclaredField("a")))).intValue();

    /**
     * Boxed sizes are header plus one value, rounded up: Boolean 12+1=13 becomes 16, Integer 12+4
     * is exactly 16, Long 12+8=20 becomes 24.
     */
    private static final long BOXED_BOOLEAN_SIZE = ceilToEightBytes(OBJECT_HEADER_SIZE + BOOLEAN_SIZE);
    private static final long BOXED_BYTE_SIZE = ceilToEightBytes(OBJECT_HEADER_SIZE + BYTE_SIZE);
    private static final long BOXED_SHORT_SIZE = ceilToEightBytes(OBJECT_HEADER_SIZE + SHORT_SIZE);
    public static final long BOXED_INT_SIZE = ceilToEightBytes(OBJECT_HEADER_SIZE + INT_SIZE);
    public static final long BOXED_LONG_SIZE = ceilToEightBytes(OBJECT_HEADER_SIZE + LONG_SIZE);
    private static final long BOXED_FLOAT_SIZE = ceilToEightBytes(OBJECT_HEADER_SIZE + FLOAT_SIZE);
    private static final long BOXED_DOUBLE_SIZE = ceilToEightBytes(OBJECT_HEADER_SIZE + DOUBLE_SIZE);
    private static final long BOXED_CHAR_SIZE = (int)ceilToEightBytes(OBJECT_HEADER_SIZE + CHAR_SIZE);

    /**
     * Header plus the four-byte length field, 16 bytes; a byte array of length 5 is 16+5=21,
     * rounded to 24.
     */
    public static final long ARRAY_HEADER_SIZE = OBJECT_HEADER_SIZE + INT_SIZE;

    /**
     * These use REFERENCE_SIZE and OBJECT_HEADER_SIZE through the field-layout model, so they must
     * stay below those declarations: static initialisers run in textual order, and moving them up
     * would read zero.
     */
    private static final long SHALLOW_SIZE_OF_STRING = getShallowSizeOfInstanceOf(String.class);
    public static final long SHALLOW_SIZE_OF_HASH_MAP = getShallowSizeOfInstanceOf(HashMap.class);
    /**
     * The node class is looked up by name because it is not public; the checked
     * ClassNotFoundException goes through ExceptionUtils.uncheck.
     */
    public static final long SHALLOW_SIZE_OF_HASH_MAP_ENTRY = ExceptionUtils.uncheck(() -> getShallowSizeOfInstanceOf(Class.forName("java.util.HashMap$Node")));
    public static final long SHALLOW_SIZE_OF_CONCURRENT_HASH_MAP = getShallowSizeOfInstanceOf(ConcurrentHashMap.class);
    public static final long SHALLOW_SIZE_OF_ARRAY_LIST = getShallowSizeOfInstanceOf(ArrayList.class);

    /**
     * Offset of the String backing array, read in sizeOf(String) and cast to byte[], so the
     * running VM must store strings in a byte array.
     */
    private static final long STRING_VALUE_FIELD_OFFSET = ExceptionUtils.uncheck(() -> ReflectionUtils.getFieldOffset(String.class.getDeclaredField("value")));

    /**
     * Layout cache filled lazily by getClassInfo and shared by all threads; entries are never
     * removed.
     */
    private static final ConcurrentMap<Class<?>, ClassInfo> CLASS_INFOS = new ConcurrentHashMap<>();

    /**
     * Per-thread counting context, shared by nested blocks through a reference count that starts
     * at 1 for the creator; identityHashCodes records visited objects, and stack is the work stack
     * of sizeOf(Object), shared by nested calls.
     */
    static final class Counter implements UncheckedAutoCloseable
    {
        private int referenceCount = 1;
        private final IntSet identityHashCodes = new IntSet();
        private final ArrayDeque<Object> stack = new ArrayDeque<>();

        @Override
        public void close()
        {
            // Only the last close detaches the context, so the visited set outlives nested sizeOf
            // calls inside an outer deduplicateBlock. The lookup order below matches addIfAbsent
            // and getCounter: ExtendedThread, then a ThreadDecoration handler, then the event
            // dispatch thread.
            referenceCount--;
            if (referenceCount > 0)
                return;

            var thread = Thread.currentThread();
            if (thread instanceof ExtendedThread)
            {
                ((ExtendedThread)thread).memoryCounter = null;
                return;
            }

            if (thread.getUncaughtExceptionHandler() instanceof ThreadDecoration)
            {
                ((ThreadDecoration)thread.getUncaughtExceptionHandler()).memoryCounter = null;
                return;
            }

            if (ThreadUtils.isEventDispatchThread())
                edtCounter = null;
        }

        Counter incrementReferenceCount()
        {
            // Each increment hands the same instance back as a new closeable, so every return of
            // addIfAbsent must be matched by exactly one close.
            referenceCount++;
            return this;
        }
    }

    // Counter used on the event dispatch thread, which is neither an ExtendedThread nor decorated
    private static Counter edtCounter = null;

    /**
     * Checks if the specified object has been counted by call to {@link #sizeOf(Object)} in specified memory size
     * calculation context and if not adds it to counted objects. The memory size calculation context is kept per thread.
     */
    public static boolean isAlreadyCounted(final Object o)
    {
        // A None instance whose isNone is true is always reported as counted, so it contributes
        // nothing.
        if (o instanceof None && ((None)o).isNone())
            return true;

        var counter = getCounter();
        // Without an open context, such as on an unregistered thread or outside any block, nothing
        // is tracked and every object counts each time.
        if (counter == null)
            return false;

        var hash = System.identityHashCode(o);
        // The first query for an object records its hash and returns false; later queries in the
        // same context return true, because add reports whether the hash was new.
        return !counter.identityHashCodes.add(hash);
    }

    /**
     * Creates a deduplicate code block.
     *
     * Within these blocks, calculating the memory size of objects multiple objects which point to the same object only take the memory once.
     */
    public static UncheckedAutoCloseable deduplicateBlock()
    {
        // The result must be closed, normally with try-with-resources; a block opened while
        // another is active on the same thread joins it instead of starting a fresh visited set.
        return addIfAbsent();
    }

    private static Counter addIfAbsent()
    {
        // The context can live in one of three places, chosen by thread kind; an existing one is
        // reused with its reference count raised.
        var thread = Thread.currentThread();
        if (thread instanceof ExtendedThread)
        {
            var extendedThread = (ExtendedThread)thread;
            var x = extendedThread.memoryCounter;
            if (x != null)
                return x.incrementReferenceCount();

            var y = new Counter();
            extendedThread.memoryCounter = y;
            return y;
        }

        if (thread.getUncaughtExceptionHandler() instanceof ThreadDecoration)
        {
            var decoration = (ThreadDecoration)thread.getUncaughtExceptionHandler();
            var x = decoration.memoryCounter;
            if (x != null)
                return x.incrementReferenceCount();

            var y = new Counter();
            decoration.memoryCounter = y;
            return y;
        }

        if (ThreadUtils.isEventDispatchThread())
        {
            var counter = edtCounter;
            if (counter != null)
                return counter.incrementReferenceCount();

            counter = new Counter();
            edtCounter = counter;
            return counter;
        }

        // Threads that are neither ExtendedThread, decorated, nor the event dispatch thread have
        // nowhere to hold a context, so deduplicateBlock and sizeOf(Object) throw on them.
        throw new IllegalStateException("Thread not registered");
    }

    private static Counter getCounter()
    {
        // Same lookup as addIfAbsent, but it never creates a context; it returns null on
        // unregistered threads or when no block is open.
        var thread = Thread.currentThread();
        if (thread instanceof ExtendedThread)
            return ((ExtendedThread)thread).memoryCounter;

        if (thread.getUncaughtExceptionHandler() instanceof ThreadDecoration)
            return ((ThreadDecoration)thread.getUncaughtExceptionHandler()).memoryCounter;

        if (ThreadUtils.isEventDispatchThread())
            return edtCounter;

        return null;
    }

    /**
     * Only the field offsets of this class are read, to derive REFERENCE_SIZE from the gap between
     * its two adjacent reference fields.
     */
    private static final class CompressedOopsDetector
    {
        private final Object a = null;
        private final Object b = null;
    }

    /**
     * Cached layout of a class: the aligned shallow instance size, plus two parallel arrays in
     * which index i describes the same non-static, non-primitive field.
     */
    private static final class ClassInfo
    {
        private final long shallowMemorySize;
        private final boolean[] objectFieldFinals;
        private final long[] objectFieldOffsets;

        private ClassInfo(final long shallowMemorySize, final Field[] objectFields)
        {
            this.shallowMemorySize = shallowMemorySize;
            // The final flags let deduplicateStrings leave final String fields unchanged, while
            // the offsets are used by both traversals to read field values.
            this.objectFieldFinals = Clasz.booleans.newArrayFromMapped(objectFields, field -> Modifier.isFinal(field.getModifiers()));
            this.objectFieldOffsets = Clasz.longs.newArrayFromMapped(objectFields, ReflectionUtils::getFieldOffset);
        }
    }

    private MemorySizeUtils()
    {
    }

    /**
     * Calculates the MemorySize ize of a String by Java VM
     */
    public static long sizeOf(final String string)
    {
        // Public calls consult the context; getPredefinedSize uses the false variant because its
        // callers have already recorded the object.
        return sizeOf(string, true);
    }

    private static long sizeOf(final String string, final boolean updateContext)
    {
        if (string == null)
            return 0L;

        if (ObjectUtils.same(string, ""))
            return 0;

        if (updateContext && isAlreadyCounted(string))
            return 0;

        // The backing array's byte length is used, not the character count, so a string stored at
        // two bytes per character is measured at its real array size; five bytes cost
        // SHALLOW_SIZE_OF_STRING plus 24.
        return sizeOfString(((byte[])ReflectionUtils.get(string, STRING_VALUE_FIELD_OFFSET)).length);
    }

    /**
     * Calculates the MemorySize ize of a String by Java VM
     */
    public static long sizeOfString(final int length)
    {
        // length is taken as the byte count of the backing array, each unit costing BYTE_SIZE.
        return SHALLOW_SIZE_OF_STRING + getSizeOfPrimitiveArray(BYTE_SIZE, length);
    }

    /**
     * Returns the MemorySize ize of provided memorySizeProvider recursively.
     *
     * @param memorySizeProvider memory size provider
     * @return calculated MemorySize size
     */
    public static long sizeOf(final MemorySizeProvider memorySizeProvider)
    {
        if (memorySizeProvider == null)
            return 0;

        // The provider computes its own size; no context check is made here.
        return memorySizeProvider.getMemorySize();
    }

    /**
     * Calculates an estimate on the MemorySize ize of provided Object array recursively once every singleton Object is
     * counted only once.
     */
    public static long sizeOf(final MemorySizeProvider[] memorySizeProviders)
    {
        if (memorySizeProviders == null)
            return 0;

        // The cast selects the shallow Object[] overload. The loop makes no identity check of its
        // own, so a provider appearing twice adds its getMemorySize twice.
        long size = getShallowSizeOf((Object[])memorySizeProviders);
        for (final MemorySizeProvider memorySizeProvider : memorySizeProviders)
            if (memorySizeProvider != null)
                size += memorySizeProvider.getMemorySize();

        return size;
    }

    /**
     * Calculates an estimate on the MemorySize ize of provided string array recursively
     */
    public static long sizeOf(final String[] strings)
    {
        return sizeOf(strings, true);
    }

    private static long sizeOf(final String[] strings, final boolean updateContext)
    {
        // Same pattern as every typed overload: null and the shared empty array from Clasz cost 0,
        // an object already in the context costs 0, otherwise shallow size plus contents.
        if (strings == null)
            return 0L;

        if (strings == Clasz.strings.emptyArray())
            return 0;

        if (updateContext && isAlreadyCounted(strings))
            return 0;

        long size = getShallowSizeOf(strings);
        for (String s : strings)
            size += sizeOf(s);
        return size;
    }

    /**
     * Calculates an estimate on the MemorySize ize of provided byte array and underlying byte arrays recursively
     */
    public static long sizeOf(final byte[][] byteArrays)
    {
        return sizeOf(byteArrays, true);
    }

    private static long sizeOf(final byte[][] byteArrays, final boolean updateContext)
    {
        if (byteArrays == null)
            return 0L;

        if (byteArrays == Clasz.byteArrays.emptyArray())
            return 0;

        if (updateContext && isAlreadyCounted(byteArrays))
            return 0;

        // With compressed references, three rows of 10 bytes cost 16+12=28, rounded to 32 for the
        // outer array, plus 32 per row, 128 in total.
        long size = getShallowSizeOf(byteArrays);
        for (final byte[] array : byteArrays)
            size += sizeOf(array);
        return size;
    }

    /**
     * Calculates an estimate on the MemorySize ize of provided 3 dimensional byte array recursively
     */
    public static long sizeOf(final byte[][][] bytes)
    {
        return sizeOf(bytes, true);
    }

    private static long sizeOf(final byte[][][] bytes, final boolean updateContext)
    {
        if (bytes == null)
            return 0L;

        if (bytes == Clasz.jaggedByteArrays.emptyArray())
            return 0;

        if (updateContext && isAlreadyCounted(bytes))
            return 0;

        // Each plane goes through the public two-dimensional overload, which applies its own null,
        // empty and context checks.
        long size = getShallowSizeOf(bytes);
        for (final byte[][] array : bytes)
            size += sizeOf(array);
        return size;
    }

    /**
     * Calculates an estimate on the MemorySize ize of provided double array and underlying double arrays recursively
     */
    public static long sizeOf(final double[][] doubleArrays)
    {
        return sizeOf(doubleArrays, true);
    }

    private static long sizeOf(final double[][] doubleArrays, final boolean updateContext)
    {
        if (doubleArrays == null)
            return 0L;

        if (doubleArrays == Clasz.doubleArrays.emptyArray())
            return 0;

        if (updateContext && isAlreadyCounted(doubleArrays))
            return 0;

        // Rows are sized through the public double[] overload, so a row shared between two
        // matrices counts once per context.
        long size = getShallowSizeOf(doubleArrays);
        for (final double[] array : doubleArrays)
            size += sizeOf(array);
        return size;
    }

    /**
     * Calculates an estimate on the MemorySize ize of provided long array and underlying long arrays recursively
     */
    public static long sizeOf(final long[][] longArrays)
    {
        return sizeOf(longArrays, true);
    }

    private static long sizeOf(final long[][] longArrays, final boolean updateContext)
    {
        if (longArrays == null)
            return 0L;

        if (longArrays == Clasz.longArrays.emptyArray())
            return 0;

        if (updateContext && isAlreadyCounted(longArrays))
            return 0;

        // Each long[] row costs 16 plus 8 per element, already a multiple of eight.
        long size = getShallowSizeOf(longArrays);
        for (final long[] array : longArrays)
            size += sizeOf(array);
        return size;
    }

    /**
     * Calculates an estimate on the MemorySize ize of provided string array and underlying string arrays recursively
     */
    public static long sizeOf(final String[][] stringArrays)
    {
        return sizeOf(stringArrays, true);
    }

    private static long sizeOf(final String[][] stringArrays, final boolean updateContext)
    {
        if (stringArrays == null)
            return 0L;

        if (stringArrays == Clasz.stringArrays.emptyArray())
            return 0;

        if (updateContext && isAlreadyCounted(stringArrays))
            return 0;

        // Each row is sized with its strings through the public String[] overload.
        long size = getShallowSizeOf(stringArrays);
        for (final String[] array : stringArrays)
            size += sizeOf(array);
        return size;
    }

    /**
     * Calculates an estimate on the MemorySize ize of provided byte array recursively
     */
    public static long sizeOf(final byte[] bytes)
    {
        return sizeOf(bytes, true);
    }

    private static long sizeOf(final byte[] bytes, final boolean updateContext)
    {
        if (bytes == null)
            return 0L;

        if (bytes == Clasz.bytes.emptyArray())
            return 0;

        if (updateContext && isAlreadyCounted(bytes))
            return 0;

        // BYTE_SIZE is a long, so the product is computed in long arithmetic; length 9 gives
        // 16+9=25, rounded to 32.
        return ceilToEightBytes(ARRAY_HEADER_SIZE + bytes.length * BYTE_SIZE);
    }

    /**
     * Calculates an estimate on the MemorySize ize of provided short array recursively
     */
    public static long sizeOf(final short[] shorts)
    {
        return sizeOf(shorts, true);
    }

    private static long sizeOf(final short[] shorts, final boolean updateContext)
    {
        if (shorts == null)
            return 0L;

        if (shorts == Clasz.shorts.emptyArray())
            return 0;

        if (updateContext && isAlreadyCounted(shorts))
            return 0;

        // Length 3 gives 16+6=22, rounded to 24.
        return ceilToEightBytes(ARRAY_HEADER_SIZE + shorts.length * SHORT_SIZE);
    }

    /**
     * Calculates an estimate on the MemorySize ize of provided int array recursively
     */
    public static long sizeOf(final int[] ints)
    {
        return sizeOf(ints, true);
    }

    private static long sizeOf(final int[] ints, final boolean updateContext)
    {
        if (ints == null)
            return 0L;

        if (ints == Clasz.ints.emptyArray())
            return 0;

        if (updateContext && isAlreadyCounted(ints))
            return 0;

        // Length 3 gives 16+12=28, rounded to 32.
        return ceilToEightBytes(ARRAY_HEADER_SIZE + ints.length * INT_SIZE);
    }

    /**
     * Calculates an estimate on the MemorySize ize of provided long array recursively
     */
    public static long sizeOf(final long[] longs)
    {
        return sizeOf(longs, true);
    }

    private static long sizeOf(final long[] longs, final boolean updateContext)
    {
        if (longs == null)
            return 0L;

        if (longs == Clasz.longs.emptyArray())
            return 0;

        if (updateContext && isAlreadyCounted(longs))
            return 0;

        // Length 3 gives 16+24=40, already aligned.
        return ceilToEightBytes(ARRAY_HEADER_SIZE + longs.length * LONG_SIZE);
    }

    /**
     * Calculates an estimate on the MemorySize ize of provided float array recursively
     */
    public static long sizeOf(final float[] floats)
    {
        return sizeOf(floats, true);
    }

    private static long sizeOf(final float[] floats, final boolean updateContext)
    {
        if (floats == null)
            return 0L;

        if (floats == Clasz.floats.emptyArray())
            return 0;

        if (updateContext && isAlreadyCounted(floats))
            return 0;

        // Sized like an int array, four bytes per element.
        return ceilToEightBytes(ARRAY_HEADER_SIZE + floats.length * FLOAT_SIZE);
    }

    /**
     * Calculates an estimate on the MemorySize ize of provided float array and underlying float arrays recursively
     */
    public static long sizeOf(final float[][] floatArrays)
    {
        return sizeOf(floatArrays, true);
    }

    private static long sizeOf(final float[][] floatArrays, final boolean updateContext)
    {
        if (floatArrays == null)
            return 0L;

        if (floatArrays == Clasz.floatArrays.emptyArray())
            return 0;

        if (updateContext && isAlreadyCounted(floatArrays))
            return 0;

        // The outer array holds references, and each row is a float[] sized with its own context
        // check.
        long size = getShallowSizeOf(floatArrays);
        for (final float[] array : floatArrays)
            size += sizeOf(array);
        return size;
    }

    /**
     * Calculates an estimate on the MemorySize ize of provided double array recursively
     */
    public static long sizeOf(final double[] doubles)
    {
        return sizeOf(doubles, true);
    }

    private static long sizeOf(final double[] doubles, final boolean updateContext)
    {
        if (doubles == null)
            return 0L;

        if (doubles == Clasz.doubles.emptyArray())
            return 0;

        if (updateContext && isAlreadyCounted(doubles))
            return 0;

        // Length 1 gives 16+8=24.
        return ceilToEightBytes(ARRAY_HEADER_SIZE + doubles.length * DOUBLE_SIZE);
    }

    /**
     * Calculates an estimate on the MemorySize ize of provided boolean array recursively
     */
    public static long sizeOf(final boolean[] booleans)
    {
        return sizeOf(booleans, true);
    }

    private static long sizeOf(final boolean[] booleans, final boolean updateContext)
    {
        if (booleans == null)
            return 0L;

        if (booleans == Clasz.booleans.emptyArray())
            return 0;

        if (updateContext && isAlreadyCounted(booleans))
            return 0;

        // Each boolean element costs one byte, as BOOLEAN_SIZE is 1.
        return ceilToEightBytes(ARRAY_HEADER_SIZE + booleans.length * BOOLEAN_SIZE);
    }

    /**
     * Calculates an estimate on the MemorySize ize of provided char array recursively
     */
    public static long sizeOf(final char[] chars)
    {
        return sizeOf(chars, true);
    }

    private static long sizeOf(final char[] chars, final boolean updateContext)
    {
        if (chars == null)
            return 0L;

        if (chars == Clasz.chars.emptyArray())
            return 0;

        if (updateContext && isAlreadyCounted(chars))
            return 0;

        // Chars cost two bytes each, so length 5 gives 26, rounded to 32.
        return ceilToEightBytes(ARRAY_HEADER_SIZE + chars.length * CHAR_SIZE);
    }

    static long getShallowSizeOfInstanceOf(final Class<?> clazz)
    {
        // No field callback is needed here; getClassInfo passes one to collect reference fields
        // during the same walk.
        return getShallowSizeOfInstanceOf(clazz, null);
    }

    /**
     * Calculates shallow memory size including superclasses of the inspected class.
     */
    private static long getShallowSizeOfInstanceOf(final Class<?> clazz, final Consumer<Field[],Error> consumer)
    {
        // Rounding happens once at the end, so the subclass fields are packed after the raw,
        // unaligned end of the superclass fields.
        return ceilToEightBytes(getRawShallowSizeOfInstanceOf(clazz, consumer));
    }

    private static long getRawShallowSizeOfInstanceOf(final Class<?> clazz, final Consumer<Field[],Error> consumer)
    {
        // The recursion climbs the superclass chain to Object, whose 12-byte header is the
        // starting size; the fields of each class are then added from the top of the hierarchy
        // down, and the consumer sees them in that order.
        if (clazz == Object.class)
            return OBJECT_HEADER_SIZE;

        long size = getRawShallowSizeOfInstanceOf(clazz.getSuperclass(), consumer);

        Field[] fields = getFields(clazz);

        if (consumer != null)
            consumer.accept(fields);

        size = addShallowSizeOf(fields, size);

        return size;
    }

    /**
     * Allow-non fatal errors when retrieving a list of fields of classes.
     *
     * Any failure other than an interruption is treated as a class without fields
     * in order to get a memory estimate.
     */
    private static Field[] getFields(final Class<?> clazz)
    {
        try
        {
            return clazz.getDeclaredFields();
        }
        catch (Interruption|ThreadDeath e)
        {
            // Interruption and ThreadDeath are rethrown so that cancellation still propagates.
            throw e;
        }
        catch (Throwable e)
        {
            return Clasz.fields.emptyArray();
        }
    }

    /**
     * Models packing after the running size: bytes and booleans first, then shorts and chars at
     * two-byte alignment, then ints, floats and compressed references at four, then longs, doubles
     * and wide references at eight. Static fields are ignored.
     */
    private static long addShallowSizeOf(final Field[] fields, final long size)
    {
        long sizeOfBytes = 0;
        long sizeOfShorts = 0;
        long sizeOfInts = 0;
        long sizeOfLongs = 0;

        for (final Field field : fields)
        {
            if (!Modifier.isStatic(field.getModifiers()))
            {
                final Class<?> fieldType = field.getType();
                if (fieldType.isPrimitive())
                {
                    final long primitiveSize = getPrimitiveSize(fieldType);
                    // The groups follow width alone: byte and boolean both have size 1, char falls
                    // with short, float with int, and double with long.
                    if (primitiveSize == BOOLEAN_SIZE)
                    {
                        sizeOfBytes += BYTE_SIZE;
                    }
                    else if (primitiveSize == SHORT_SIZE)
                    {
                        sizeOfShorts++;
                    }
                    else if (primitiveSize == INT_SIZE)
                    {
                        sizeOfInts++;
                    }
                    else
                    {
                        assert primitiveSize == LONG_SIZE;
                        sizeOfLongs++;
                    }
                }
                else
                {
                    if (REFERENCE_SIZE == 8)
                        sizeOfLongs++;
                    else
                        sizeOfInts++;
                }
            }
        }

        // With header 12, one boolean, one int and one long: ceilToTwoBytes(13)=14,
        // ceilToFourBytes(14)=16, plus 4 is 20, rounded to 24 because a long follows, plus 8 gives
        // 32.
        long intSlotSize = ceilToFourBytes(ceilToTwoBytes(size + sizeOfBytes) + sizeOfShorts * 2) + sizeOfInts * 4;
        if (sizeOfLongs > 0)
            intSlotSize = ceilToEightBytes(intSlotSize);
        return intSlotSize + sizeOfLongs * 8;
    }

    /**
     * Calculates an estimate on the MemorySize of the provided array of objects (only shallow size of the array)
     *
     * @param objects Array of objects
     * @return Memory size of the provided array of objects
     */
    public static long getShallowSizeOf(final Object[] objects)
    {
        if (objects == null)
            return 0;

        // Only this one shared empty array is free; any other empty Object[] costs 16.
        if (objects == Clasz.strings.emptyArray())
            return 0;

        // With compressed references, 10 elements cost 16+40=56.
        return ceilToEightBytes(ARRAY_HEADER_SIZE + objects.length * REFERENCE_SIZE);
    }

    public static long getShallowSizeOfObjectArray(final int length)
    {
        return ceilToEightBytes(ARRAY_HEADER_SIZE + length * REFERENCE_SIZE);
    }

    /**
     * Pass a component size from getPrimitiveSize; (CHAR_SIZE, 3) gives 16+6=22, rounded to 24.
     */
    public static long getSizeOfPrimitiveArray(final long componentSize, final int length)
    {
        return ceilToEightBytes(ARRAY_HEADER_SIZE + length * componentSize);
    }

    /**
     * Object sizes are aligned to eight bytes on 64 bit the JVM. This function rounds up the provided size to a value
     * which is a multiple of eight.
     */
    public static long ceilToEightBytes(final long size)
    {
        // 21 has remainder 5, so the result is 21-5+8=24; 24 is returned unchanged.
        final long reminder = size % 8;
        if (reminder == 0)
            return size;
        else
            return size - reminder + 8;
    }

    private static long ceilToFourBytes(final long size)
    {
        final long reminder = size % 4;
        if (reminder == 0)
            return size;
        else
            return size - reminder + 4;
    }

    private static long ceilToTwoBytes(final long size)
    {
        final long reminder = size % 2;
        if (reminder == 0)
            return size;
        else
            return size - reminder + 2;
    }

    public static long getPrimitiveSize(final Class<?> clazz)
    {
        // Any class not listed, such as void.class or a reference type, ends in
        // IllegalArgumentException.
        Arguments.require.notNull(clazz);

        if (clazz == byte.class)
            return BYTE_SIZE;
        if (clazz == short.class)
            return SHORT_SIZE;
        if (clazz == int.class)
            return INT_SIZE;
        if (clazz == long.class)
            return LONG_SIZE;
        if (clazz == float.class)
            return FLOAT_SIZE;
        if (clazz == double.class)
            return DOUBLE_SIZE;
        if (clazz == char.class)
            return CHAR_SIZE;
        if (clazz == boolean.class)
            return BOOLEAN_SIZE;

        throw new IllegalArgumentException(clazz.getName() + " is not a primitive type");
    }

    /**
     * Calculates an estimate on the shallow MemorySize size of provided map
     */
    public static long getShallowSizeOf(final Map<?, ?> map)
    {
        if (map == null)
            return 0;

        // Identity comparison with the shared empty-map singleton; every other map is modelled as
        // a HashMap, whatever its real class, and its keys and values are not counted.
        if (map == Collections.emptyMap())
            return 0;

        return getShallowSizeOfMap(map.size());
    }

    /**
     * Calculates an estimate on the shallow MemorySize size of provided list
     */
    public static long getShallowSizeOf(final ArrayList<?> list)
    {
        if (list == null)
            return 0;

        return getShallowSizeOfList(list.size());
    }

    /**
     * Calculates an estimate on the shallow MemorySize size of provided queue
     */
    public static long getShallowSizeOf(final Queue<?> queue)
    {
        if (queue == null)
            return 0;

        return getShallowSizeOfMap(queue.size());
    }

    /**
     * Calculates an estimate on the shallow MemorySize size of provided set
     */
    public static long getShallowSizeOf(final Set<?> set)
    {
        if (set == null)
            return 0;

        // Elements are not counted; the set is modelled with the same map formula.
        if (set == Collections.emptySet())
            return 0;

        return getShallowSizeOfMap(set.size());
    }

    public static long getShallowSizeOfMap(final int size)
    {
        // The table is estimated at size*4/3 slots using integer division; for 6 entries that is 8
        // slots, so 16+32=48, plus the map object and 6 entry nodes.
        return SHALLOW_SIZE_OF_HASH_MAP + getShallowSizeOfObjectArray(size * 4 / 3) + size * SHALLOW_SIZE_OF_HASH_MAP_ENTRY;
    }

    public static long getShallowSizeOfList(final int size)
    {
        // The backing array is estimated with the same size*4/3 slots, as spare capacity beyond
        // the element count.
        return SHALLOW_SIZE_OF_ARRAY_LIST + getShallowSizeOfObjectArray(size * 4 / 3);
    }

    public static long sizeOf(final BufferedImage image)
    {
        // The image is recorded in the context before delegating, so the same image reached again
        // in the block costs 0.
        if (isAlreadyCounted(image))
            return 0;

        return ImageMemorySizeUtils.sizeOf(image);
    }

    public static long sizeOf(final Image image)
    {
        // Any Image other than a BufferedImage, and null, costs 0.
        if (image instanceof BufferedImage)
            return sizeOf((BufferedImage)image);

        return 0;
    }

    public static long sizeOf(final ImageIcon imageIcon)
    {
        if (imageIcon == null)
            return 0;

        // The icon and its image are recorded separately, so an image shared by two icons counts
        // once per context.
        if (isAlreadyCounted(imageIcon))
            return 0;

        return sizeOf(imageIcon.getImage());
    }

    public static long sizeOf(final Object object)
    {
        // No objects are excluded in advance.
        return sizeOf(object, Clasz.objects.emptyArray());
    }

    public static long sizeOf(final Object object, final Object... counted)
    {
        if (object == null)
            return 0;

        // Joins or opens the thread's context and closes it on every exit path; on an unregistered
        // thread addIfAbsent throws.
        try (var counter = addIfAbsent())
        {
            var contextHashCode = System.identityHashCode(object);
            // A root already visited in this context costs 0; repeated calls inside one
            // deduplicateBlock rely on this to avoid double counting.
            if (!counter.identityHashCodes.add(contextHashCode))
                return 0;

            var predefinedSize = getPredefinedSize(object);
            // The root is recorded before this check, and getPredefinedSize uses the non-updating
            // overloads, so a String or array root is not reported as already counted by itself.
            if (predefinedSize != -1L)
                return predefinedSize;

            for (var c : counted)
                counter.identityHashCodes.add(System.identityHashCode(c));

            var stack = counter.stack;
            // Objects below this depth were pushed by an enclosing call, which pops them itself.
            var depth = stack.size();

            long size = 0;
            for (var o = object; ; )
            {
                assert getPredefinedSize(o) == -1L;

                // Only the root can reach this branch, because sizeOfOrPush sizes providers itself
                // and never pushes them, so o and object are the same here. The root's hash is
                // removed first, so that a getMemorySize that consults the context does not see
                // its own object as already counted.
                if (o instanceof MemorySizeProvider)
                {
                    counter.identityHashCodes.remove(System.identityHashCode(object));
                    size += ((MemorySizeProvider)object).getMemorySize();
                }
                else if (o instanceof Object[])
                {
                    // Primitive arrays never arrive here, since getPredefinedSize sizes them; this
                    // branch handles reference arrays of any dimension.
                    size += getShallowSizeOf((Object[])o);
                    for (var c : (Object[])o)
                        size += sizeOfOrPush(c, counter);
                }
                else
                {
                    var cls = o.getClass();
                    // A hidden class contributes nothing: neither its shallow size nor anything
                    // its fields reference.
                    if (!cls.isHidden()) // hidden classes are skipped
                    {
                        // The cached layout lists only non-static, non-primitive, non-synthetic
                        // fields, so primitive fields cost only their share of the shallow size.
                        var classInfo = getClassInfo(cls);
                        var objectFieldOffsets = classInfo.objectFieldOffsets;
                        size += classInfo.shallowMemorySize;
                        for (var objectFieldOffset : objectFieldOffsets)
                            size += sizeOfOrPush(ReflectionUtils.get(o, objectFieldOffset), counter);
                    }
                }

                // Every call, nested or not, pops and counts the references it pushed itself.
                if (stack.size() == depth)
                    return size;

                // push adds at the head and poll removes from the head, so the traversal is
                // depth-first, and it stops at the depth recorded on entry.
                o = stack.poll();
                if (o == null)
                    return size;
            }
        }
    }

    private static long sizeOfOrPush(final Object v, final Counter counter)
    {
        // Returns a size that can be added now, or pushes the object and returns 0, its size being
        // added when it is popped.
        if (v == null)
            return 0;

        // Providers are neither recorded nor pushed, so sizeOf(Object) never meets one after the
        // root.
        if (v instanceof MemorySizeProvider)
            return ((MemorySizeProvider)v).getMemorySize();

        var predefinedSize = getPredefinedSize(v);
        // Free objects, such as enums, canonical boxes and streams, are not recorded, which keeps
        // the visited set small.
        if (predefinedSize == 0)
            return 0;

        if (!counter.identityHashCodes.add(System.identityHashCode(v)))
            return 0;

        // Strings, primitive arrays and other leaf types are sized at once, after being recorded,
        // so a second reference to them costs 0.
        if (predefinedSize != -1L)
            return predefinedSize;

        // Anything else needs its fields walked, so the main loop pops it later.
        counter.stack.push(v);
        return 0;
    }

    /**
     * Returns -1 when the object must be opened field by field, 0 when it counts as free or
     * excluded, and the exact size otherwise; the typed calls pass false because the callers of
     * this method have already recorded the object.
     */
    public static long getPredefinedSize(final Object object)
    {
        if (object == null)
            return 0;

        var cls = object.getClass();

        if (cls.isEnum())
            return 0;

        // Reflection classes
        if (cls == Clasz.class) return 0;
        // Reflection objects count as nothing, and their fields are not followed.
        if (cls == java.lang.Class.class) return 0;
        if (cls == java.lang.reflect.Field.class) return 0;
        if (cls == java.lang.reflect.Method.class) return 0;
        if (cls == java.lang.reflect.Modifier.class) return 0;
        if (cls == java.lang.reflect.Parameter.class) return 0;

        // Strings and primitive arrays
        if (cls == String[].class) return sizeOf((String[])object, false);
        if (cls == String.class) return sizeOf((String)object, false);
        if (cls == double[].class) return sizeOf((double[])object, false);
        if (cls == double[][].class) return sizeOf((double[][])object, false);
        if (cls == float[].class) return sizeOf((float[])object, false);
        if (cls == float[][].class) return sizeOf((float[][])object, false);
        if (cls == long[].class) return sizeOf((long[])object, false);
        if (cls == int[].class) return sizeOf((int[])object, false);
        if (cls == short[].class) return sizeOf((short[])object, false);
        if (cls == byte[].class) return sizeOf((byte[])object, false);
        if (cls == char[].class) return sizeOf((char[])object, false);
        if (cls == boolean[].class) return sizeOf((boolean[])object, false);

        // Auto boxings
        if (cls == java.lang.Double.class) return BOXED_DOUBLE_SIZE;
        if (cls == java.lang.Float.class) return BOXED_FLOAT_SIZE;
        if (cls == java.lang.Long.class)
        {
            final long v = (java.lang.Long)object;
            // The range test avoids calling valueOf for values outside it; within the range,
            // identity with the valueOf result tells a cached instance from one created
            // separately.
            if (-128 <= v && v <= 127 && (Long.valueOf(v) == object)) // <- test if it is a cannonical form
                return 0L;
            return BOXED_LONG_SIZE;
        }
        if (cls == java.lang.Integer.class)
        {
            final int v = (java.lang.Integer)object;
            if (-128 <= v && v <= 127 && (Integer.valueOf(v) == object)) // <- test if it is a cannonical form
                return 0L;
            return BOXED_INT_SIZE;
        }
        if (cls == java.lang.Short.class)
        {
            final short v = (java.lang.Short)object;
            if (-128 <= v && v <= 127 && (Short.valueOf(v) == object)) // <- test if it is a cannonical form
                return 0L;
            return BOXED_SHORT_SIZE;
        }
        if (cls == java.lang.Byte.class)
        {
            // No range test is needed, since every byte value goes through valueOf here.
            if (Byte.valueOf((Byte)object) == object) // <- the cached byte instances don't count
                return 0L;
            return BOXED_BYTE_SIZE;
        }
        if (cls == java.lang.Character.class)
        {
            final char v = (java.lang.Character)object;
            if ((v <= 127) && (Character.valueOf(v) == object)) // <- test if it is a cannonical form
                return 0L;
            return BOXED_CHAR_SIZE;
        }
        if (cls == java.lang.Boolean.class)
        {
            // The canonical booleans don't count
            if (object == Boolean.TRUE)
                return 0L;
            if (object == Boolean.FALSE)
                return 0L;

            return BOXED_BOOLEAN_SIZE;
        }

        // Special image classes
        if (cls == java.awt.image.BufferedImage.class) return ImageMemorySizeUtils.sizeOf((java.awt.image.BufferedImage)object);

        if (object instanceof CompactString)
            return ((CompactString)object).getMemorySize();

        // Special IO classes
        if (object instanceof java.nio.charset.Charset) return 0;
        if (object instanceof java.util.Base64.Encoder) return 0;

        // Input & output streams
        if (object instanceof java.io.InputStream) return 0;
        if (object instanceof java.io.OutputStream) return 0;
        if (object instanceof java.io.Writer) return 0;
        if (object instanceof java.io.Reader) return 0;

        return -1;
    }

    private static ClassInfo getClassInfo(final Class<?> cls)
    {
        // Building a layout is repeated only on a cache miss.
        var classInfo = CLASS_INFOS.get(cls);
        if (classInfo != null)
            return classInfo;

        var builder = Clasz.fields.newArrayBuilder();
        // A single walk up the hierarchy yields both the shallow size and, through the consumer,
        // the reference fields of each class level.
        var shallowMemorySize = getShallowSizeOfInstanceOf(cls, objectFields -> collectReferenceFields(objectFields, builder::add));
        var objectFields = builder.build();

        var claszIsThrowable = Throwable.class.isAssignableFrom(cls);
        if (claszIsThrowable)
            objectFields = Clasz.fields.newArrayFromWhere(objectFields, field -> !field.getName().equals("backtrace"));

        var newClassInfo = new ClassInfo(shallowMemorySize, objectFields);
        // If two threads build the same entry at once, the first one stored wins and the other
        // result is discarded, so every caller sees one instance.
        var oldClassInfo = CLASS_INFOS.putIfAbsent(cls, newClassInfo);
        if (oldClassInfo != null)
            return oldClassInfo;

        return newClassInfo;
    }

    private static void collectReferenceFields(final Field[] declaredFields, final Consumer<Field,Error> consumer)
    {
        for (var field : declaredFields)
        {
            // Primitives are already covered by the shallow size, and statics belong to the class
            // rather than the instance, so neither is followed.
            if (field.getType().isPrimitive())
                continue;

            if (Modifier.isStatic(field.getModifiers()))
                continue;

            // synthetic fields
            if ((field.getModifiers() & 0x1000) != 0)
                continue;

            consumer.accept(field);
        }
    }

    // TODO: Do not use recusrsion in string deduplication
    public static int deduplicateStrings(final Object object)
    {
        // Mutates the graph in place and returns the number of references replaced. Its own
        // visited set makes it independent of any per-thread counting context. The map keeps the
        // first instance seen for each equal string.
        return deduplicateStrings(object, new HashMap<>(16), new IntSet());
    }

    private static int deduplicateStrings(final Object object, final HashMap<String,String> hashMap, final IntSet identityHashCodes)
    {
        // An object already visited, as through a back-reference or cycle, is not searched again.
        if (object == null || !identityHashCodes.add(System.identityHashCode(object)))
            return 0;

        var clazz = object.getClass();
        // A String[] needs no further descent, since every element is a string or null.
        if (clazz == String[].class)
            return deduplicateStrings((String[])object, hashMap);

        if (object instanceof Object[])
            return deduplicateStrings((Object[])object, hashMap, identityHashCodes);

        var classInfo = getClassInfo(clazz);
        var objectFieldFinals = classInfo.objectFieldFinals;
        var objectFieldOffsets = classInfo.objectFieldOffsets;
        var result = 0;
        for (int i = 0; i < objectFieldOffsets.length; i++)
        {
            var objectFieldOffset = objectFieldOffsets[i];
            var value = ReflectionUtils.get(object, objectFieldOffset);
            if (value == null)
                continue;

            // Any non-String value is searched recursively, including arrays, while String fields
            // declared final are left unchanged.
            if (value.getClass() != String.class)
            {
                result += deduplicateStrings(value, hashMap, identityHashCodes);
            }
            else
            if (!objectFieldFinals[i])
            {
                var finalValue = deduplicateString((String)value, hashMap);
                if (finalValue != null)
                {
                    // Writes by raw offset, the same offset used for the read above.
                    ReflectionUtils.put(object, objectFieldOffset, finalValue);
                    result++;
                }
            }
        }

        return result;
    }

    /**
     * Writes into the array slots in place; null slots are skipped by deduplicateString.
     */
    private static int deduplicateStrings(final String[] stringArray, final HashMap<String,String> hashMap)
    {
        int result = 0;
        for (int i = 0; i < stringArray.length; i++)
        {
            var finalValue = deduplicateString(stringArray[i], hashMap);
            if (finalValue != null)
            {
                stringArray[i] = finalValue;
                result++;
            }
        }

        return result;
    }

    private static int deduplicateStrings(final Object[] objectArray, final HashMap<String,String> hashMap, final IntSet identityHashCodes)
    {
        int result = 0;
        for (int i = 0; i < objectArray.length; i++)
        {
            var value = objectArray[i];
            if (value == null)
                continue;

            // Elements that are not strings are searched recursively and share the visited set, so
            // a cycle through the array ends.
            if (value.getClass() != String.class)
            {
                result += deduplicateStrings(value, hashMap, identityHashCodes);
            }
            else
            {
                var finalValue = deduplicateString((String)value, hashMap);
                if (finalValue != null)
                {
                    objectArray[i] = finalValue;
                    result++;
                }
            }
        }

        return result;
    }

    private static String deduplicateString(final String string, final HashMap<String,String> hashMap)
    {
        if (string == null)
            return null;

        String current = string;
        // HashMap.put keeps the original key object and only replaces the value, returning the old
        // value.
        String previous = hashMap.put(current, current);
        if (previous == null)
            return null;

        // The same instance seen again, such as through a second reference, needs no replacement.
        if (ObjectUtils.same(previous, current))
            return null;

        // Restores the first-seen instance as the value displaced above; for example, with first
        // "a" #1 and then "a" #2, the map maps back to #1 and the caller replaces #2 with #1.
        hashMap.put(previous, previous);
        return previous;
    }

    /**
     * Returns 0 for any input; noMemory passes this one instance through ObjectUtils.unchecked for
     * each type argument.
     */
    private static final ToLongFunction<?, Error> NO_MEMORY = o -> 0;

    public static <T> ToLongFunction<T, Error> noMemory()
    {
        return ObjectUtils.unchecked(NO_MEMORY);
    }
}
