/*
 * Checks the http stubbing that tests rely on. A mocked URL serves the stub file with status 200
 * and the mocked content type, whether it is opened through java.net.URL or through
 * ServerParserUtil. reset drops a mocked code and content type, and opening a URL that was never
 * mocked fails. The second test builds its own stub and resets it both midway and in finally.
 */
package nl.ixvodex.util;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;

/**
 * A test that mocks an http URL through TestSupport gets the response file of its data dir
 * (UrlStubTestData), without network access, also through the project's own HTTP helpers.
 */
public class UrlStubTest {
    @Rule
    public TestSupport testSupport = new TestSupport();

    @Test
    public void mockedHttpUrlServesStubbedContent() throws Exception {
        URL url = new URL("http://data.example.invalid/series?id=1");
        // The name is resolved as a file in the test's data dir. The content type is mocked in a
        // separate call.
        testSupport.mockUrlResponse("response.txt", url);
        testSupport.setMockContentType("text/plain", url);

        // A new URL object built from the same text is served too, so the mock matches the URL's
        // value, not the instance given to it.
        HttpURLConnection connection = (HttpURLConnection) new URL(url.toExternalForm()).openConnection();
        Assert.assertEquals(200, connection.getResponseCode());
        Assert.assertEquals("text/plain", connection.getContentType());
        try (InputStream in = connection.getInputStream()) {
            Assert.assertEquals("stubbed content\n", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // The project's GET helper reads the same stubbed content.
        try (InputStream in = ServerParserUtil.getInputStream(ServerParserUtil.RequestMethod.GET, url.toExternalForm())) {
            Assert.assertEquals("stubbed content\n", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void resetDropsMockedResponseCodeAndContentType() throws Exception {
        URL url = new URL("http://data.example.invalid/series?id=1");
        UnitTestURLStreamHandlerStub stub = new UnitTestURLStreamHandlerStub();
        try {
            stub.mockUrlResponse(testSupport.getTestDataFile("response.txt"), url);
            stub.mockUrlResponseCode(url, 404);
            stub.mockContentType(url, "text/html");
            // The 404 code and the HTML content type set just before are dropped here.
            stub.reset();
            // the next test mocks the same URL without a code or content type
            stub.mockUrlResponse(testSupport.getTestDataFile("response.txt"), url);
            HttpURLConnection connection = (HttpURLConnection) new URL(url.toExternalForm()).openConnection();
            // With no mocked code the status is 200, and with no mocked content type the content
            // type is null.
            Assert.assertEquals(200, connection.getResponseCode());
            Assert.assertNull(connection.getContentType());
        } finally {
            // The reset sits in finally so no mock remains after a failed assert.
            stub.reset();
        }
    }

    @Test
    public void unmockedUrlFails() throws Exception {
        testSupport.mockUrlResponse("response.txt", new URL("http://data.example.invalid/series?id=1"));
        try {
            // Opening a URL that was never mocked throws an IOException whose message names
            // createUrlResponseFile.
            new URL("http://data.example.invalid/other").openConnection();
            Assert.fail();
        } catch (java.io.IOException e) {
            Assert.assertTrue(e.getMessage(), e.getMessage().contains("createUrlResponseFile"));
        }
    }
}
