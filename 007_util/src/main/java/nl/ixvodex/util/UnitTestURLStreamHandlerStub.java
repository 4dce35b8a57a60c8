/*
 * Lets unit tests answer HTTP requests from local files: each registration method stores a per-URL
 * entry in one of four static maps, keyed by the URL string, and installs mock as the hook through
 * HttpUtils.setUnitTestMock. mock then either opens a real connection and records its body into a
 * file, or replays a recorded file without any network access. In both cases the content type and
 * response code come from their own maps, and the code falls back to 200. Because all state is
 * static and shared, reset clears every map and removes the hook between tests.
 */
package nl.ixvodex.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import nl.ixvodex.util.http.AutoCloseableHttpURLConnection;
import nl.ixvodex.util.http.HttpUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import static java.lang.String.format;
import static nl.ixvodex.util.CollectionUtils.replace;
import static nl.ixvodex.util.FileUtils.newBufferedInputStream;

/**
 * UnitTestURLStreamHandlerStub that intercepts HttpURLConnections created
 * through HttpUtils.getHttpURLConnection and returns the contents of an optional mockFile
 * and/or mocks the response code.
 *
 */
public class UnitTestURLStreamHandlerStub {
  private static final Logger log = LogManager.getLogger();

  /**
   * Maps hold, in order, replay files, record targets, forced response codes and content types,
   * all keyed by URL.toString(), which matches the toExternalForm() used for lookups in mock.
   */
  private static final Map<String, File> urlResponseFiles = new HashMap<String, File>();
  private static final Map<String, File> createUrlResponseFiles = new HashMap<String, File>();
  private static final Map<String, Integer> urlResponseCodes = new HashMap<String, Integer>();
  private static final Map<String, String>contentTypes=new HashMap<String, String>();

  /**
   * Clearing the maps alone would leave the hook in HttpUtils active, so uninstall must run as
   * well.
   */
  public static void reset() {
    urlResponseFiles.clear();
    createUrlResponseFiles.clear();
    urlResponseCodes.clear();
    contentTypes.clear();
    uninstall();
  }

  /**
   * When a URL.getHttpURLConnection is done for the specified url the contents of the specified file
   * is returned. The receiver is responsible for the creation of the file.
   */
  static void mockUrlResponse(final File file, final URL url) throws Exception {
    // Replay requires a file that already exists, usually one written earlier through
    // createUrlResponseFile.
    if (!file.exists())
      throw new Exception(format("Please call testSupport.createUrlResponseFile to create the test input file for %s", url));

    replace(urlResponseFiles, url.toString(), file);
    install();
  }

  static void mockContentType(final URL url, final String contentType) {
    replace(contentTypes, url.toString(), contentType);
    install();
  }

  static void mockUrlResponseCode (final URL url, final int responseCode) {
    replace(urlResponseCodes, url.toString(), responseCode);
    install();
  }

  /**
   * When a URL.getHttpURLConnection is done for the specified url the contents of the
   * real create connection is written to the specified file
   */
  static void createUrlResponseFile(final File file, final URL url) throws Exception {
    // Recording goes to the real network, so it is refused when the TEAMCITY_PROJECT_NAME
    // environment variable is set.
    if (SystemUtils.getenv("TEAMCITY_PROJECT_NAME") != null)
      throw new Exception("A call to createUrlResponseFile should not be committed and run on teamcity");

    replace(createUrlResponseFiles, url.toString(), file);
    install();
  }

  static AutoCloseableHttpURLConnection mock(final URL url) throws IOException {
    // Record mode is checked first, so a URL registered for both recording and replay is fetched
    // for real and its file is rewritten.
    final File createFile = createUrlResponseFiles.get(url.toExternalForm());
    if (createFile != null) {

      final URLConnection connection = new URL(url.toExternalForm()).openConnection();
      return new AutoCloseableHttpURLConnection((HttpURLConnection) connection) {
        @Override
        public InputStream getInputStream() throws IOException {
          // Copies the whole real body into createFile and closes the real stream before reading
          // it back from the file, so the caller sees exactly what was stored.
          try (InputStream inputStream = super.getInputStream()) {
            FileUtils.writeBytes(createFile, inputStream);
            log.info("{} written for {}", createFile, url);
          }
          return newBufferedInputStream(createFile);
        }

        @Override
        public String getContentType() {
          // The returned content type is only the mocked value, or null if none was set, and never
          // the real header.
          return contentTypes.get(url.toExternalForm());
        }

        @Override
        public int getResponseCode() {
          if (urlResponseCodes.get(url.toExternalForm()) != null)
            return urlResponseCodes.get(url.toExternalForm());
          else
            return 200;
        }
      };
    }

    // A URL with neither a replay file nor a record target fails with an IOException instead of
    // going to the network.
    final File file = urlResponseFiles.get(url.toExternalForm());
    if (file == null)
      throw new IOException(format("Please call testSupport.createUrlResponseFile(%s, testInputFile) to create the test input file", url));

    return new AutoCloseableHttpURLConnection(url){
      // These overrides do nothing, so calling code can configure and connect the fake connection
      // without a real socket.
      @Override
      public void disconnect() {
      }

      @Override
      public boolean usingProxy() {
        return false;
      }

      @Override
      public void connect() {
      }

      @Override
      public void setReadTimeout(int timeout) {
      }

      @Override
      public void setRequestMethod(String method) throws ProtocolException {
      }

      @Override
      public void setConnectTimeout(int timeout) {
      }

      @Override
      public void setDoInput(boolean doInput) {
      }

      @Override
      public void setDoOutput(boolean doOutput) {
      }

      @Override
      public void setRequestProperty(String key, String value) {
      }

      @Override
      public InputStream getInputStream() throws IOException {
        // Each call opens a fresh stream over the file, so the body can be read more than once.
        return newBufferedInputStream(file);
      }

      @Override
      public String getContentType() {
        return contentTypes.get(url.toExternalForm());
      }

      @Override
      public int getResponseCode() {
        if (urlResponseCodes.get(url.toExternalForm()) != null)
          return urlResponseCodes.get(url.toExternalForm());
        else
          return 200;
      }
    };
  }

  private static void uninstall() {
    HttpUtils.setUnitTestMock(null);
  }

  private static void install() {
    HttpUtils.setUnitTestMock(UnitTestURLStreamHandlerStub::mock);
  }
}
