package nl.ixvodex.util.io.auth;

/**
 * Implemented by components that accept an AuthProvider. getAuthProviderClass names the provider
 * type that setAuthTokenProvider expects to receive.
 */
public interface AuthProviderConsumer {

    /**
     * The type of the given provider is expected to match the class returned by
     * {@link AuthProviderConsumer#getAuthProviderClass()}. An
     * implementation of this method will be:
     * <p>
     * authorisationTokenProvider = (OAuth2TokenProvider)
     * authorisationTokenProvider;
     *
     * @param authorisationTokenProvider the provider to use for authorisation
     */
    void setAuthTokenProvider(final AuthProvider authorisationTokenProvider);

    /**
     * The value of this class will be the value of the type expected by
     * the method {@link AuthProviderConsumer#setAuthTokenProvider(AuthProvider)}
     *
     * @return return the Class of implementation of the Authorisation Provider
     */
    Class getAuthProviderClass();

}
