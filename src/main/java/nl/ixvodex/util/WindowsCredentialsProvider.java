package nl.ixvodex.util;

import org.apache.http.annotation.Contract;
import org.apache.http.annotation.ThreadingBehavior;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.auth.win.CurrentWindowsCredentials;
import org.apache.http.util.Args;

/**
 * {@code WindowsCredentialsProvider} impersonates current windows user when
 * authenticating with NTLM or SPNEGO authentication schemes.
 *
 * <pre>
 * {@code
 * final CredentialsProvider credentialsProvider =
 *         new WindowsCredentialsProvider(
 *                 new BasicCredentialsProvider());
 * credentialsProvider.setCredentials(
 *         AuthScope.ANY,
 *         new NTCredentials("user", "password",
 *                 "myworkstation", "myfulldomain"));
 *
 * WindowsCredentialsProvider provider = new WindowsCredentialsProvider(credentialsProvider);
 *
 * CloseableHttpClient httpclient = HttpClients.custom()
 *         .setDefaultCredentialsProvider(provider)
 *         .build();
 * }
 * </pre>
 */
@Contract(threading = ThreadingBehavior.SAFE)
public class WindowsCredentialsProvider implements CredentialsProvider {

    private final CredentialsProvider provider;

    public WindowsCredentialsProvider(final CredentialsProvider provider) {
        super();
        // A null provider is rejected with an IllegalArgumentException.
        this.provider = Args.notNull(provider, "Credentials provider");
    }

    @Override
    public Credentials getCredentials(final AuthScope authScope) {
        final String scheme = authScope.getScheme();
        // For NTLM and Negotiate scopes, compared ignoring case, the current Windows user's
        // credentials are returned. Other schemes, including the null scheme of AuthScope.ANY, go
        // to the wrapped provider.
        return "NTLM".equalsIgnoreCase(scheme) || "Negotiate".equalsIgnoreCase(scheme) ?
            CurrentWindowsCredentials.INSTANCE : this.provider.getCredentials(authScope);
    }

    @Override
    public void setCredentials(final AuthScope authScope, final Credentials credentials) {
        // Stored only in the wrapped provider; for NTLM and Negotiate scopes getCredentials still
        // returns the current user's credentials.
        this.provider.setCredentials(authScope, credentials);
    }

    @Override
    public void clear() {
        this.provider.clear();
    }

}
