/*
 * Stands in for every URL connection during tests by registering itself as the JVM-wide URL stream
 * handler. The mock methods record per-URL response files, status codes, content types or
 * recording targets, keyed by the URL's string form, and then install the handler. openConnection
 * picks one of three modes: record a real response into a file, pass through while logging, or
 * replay a recorded file. To reach the network it briefly uninstalls itself and reinstalls
 * afterwards.
 */
package nl.ixvodex.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UnitTestURLStreamHandlerStub extends URLStreamHandler {
    private static final Logger log = LogManager.getLogger();

    /**
     * Replay bodies and recording targets; keys come from url.toString(), which for java.net.URL
     * equals toExternalForm(), so lookups in openConnection match.
     */
    private final Map<String, File> urlResponseFiles = new HashMap<>();
    private final Map<String, File> createUrlResponseFiles = new HashMap<>();
    private final Map<String, Integer> urlResponseCodes = new HashMap<>();
    private final Map<String, String> contentTypes = new HashMap<>();

    /**
     * When true, URLs with no recording target are opened for real and logged instead of being
     * replayed.
     */
    private boolean logUrlsWithoutMocking = false;

    /**
     * Forgets every mock and leaves the platform's handlers in place again, so later tests open
     * real connections.
     */
    public void reset() {
        logUrlsWithoutMocking = false;

        urlResponseFiles.clear();
        createUrlResponseFiles.clear();
        urlResponseCodes.clear();
        contentTypes.clear();

        uninstall();
    }

    void mockUrlResponse(File file, URL url) throws Exception {
        // A replay file has to exist before the URL is mocked, so a test gets a message telling it
        // to record the file first.
        if (!file.exists())
            throw new Exception(
                    String.format("Please call testSupport.createUrlResponseFile to create the test input file for %s",
                            url));

        CollectionUtils.replace(urlResponseFiles, url.toString(), file);

        install();
    }

    void mockContentType(URL url, String contentType) {
        CollectionUtils.replace(contentTypes, url.toString(), contentType);

        install();
    }

    void mockUrlResponseCode(URL url, int responseCode) {
        CollectionUtils.replace(urlResponseCodes, url.toString(), responseCode);
        install();
    }

    void createUrlResponseFile(File file, URL url) throws Exception {
        // Recording is refused when the named CI environment variable is set, so it only runs on a
        // developer machine.
        if (SystemUtils.getenv("TEAMCITY_PROJECT_NAME") != null)
            throw new Exception("A call to createUrlResponseFile should not be committed and run on teamcity");

        CollectionUtils.replace(createUrlResponseFiles, url.toString(), file);

        install();
    }

    void logUrlsWithoutMocking() {
        logUrlsWithoutMocking = true;

        install();
    }

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        // A recording target takes precedence over both pass-through logging and replay.
        File createFile = createUrlResponseFiles.get(url.toExternalForm());
        if (createFile != null) {
            // open the real connection and record its response into createFile
            uninstall();
            try {
                // This URL is built while no factory is set, so the platform's own handler serves
                // it; the cast expects an HTTP(S) URL.
                URLConnection connection = new URL(url.toExternalForm()).openConnection();

                return new HttpUrlConnectionWrapper((HttpURLConnection) connection) {
                    @Override
                    public InputStream getInputStream() throws IOException {
                        // Each call reads the whole real body into createFile and then serves it
                        // from that file, so the recording is complete before the caller reads any
                        // byte.
                        try (InputStream inputStream = super.getInputStream()) {
                            FileUtils.writeBytes(createFile, inputStream);
                            log.info("{} written for {}", createFile, url);
                        }
                        return FileUtils.newBufferedInputStream(createFile);
                    }

                    @Override
                    public String getContentType() {
                        // Content type comes only from mocks and is null when none is set, even
                        // though a real response is being read.
                        return contentTypes.get(url.toExternalForm());
                    }

                    @Override
                    public int getResponseCode() {
                        // An unmocked URL reports 200 here whatever the real server returned.
                        if (urlResponseCodes.get(url.toExternalForm()) != null) {
                            return urlResponseCodes.get(url.toExternalForm()).intValue();
                        }
                        return HttpURLConnection.HTTP_OK;
                    }
                };
            } finally {
                // Reinstalls in finally, so the stub stays active even if opening the real
                // connection throws.
                install();
            }
        } else if (logUrlsWithoutMocking) {
            log.info("URL:" + url);
            uninstall();
            try {
                return new URL(url.toExternalForm()).openConnection();
            } finally {
                install();
            }
        } else {
            // Replay mode never touches the network: a URL with no recorded file fails with an
            // IOException.
            File file = urlResponseFiles.get(url.toExternalForm());
            if (file == null)
                throw new IOException(
                        String.format("Please call testSupport.createUrlResponseFile(%s, testInputFile) to create the test input file", url));

            // connect and disconnect do nothing, so only the overridden getters supply the
            // response.
            return new HttpURLConnection(url) {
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
                public InputStream getInputStream() throws IOException {
                    return FileUtils.newBufferedInputStream(file);
                }

                @Override
                public String getContentType() {
                    return contentTypes.get(url.toExternalForm());
                }

                @Override
                public int getResponseCode() {
                    if (urlResponseCodes.get(url.toExternalForm()) != null) {
                        return urlResponseCodes.get(url.toExternalForm()).intValue();
                    }
                    return HttpURLConnection.HTTP_OK;
                }
            };
        }
    }

    private static void uninstall() {
        // the URL stream handler factory can only be set once, so clear it via reflection
        try {
            Field declaredField = URL.class.getDeclaredField("factory");
            declaredField.setAccessible(true);
            declaredField.set(null, null);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        // URL.setURLStreamHandlerFactory throws an Error once a factory is present, which is why
        // the field is cleared reflectively first.
        URL.setURLStreamHandlerFactory(null);
    }

    private void install() {
        // Uninstalling first lets install be called repeatedly, once from each mock method,
        // without hitting that Error.
        uninstall();

        // Every protocol name gets this same stub, so each later URL opens through openConnection.
        URL.setURLStreamHandlerFactory(protocol -> UnitTestURLStreamHandlerStub.this);
    }
}
