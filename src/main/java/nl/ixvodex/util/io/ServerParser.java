package nl.ixvodex.util.io;

import java.net.URL;

/**
 * Parse parameters of a request to a specific parameter class/structure
 */
public interface ServerParser<H> extends Parser<H> {
  /**
   * Receives the request url and one parameter key and value, and stores the result in header.
   */
  void parse(URL url, String key, String value, H header) throws Exception;
}
