package nl.ixvodex.util;

import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;

/**
 * Direct JNA mapping: the static native methods below are bound to user32 functions of the same
 * name.
 */
public final class User32Library {

    static {
        // Registration happens only on Windows; elsewhere the native methods stay unbound and
        // calling them throws UnsatisfiedLinkError.
        if (SystemUtils.IS_MS_WINDOWS) {
            Native.register(NativeLibrary.getInstance("user32.dll"));
        }
    }

    private User32Library() {
    }

    /**
     * Returns the DPI for the given window.
     *
     * @param hWnd
     *            Window handle.
     * @return DPI of the requested window.
     */
    public static native int GetDpiForWindow(final int hWnd);

    /**
     * Sets the DPI awareness context of the process.
     *
     * @param dpiAwarenessContext
     *            One of the {@code DPI_AWARENESS_CONTEXT_*}
     *            constants in this class.
     * @return the previous DPI awareness context.
     * @see #DPI_AWARENESS_CONTEXT_UNAWARE
     * @see #DPI_AWARENESS_CONTEXT_PER_MONITOR_AWARE
     */
    public static native Pointer SetProcessDpiAwarenessContext(Pointer dpiAwarenessContext);

    /**
     * These wrap the Windows pseudo-handle values -1 and -3 for DPI awareness contexts; they are
     * not real memory addresses.
     */
    static final Pointer DPI_AWARENESS_CONTEXT_UNAWARE = new Pointer(-1);
    static final Pointer DPI_AWARENESS_CONTEXT_PER_MONITOR_AWARE = new Pointer(-3);
}
