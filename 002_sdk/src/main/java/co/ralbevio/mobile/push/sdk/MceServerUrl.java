package co.ralbevio.mobile.push.sdk;

import co.ralbevio.mobile.push.sdk.api.Endpoint;

/**
 * Base for the server URLs the SDK builds under the configured base URL.
 */
public class MceServerUrl {

    /**
     * Joins the parts with "/" in order; a trailing "/" on a part is dropped so none doubles.
     */
    protected String buildURL(String... parts) {
        StringBuilder url = new StringBuilder();
        for (String part : parts) {
            String value = String.valueOf(part);
            while (value.endsWith("/")) {
                value = value.substring(0, value.length() - 1);
            }
            if (url.length() > 0) {
                url.append('/');
            }
            url.append(value);
        }
        return url.toString();
    }

    /**
     * The SDK base URL, null until it is configured.
     */
    protected String getBaseUrl() {
        return Endpoint.getInstance().getBaseUrl();
    }
}
