package nl.ixvodex.util;

/**
 * Only argument of a private constructor that builds a NONE instance, so that constructor has a
 * signature of its own.
 */
public final class NoneConstructorVoidArgument {
    public static final NoneConstructorVoidArgument INSTANCE = new NoneConstructorVoidArgument();

    private NoneConstructorVoidArgument() {
    }

    @Override
    public String toString() {
        return "none";
    }
}
