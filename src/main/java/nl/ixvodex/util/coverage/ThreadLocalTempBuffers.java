package nl.ixvodex.util.coverage;

import nl.ixvodex.util.MemorySizeUtils;
import nl.ixvodex.util.ThreadLocalCache;

/**
 * Scratch arrays of one fixed size, one per thread, so a geometry can be worked on from several
 * threads without allocating an array per call. The arrays are held softly and may be dropped
 * when memory runs short; a new one is then made.
 */
public final class ThreadLocalTempBuffers {

    private final ThreadLocalCache<float[]> floats;

    public ThreadLocalTempBuffers(int size) {
        this.floats = ThreadLocalCache.withInitial(() -> new float[size], MemorySizeUtils::sizeOf);
    }

    /**
     * The calling thread's array of size floats. It holds whatever that thread last left in it.
     */
    public float[] getFloats() {
        return floats.get();
    }
}
