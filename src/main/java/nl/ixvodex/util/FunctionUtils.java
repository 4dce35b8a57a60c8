package nl.ixvodex.util;

import java.util.function.BiFunction;

public final class FunctionUtils {

    /**
     * No instances.
     */
    private FunctionUtils() {
    }

    /**
     * Null function that returns always null (ignoring the arguments).
     */
    @Deprecated
    public static final BiFunction NULL_BI_FUNCTION = new BiFunction() {
        // Ignores both arguments and always returns null.
        public Object apply(Object t, Object u) {
            return null;
        }

        public String toString() {
            return "NULL";
        }
    };
}
