package com.melvarex.model;

/**
 * A web address served behind HTTP authentication, with the credentials to send for it. The
 * application data lists them; GenericMagDataHolder keeps them through
 * {@code addProtectedUrl(url, credentials)}.
 * <p>
 * JSON form of one protected URL in the application data (read by the data helper, which passes
 * both strings to addProtectedUrl):
 * <pre>
 * { "url": "url prefix of the protected pages", "credentials": "login:password" }
 * </pre>
 */
public class ProtectedUrl {

    private final String url;
    private final String credentials;

    /**
     * @param url         the protected address; pages whose address starts with it are covered
     * @param credentials the HTTP authentication credentials, as "login:password"
     */
    public ProtectedUrl(String url, String credentials) {
        this.url = url;
        this.credentials = credentials;
    }

    public String getUrl() {
        return url;
    }

    /**
     * @return the credentials as "login:password"
     */
    public String getCredentials() {
        return credentials;
    }
}
