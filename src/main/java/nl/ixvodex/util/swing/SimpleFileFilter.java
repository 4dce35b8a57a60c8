/*
 * File chooser filter that accepts directories and files whose names end in one of its extensions,
 * ignoring case, with "*" or "*.*" accepting any file. Empty files can be rejected, a description
 * is generated when none is given, and the export type is only stored for callers.
 */
package nl.ixvodex.util.swing;

import java.io.File;

import javax.swing.filechooser.FileFilter;

import nl.ixvodex.util.Clasz;

public final class SimpleFileFilter extends FileFilter {
    public static final Clasz<SimpleFileFilter> clasz = Clasz.get(SimpleFileFilter.class);

    private final String[] extensions;
    private final String description;
    private final String exportType;
    private final boolean excludeEmpty;

    public SimpleFileFilter(String extension) {
        this(new String[]{extension}, null, null, false);
    }

    public SimpleFileFilter(String[] extensions, String description, boolean excludeEmpty) {
        this(extensions, description, null, excludeEmpty);
    }

    public SimpleFileFilter(String[] extensions, String description) {
        this(extensions, description, null);
    }

    public SimpleFileFilter(String[] extensions, String description, String exportType) {
        this(extensions, description, exportType, false);
    }

    public SimpleFileFilter(String[] extensions, String description, String exportType, boolean excludeEmpty) {

        // Extensions are lowercased once here, so accept only lowercases the file name; a null
        // element throws NullPointerException.
        this.extensions = new String[extensions.length];
        for (int i = extensions.length - 1; i >= 0; i--)
            this.extensions[i] = extensions[i].toLowerCase();
        // For extensions {"TXT", "csv"} the generated description is "*.txt; *.csv files".
        this.description = description == null ? createSimpleDescription(this.extensions) : description;

        this.exportType = exportType;
        this.excludeEmpty = excludeEmpty;
    }

    private static String createSimpleDescription(String[] extensions) {
        if (extensions == null || extensions.length == 0) return "";

        StringBuilder sb = new StringBuilder(11);
        int nExtensions = extensions.length;
        for (int i = 0; i < nExtensions; i++) {
            if (i > 0) sb.append("; ");
            sb.append("*.").append(extensions[i]);
        }
        sb.append(" files");
        return sb.toString();
    }

    @Override
    public boolean accept(File f) {
        // Directories pass even when excludeEmpty is set, so they can still be opened in the
        // chooser.
        if (f.isDirectory()) return true;
        if (excludeEmpty && f.length() == 0) return false;
        String name = f.getName().toLowerCase();
        for (int i = extensions.length - 1; i >= 0; i--) {
            // Matches on "." plus the extension, so "a.tar.gz" is accepted by "gz" and by
            // "tar.gz", while "notes.atxt" is not accepted by "txt".
            if (extensions[i].equals("*") || extensions[i].equals("*.*") || name.endsWith("." + extensions[i]))
                return true;
        }
        return false;
    }

    @Override
    public String getDescription() {
        return description;
    }

    public String getExtension(int index) {
        if (0 <= index && index < extensions.length) return extensions[index];
        throw new ArrayIndexOutOfBoundsException(
                String.format("index %d < 0 or >= extensions.length %d!", index, extensions.length));
    }

    public String getExportType() {
        return exportType;
    }
}
