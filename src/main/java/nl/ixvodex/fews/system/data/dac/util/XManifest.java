/*
 * Adds typed accessors to a jar Manifest for build metadata kept in its main attributes, each with
 * a fallback when an attribute is missing or malformed. DEFAULT is parsed once from fixed text in
 * the static initializer, and an IOException there becomes a RuntimeException that fails class
 * initialization. toString joins the version, build number, build date and build type into one
 * line.
 */
package nl.ixvodex.fews.system.data.dac.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.jar.Manifest;

public class XManifest extends java.util.jar.Manifest
{
    /**
     * This text has no Build-Time entry, so DEFAULT reports the current time as its build time,
     * and "development" as Sources-Version makes its build number 0.
     */
    private static final String DEFAULT_MANIFEST_CONTENT =
            "Manifest-Version: 1.0\nImplementation-Title: Unknown\nImplementation-Version: 0.0\n" +
                    "Implementation-Vendor: Unknown\nSources-Version: development\nBuild-Type: development\n";

    public static final XManifest DEFAULT;

    static
    {
        try
        {
            final InputStream in = new ByteArrayInputStream(DEFAULT_MANIFEST_CONTENT.getBytes());
            try
            {
                DEFAULT = new XManifest(in);
            }
            finally
            {
                in.close();
            }
        }
        catch(IOException e)
        {
            throw new RuntimeException(e);
        }
    }

    public XManifest(Manifest parent)
    {
        super(parent);
    }

    public XManifest(InputStream is) throws IOException
    {
        super(is);
    }

    public String getSourcesVersion()
    {
        return getMainAttributes().getValue("Sources-Version");
    }

    /**
     * Uses the text before the first 'M', 'S' or ':' in Sources-Version: "1234M" gives 1234,
     * "1200:1234" gives 1200. A missing value, an empty leading part (as in ":12") or non-numeric
     * text such as "development" gives 0.
     */
    public int getBuildNumber()
    {
        final String sourcesVersion = getSourcesVersion();
        if(sourcesVersion == null)
        {
            return 0;
        }
        try
        {
            return Integer.parseInt(sourcesVersion.split("[MS:]")[0]);
        }
        catch(NumberFormatException e)
        {
            return 0;
        }
    }

    public String getImplementationVersion()
    {
        return getMainAttributes().getValue("Implementation-Version");
    }

    /**
     * Parses Build-Time with an English full month name, two-digit day, four-digit year and a
     * 12-hour clock with AM/PM. A missing attribute (null) or unparsable text falls into the catch
     * block and yields the current time.
     */
    public Date getBuildTime()
    {
        String s = getMainAttributes().getValue("Build-Time");
        Locale locale = Locale.ENGLISH;
        DateFormat fmt = new SimpleDateFormat("MMMMM dd yyyy, hh:mm aa", locale);
        try
        {
            return fmt.parse(s);
        }
        catch(Exception e)
        {
            return new Date();
        }
    }

    public String getBuildType()
    {
        final String value = getMainAttributes().getValue("Build-Type");
        if(value == null)
        {
            return "Unknown";
        }
        else
        {
            return value;
        }
    }

    @Override
    public String toString()
    {
        // Formats the build time as abbreviated month and day in US locale, so DEFAULT prints
        // version 0.0, build 0, today's month and day, and type development.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMMd", Locale.US);
        return "version: " + this.getImplementationVersion() + ", build: " + getBuildNumber() + ' '
                + dateFormat.format(getBuildTime()) + ", type: " + getBuildType();
    }
}
