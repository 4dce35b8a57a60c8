/*
 * ThreadGroup type with a shared NONE group that reports isNone by identity, so another group
 * named "none" is not NONE, and a shared SYSTEM group; getExtendedParent returns the parent only
 * when it is also an ExtendedThreadGroup, otherwise null.
 */
package nl.ixvodex.util;

public class ExtendedThreadGroup extends ThreadGroup implements None {

    public static final ExtendedThreadGroup NONE = new ExtendedThreadGroup("none");
    public static final ExtendedThreadGroup SYSTEM = new ExtendedThreadGroup("system");

    public ExtendedThreadGroup(final String name) {
        super(name);
    }

    public ExtendedThreadGroup(final ThreadGroup parent, final String name) {
        super(parent, name);
    }

    @Override
    public final boolean isNone() {
        return this == NONE;
    }

    final ExtendedThreadGroup getExtendedParent() {
        final ThreadGroup parent = getParent();
        return parent instanceof ExtendedThreadGroup ? (ExtendedThreadGroup) parent : null;
    }

}
