/*
 * Binds memory, environment and directory functions of the C library through JNA direct mapping.
 * The static initializer runs only on Linux. It finds the library file and registers the natives
 * with a function mapper that sends both float-array copy variants to memcpy.
 */
package nl.ixvodex.util;

import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;
import com.sun.jna.win32.StdCallFunctionMapper;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * Contains access to commonly used libc functions and constants on linux.
 */
public final class LibcLib
{
    private LibcLib()
    {
    }

    public static native Pointer malloc(int size);

    public static native Pointer realloc(Pointer ptr, int size);

    public static native int memcpy(Pointer Destination, Pointer Source, long Length);

    public static native int memcpyToFloatArray(float[] Destination, Pointer Source, long Length);

    public static native int memcpyFromFloatArray(Pointer Destination, float[] Source, long Length);

    public static native int free(Pointer ptr);

    public static native int setenv(String name, String value, int overwrite);

    public static native int chdir(String path);

    static
    {
        // On other systems class initialization fails here, so every later use of the class fails
        // too.
        if (!SystemUtils.IS_LINUX) throw new UnsupportedOperationException("Not implemented for " + System.getProperty("os.name"));

        HashMap options = new HashMap();

        // An explicit libc system property wins; otherwise the two fixed paths are tried in order,
        // and the first one that exists is kept.
        String libc = System.getProperty("libc");
        if (libc == null && new File("/lib64/libc.so.6").exists())
            libc = "/lib64/libc.so.6";

        if (libc == null && new File("/lib/x86_64-linux-gnu/libc.so.6").exists())
            libc = "/lib/x86_64-linux-gnu/libc.so.6";

        // libc must have been set by one of the steps above, since new File(null) throws a
        // NullPointerException.
        File libcFile = new File(libc);

        // both float array variants are bound to the native memcpy
        final HashMap<String, String> map = new HashMap<String, String>();
        map.put("memcpyToFloatArray", "memcpy");
        map.put("memcpyFromFloatArray", "memcpy");

        // Maps the two float-array methods to memcpy; every other method keeps its Java name.
        options.put("function-mapper", new StdCallFunctionMapper()
        {
            @Override
            public String getFunctionName(NativeLibrary library, Method method)
            {
                final String name = method.getName();
                return map.get(name) == null ? name : map.get(name);
            }
        });

        Native.register(NativeLibrary.getInstance(libcFile.getAbsolutePath(), options));
    }
}
