/*
 * Process-wide holder of the server base URL: only classes in this package can set it, and any
 * thread can read it through the volatile field.
 */
package co.ralbevio.mobile.push.sdk.api;

/**
 * Holds the server base URL the SDK talks to. Null means not configured.
 */
public class Endpoint {
    private static final Endpoint INSTANCE = new Endpoint();

    private volatile String baseUrl;

    private Endpoint() {
    }

    public static Endpoint getInstance() {
        return INSTANCE;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }
}
