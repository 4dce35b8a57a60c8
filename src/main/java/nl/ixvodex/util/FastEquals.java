package nl.ixvodex.util;

import javax.annotation.Nullable;

@SuppressWarnings({"ObjectEquality"})
public interface FastEquals<T> {

    /**
     * Equality check against an instance of the same type.
     */
    boolean fastEquals(@Nullable T o);

    // Unlike fastEquals, equals accepts any object or null, not only an instance of T.
    @Override
    boolean equals(@Nullable Object o);
}
