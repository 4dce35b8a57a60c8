/*
 * Presents one HttpURLConnection while every call is carried out by a second, held one. The
 * constructor takes the delegate's URL for the inherited state, and from then on each override
 * reads or changes only the delegate, so request settings, connection state and the response all
 * live there. A subclass changes behaviour by overriding single methods. Calls that are not
 * overridden, or calls made through getConnection, reach the delegate unchanged.
 */
package nl.ixvodex.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.security.Permission;
import java.util.List;
import java.util.Map;

/**
 * An HttpURLConnection that passes every call on to another HttpURLConnection. Subclasses
 * override single methods, for example to serve a recorded response or to close the connection
 * in a try-with-resources block.
 */
public class HttpUrlConnectionWrapper extends HttpURLConnection {
    /**
     * The overrides act on this delegate and never on the wrapper's inherited fields, so those
     * fields keep the values set by the super constructor.
     */
    protected final HttpURLConnection connection;

    public HttpUrlConnectionWrapper(HttpURLConnection connection) {
        // Reading the URL here means a null delegate fails with NullPointerException before the
        // field is assigned.
        super(connection.getURL());
        this.connection = connection;
    }

    /**
     * Calls made on the returned object skip every override of a subclass.
     */
    public HttpURLConnection getConnection() {
        return connection;
    }

    @Override
    public void connect() throws IOException {
        // The inherited connected flag of the wrapper stays false, because only the delegate
        // records the connection.
        connection.connect();
    }

    @Override
    public void disconnect() {
        connection.disconnect();
    }

    @Override
    public boolean usingProxy() {
        return connection.usingProxy();
    }

    @Override
    public void setAuthenticator(Authenticator auth) {
        connection.setAuthenticator(auth);
    }

    @Override
    public String getHeaderFieldKey(int n) {
        return connection.getHeaderFieldKey(n);
    }

    @Override
    public void setFixedLengthStreamingMode(int contentLength) {
        // The delegate enforces its own rules, so a call after it has connected fails there with
        // IllegalStateException.
        connection.setFixedLengthStreamingMode(contentLength);
    }

    @Override
    public void setFixedLengthStreamingMode(long contentLength) {
        connection.setFixedLengthStreamingMode(contentLength);
    }

    @Override
    public void setChunkedStreamingMode(int chunklen) {
        // As with the fixed length modes, this must happen before the delegate connects.
        connection.setChunkedStreamingMode(chunklen);
    }

    @Override
    public String getHeaderField(int n) {
        return connection.getHeaderField(n);
    }

    @Override
    public void setInstanceFollowRedirects(boolean followRedirects) {
        connection.setInstanceFollowRedirects(followRedirects);
    }

    @Override
    public boolean getInstanceFollowRedirects() {
        return connection.getInstanceFollowRedirects();
    }

    @Override
    public void setRequestMethod(String method) throws ProtocolException {
        // An unknown method name is rejected by the delegate with ProtocolException.
        connection.setRequestMethod(method);
    }

    @Override
    public String getRequestMethod() {
        return connection.getRequestMethod();
    }

    @Override
    public int getResponseCode() throws IOException {
        // Like getInputStream, this can make the delegate connect and send its request if it has
        // not done so yet.
        return connection.getResponseCode();
    }

    @Override
    public String getResponseMessage() throws IOException {
        return connection.getResponseMessage();
    }

    @SuppressWarnings("deprecation")
    @Override
    public long getHeaderFieldDate(String name, long defaultValue) {
        return connection.getHeaderFieldDate(name, defaultValue);
    }

    @Override
    public Permission getPermission() throws IOException {
        return connection.getPermission();
    }

    @Override
    public InputStream getErrorStream() {
        // Per HttpURLConnection, this is null unless the delegate's request failed with an error
        // body to read.
        return connection.getErrorStream();
    }

    @Override
    public void setConnectTimeout(int timeout) {
        connection.setConnectTimeout(timeout);
    }

    @Override
    public int getConnectTimeout() {
        return connection.getConnectTimeout();
    }

    @Override
    public void setReadTimeout(int timeout) {
        connection.setReadTimeout(timeout);
    }

    @Override
    public int getReadTimeout() {
        return connection.getReadTimeout();
    }

    @Override
    public URL getURL() {
        // The delegate's URL is returned, so any change the delegate makes to it shows here, while
        // the inherited url field keeps the value from the constructor.
        return connection.getURL();
    }

    @Override
    public int getContentLength() {
        return connection.getContentLength();
    }

    @Override
    public long getContentLengthLong() {
        return connection.getContentLengthLong();
    }

    @Override
    public String getContentType() {
        return connection.getContentType();
    }

    @Override
    public String getContentEncoding() {
        return connection.getContentEncoding();
    }

    @Override
    public long getExpiration() {
        return connection.getExpiration();
    }

    @Override
    public long getDate() {
        return connection.getDate();
    }

    @Override
    public long getLastModified() {
        return connection.getLastModified();
    }

    @Override
    public String getHeaderField(String name) {
        return connection.getHeaderField(name);
    }

    @Override
    public Map<String, List<String>> getHeaderFields() {
        return connection.getHeaderFields();
    }

    @Override
    public int getHeaderFieldInt(String name, int defaultValue) {
        return connection.getHeaderFieldInt(name, defaultValue);
    }

    @Override
    public long getHeaderFieldLong(String name, long defaultValue) {
        return connection.getHeaderFieldLong(name, defaultValue);
    }

    @Override
    public Object getContent() throws IOException {
        return connection.getContent();
    }

    /**
     * The raw Class array matches the signature of the overridden URLConnection method.
     */
    @SuppressWarnings("rawtypes")
    @Override
    public Object getContent(Class[] classes) throws IOException {
        return connection.getContent(classes);
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return connection.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return connection.getOutputStream();
    }

    @Override
    public String toString() {
        // The wrapper prints as its delegate.
        return connection.toString();
    }

    @Override
    public void setDoInput(boolean doinput) {
        connection.setDoInput(doinput);
    }

    @Override
    public boolean getDoInput() {
        return connection.getDoInput();
    }

    @Override
    public void setDoOutput(boolean dooutput) {
        connection.setDoOutput(dooutput);
    }

    @Override
    public boolean getDoOutput() {
        return connection.getDoOutput();
    }

    @Override
    public void setAllowUserInteraction(boolean allowuserinteraction) {
        connection.setAllowUserInteraction(allowuserinteraction);
    }

    @Override
    public boolean getAllowUserInteraction() {
        return connection.getAllowUserInteraction();
    }

    @Override
    public void setUseCaches(boolean usecaches) {
        connection.setUseCaches(usecaches);
    }

    @Override
    public boolean getUseCaches() {
        return connection.getUseCaches();
    }

    @Override
    public void setIfModifiedSince(long ifmodifiedsince) {
        connection.setIfModifiedSince(ifmodifiedsince);
    }

    @Override
    public long getIfModifiedSince() {
        return connection.getIfModifiedSince();
    }

    @Override
    public boolean getDefaultUseCaches() {
        return connection.getDefaultUseCaches();
    }

    @Override
    public void setDefaultUseCaches(boolean defaultusecaches) {
        // On URLConnection this default is shared by all connections, so the call affects later
        // connections and not only the delegate.
        connection.setDefaultUseCaches(defaultusecaches);
    }

    @Override
    public void setRequestProperty(String key, String value) {
        // Like addRequestProperty, this is refused by the delegate once it is connected.
        connection.setRequestProperty(key, value);
    }

    @Override
    public void addRequestProperty(String key, String value) {
        connection.addRequestProperty(key, value);
    }

    @Override
    public String getRequestProperty(String key) {
        return connection.getRequestProperty(key);
    }

    @Override
    public Map<String, List<String>> getRequestProperties() {
        // The map comes from the delegate, which for HttpURLConnection is unmodifiable and
        // unavailable once connected.
        return connection.getRequestProperties();
    }
}
