package nl.ixvodex.fews.system.data.dac.util;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Jar and manifest lookups for the DAC bootstrap classes, which must not depend on the rest of the
 * library.
 */
public class SystemUtils
{

    private SystemUtils()
    {
    }

    /**
     * The jar the class was loaded from, or null when it was not loaded from a jar.
     */
    public static File getJarFile(Class<?> clazz)
    {
        String name = clazz.getName();
        URL url = clazz.getResource(name.substring(name.lastIndexOf('.') + 1) + ".class");
        if(url == null) return null;
        String path = url.toString();
        if(!path.startsWith("jar:file:")) return null;
        int jarLength = path.toLowerCase().indexOf("jar!/");
        return new File(URLDecoder.decode(path.substring("jar:file:".length(), jarLength + "jar".length()).replace("+", "%2B"), StandardCharsets.UTF_8));
    }

    /**
     * The manifest of the jar, or null when it has none.
     */
    public static XManifest getManifest(File jarFile) throws IOException
    {
        try(JarFile jar = new JarFile(jarFile))
        {
            Manifest manifest = jar.getManifest();
            return manifest == null ? null : new XManifest(manifest);
        }
    }
}
