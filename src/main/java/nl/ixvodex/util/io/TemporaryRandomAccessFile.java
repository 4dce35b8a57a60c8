/*
 * Stores byte blobs under keys in one temporary file that is created on the first write. Each
 * record is an 8-byte length followed by the payload, and the map holds the offset where each
 * key's record starts. write appends the payload at fileSize and then writes the length in front
 * of it; read looks up the offset, reads the length and returns a stream over the payload.
 * Removing keys only drops map entries, so their bytes stay in the file until clear or close.
 * close deletes the file, and a later write creates a new one.
 */
package nl.ixvodex.util.io;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import nl.ixvodex.util.AutoLock;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.MemorySizeProvider;
import nl.ixvodex.util.MemorySizeUtils;
import nl.ixvodex.util.function.Predicate;

public final class TemporaryRandomAccessFile<K> implements MemorySizeProvider, Iterable<K>, AutoCloseable {

    public static final Clasz<TemporaryRandomAccessFile> clasz = Clasz.get(TemporaryRandomAccessFile.class);

    /**
     * Null before the first write and after close.
     */
    private File file = null;
    private volatile RandomAccessFile randomAccessFile = null;
    /**
     * Key to the offset of that record's length header; guarded by its own monitor.
     */
    private final Map<K, Long> offsets = new HashMap<>(100);
    private long fileSize = 0;
    private final String prefix;

    public TemporaryRandomAccessFile(String prefix) {
        this.prefix = prefix;
    }

    /**
     * Truncates the file but keeps it open; does nothing before the first write.
     */
    public void clear() throws IOException {
        if (randomAccessFile == null) {
            return;
        }
        randomAccessFile.setLength(0);
        offsets.clear();
        fileSize = 0;
    }

    /**
     * Returns null when the key is absent.
     */
    public byte[] readBytes(final K geoArea) throws IOException {
        try (FastBufferedInputStream stream = read(geoArea)) {
            return stream == null ? null : stream.readAllBytes();
        }
    }

    public FastBufferedInputStream read(K id) throws IOException {
        final Long offset;
        synchronized (offsets) {
            offset = offsets.get(id);
        }
        if (offset == null) {
            return null;
        }
        // Seek and read share the file position, so the header is read under the file's monitor.
        long length = getLength(offset);
        return FastBufferedInputStream.create(
                new RandomAccessFileInputStream(randomAccessFile, offset + 8, length, AutoLock.NONE), file, length);
    }

    public synchronized void write(final K id, final byte[] bytes) throws IOException {
        write(id, new FastByteArrayInputStream(bytes));
    }

    /**
     * Example: a first write of 5 bytes puts the payload at 8..12 and its length at 0, and leaves
     * fileSize at 13, where the next record starts.
     */
    public synchronized void write(final K id, final FastBufferedInputStream in) throws IOException {
        synchronized (offsets) {
            // A duplicate key fails before anything is written.
            if (offsets.containsKey(id)) {
                throw new IllegalArgumentException(id + " already exists");
            }
        }
        if (randomAccessFile == null) {
            file = File.createTempFile(prefix, ".tmp");
            file.deleteOnExit();
            randomAccessFile = new RandomAccessFile(file, "rw");
        }
        long count;
        // The payload goes first because its length is known only after the transfer.
        try (RandomAccessFileOutputStream out = new RandomAccessFileOutputStream(
                randomAccessFile, fileSize + 8, AutoLock.NONE)) {
            count = in.transferTo(out);
        }

        // The map entry is added only after the header is written, so a reader never finds an
        // offset whose length is missing.
        synchronized (randomAccessFile) {
            randomAccessFile.seek(fileSize);
            randomAccessFile.writeLong(count);
            synchronized (offsets) {
                offsets.put(id, fileSize);
            }
            fileSize += 8 + count;
        }
    }

    private long getLength(final long offset) throws IOException {
        synchronized (randomAccessFile) {
            randomAccessFile.seek(offset);
            return randomAccessFile.readLong();
        }
    }

    @Override
    public long getMemorySize() {
        if (MemorySizeUtils.isAlreadyCounted(this)) {
            return 0;
        }
        long count = offsets.size();
        // Grows linearly with the number of keys; file contents are not counted, and 0 is returned
        // when this object was already counted.
        return clasz.getShallowMemorySize() + MemorySizeUtils.SHALLOW_SIZE_OF_HASH_MAP + MemorySizeUtils.SHALLOW_SIZE_OF_HASH_MAP_ENTRY * count + MemorySizeUtils.REFERENCE_SIZE * count + 12 * count + 8 * count;
    }

    /**
     * Includes the 8-byte headers and the bytes of removed records.
     */
    public synchronized long getFileSize() {
        return fileSize;
    }

    public boolean remove(K id) {
        synchronized (offsets) {
            return offsets.remove(id) != null;
        }
    }

    /**
     * Returns how many keys matched and were removed.
     */
    public int remove(Predicate<K, Error> predicate) {
        int count = 0;
        synchronized (offsets) {
            Iterator<K> iterator = offsets.keySet().iterator();
            while (iterator.hasNext()) {
                K next = iterator.next();
                if (predicate.test(next)) {
                    iterator.remove();
                    count++;
                }
            }
        }
        return count;
    }

    public boolean contains(K id) {
        synchronized (offsets) {
            return offsets.containsKey(id);
        }
    }

    @Override
    public synchronized void close() throws IOException {
        if (randomAccessFile == null) {
            return;
        }
        synchronized (offsets) {
            offsets.clear();
        }
        randomAccessFile.close();
        randomAccessFile = null;
        FileUtils.deleteIfExists(file);
        file = null;
    }

    @Override
    public String toString() {
        if (file == null) {
            return "closed";
        }
        return file.toString();
    }

    @Override
    public Iterator<K> iterator() {
        // Iterates the live key set view directly, without holding the offsets monitor.
        return offsets.keySet().iterator();
    }
}
