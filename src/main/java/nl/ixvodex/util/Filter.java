package nl.ixvodex.util;

/**
 * Selects objects, e.g. the time series headers a content handler takes.
 */
@FunctionalInterface
public interface Filter<T> {
    /**
     * Accepts everything.
     */
    @SuppressWarnings("rawtypes")
    Filter ALL = object -> true;

    boolean accept(T object);
}
