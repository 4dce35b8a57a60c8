package nl.ixvodex.util.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import nl.ixvodex.util.TextUtils;

/**
 * Reads lines from a fixed width file and splits the lines in elements with a given width. Comment lines and empty lines
 * are skipped.
 */
@Deprecated
public class FixedWidthReader extends BufferedReader{

    /**
     * Lines that start with this prefix after trimming are skipped. Null turns comment detection
     * off.
     */
    private String commentLinePrefix = "#";
    /**
     * Counts every physical line read, including skipped empty and comment lines, so it matches
     * line numbers in the file.
     */
    private int lineNumber = 0;
    private File file = null;

    /**
     * Construct a FixedWidthReader reading from the named file
     * @param filename String containing the file name
     * @throws java.io.FileNotFoundException if the given file could not be found.
     */
    public FixedWidthReader( String filename ) throws FileNotFoundException {
        this( new File( filename ) );
    }

    /**
     * Construct a FixedWidthReader from a file to read from
     * @param file the File object to read from
     * @throws java.io.FileNotFoundException if the given file could not be found.
     */
    public FixedWidthReader(File file) throws FileNotFoundException {
        this(new FileReader( file ));
        // Set after delegating so getFile and getFileAndLineNumber can name the file. The other
        // constructors leave it null.
        this.file = file;
    }

    /**
     * Construct a FixedWidthReader reading from a reader
     * @param reader Reader providing the text lines
     */
    public FixedWidthReader(Reader reader) {
        super(reader);
    }

    /**
     * Construct a FixedWidthReader reading from a stream
     * @param stream InputStream providing the text lines
     */
    public FixedWidthReader(InputStream stream){
        super(new InputStreamReader(stream));
    }

    /**
     * @return prefix string used by this reader to detect comment lines, or null if comment lines may not occur.
     */
    public String getCommentLinePrefix() {
        return commentLinePrefix;
    }

    /**
     * Sets a prefix string used by this reader to detect comment lines. Comment lines are skipped.
     * Can be set to null either after or before construction to skip the comment line support.
     * @param commentLinePrefix prefix string used by this reader to detect comment lines
     */
    public void setCommentLinePrefix(String commentLinePrefix) {
        this.commentLinePrefix = commentLinePrefix;
    }

    /**
     * Reads a line and splits it in elements of the given width. All elements are trimmed.
     * @param blockSize the element width
     * @return the elements, or null if stream has reached its end.
     * @throws java.io.IOException on i/o error (see {@link java.io.BufferedReader#readLine()}
     */
    public String[] readLineTrimElements(int blockSize) throws IOException {
        String[] elements = readLine( blockSize );
        TextUtils.trimElements(elements);
        return elements;
    }

    /** Read the next non-empty and non-comment line. */
    public String readLine() throws IOException
    {
        String line;
        while((line = super.readLine()) != null)
        {
            lineNumber++;
            // Only zero-length lines count as empty, so a line of blanks is returned. The comment
            // test trims first, so indented comments are skipped too.
            if( line.isEmpty() || null!=commentLinePrefix && line.trim().startsWith(commentLinePrefix)) continue;
            break;
        }

        // Null only when the stream ends. The loop leaves early only on a line to keep.
        return line;
    }

    /**
     * Reads a line and splits it in elements of the given width.
     * @param blockSize the element width
     * @return the elements, or null if stream has reached its end.
     * @throws java.io.IOException on i/o error (see {@link java.io.BufferedReader#readLine()}
     */
    public String[] readLine(int blockSize) throws IOException
    {
        // Holding the reader's lock keeps the skipping loop and the lineNumber update in one step
        // against other callers using the same lock.
        synchronized (lock)
        {
            String line = readLine();
            if( line==null )
                return null;
            return TextUtils.split( line, blockSize );
        }
    }

    /**
     * Reads a line and splits it in elements of the given column widths. All elements are trimmed.
     * @param blockSizes the element widths
     * @return the elements, or null if stream has reached its end.
     * @throws java.io.IOException on i/o error (see {@link java.io.BufferedReader#readLine()}
     */
    public String[] readLineTrimElements(int[] blockSizes) throws IOException {
        String[] elements = readLine( blockSizes );
        TextUtils.trimElements(elements);
        return elements;
    }

    /**
     * Reads a line and splits it in elements of the given column widths.
     * @param blockSizes the element widths
     * @return the elements, or null if stream has reached its end.
     * @throws java.io.IOException on i/o error (see {@link java.io.BufferedReader#readLine()}
     */
    public String[] readLine(int[] blockSizes) throws IOException
    {
        synchronized (lock)
        {
            String line = readLine();
            if( line==null )
                return null;
            return TextUtils.split( line, blockSizes );
        }
    }

    /**
     * @return the line number of the last line read from the stream.
     */
    public int getLineNumber() {
        return lineNumber;
    }

    /**
     * @return the file for which this FixedWidthReader was opened.
     */
    public File getFile() {
        return file;
    }

    /** Little convenience method for logging. */
    public String getFileAndLineNumber(){
        // Without a file the message gives only the line number.
        return file == null
                ? "line: " + lineNumber
                : "file:" + file + " at line: " + lineNumber;
    }

    /**
     * Skip maximally the given number of lines.
     * @param n number of non-empty, non-comment lines to skip.
     * @return number of lines actually skipped.
     * @throws java.io.IOException on i/o error (see {@link java.io.BufferedReader#readLine()}
     */
    public int skipLines(int n) throws IOException {
        // Counts only kept lines, because readLine skips empty and comment lines. Returns fewer
        // than n when the stream ends first; n of zero or less skips nothing and returns n.
        for (int i = 0; i < n; i++) {
            if( null==readLine() )
                return i;
        }
        return n;
    }
}
