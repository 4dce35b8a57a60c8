package nl.ixvodex.util.io;

/**
 * Parser of text content, read line by line.
 *
 * @param <H> the type of the header
 */
public interface TextParser<H> extends Parser<H> {

    /**
     * Parses the text from the reader into the header.
     *
     * @param reader          line reader of the source
     * @param virtualFileName name of the source, for messages
     * @param header          output object or container
     * @throws Exception on parsing error
     */
    void parse(LineReader reader, String virtualFileName, H header) throws Exception;
}
