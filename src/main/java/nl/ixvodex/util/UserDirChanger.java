package nl.ixvodex.util;

import java.io.File;

/**
 * Changes the user dir cached by the default file system of the running JVM.
 */
final class UserDirChanger {

    private UserDirChanger() {
    }

    /**
     * Overrides the userDir field of the file system instance held by {@link File} through reflection.
     *
     * @param newUserDir the new directory
     */
    static void setUserDir(final File newUserDir) {
        try {
            // File keeps its file-system instance in a private static field named fs. A missing
            // field or denied reflective access ends up in the catch below.
            final Object fs = ReflectionUtils.getStatic(File.class.getDeclaredField("fs"));
            // The canonical path is stored, so the cached userDir is absolute with no "." or ".."
            // segments. Only this cached value changes; the user.dir system property is not set
            // here.
            ReflectionUtils.put(fs, fs.getClass().getDeclaredField("userDir"), newUserDir.getCanonicalPath());
        } catch (Exception e) {
            // Checked failures, including the IOException from getCanonicalPath, are rethrown
            // unchecked with the cause kept.
            throw new RuntimeException(e.getMessage(), e);
        }
    }
}
