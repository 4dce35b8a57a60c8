/*
 * Holds connection settings as a value: two timeouts, a URL and its string, request headers, input
 * and output flags, and proxy host and port. Instances are built only through the nested Builder,
 * which rejects a build unless both timeouts and both flags are set. The other five properties may
 * stay null. equals and hashCode compare all nine properties.
 */
package nl.ixvodex.util;

import java.net.URL;
import java.util.Map;

import javax.annotation.Nullable;

@SuppressWarnings("Immutable")
final class AutoValue_ConnectionInformation extends ConnectionInformation {

  private final int connectionTimeOut;
  private final int readTimeOut;
  private final URL url;
  private final String urlString;
  /**
   * The map reference is stored as given, so later changes by whoever holds the same map show
   * through getRequestHeaders, equals and hashCode.
   */
  private final Map<String, String> requestHeaders;
  private final boolean doInput;
  private final boolean doOutput;
  private final String proxyUrl;
  /**
   * Boxed so that null can mean no port; once proxyPort(int) has been called on the builder it is
   * never null.
   */
  private final Integer proxyPort;

  private AutoValue_ConnectionInformation(
      int connectionTimeOut,
      int readTimeOut,
      @Nullable URL url,
      @Nullable String urlString,
      @Nullable Map<String, String> requestHeaders,
      boolean doInput,
      boolean doOutput,
      @Nullable String proxyUrl,
      @Nullable Integer proxyPort) {
    this.connectionTimeOut = connectionTimeOut;
    this.readTimeOut = readTimeOut;
    this.url = url;
    this.urlString = urlString;
    this.requestHeaders = requestHeaders;
    this.doInput = doInput;
    this.doOutput = doOutput;
    this.proxyUrl = proxyUrl;
    this.proxyPort = proxyPort;
  }

  @Override
  public int getConnectionTimeOut() {
    return connectionTimeOut;
  }

  @Override
  public int getReadTimeOut() {
    return readTimeOut;
  }

  @Nullable
  @Override
  public URL getUrl() {
    return url;
  }

  @Nullable
  @Override
  public String getUrlString() {
    return urlString;
  }

  @Nullable
  @Override
  public Map<String, String> getRequestHeaders() {
    return requestHeaders;
  }

  @Override
  public boolean getDoInput() {
    return doInput;
  }

  @Override
  public boolean getDoOutput() {
    return doOutput;
  }

  @Nullable
  @Override
  public String getProxyUrl() {
    return proxyUrl;
  }

  @Nullable
  @Override
  public Integer getProxyPort() {
    return proxyPort;
  }

  @Override
  public String toString() {
    return "ConnectionInformation{"
        + "connectionTimeOut=" + connectionTimeOut + ", "
        + "readTimeOut=" + readTimeOut + ", "
        + "url=" + url + ", "
        + "urlString=" + urlString + ", "
        + "requestHeaders=" + requestHeaders + ", "
        + "doInput=" + doInput + ", "
        + "doOutput=" + doOutput + ", "
        + "proxyUrl=" + proxyUrl + ", "
        + "proxyPort=" + proxyPort
      + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any ConnectionInformation, not just this class, and reads the other side through its
    // getters.
    if (o instanceof ConnectionInformation) {
      ConnectionInformation that = (ConnectionInformation) o;
      // Each nullable property counts as equal when both sides are null, and unequal when only one
      // side is null.
      return (this.connectionTimeOut == that.getConnectionTimeOut())
           && (this.readTimeOut == that.getReadTimeOut())
           && (this.url == null ? that.getUrl() == null : this.url.equals(that.getUrl()))
           && (this.urlString == null ? that.getUrlString() == null : this.urlString.equals(that.getUrlString()))
           && (this.requestHeaders == null ? that.getRequestHeaders() == null : this.requestHeaders.equals(that.getRequestHeaders()))
           && (this.doInput == that.getDoInput())
           && (this.doOutput == that.getDoOutput())
           && (this.proxyUrl == null ? that.getProxyUrl() == null : this.proxyUrl.equals(that.getProxyUrl()))
           && (this.proxyPort == null ? that.getProxyPort() == null : this.proxyPort.equals(that.getProxyPort()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Multiplies by 1000003 and XORs in each property in turn; int overflow wraps. Example:
    // connectionTimeOut 5 gives 1 * 1000003 = 1000003, then 1000003 ^ 5 = 1000006. A null property
    // adds 0, and a boolean adds 1231 or 1237, the same values Boolean.hashCode uses.
    int h = 1;
    h *= 1000003;
    h ^= this.connectionTimeOut;
    h *= 1000003;
    h ^= this.readTimeOut;
    h *= 1000003;
    h ^= (url == null) ? 0 : this.url.hashCode();
    h *= 1000003;
    h ^= (urlString == null) ? 0 : this.urlString.hashCode();
    h *= 1000003;
    h ^= (requestHeaders == null) ? 0 : this.requestHeaders.hashCode();
    h *= 1000003;
    h ^= this.doInput ? 1231 : 1237;
    h *= 1000003;
    h ^= this.doOutput ? 1231 : 1237;
    h *= 1000003;
    h ^= (proxyUrl == null) ? 0 : this.proxyUrl.hashCode();
    h *= 1000003;
    h ^= (proxyPort == null) ? 0 : this.proxyPort.hashCode();
    return h;
  }

  static final class Builder extends ConnectionInformation.Builder {
    /**
     * Boxed types let null mean that a property has not been set yet; build relies on this to find
     * missing required properties.
     */
    private Integer connectionTimeOut;
    private Integer readTimeOut;
    private URL url;
    private String urlString;
    private Map<String, String> requestHeaders;
    private Boolean doInput;
    private Boolean doOutput;
    private String proxyUrl;
    private Integer proxyPort;
    @Override
    public ConnectionInformation.Builder connectionTimeOut(int connectionTimeOut) {
      this.connectionTimeOut = connectionTimeOut;
      return this;
    }
    @Override
    public ConnectionInformation.Builder readTimeOut(int readTimeOut) {
      this.readTimeOut = readTimeOut;
      return this;
    }
    @Override
    public ConnectionInformation.Builder url(@Nullable URL url) {
      this.url = url;
      return this;
    }
    @Override
    public ConnectionInformation.Builder urlString(@Nullable String urlString) {
      this.urlString = urlString;
      return this;
    }
    /**
     * Returns the headers map set so far, or null if requestHeaders has not been called.
     */
    @Nullable
    @Override
    protected Map<String, String> getRequestHeaders() {
      return requestHeaders;
    }
    @Override
    public ConnectionInformation.Builder requestHeaders(@Nullable Map<String, String> requestHeaders) {
      this.requestHeaders = requestHeaders;
      return this;
    }
    @Override
    public ConnectionInformation.Builder doInput(boolean doInput) {
      this.doInput = doInput;
      return this;
    }
    @Override
    public ConnectionInformation.Builder doOutput(boolean doOutput) {
      this.doOutput = doOutput;
      return this;
    }
    @Override
    public ConnectionInformation.Builder proxyUrl(@Nullable String proxyUrl) {
      this.proxyUrl = proxyUrl;
      return this;
    }
    @Override
    public ConnectionInformation.Builder proxyPort(int proxyPort) {
      // The int is autoboxed, so any call, even with 0, makes the port non-null.
      this.proxyPort = proxyPort;
      return this;
    }
    @Override
    public ConnectionInformation build() {
      // Collects a space-prefixed name for each unset required property. With readTimeOut and
      // doOutput unset, the message is "Missing required properties: readTimeOut doOutput".
      String missing = "";
      if (connectionTimeOut == null) {
        missing += " connectionTimeOut";
      }
      if (readTimeOut == null) {
        missing += " readTimeOut";
      }
      if (doInput == null) {
        missing += " doInput";
      }
      if (doOutput == null) {
        missing += " doOutput";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // All four required boxed values were checked above, so unboxing them here cannot hit null.
      // The builder is not reset, so it can build again with the same values.
      return new AutoValue_ConnectionInformation(
          this.connectionTimeOut,
          this.readTimeOut,
          this.url,
          this.urlString,
          this.requestHeaders,
          this.doInput,
          this.doOutput,
          this.proxyUrl,
          this.proxyPort);
    }
  }

}
