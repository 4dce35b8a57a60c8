package nl.ixvodex.util.timeseries;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import nl.ixvodex.util.IOUtils;
import nl.ixvodex.util.function.Consumer;
import nl.ixvodex.util.function.Supplier;
import nl.ixvodex.util.io.Serializer;

/**
 * An ordered list of time series arrays whose headers are of one class.
 */
public class TimeSeriesArrays<H extends TimeSeriesHeader> {
    private final Class<H> headerClass;
    private TimeSeriesArray<H>[] arrays;
    private int size = 0;

    @SuppressWarnings("unchecked")
    public TimeSeriesArrays(Class<H> headerClass, int initialCapacity) {
        if (headerClass == null) throw new IllegalArgumentException("headerClass == null");
        this.headerClass = headerClass;
        this.arrays = new TimeSeriesArray[initialCapacity];
    }

    /**
     * The header class is the class of the first array's header.
     */
    @SuppressWarnings("unchecked")
    @SafeVarargs
    public TimeSeriesArrays(TimeSeriesArray<H>... arrays) {
        if (arrays.length == 0) throw new IllegalArgumentException("arrays.length == 0");
        this.headerClass = (Class<H>) arrays[0].getHeader().getClass();
        this.arrays = new TimeSeriesArray[arrays.length];
        for (TimeSeriesArray<H> array : arrays) add(array);
    }

    public Class<H> getHeaderClass() {
        return headerClass;
    }

    public void add(TimeSeriesArray<H> array) {
        if (array == null) throw new IllegalArgumentException("array == null");
        if (!headerClass.isInstance(array.getHeader()))
            throw new IllegalArgumentException("Header " + array.getHeader().getClass() + " is not a " + headerClass);
        if (size == arrays.length) arrays = Arrays.copyOf(arrays, size + (size >> 1) + 4);
        arrays[size++] = array;
    }

    public TimeSeriesArray<H> get(int index) {
        if (index < 0 || index >= size) throw new IndexOutOfBoundsException("index " + index + " size " + size);
        return arrays[index];
    }

    /**
     * The first array with an equal header, or null.
     */
    public TimeSeriesArray<H> get(TimeSeriesHeader header) {
        for (int i = 0; i < size; i++) if (arrays[i].getHeader().equals(header)) return arrays[i];
        return null;
    }

    public int size() {
        return size;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public <E extends Throwable> void forEach(Consumer<? super TimeSeriesArray<H>, E> consumer) throws E {
        for (int i = 0; i < size; i++) consumer.accept(arrays[i]);
    }

    public boolean containsCoverages() {
        for (int i = 0; i < size; i++) if (arrays[i].getType() == TimeSeriesArray.Type.COVERAGE) return true;
        return false;
    }

    public boolean containsScalars() {
        for (int i = 0; i < size; i++) if (arrays[i].getType() == TimeSeriesArray.Type.SCALAR) return true;
        return false;
    }

    /**
     * The type all arrays share, or null when they differ or there are none.
     */
    public TimeSeriesArray.Type getCommonType() {
        if (size == 0) return null;
        TimeSeriesArray.Type res = arrays[0].getType();
        for (int i = 1; i < size; i++) if (arrays[i].getType() != res) return null;
        return res;
    }

    /**
     * The time step all arrays share, or the irregular time step when they differ or there are
     * none.
     */
    public TimeStep getCommonTimeStep() {
        if (size == 0) return IrregularTimeStep.INSTANCE;
        TimeStep res = arrays[0].getTimeStep();
        for (int i = 1; i < size; i++) if (!arrays[i].getTimeStep().equals(res)) return IrregularTimeStep.INSTANCE;
        return res;
    }

    /**
     * The times of all arrays, ascending and each once.
     */
    public long[] toAllTimesArray() {
        int total = 0;
        for (int i = 0; i < size; i++) total += arrays[i].size();
        long[] all = new long[total];
        int pos = 0;
        for (int i = 0; i < size; i++) {
            TimeSeriesArray<H> array = arrays[i];
            System.arraycopy(array.times, 0, all, pos, array.size);
            pos += array.size;
        }
        Arrays.sort(all);
        int unique = 0;
        for (int i = 0; i < all.length; i++) if (unique == 0 || all[unique - 1] != all[i]) all[unique++] = all[i];
        return unique == all.length ? all : Arrays.copyOf(all, unique);
    }

    /**
     * The arrays as the serializer writes them, read as ISO-8859-1 text so that every byte is kept.
     */
    public String toString(Supplier<? extends Serializer<TimeSeriesContent>, Error> serializerSupplier) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        IOUtils.write(out, "timeseries", new SimpleTimeSeriesContent(this), serializerSupplier.get());
        return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    @Override
    public String toString() {
        return "TimeSeriesArrays size=" + size;
    }
}
