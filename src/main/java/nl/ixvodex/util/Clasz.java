/*
 * Keeps one shared instance per Class in a concurrent map and uses it to create, grow, copy,
 * filter and map arrays whose runtime component type is exactly that class, along with
 * unmodifiable lists, builders and stream collectors of the same type. Each instance owns a
 * zero-length array and an empty unmodifiable list, and every empty result returns one of these
 * instead of allocating. The static initializer creates the map first and then registers common
 * types through get. The nested AutoValue variant also resolves a generated implementation class
 * and its builder by naming convention, and creates builders reflectively.
 */
package nl.ixvodex.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.nio.file.WatchKey;
import java.security.cert.X509Certificate;
import java.sql.DriverPropertyInfo;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.BinaryOperator;
import java.util.stream.Collector;

import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;
import javax.net.ssl.X509TrustManager;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import nl.ixvodex.util.function.BiFunction;
import nl.ixvodex.util.function.Consumer;
import nl.ixvodex.util.function.Function;
import nl.ixvodex.util.function.IntFunction;
import nl.ixvodex.util.function.ObjIntConsumer;
import nl.ixvodex.util.function.Predicate;
import nl.ixvodex.util.function.Supplier;

/** Facade for class-related operations **/
@Immutable
public class Clasz<T> {
    /**
     * Maps each type to its instance. get fills it on a miss, and the builder-aware get may
     * replace a plain instance with an AutoValue one for the same key through merge.
     */
    private static final ConcurrentHashMap<Class<?>, Clasz<?>> MAP;
    public static final Clasz<Object> objects;
    public static final Clasz<Serializable> serializables;
    public static final Clasz<Object[]> objectArrays;
    public static final Clasz<String> strings;
    public static final Clasz<String[]> stringArrays;
    public static final Clasz<StringBuilder> stringBuilders;
    public static final Clasz<CharSequence> charSequences;
    public static final Clasz<CharSequence[]> charSequenceArrays;
    public static final Clasz<AutoCloseable> autoCloseables;
    public static final Clasz<File> files;
    public static final Clasz<Field> fields;
    public static final Clasz<URL> urls;
    public static final Clasz<Map> maps;
    public static final Clasz<List> lists;
    public static final Clasz<Collection> collections;
    public static final Clasz<Map.Entry> entries;
    public static final Clasz<Future> futures;
    public static final Clasz<Iterator> iterators;
    public static final Clasz<Iterable> iterables;
    public static final Clasz<Comparable> comparables;
    public static final Clasz<Color> colors;
    public static final Clasz<Date> dates;
    public static final Clasz<TimeZone> timeZones;
    public static final Clasz<Icon> icons;
    public static final Clasz<JMenuItem> jMenuItems;
    public static final Clasz<JButton> jButtons;
    public static final Clasz<JLabel> jLabels;
    public static final Clasz<JTextField> jTextFields;
    public static final Clasz<TreePath> treePaths;
    public static final Clasz<TreeNode> treeNodes;
    public static final Clasz<DefaultMutableTreeNode> defaultMutableTreeNodes;
    public static final Clasz<Window> windows;
    public static final Clasz<Component> components;
    public static final Clasz<Border> borders;
    public static final Clasz<ActionListener> actionListeners;
    public static final Clasz<WeakReference> weakReferences;
    public static final Clasz<SoftReference> softReferences;
    public static final Clasz<StackTraceElement> stackTraceElements;
    public static final Clasz<DriverPropertyInfo> driverPropertyInfos;
    public static final Clasz<Boolean> boxedBooleans;
    public static final Clasz<Integer> boxedIntegers;
    public static final Clasz<Float> boxedFloats;
    public static final Clasz<Double> boxedDoubles;
    public static final Clasz<Long> boxedLongs;
    public static final Clasz<char[]> charArrays;
    public static final Clasz<byte[]> byteArrays;
    public static final Clasz<int[]> intArrays;
    public static final Clasz<short[]> shortArrays;
    public static final Clasz<long[]> longArrays;
    public static final Clasz<float[]> floatArrays;
    public static final Clasz<double[]> doubleArrays;
    public static final Clasz<boolean[]> booleanArrays;
    public static final Clasz<byte[][]> jaggedByteArrays;
    public static final Clasz<AtomicBoolean> atomicBooleans;
    public static final Clasz<Class> classes;
    public static final Clasz<Locale> locales;
    public static final Clasz<Thread> threads;
    public static final Clasz<X509Certificate> x509Certificates;
    public static final Clasz<X509TrustManager> x509TrustManagers;
    public static final Clasz<ClassLoader> classLoaders;
    public static final Clasz<WatchKey> watchKeys;
    /**
     * The primitive-oriented instances below are built with new and never put into MAP, so get
     * does not return them.
     */
    public static final ByteClasz bytes;
    public static final ShortClasz shorts;
    public static final IntegerClasz ints;
    public static final LongClasz longs;
    public static final FloatClasz floats;
    public static final DoubleClasz doubles;
    public static final CharClasz chars;
    public static final BooleanClasz booleans;

    static {
        // Runs before MAP is assigned, so any get call triggered from here would meet a null MAP.
        LogUtils.validateMessageFactory(); // trigger clinit
        // Must come before every get call below, because get reads MAP. Moving it later would make
        // class initialization fail with a NullPointerException.
        MAP = new ConcurrentHashMap<>();
        // Each get below registers its type in MAP. A later get(Object.class) from anywhere
        // returns this same instance, until a builder-aware get replaces the entry with an
        // AutoValue.
        objects = get(Object.class);
        serializables = get(Serializable.class);
        objectArrays = get(Object[].class);
        strings = get(String.class);
        stringArrays = get(String[].class);
        stringBuilders = get(StringBuilder.class);
        charSequences = get(CharSequence.class);
        charSequenceArrays = get(CharSequence[].class);
        autoCloseables = get(AutoCloseable.class);
        files = get(File.class);
        fields = get(Field.class);
        urls = get(URL.class);
        maps = get(Map.class);
        lists = get(List.class);
        collections = get(Collection.class);
        entries = get(Map.Entry.class);
        futures = get(Future.class);
        iterators = get(Iterator.class);
        iterables = get(Iterable.class);
        comparables = get(Comparable.class);
        colors = get(Color.class);
        dates = get(Date.class);
        timeZones = get(TimeZone.class);
        icons = get(Icon.class);
        jMenuItems = get(JMenuItem.class);
        jButtons = get(JButton.class);
        jLabels = get(JLabel.class);
        jTextFields = get(JTextField.class);
        treePaths = get(TreePath.class);
        treeNodes = get(TreeNode.class);
        defaultMutableTreeNodes = get(DefaultMutableTreeNode.class);
        windows = get(Window.class);
        components = get(Component.class);
        borders = get(Border.class);
        actionListeners = get(ActionListener.class);
        weakReferences = get(WeakReference.class);
        softReferences = get(SoftReference.class);
        stackTraceElements = get(StackTraceElement.class);
        driverPropertyInfos = get(DriverPropertyInfo.class);
        boxedBooleans = get(Boolean.class);
        boxedIntegers = get(Integer.class);
        boxedFloats = get(Float.class);
        boxedDoubles = get(Double.class);
        boxedLongs = get(Long.class);
        charArrays = get(char[].class);
        byteArrays = get(byte[].class);
        intArrays = get(int[].class);
        shortArrays = get(short[].class);
        longArrays = get(long[].class);
        floatArrays = get(float[].class);
        doubleArrays = get(double[].class);
        booleanArrays = get(boolean[].class);
        jaggedByteArrays = get(byte[][].class);
        atomicBooleans = get(AtomicBoolean.class);
        classes = get(Class.class);
        locales = get(Locale.class);
        threads = get(Thread.class);
        x509Certificates = get(X509Certificate.class);
        x509TrustManagers = get(X509TrustManager.class);
        classLoaders = get(ClassLoader.class);
        watchKeys = get(WatchKey.class);
        bytes = new ByteClasz();
        shorts = new ShortClasz();
        ints = new IntegerClasz();
        longs = new LongClasz();
        floats = new FloatClasz();
        doubles = new DoubleClasz();
        chars = new CharClasz();
        booleans = new BooleanClasz();
    }

    /**
     * The caller chooses K, and the cast to Clasz<K> is not checked at runtime. On a miss, a new
     * instance is built and passed with MAP to CollectionUtils.intern, and whatever intern returns
     * is what the caller gets.
     */
    @SuppressWarnings({"unchecked", "UnusedReturnValue"})
    public static <T, K extends T> Clasz<K> get(Class<T> type) {
        Clasz<?> clasz = MAP.get(type); // fast path avoids creating a new Clasz on every call
        if (clasz != null) return (Clasz<K>) ObjectUtils.unchecked(clasz);
        else return (Clasz<K>) ObjectUtils.unchecked(CollectionUtils.intern(MAP, type, new Clasz<>(type)));
    }

    /**
     * Couples a declared type with its generated class, named AutoValue_ plus the nested name with
     * '$' turned into '_', and with the no-argument constructor of the generated builder. Both are
     * resolved eagerly in the constructor. A missing generated class or constructor therefore
     * fails construction with an Error, not a later newBuilder call.
     */
    public static final class AutoValue<T, B> extends Clasz<T> {
        /**
         * The generated class resolved from the declared type. It is both the class scanned for
         * memoized fields and the class whose instance size is measured.
         */
        private final Class<T> autoValueClass;
        /**
         * Made accessible in getBuilderConstructor, so newInstance can call it even when it is not
         * public.
         */
        private final Constructor<B> builderConstructor;
        /**
         * When non-null, applied to every builder right after creation and before newBuilder
         * returns it.
         */
        private final @Nullable Consumer<B, Error> builderInitializer;

        public AutoValue(Class<T> type, Class<B> builderClass, @Nullable Consumer<B, Error> builderInitializer) {
            super(type);
            autoValueClass = getAutoValueClass(type);
            // autoValueClass must be assigned first, because the builder's class name depends on
            // whether the generated class declares memoized fields.
            builderConstructor = getBuilderConstructor(builderClass, containsMemorized(autoValueClass));
            this.builderInitializer = builderInitializer;
        }

        /**
         * Shares the empty array and empty list of an existing instance. Replacing a registered
         * plain instance with this one therefore keeps the same empty objects for the type.
         */
        public AutoValue(Clasz<T> clasz, Class<B> builderClass, @Nullable Consumer<B, Error> builderInitializer) {
            super(clasz);
            autoValueClass = getAutoValueClass(clasz.type);
            builderConstructor = getBuilderConstructor(builderClass, containsMemorized(autoValueClass));
            this.builderInitializer = builderInitializer;
        }

        /**
         * Each call creates a fresh builder. Reflective failures, including an exception thrown by
         * the constructor itself, are wrapped in RuntimeException. An Error thrown by the
         * initializer propagates unwrapped.
         */
        public B newBuilder() {
            try {
                B builder = builderConstructor.newInstance();
                if (builderInitializer != null) builderInitializer.accept(builder);
                return builder;
            } catch (InstantiationException | IllegalAccessException | InvocationTargetException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Measures the generated class rather than the declared type. 0 doubles as the
         * not-yet-computed marker, so a measured size of 0 would be recomputed on every call. The
         * long from MemorySizeUtils is narrowed to int before caching.
         */
        @Override
        public long getShallowMemorySize() {
            if (shallowMemorySize != 0) return shallowMemorySize;
            return shallowMemorySize = (int)MemorySizeUtils.getShallowSizeOfInstanceOf(autoValueClass);
        }
    }

    /**
     * Delegates with a null initializer, so builders from this overload are returned exactly as
     * constructed.
     */
    @SuppressWarnings({"unchecked", "UnusedReturnValue"})
    public static <T, B> AutoValue<T, B> get(Class<T> type, Class<B> builderType) {
        return get(type, builderType, null);
    }

    /**
     * The first AutoValue registered for a type wins. If MAP already holds one, it is returned and
     * this call's builderType and initializer are ignored.
     */
    @SuppressWarnings({"unchecked", "UnusedReturnValue"})
    public static <T, B> AutoValue<T, B> get(Class<T> type, Class<B> builderType, @Nullable Consumer<B, Error> initializer) {
        Clasz<?> clasz = MAP.get(type); // fast path avoids creating a new AutoValue on every call
        if (clasz instanceof AutoValue) return (AutoValue<T, B>) ObjectUtils.unchecked(clasz);
        // When a plain instance is already registered, the new AutoValue copies its shared empty
        // objects; otherwise it builds its own.
        AutoValue<T, B> res = clasz == null ? new AutoValue<>(type, builderType, initializer) : new AutoValue<>((Clasz<T>) clasz, builderType, initializer);
        // merge inserts res when the key is absent. When the key is present, it keeps an existing
        // AutoValue and replaces a plain instance, so two racing callers both get whichever
        // AutoValue reached the map first. References to a replaced plain instance, such as static
        // fields set earlier, keep working but are no longer what get returns.
        return (AutoValue<T, B>) ObjectUtils.unchecked(MAP.merge(type, res, (x, y) -> x instanceof AutoValue ? x : y));
    }

    /**
     * Loads the generated builder class with initialization deferred, through Clasz's own class
     * loader, and returns its declared no-argument constructor. A missing class or constructor
     * becomes an Error.
     */
    private static <B> Constructor<B> getBuilderConstructor(Class<B> builderClass, boolean containsMemorized) {
        try {
            // Example: builderClass com.x.Outer$Foo$Builder gives Outer$Foo$Builder, then
            // Outer_Foo_Builder after replacing '$', then Outer_Foo$Builder after restoring the
            // builder suffix. The loaded class is com.x.AutoValue_Outer_Foo$Builder, or
            // com.x.$AutoValue_Outer_Foo$Builder when the generated value class has memoized
            // fields.
            String autoValueBuilderClassSimpleName = "AutoValue_" + builderClass.getName()
                    .substring(builderClass.getName().lastIndexOf('.') + 1)
                    .replace('$', '_')
                    .replace("_Builder", "$Builder");
            if (containsMemorized) autoValueBuilderClassSimpleName = "$" + autoValueBuilderClassSimpleName;
            String autoValueBuilderClassName = builderClass.getPackageName() + "." + autoValueBuilderClassSimpleName;
            //noinspection rawtypes
            Class autoValueBuilderClass = Class.forName(autoValueBuilderClassName, false, Clasz.class.getClassLoader());
            //noinspection unchecked
            Constructor<B> builderConstructor = autoValueBuilderClass.getDeclaredConstructor();
            // Lets newBuilder's newInstance call a constructor that need not be public.
            builderConstructor.setAccessible(true);
            return builderConstructor;
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            throw new Error(e);
        }
    }

    /**
     * Inspects only fields declared directly on the class, not inherited ones. Any field whose
     * name ends in "$Memoized" counts.
     */
    private static boolean containsMemorized(Class<?> onClass) {
        Field[] fields = onClass.getDeclaredFields();
        for (Field field : fields) {
            if (field.getName().endsWith("$Memoized")) return true;
        }
        return false;
    }

    /**
     * Example: type com.x.Outer$Foo gives Outer$Foo, then com.x.AutoValue_Outer_Foo. The lookup
     * uses Clasz's own loader without initializing the class, so a type visible only to another
     * loader ends in an Error.
     */
    @SuppressWarnings("rawtypes")
    private static <T> Class<T> getAutoValueClass(Class<T> type) {
        try {
            String className = type.getName();
            className = className.substring(className.lastIndexOf('.') + 1);
            String autoValueClassName = type.getPackageName() + "." + "AutoValue_" + className.replace('$', '_');
            return (Class<T>) Class.forName(autoValueClassName, false, Clasz.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new Error(e);
        }
    }

    private final Class<T> type;
    /**
     * Zero-length array whose component type is exactly type. It is returned for every empty array
     * result, so empty results are identical objects.
     */
    private final T[] emptyArray;
    /**
     * The single empty list handed out by list, listUnsafe and emptyList for this type.
     */
    private final UnmodifiableEmpty<T> unmodifiableEmpty;
    /**
     * Cached shallow instance size, where 0 means not yet computed. It is protected so AutoValue
     * can fill it with the generated class's size.
     */
    protected long shallowMemorySize = 0;

    /**
     * Array.newInstance fixes the runtime component type of the shared empty array to type.
     */
    private Clasz(Class<T> type) {
        this.type = type;
        //noinspection unchecked
        this.emptyArray = (T[]) Array.newInstance(type, 0);
        this.unmodifiableEmpty = new UnmodifiableEmpty<>(this);
    }

    private Clasz(Clasz<T> cloneFrom) {
        this.type = cloneFrom.type;
        this.emptyArray = cloneFrom.emptyArray;
        this.unmodifiableEmpty = cloneFrom.unmodifiableEmpty;
        this.shallowMemorySize = 0; // not copied, a subclass may measure a different class
    }

    /**
     * Measured on the first call, then served from the cache.
     */
    public long getShallowMemorySize() {
        if (shallowMemorySize != 0) return shallowMemorySize;
        return shallowMemorySize = (int)MemorySizeUtils.getShallowSizeOfInstanceOf(type);
    }

    /**
     * The single empty array narrowed to K[]. With no elements, the narrowing can never expose an
     * element of the wrong type.
     */
    public final <K extends T> K[] emptyArray() {
        return ObjectUtils.unsafe(emptyArray);
    }

    /** intern common objects e.g. empty array for better performance */
    public final @Nullable T[] internEmptyArray(@Nullable T[] value) {
        // value.length > 0 optimization is needed because zero-length array may be of a wrong specified type
        return value == null ? null : value.length > 0 ? value : emptyArray();
    }

    /**
     * A size of 0 returns the shared empty array instead of allocating. A negative size makes
     * Array.newInstance throw NegativeArraySizeException.
     */
    public final T[] newArray(int size) {
        if (size == 0) return emptyArray();
        else try {
            //noinspection unchecked
            return (T[]) Array.newInstance(type, size);
        } catch (OutOfMemoryError e) {
            // Rethrows with the requested length in the message, followed by the original message.
            // The original error is not attached as a cause.
            throw new OutOfMemoryError("not enough memory to create array of " + size + " " + e.getMessage());
        }
    }

    /**
     * The argument is discarded, so the result is the same as newArrayBuilder().
     */
    public final ArrayBuilder<T> newArrayBuilder(Object ignore) {
        return newArrayBuilder();
    }

    public final ArrayBuilder<T> newArrayBuilder() {
        // Every call returns a new builder tied to this instance.
        return new ArrayBuilder<>(this);
    }

    public final ListBuilder<T> newListBuilder(Object ignore) {
        return newListBuilder();
    }

    public final ListBuilder<T> newListBuilder() {
        return new ListBuilder<>(this);
    }

    /**
     * Creates an unmodifiable list from elements of the collection.
     */
    public final UnmodifiableList<T> list(Collection<T> collection) {
        // Empty input returns the shared empty list, and a single element is held directly without
        // an array. Only two or more elements are copied into an array of exactly this type.
        if (collection.isEmpty()) return unmodifiableEmpty;
        if (collection.size() == 1) return new UnmodifiableSingle<>(collection.iterator().next());
        return new UnmodifiableArray<>(newArrayFrom(collection), this);
    }

    /**
     * Creates an unmodifiable list from the elements.
     * Defensively copies the array.
     */
    public final UnmodifiableList<T> list(T ... elements) {
        // Length 1 keeps only the element itself and longer inputs are copied, so later writes to
        // the caller's array never show through the list.
        if (elements.length == 0) return unmodifiableEmpty;
        if (elements.length == 1) return new UnmodifiableSingle<>(elements[0]);
        return new UnmodifiableArray<>(copyOfArray(elements), this);
    }

    /**
     * Creates an unmodifiable list from elements of the array without defensive copy.
     * Used for optimization purposes if it can be verified the array will not be modified in the future.
     */
    public final UnmodifiableList<T> listUnsafe(T[] elements) {
        if (elements.length == 0) return unmodifiableEmpty;
        if (elements.length == 1) return new UnmodifiableSingle<>(elements[0]);
        // Lengths 0 and 1 return before this check. For two or more elements, the array's
        // component type must equal type exactly, so a String[] passed to objects is rejected even
        // though every element is an Object.
        if (elements.getClass().getComponentType() != type) throw new IllegalArgumentException("e.getClass() != type");
        return new UnmodifiableArray<>(elements, this);
    }

    /**
     * The shared empty list cast to the caller's element type. It has no elements for the
     * narrowing to contradict.
     */
    public final <K extends T> UnmodifiableList<K> emptyList() {
        return (UnmodifiableList<K>)unmodifiableEmpty;
    }

    public final SparseArray<T> newSparseArray(int initialSize) {
        return new SparseArray<>(this, initialSize);
    }

    public final AtomicSparseArray<T> newAtomicSparseArray(int initialCapacity) {
        return new AtomicSparseArray<>(this, initialCapacity);
    }

    /**
     * Calls initializer once per slot, in index order; if it throws, the partly filled array is
     * dropped. A size of 0 returns the shared empty array without calling initializer.
     */
    public final <E extends Throwable> T[] withInitial(int size, Supplier<T, E> initializer) throws E {
        if (size == 0) return emptyArray();
        T[] res = newArray(size);
        for (int i = 0; i < size; i++) res[i] = initializer.get();
        return res;
    }

    /**
     * Returns elems itself when the length already matches. Otherwise it allocates an array of
     * this type, copies the first min(newSize, elems.length) elements and leaves any extra slots
     * null. Example: length 5 to 3 copies three elements; length 2 to 4 copies two and leaves two
     * nulls; newSize 0 returns the shared empty array.
     */
    public final <K extends T> K[] resizeArray(K[] elems, int newSize) {
        if (elems.length == newSize) return elems;
        int length = Math.min(newSize, elems.length);
        Object[] array = newArray(newSize);
        if (length > 0) ObjectArrayUtils.arraycopy(elems, 0, array, 0, length);
        return (K[]) array;
    }

    /**
     * Carries over the whole current length.
     */
    public final T[] ensureCapacity(T[] array, int newCapacity) {
        return ensureCapacity(array, array.length, newCapacity, Integer.MAX_VALUE);
    }

    public final T[] ensureCapacity(T[] array, int size, int newCapacity) {
        return ensureCapacity(array, size, newCapacity, Integer.MAX_VALUE);
    }

    /**
     * Returns the same array when it is already long enough. Otherwise it grows through
     * newCapacity and carries over only the first size elements. Example: a length-4 array asked
     * for 5 becomes length 8 (5 * 3 / 2 + 1), with its four elements copied.
     */
    public final T[] ensureCapacity(T[] array, int size, int newCapacity, int maxCapacity) {
        if (array.length >= newCapacity) return array;
        else {
            T[] newArray = newArray(newCapacity(newCapacity, maxCapacity));
            ObjectArrayUtils.arraycopy(array, 0, newArray, 0, size);
            return newArray;
        }
    }

    /** optimized method of {@link java.util.Arrays#copyOf} that avoids ArrayStoreException on intended narrowing copy */
    public final <K extends T> K[] copyOfArray(K[] array) {
        // The result always has this type's component type, whatever the runtime type of the
        // argument. Length 0 yields the shared empty array.
        Object[] newArray = newArray(array.length);
        ObjectArrayUtils.arraycopy(array, 0, newArray, 0, array.length);
        return (K[]) newArray;
    }

    /**
     * Copies length elements starting at from into a new array of that length.
     *
     * @param from   inclusive
     * @param length number of elements to copy
     */
    public final T[] copyOfArrayRange(T[] array, int from, int length) {
        // from is an offset into array. Length 0 returns the shared empty array.
        Object[] newArray = newArray(length);
        ObjectArrayUtils.arraycopy(array, from, newArray, 0, length);
        return (T[]) newArray;
    }

    /**
     * newLength sets the result length, while length sets how many elements are copied. Slots from
     * length up to newLength stay null.
     */
    public final T[] copyOfArrayRange(T[] array, int from, int length, int newLength) {
        Object[] newArray = newArray(newLength);
        ObjectArrayUtils.arraycopy(array, from, newArray, 0, length);
        return (T[]) newArray;
    }

    @SuppressWarnings("unchecked")
    public final <K extends T> K[] newArrayFrom(@Nullable Iterable<? extends K> collection) {
        // null is treated like an empty iterable.
        if (collection == null) return emptyArray();
        // Collections are copied through toArray into a presized array of this type. Under the
        // Collection.toArray contract an array that is large enough is filled and returned, so an
        // empty collection gets the shared empty array back.
        if (collection instanceof Collection<?>)
            return (K[]) ((Collection<K>) collection).toArray(newArray(((Collection<?>) collection).size()));
        // Other iterables are read once, growing by about 1.5 times from empty and trimming at the
        // end. Example with three elements: capacity goes 1, then 4, and the final resize returns
        // a length-3 array.
        K[] array = (K[]) emptyArray;
        int size = 0;
        for (K t : collection) {
            array = (K[]) ensureCapacity(array, size, size + 1, Integer.MAX_VALUE);
            array[size++] = t;
        }
        return resizeArray(array, size);
    }

    @SuppressWarnings("Since15")
    public final T[] newArrayFrom(@Nullable UnmodifiableList<T> collection) {
        if (collection == null) return emptyArray();
        // Reads by index with get; size is read once for the allocation and again for the loop
        // bound.
        T[] array = newArray(collection.size());
        int size = collection.size();
        for (int i = 0; i < size; i++) array[i] = collection.get(i);
        return array;
    }

    /**
     * Nulls produced by mapper are skipped, so four inputs with one null mapping give a length-3
     * array. When nothing is skipped, resizeArray returns the allocated array without a second
     * copy.
     */
    public final <I, E extends Throwable> T[] newArrayFromMapped(I[] elements, Function<I, T, E> mapper) throws E {
        T[] res = newArray(elements.length);
        int i = 0;
        for (I element : elements) {
            T t = mapper.apply(element);
            if (t != null) res[i++] = t;
        }
        return resizeArray(res, i);
    }

    /**
     * Element i of the result is elements[indices[i]]. Indices may repeat or reorder, so elements
     * [a, b, c] with indices [2, 0, 2] give [c, a, c]. The result length always equals
     * indices.length.
     */
    public final T[] newArrayFrom(T[] elements, int[] indices) {
        T[] res = newArray(indices.length);
        for (int i = 0; i < res.length; i++) res[i] = elements[indices[i]];
        return res;
    }

    /**
     * onNull receives each input element whose mapping was null, in input order, and that element
     * is left out of the result.
     */
    public final <I, E1 extends Throwable, E2 extends Throwable> T[] newArrayFromMappedOnNull(I[] elements, Function<I, T, E1> mapper, Consumer<I, E2> onNull) throws E1, E2 {
        T[] res = newArray(elements.length);
        int i = 0;
        for (I element : elements) {
            T t = mapper.apply(element);
            if (t == null) onNull.accept(element);
            else res[i++] = t;
        }
        return resizeArray(res, i);
    }

    /**
     * Growth is capped at arr.length, which no result can exceed. Example with ten inputs that all
     * pass: capacity goes 1, 4, 8, 10, and the final resize returns the length-10 array unchanged.
     * No passing element at all returns the shared empty array.
     */
    public final <K extends T, E extends Throwable> K[] newArrayFromWhere(K[] arr, Predicate<K, E> filter) throws E {
        K[] res = (K[]) emptyArray;
        int resLength = 0;
        for (K elem : arr)
            if (filter.test(elem)) {
                res = (K[]) ensureCapacity(res, resLength, resLength + 1, arr.length);
                res[resLength++] = elem;
            }
        return resizeArray(res, resLength);
    }

    /**
     * Same cap as the array version, using the list size. The result's component type is this
     * type, whatever the list holds.
     */
    public final <E extends Throwable> T[] newArrayFromWhere(UnmodifiableList<T> list, Predicate<T, E> filter) throws E {
        T[] res = emptyArray;
        int resLength = 0;
        int size = list.size();
        for (int i = 0; i < size; i++) {
            T elem = list.get(i);
            if (filter.test(elem)) {
                res = ensureCapacity(res, resLength, resLength + 1, size);
                res[resLength++] = elem;
            }
        }
        return resizeArray(res, resLength);
    }

    /**
     * A null mapping is dropped before the filter runs, so filter never receives null.
     */
    public final <I, E1 extends Throwable, E2 extends Throwable> T[] newArrayFromMappedWhere(
            I[] arr,
            Function<I, T, E1> mapper,
            Predicate<T, E2> filter
    ) throws E1, E2 {
        T[] res = emptyArray;
        int resLength = 0;
        for (I elem : arr) {
            T t = mapper.apply(elem);
            if (t != null && filter.test(t)) {
                res = ensureCapacity(res, resLength, resLength + 1, arr.length);
                res[resLength++] = t;
            }
        }
        return resizeArray(res, resLength);
    }

    /**
     * Index-based counterpart of the array version, with the list size capping growth.
     */
    public final <I, E1 extends Throwable, E2 extends Throwable> T[] newArrayFromMappedWhere(
            UnmodifiableList<I> arr,
            Function<I, T, E1> mapper,
            Predicate<T, E2> filter
    ) throws E1, E2 {
        T[] res = emptyArray;
        int resLength = 0;
        int size = arr.size();
        for (int i = 0; i < size; i++) {
            T t = mapper.apply(arr.get(i));
            if (t != null && filter.test(t)) {
                res = ensureCapacity(res, resLength, resLength + 1, size);
                res[resLength++] = t;
            }
        }
        return resizeArray(res, resLength);
    }

    /**
     * indexer is called for each j from 0 to length-1. Null results are dropped and the array is
     * trimmed to the count kept.
     */
    public final <E extends Throwable> T[] newArrayFrom(IntFunction<T, E> indexer, int length) throws E {
        T[] res = newArray(length);
        int i = 0;
        for (int j = 0; j < length; j++) {
            T t = indexer.apply(j);
            if (t != null) res[i++] = t;
        }
        return resizeArray(res, i);
    }

    /**
     * Each index passes through indexer, then mapper, and nulls from mapper are dropped.
     */
    public final <I, E1 extends Throwable, E2 extends Throwable> T[] newArrayFromMapped(
            IntFunction<I, E1> indexer,
            int length,
            Function<I, T, E2> mapper
    ) throws E1, E2 {
        T[] res = newArray(length);
        int i = 0;
        for (int j = 0; j < res.length; j++) {
            T t = mapper.apply(indexer.apply(j));
            if (t != null) res[i++] = t;
        }
        return resizeArray(res, i);
    }

    /**
     * onNull receives the value produced by indexer, not the index j.
     */
    public final <I, E1 extends Throwable, E2 extends Throwable, E3 extends Throwable> T[] newArrayFromMappedOnNull(
            IntFunction<I, E1> indexer,
            int length,
            Function<I, T, E2> mapper,
            Consumer<I, E3> onNull
    ) throws E1, E2, E3 {
        T[] res = newArray(length);
        int i = 0;
        for (int j = 0; j < res.length; j++) {
            I index = indexer.apply(j);
            T t = mapper.apply(index);
            if (t == null) onNull.accept(index);
            else res[i++] = t;
        }
        return resizeArray(res, i);
    }

    /**
     * Uses the UnmodifiableList#get(int) rather than UnmodifiableList#iterator().
     * The passed list is assumed to be unmodifiable, but it is NOT checked to throw an ConcurrentModificationException.
     */
    @SuppressWarnings("Since15")
    public final <I, E extends Throwable> T[] newArrayFromMapped(UnmodifiableList<I> list, Function<I, T, E> mapper) throws E {
        T[] res = newArray(list.size());
        int i = 0;
        for (int j = 0; j < res.length; j++) {
            T t = mapper.apply(list.get(j));
            if (t != null) res[i++] = t;
        }
        return resizeArray(res, i);
    }

    /**
     * Creates an array from the mapped non-null elements.
     * For iterables backed by an ArrayList the real size is determined before adding.
     */
    public final <I, E extends Throwable> T[] newArrayFromMapped(Iterable<I> collection, Function<I, T, E> mapper) throws E {
        T[] res;
        int i = 0;
        // An ArrayList gets a presized result and is read by index. Any other iterable is walked
        // once with its iterator and grown from empty.
        if (collection instanceof ArrayList) {
            res = newArray(((ArrayList<?>) collection).size());
            for (int j = 0, size = ((ArrayList<?>) collection).size(); j < size; j++) {
                T t = mapper.apply(((ArrayList<I>) collection).get(j));
                if (t != null) res[i++] = t;
            }
        } else {
            res = emptyArray;
            for (I elem : collection) {
                T t = mapper.apply(elem);
                if (t == null) continue;
                res = ensureCapacity(res, i + 1);
                res[i++] = t;
            }
        }
        return resizeArray(res, i);
    }

    /**
     * Entries are visited in the map's entrySet order. Null results are dropped, and the array
     * grows from empty before being trimmed to the count kept.
     */
    public final <K, V, E extends Throwable> T[] newArrayFromKeyValues(Map<K, V> map, BiFunction<K, V, T, E> mapper) throws E  {
        T[] res = emptyArray;
        int n = 0;
        int size = map.size();
        for (Map.Entry<K, V> kvEntry : map.entrySet()) {
            T t = mapper.apply(kvEntry.getKey(), kvEntry.getValue());
            if (t == null) continue;
            res = ensureCapacity(res, Math.min(n + 1, size));
            res[n++] = t;
        }
        return resizeArray(res, n);
    }

    /**
     * Returns 0 or 1 unchanged, so growth from the empty array first yields length 1. Above that
     * it grows to 1.5 times plus one, clamped to maxCapacity but never below minCapacity.
     * newCapacity(2, MAX_VALUE) is 4, newCapacity(9, 10) is 10, and a maxCapacity below
     * minCapacity still yields minCapacity. If minCapacity * 3 overflows int, the result of that
     * arithmetic is below minCapacity, so the outer max returns minCapacity.
     */
    private static int newCapacity(int minCapacity, int maxCapacity) {
        if (minCapacity <= 1) return minCapacity;
        else return Math.max( // never below minCapacity
                Math.min(    // capped at maxCapacity
                        minCapacity * 3 / 2 + 1, // grow by 1.5x
                        maxCapacity
                ),
                minCapacity
        );
    }

    /**
     * ArrayList inputs are read by index, with growth capped at their size. Other iterables use
     * their iterator with no cap below Integer.MAX_VALUE.
     */
    public final <I, E1 extends Throwable, E2 extends Throwable> T[] newArrayFromMappedWhere(
            Iterable<? extends I> collection,
            Function<I, T, E1> mapper,
            Predicate<T, E2> filter
    ) throws E1, E2 {
        T[] res = emptyArray;
        int n = 0;
        if (collection instanceof ArrayList) {
            int size = ((ArrayList<?>) collection).size();
            for (int i = 0; i < size; i++) {
                T t = mapper.apply(((ArrayList<I>) collection).get(i));
                if (t != null && filter.test(t)) {
                    res = ensureCapacity(res, Math.min(n + 1, size));
                    res[n++] = t;
                }
            }
            return resizeArray(res, n);
        } else {
            for (I i : collection) {
                T t = mapper.apply(i);
                if (t != null && filter.test(t)) {
                    res = ensureCapacity(res, n + 1);
                    res[n++] = t;
                }
            }
            return resizeArray(res, n);
        }
    }

    /**
     * Works like newArrayFromMappedWhere without the mapping step, so nulls in the input reach
     * filter unchanged.
     */
    public final <E extends Throwable> T[] newArrayFromWhere(Iterable<? extends T> collection, Predicate<T, E> filter) throws E {
        T[] res = emptyArray;
        int n = 0;
        if (collection instanceof ArrayList) {
            int size = ((ArrayList<?>) collection).size();
            for (int i = 0; i < size; i++) {
                T t = ((ArrayList<T>) collection).get(i);
                if (filter.test(t)) {
                    res = ensureCapacity(res, Math.min(n + 1, size));
                    res[n++] = t;
                }
            }
            return resizeArray(res, n);
        } else {
            for (T t : collection)
                if (filter.test(t)) {
                    res = ensureCapacity(res, n + 1);
                    res[n++] = t;
                }
            return resizeArray(res, n);
        }
    }

    /**
     * ObjectArrayUtils.pack supplies the new length. When it equals array.length, resizeArray
     * returns array itself.
     */
    public final T[] removeNull(T[] array) {
        int packedSize = ObjectArrayUtils.pack(array);
        return resizeArray(array, packedSize);
    }

    /**
     * A null argument counts as empty. With one side null, the other is copied into a new array of
     * this type, except that an empty result is the shared empty array. Both null also gives the
     * shared empty array.
     */
    public final <K extends T> K[] join(@Nullable K[] a, @Nullable K[] b) {
        if (a == null && b == null) return emptyArray();
        else if (a == null) return copyOfArray(b);
        else if (b == null) return copyOfArray(a);
        else {
            // Copies a and then b into one array of their combined length.
            Object[] res = newArray(a.length + b.length);
            ObjectArrayUtils.arraycopy(a, 0, res, 0, a.length);
            ObjectArrayUtils.arraycopy(b, 0, res, a.length, b.length);
            return (K[]) res;
        }
    }

    /**
     * The total element count is computed first, so a single array of that length is allocated and
     * filled by ObjectArrayUtils.arraycopy.
     */
    public final T[] join(T[]... args) {
        Arguments.require.notNull(args);
        T[] res = newArray(ObjectArrayUtils.countElements(args));
        ObjectArrayUtils.arraycopy(args, res);
        return res;
    }

    /**
     * Nothing is passed for an empty array. When every element's key equals the first element's
     * key under Objects.equals, which also matches null keys, the original array is passed once
     * without copying. Otherwise one new array per distinct key is passed, in HashMap iteration
     * order rather than input order. keyMapper is applied to elements more than once, so it has to
     * return the same key each time.
     */
    public final <K, E1 extends Throwable, E2 extends Throwable> void groupBy(T[] array, Function<T, K, E1> keyMapper, Consumer<T[], E2> resultConsumer) throws E1, E2 {
        if (array.length == 0) return;
        K firstKey = keyMapper.apply(array[0]);
        if (ObjectArrayUtils.count(array, e -> Objects.equals(keyMapper.apply(e), firstKey)) == array.length) resultConsumer.accept(array);
        else {
            HashMap<K, ArrayBuilder<T>> map = new HashMap<>();
            for (T e : array) map.computeIfAbsent(keyMapper.apply(e), _k -> newArrayBuilder()).add(e);
            for (ArrayBuilder<T> ab : map.values()) resultConsumer.accept(ab.build());
        }
    }

    public final UniqueList<T> newUniqueList() {
        return new UniqueList<>(this);
    }

    public final UniqueList<T> newUniqueList(int initialCapacity) {
        return new UniqueList<>(this, initialCapacity);
    }

    public final UniqueList<T> newUniqueList(T[] elements) {
        return new UniqueList<>(this, elements);
    }

    public final ObjectCounter<T> newCounter(int initialCapacity) {
        return new ObjectCounter<>(this, initialCapacity);
    }

    @Override
    public final String toString() {
        // Uses the simple name, so same-named types from different packages print alike. Array
        // types keep their brackets, for example String[].
        return type.getSimpleName();
    }

    @SuppressWarnings("unchecked")
    public final <K extends T> Clasz<K> clasz() {
        return (Clasz<K>) this;
    }

    /** Passes the elements in chunks of chunkSize; the remainder of the last chunk is filled by nullProvider, or with null if absent. */
    public final <E1 extends Throwable, E2 extends Throwable> void forEachChunk(
            int chunkSize,
            T[] elements,
            ObjIntConsumer<T[], E1> dechunkedConsumer,
            @Nullable IntFunction<T, E2> nullProvider
    ) throws E1, E2 {
        // Stops before the modulo by chunkSize below, which would throw ArithmeticException for 0.
        // A negative chunkSize instead fails in newArray.
        if (chunkSize == 0) return;
        if (elements.length == 0) return;
        // One chunk array is reused for every call, so the next chunk overwrites what the consumer
        // received; a consumer that keeps a chunk must copy it.
        T[] chunk = newArray(chunkSize);
        int i = 0;
        // Example with chunkSize 3 and five elements: a, b and c fill the chunk, which is passed
        // with index 2. Then d and e overwrite slots 0 and 1, slot 2 is refilled, and the chunk is
        // passed with index 4. The int is the index of the last real element placed.
        for (int j = 0, ii = elements.length; i < ii; j++) {
            int k = j % chunkSize;
            chunk[k] = elements[i++];
            if (k == chunkSize - 1) dechunkedConsumer.accept(chunk, i - 1);
            // Reached only for a partial final chunk. When the length is a multiple of chunkSize,
            // the full-chunk call above already delivered the last chunk, so nothing is passed
            // twice. nullProvider receives elements.length for each filler slot.
            if (i == ii && k < chunkSize - 1) {
                for (int l = k + 1; l < chunkSize; l++) chunk[l] = nullProvider == null ? null : nullProvider.apply(i);
                dechunkedConsumer.accept(chunk, i - 1);
            }
        }
    }

    /**
     * Each supplier call makes a new ArrayBuilder, and partial results are merged by appending the
     * second builder into the first. The empty characteristics set means the stream always applies
     * the finisher and treats the collector as ordered and non-concurrent.
     */
    public final Collector<T, ArrayBuilder<T>, T[]> toArray() {
        return new Collector<>() {
            @Override
            public java.util.function.Supplier<ArrayBuilder<T>> supplier() {
                return Clasz.this::newArrayBuilder;
            }

            @Override
            public BiConsumer<ArrayBuilder<T>, T> accumulator() {
                return ArrayOrListBuilder::add;
            }

            @Override
            public BinaryOperator<ArrayBuilder<T>> combiner() {
                return (b1, b2) -> {
                    b1.addAll(b2);
                    return b1;
                };
            }

            @Override
            public java.util.function.Function<ArrayBuilder<T>, T[]> finisher() {
                return ArrayBuilder::build;
            }

            @Override
            public Set<Characteristics> characteristics() {
                return Collections.emptySet();
            }
        };
    }

    /**
     * Same scheme as toArray, with a ListBuilder container and an UnmodifiableList result.
     */
    public final Collector<T, ListBuilder<T>, UnmodifiableList<T>> toList() {
        return new Collector<>() {
            @Override
            public java.util.function.Supplier<ListBuilder<T>> supplier() {
                return Clasz.this::newListBuilder;
            }

            @Override
            public BiConsumer<ListBuilder<T>, T> accumulator() {
                return ArrayOrListBuilder::add;
            }

            @Override
            public BinaryOperator<ListBuilder<T>> combiner() {
                return (b1, b2) -> {
                    b1.addAll(b2);
                    return b1;
                };
            }

            @Override
            public java.util.function.Function<ListBuilder<T>, UnmodifiableList<T>> finisher() {
                return ListBuilder::build;
            }

            @Override
            public Set<Characteristics> characteristics() {
                return Collections.emptySet();
            }
        };
    }
}
