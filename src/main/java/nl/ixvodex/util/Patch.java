/*
 * Decides whether a patch jar should take over from the main jar and, if so, relaunches the
 * application with that jar first on the classpath. init checks both manifests and records in
 * static state either a warning or that a restart is needed. restartApplication reads the jar path
 * stored by init, so init must run first. The isLoaded checks tell whether code already runs under
 * a context class loader other than the system one.
 */
package nl.ixvodex.util;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;

public class Patch {
    private static boolean restartRequired = false;
    private static File jarFile = null;
    private static String warningMessage = null;

    private Patch() {
    }

    public static void init(final File jarFile, final File mainJarFile) {
        // A missing or empty patch jar leaves all state unchanged, so there is no warning and no
        // restart.
        if (!jarFile.exists() || jarFile.length() == 0) return;
        Patch.jarFile = jarFile;

        // check patch manifest
        final XManifest patchManifest = SystemUtils.getManifest(jarFile);
        if (patchManifest == null) {
            warningMessage = "Manifest missing in " + jarFile;
            return;
        }

        // check main jar manifest
        final XManifest mainManifest = SystemUtils.getManifest(mainJarFile);
        if (mainManifest == null) {
            warningMessage = "Manifest missing in " + mainJarFile;
            return;
        }

        // build type comparison
        if (!patchManifest.getBuildType().equals(mainManifest.getBuildType())) {
            warningMessage = "Build type of the patch (" + patchManifest.getBuildType() + ")" +
                    " should be the same as build type of " + mainJarFile.getName() + " (" + mainManifest.getBuildType() + ')';
            return;
        }

        // build number comparison
        if (patchManifest.getBuildNumber() <= mainManifest.getBuildNumber()) {
            warningMessage = "Build number of the patch (" + patchManifest.getBuildNumber() + ")" +
                    " should be higher than the build number of " + mainJarFile.getName() + " (" + mainManifest.getBuildNumber() + ')';
            return;
        }

        // the patch is good
        restartRequired = !isLoaded() && jarFile.exists();
    }

    public static boolean isLoaded() {
        return Thread.currentThread().getContextClassLoader() != ClassLoader.getSystemClassLoader();
    }

    public static boolean isLoadedOnEventDispatchThread() {
        return SystemUtils.getEventDispatchThread().getContextClassLoader() != ClassLoader.getSystemClassLoader();
    }

    public static void restartApplication(final Class mainClass, final String[] args) throws Exception {
        // add the patch jar in front of the classpath
        final String defaultClassPath = System.getProperty("java.class.path");
        // Example: patch jar patch.jar and class path app.jar on a colon-separated system give
        // patch.jar:app.jar, so classes in the patch shadow those in the main jar.
        final String classPath = jarFile.getPath() + File.pathSeparatorChar + defaultClassPath;

        // create classloader
        final String[] dirs = TextUtils.split(classPath, File.pathSeparatorChar);
        final URL[] urls = toUrls(dirs);
        final ClassLoader systemClassLoader = ClassLoader.getSystemClassLoader();
        // The null parent leaves only the bootstrap loader above this one, so application classes
        // come from these URLs, while the listed package prefixes are handed to the system loader
        // instead.
        final ClassLoader classLoader = new URLClassLoader(urls, null) {
            @Override
            public Class<?> loadClass(final String name) throws ClassNotFoundException {
                if (name.startsWith("com.sun.xml.internal")) {
                    return systemClassLoader.loadClass(name);
                } else if (name.startsWith("com.sun.org.apache")) {
                    return systemClassLoader.loadClass(name);
                } else if (name.startsWith("org.geotools")) {
                    return systemClassLoader.loadClass(name);
                } else if (name.startsWith("javax.media.jai")) {
                    return systemClassLoader.loadClass(name);
                } else if (name.startsWith("org.opengis")) {
                    return systemClassLoader.loadClass(name);
                } else {
                    return super.loadClass(name);
                }
            }
        };

        // restart
        final JavaProcess process = JavaProcess.exec(classLoader, mainClass.getName(), args, 5);
        process.waitFor();
        final Exception exception = process.getException();
        // A failure recorded by the relaunched process is rethrown to the caller once waitFor
        // returns.
        if (exception != null) throw exception;
    }

    private static URL[] toUrls(final String[] dirs) throws IOException {
        final URL[] urls = new URL[dirs.length];
        for (int i = 0; i < urls.length; i++) {
            final File file = new File(dirs[i]);
            urls[i] = file.getCanonicalFile().toURI().toURL();
        }
        return urls;
    }

    public static boolean isRestartRequired() {
        return restartRequired;
    }

    public static String getWarningMessage() {
        return warningMessage;
    }
}
