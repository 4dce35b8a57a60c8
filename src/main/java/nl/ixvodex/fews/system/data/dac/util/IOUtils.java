package nl.ixvodex.fews.system.data.dac.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers for the DAC bootstrap classes, which must not depend on the rest of the library.
 */
public class IOUtils
{

    private IOUtils()
    {
    }

    /**
     * Copies until the end of the input, through the given buffer. Neither stream is closed.
     */
    public static void copy(InputStream in, OutputStream out, byte[] buffer) throws IOException
    {
        for(int read = in.read(buffer); read != -1; read = in.read(buffer))
        {
            out.write(buffer, 0, read);
        }
    }
}
