package nl.ixvodex.util.io;

import java.net.URL;

/**
 * Serialize specific content into the location specified by url
 */
public interface ServerSerializer<C> extends Serializer<C> {
  /**
   * Receives the content with the request url and one parameter key and value.
   */
  void serialize(C content, URL url, String key, String value) throws Exception;

}
