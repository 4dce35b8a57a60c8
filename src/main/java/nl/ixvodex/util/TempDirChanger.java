/*
 * Changes the JVM's temporary directory at runtime by writing, through ReflectionUtils.putStatic,
 * the static tmpdir fields of java.io.File$TempDirectory and java.nio.file.TempFileHelper and
 * JAVA_IO_TMPDIR of jdk.internal.util.StaticProperty, as a File, a Path and a path string. The
 * fields are written in that order. A failure wraps its cause in RuntimeException and leaves any
 * field already written changed. The java.io.tmpdir system property is not touched.
 */
package nl.ixvodex.util;

import java.io.File;
import java.lang.reflect.Field;

final class TempDirChanger {

    private TempDirChanger() {
    }

    static void setTimeDir(final File tempDir) {
        try {
            final Class<?> tempDirectoryClasz = Class.forName("java.io.File$TempDirectory");
            final Field tmpDirField = tempDirectoryClasz.getDeclaredField("tmpdir");
            ReflectionUtils.putStatic(tmpDirField, tempDir.getAbsoluteFile());

            final Class<?> tempFileHelperClasz = Class.forName("java.nio.file.TempFileHelper");
            final Field javaNioTmpdirField = tempFileHelperClasz.getDeclaredField("tmpdir");
            ReflectionUtils.putStatic(javaNioTmpdirField, tempDir.getAbsoluteFile().toPath());

            final Class<?> staticPropertyClasz = Class.forName("jdk.internal.util.StaticProperty");
            final Field javaIoTmpdirField = staticPropertyClasz.getDeclaredField("JAVA_IO_TMPDIR");
            ReflectionUtils.putStatic(javaIoTmpdirField, tempDir.getAbsolutePath());
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }
}
