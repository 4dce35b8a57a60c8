package nl.ixvodex.util;

import com.sun.jna.Function;
import com.sun.jna.Platform;

/**
 * A function of a native library, called through JNA. The library is only loaded on the first
 * call, so a class may hold Windows-only functions in static fields and still load elsewhere.
 */
public final class NativeFunction {
    private final String libraryName;
    private final String functionName;
    private volatile Function function = null;

    public NativeFunction(String libraryName, String functionName) {
        this.libraryName = libraryName;
        this.functionName = functionName;
    }

    private Function getFunction() {
        Function result = function;
        if (result != null) return result;
        // Win32 API functions use the stdcall convention on 32-bit Windows.
        result = Function.getFunction(libraryName, functionName, Platform.isWindows() ? Function.ALT_CONVENTION : Function.C_CONVENTION);
        function = result;
        return result;
    }

    /**
     * Arguments are passed as JNA passes them: Integer and Long by value, Strings as char*, arrays
     * of primitives by reference (the callee may fill them), null as a null pointer.
     */
    public int invokeInt(Object... args) {
        return getFunction().invokeInt(args);
    }

    @Override
    public String toString() {
        return libraryName + '!' + functionName;
    }
}
