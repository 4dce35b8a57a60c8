/*
 * Sets three Windows shell properties on an AWT window so the taskbar can group it and relaunch
 * it: the app user model ID, the relaunch display name resource and the relaunch command. It
 * fetches the window's property store through shell32, which is bound to this class only on
 * Windows. It then calls the store's COM methods by vtable slot through JNA and releases the store
 * and the allocated strings in nested finally blocks.
 */
package nl.ixvodex.util;

import com.sun.jna.Function;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.Guid;
import com.sun.jna.platform.win32.OleAuto;
import com.sun.jna.platform.win32.Variant;
import com.sun.jna.platform.win32.WTypes;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.PointerByReference;

import java.awt.Window;

final class Shell32Library {
    /**
     * Interface ID passed to SHGetPropertyStoreForWindow to ask for the property store interface.
     */
    private static final Guid.IID PROPERTY_STORE_GUID = new Guid.IID("886D8EEB-8CF2-4446-8D02-CDBA1DBDCF99");
    private static final Guid.IID PROPERTY_KEY_GUIDE = new Guid.IID("9F4C2855-9F79-4B39-A8D0-E1D42DE1D5F3");
    /**
     * Each key is a 20-byte property key block built from the shared GUID, with property IDs 5, 4
     * and 2 for the three properties.
     */
    private static final Memory PKEY_APP_USER_MODEL_ID = toPropertyKey(PROPERTY_KEY_GUIDE, 5);
    private static final Memory PKEY_APP_USER_MODEL_RELAUNCH_DISPLAY_NAME_RESOURCE = toPropertyKey(PROPERTY_KEY_GUIDE, 4);
    private static final Memory PKEY_APP_USER_MODEL_RELAUNCH_COMMAND = toPropertyKey(PROPERTY_KEY_GUIDE, 2);

    private Shell32Library() {}

    static {
        // On other systems nothing is registered, so calling the native method there fails with
        // UnsatisfiedLinkError.
        if (SystemUtils.IS_MS_WINDOWS) {
            Native.register(NativeLibrary.getInstance("shell32.dll"));
        }
    }

    /**
     * Direct-mapped through Native.register; fills propertyStore with the interface pointer when
     * it returns zero.
     */
    static native WinNT.HRESULT SHGetPropertyStoreForWindow(WinDef.HWND hwnd, Guid.REFIID iid, PointerByReference propertyStore);

    static void setWindowTaskBarGroupNameAndRelaunchCommand(Window window, String taskBarGroupName, String relaunchCommand) {
        // The relaunch command is passed through TextUtils.left with a limit of 255 before it is
        // turned into a BSTR.
        relaunchCommand = TextUtils.left(relaunchCommand, 255);
        PointerByReference pps = new PointerByReference();
        WTypes.BSTR bstrTaskBarGroupName = OleAuto.INSTANCE.SysAllocString(taskBarGroupName);
        WTypes.BSTR bstrRelaunchCommand = OleAuto.INSTANCE.SysAllocString(relaunchCommand);
        try {
        Variant.VARIANT varTaskBarGroupName = new Variant.VARIANT(bstrTaskBarGroupName);
        Variant.VARIANT varRelaunchCommand = new Variant.VARIANT(bstrRelaunchCommand);
        int hWnd = WindowUtils.getHWnd(window);
        // Any nonzero HRESULT counts as failure here, positive ones included; the exception skips
        // the inner try, so no Release is made, but the outer finally still frees both BSTRs.
        if (SHGetPropertyStoreForWindow(new WinDef.HWND(new Pointer(hWnd)), new Guid.REFIID(PROPERTY_STORE_GUID), pps).intValue() != 0) {
            throw new RuntimeException();
        }
        Pointer ppsPointer = pps.getValue();
        // IPropertyStore vtable: index 6 is SetValue, index 7 is Commit
        Pointer pvTable = ppsPointer.getPointer(0);
        // Only the first eight vtable slots are read, which covers Release at 2 and SetValue and
        // Commit at 6 and 7.
        Pointer[] pvTableFunctions = new Pointer[8];
        pvTable.read(0, pvTableFunctions, 0, 8);
        try {
        // ALT_CONVENTION selects stdcall, the convention COM methods use on 32-bit Windows; the
        // interface pointer is passed explicitly as the first argument.
        Function functionSetValue = Function.getFunction(pvTableFunctions[6], Function.ALT_CONVENTION);
        if (functionSetValue.invokeInt(new Object[]{ppsPointer, PKEY_APP_USER_MODEL_RELAUNCH_DISPLAY_NAME_RESOURCE, varTaskBarGroupName}) != 0) throw new RuntimeException();
        // The same VARIANT serves as both the relaunch display name resource and the app user
        // model ID.
        if (functionSetValue.invokeInt(new Object[]{ppsPointer, PKEY_APP_USER_MODEL_ID, varTaskBarGroupName}) != 0) throw new RuntimeException();
        if (functionSetValue.invokeInt(new Object[]{ppsPointer, PKEY_APP_USER_MODEL_RELAUNCH_COMMAND, varRelaunchCommand}) != 0) throw new RuntimeException();
        Function functionCommit = Function.getFunction(pvTableFunctions[7], Function.ALT_CONVENTION);
        // Commit runs only after all three SetValue calls return zero.
        if (functionCommit.invokeInt(new Object[]{ppsPointer}) != 0) throw new RuntimeException();
        } finally {
            // IUnknown vtable index 2 is Release
            Function.getFunction(pvTableFunctions[2], Function.ALT_CONVENTION).invokeInt(new Object[]{ppsPointer});
        }
        } finally {
            // The strings are freed only after Release has run in the inner finally, so the store
            // is done with the VARIANTs that wrap them.
            OleAuto.INSTANCE.SysFreeString(bstrTaskBarGroupName);
            OleAuto.INSTANCE.SysFreeString(bstrRelaunchCommand);
        }
    }

    private static Memory toPropertyKey(Guid.IID iid, int pid) {
        // Holds 16 GUID bytes at offset 0 and the 4-byte property ID at offset 16.
        Memory memory = new Memory(20);
        memory.write(0, iid.getPointer().getByteArray(0, 16), 0, 16);
        memory.setInt(16, pid);
        return memory;
    }
}
