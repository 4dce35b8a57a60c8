/*
 * Binds the static native methods below directly to kernel32.dll through JNA, and reads per-file
 * data from Windows file handles. The static initializer registers the natives only on Windows, so
 * on other systems they stay unbound. A function mapper sends both float-array copy methods to the
 * single native RtlMoveMemory. The two file helpers open a handle with the jna-platform Kernel32
 * instance, fill a BY_HANDLE_FILE_INFORMATION through the directly mapped
 * GetFileInformationByHandle, and close the handle in a finally block.
 */
package nl.ixvodex.util;

import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.WString;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.win32.StdCallFunctionMapper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.NoSuchFileException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Contains access to commonly used Kernel32.dll functions and constants.
 */
public final class Kernel32Lib
{
    /**
     * Access-right mask in the form OpenProcess takes as dwDesiredAccess.
     */
    public static final int PROCESS_SET_INFORMATION = 0x200;

    private Kernel32Lib()
    {
    }

    public static native int GetCurrentDirectoryW(int nBufferLength, char[] lpBuffer);

    public static native int SetCurrentDirectoryW(WString lpPathName);

    public static native int GetShortPathNameW(WString lpszLongPath, char[] lpszShortPath, int cchBuffer);

    public static native Pointer GetCommandLineW();

    public static native int SetEnvironmentVariableW(WString lpName, WString lpValue);

    public static native Pointer HeapAlloc(Pointer hHeap, int dwFlags, int dwBytes);

    public static native int GetLocaleInfoW(int Locale, int LCType, char[] lpLCData, int cchData);

    public static native Pointer HeapReAlloc(Pointer hHeap, int dwFlags, Pointer lpMem, int dwBytes);

    public static native int RtlMoveMemory(Pointer Destination, Pointer Source, long Length);

    /**
     * No native function has this name; the mapper in the static block binds it to RtlMoveMemory,
     * and Length is a byte count.
     */
    public static native int RtlMoveMemoryToFloatArray(float[] Destination, Pointer Source, long Length);

    /**
     * Bound to RtlMoveMemory like the variant above, copying in the other direction.
     */
    public static native int RtlMoveMemoryFromFloatArray(Pointer Destination, float[] Source, long Length);

    public static native int HeapFree(Pointer hHeap, int dwFlags, Pointer lpMem);

    public static native Pointer GetProcessHeap();

    public static native int GetCurrentProcessId();

    public static native int TerminateProcess(Pointer hProcess, int uExitCode);

    public static native Pointer OpenProcess(int dwDesiredAccess, int bInheritHandle, int dwProcessId);

    public static native int CloseHandle(Pointer hObject);

    public static native int GetProcessTimes(Pointer hProcess, long[] lpCreationTime, long[] lpExitTime, long[] lpKernelTime, long[] lpUserTime);

    public static native int GetProcessId(Pointer hProcess);

    public static native Pointer CreateToolhelp32Snapshot(int dwFlags, int th32ProcessID);

    public static native int Process32First(Pointer hSnapshot, int[] lppe);

    public static native int Process32Next(Pointer hSnapshot, int[] lppe);

    public static native int WaitForSingleObject(Pointer hHandle, int dwMilliseconds);

    public static native int SetPriorityClass(Pointer hProcess, int dwPriorityClass);

    /**
     * Unlike CreateFile and CloseHandle in the helpers, this call goes through this class's
     * registration, so it works only once the Windows branch of the static block has run.
     */
    public static native boolean GetFileInformationByHandle(
        WinNT.HANDLE hFile,
        BY_HANDLE_FILE_INFORMATION lpFileInformation
    );

    /**
     * JNA lays out the fields in the order getFieldOrder returns, which must match the native
     * struct.
     */
    public static class BY_HANDLE_FILE_INFORMATION extends Structure
    {
        public WinDef.DWORD dwFileAttributes;
        public WinBase.FILETIME ftCreationTime;
        public WinBase.FILETIME ftLastAccessTime;
        public WinBase.FILETIME ftLastWriteTime;
        public WinDef.DWORD dwVolumeSerialNumber;
        public WinDef.DWORD nFileSizeHigh;
        public WinDef.DWORD nFileSizeLow;
        public WinDef.DWORD nNumberOfLinks;
        public WinDef.DWORD nFileIndexHigh;
        public WinDef.DWORD nFileIndexLow;

        @Override
        public List<String> getFieldOrder()
        {
            return Arrays.asList(new String[]{
                "dwFileAttributes", "ftCreationTime", "ftLastAccessTime", "ftLastWriteTime", "dwVolumeSerialNumber",
                "nFileSizeHigh", "nFileSizeLow", "nNumberOfLinks", "nFileIndexHigh", "nFileIndexLow"
            });
        }
    }

    /**
     * Returns a string built from the file index and volume serial number, or null when the handle
     * check fails.
     */
    public static String getUniqueFileId(File file) throws IOException
    {
        // Fails before any native call when the file is missing.
        if (!file.exists()) throw new NoSuchFileException(file.getAbsolutePath());
        BY_HANDLE_FILE_INFORMATION info = new BY_HANDLE_FILE_INFORMATION();
        // Access 0 opens the file for metadata queries without reading or writing it, and share
        // mode 0 is passed.
        WinNT.HANDLE h = Kernel32.INSTANCE.CreateFile(file.getAbsolutePath(), 0,
                0,
                null,
                WinNT.OPEN_EXISTING,
                WinNT.FILE_ATTRIBUTE_NORMAL,
                null);
        // A handle whose hash code is 0 is treated as no handle, so the method returns null
        // without querying or closing anything.
        if (h.hashCode() == 0)
        {
            return null;
        }
        try
        {
            GetFileInformationByHandle(h, info);
            // The high and low index words are joined as decimal text with no separator, then the
            // serial number is added as lowercase hex; for example high 1, low 42 and serial
            // 0x1A2B give "1421a2b".
            return info.nFileIndexHigh + info.nFileIndexLow.toString() + Integer.toHexString(info.dwVolumeSerialNumber.intValue());
        }
        finally
        {
            // Runs even when building the string throws, so the handle is always released.
            Kernel32.INSTANCE.CloseHandle(h);
        }
    }

    /**
     * Returns the link count from the same file-information query, or 0 when the handle check
     * fails.
     */
    public static int getHardLinkCount(File file) throws IOException
    {
        if (!file.exists()) throw new NoSuchFileException(file.getAbsolutePath());
        BY_HANDLE_FILE_INFORMATION info = new BY_HANDLE_FILE_INFORMATION();
        WinNT.HANDLE h = Kernel32.INSTANCE.CreateFile(file.getAbsolutePath(), 0,
                0,
                null,
                WinNT.OPEN_EXISTING,
                WinNT.FILE_ATTRIBUTE_NORMAL,
                null);
        if (h.hashCode() == 0)
        {
            return 0;
        }
        try
        {
            GetFileInformationByHandle(h, info);
            return info.nNumberOfLinks.intValue();
        }
        finally
        {
            Kernel32.INSTANCE.CloseHandle(h);
        }
    }

    /**
     * Registration must happen before any native method here is called.
     */
    static
    {
        HashMap options = new HashMap();

        if (SystemUtils.IS_MS_WINDOWS)
        {
            // both float array variants are bound to the native RtlMoveMemory
            final HashMap<String, String> map = new HashMap<String, String>();
            map.put("RtlMoveMemoryToFloatArray", "RtlMoveMemory");
            map.put("RtlMoveMemoryFromFloatArray", "RtlMoveMemory");

            // Any method not in the map keeps its own Java name as the native symbol.
            options.put("function-mapper", new StdCallFunctionMapper()
            {
                @Override
                public String getFunctionName(NativeLibrary library, Method method)
                {
                    final String name = method.getName();
                    return map.get(name) == null ? name : map.get(name);
                }
            });
        }

        // Outside Windows nothing is registered, so calls to these natives fail.
        if (SystemUtils.IS_MS_WINDOWS)
            Native.register(NativeLibrary.getInstance("kernel32.dll", options));
    }
}
