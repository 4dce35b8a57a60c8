/*
 * Base for value objects that compute their hash once and store it, using 0 to mean not yet
 * computed. Equality requires the exact same runtime class and then delegates to fastEquals.
 */
package nl.ixvodex.util;

import javax.annotation.Nullable;

public abstract class CachedHashCode<T extends CachedHashCode> implements FastEquals<T> {

    private int hashCode = 0;

    protected abstract int calculateHashCode();

    @Override
    public final boolean equals(@Nullable Object obj) {
        if (this == obj)
            return true;
        if (obj == null || this.getClass() != obj.getClass())
            return false;
        return fastEquals((T) obj);
    }

    @Override
    public final int hashCode() {
        int result = hashCode;
        if (result != 0)
            return result;
        result = calculateHashCode();
        // A computed hash of 0 is stored as 1; otherwise 0 would look like no cached value and be
        // recomputed on every call.
        if (result == 0)
            result = 1;
        hashCode = result;
        return result;
    }
}
