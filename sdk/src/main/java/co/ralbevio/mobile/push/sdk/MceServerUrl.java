/*
 * Builds SDK server URLs by joining path segments under the configured base URL. getChannelUrl
 * reads the app key and the current user and channel ids on every call, so a changed registration
 * shows up in the next URL it builds.
 */
package co.ralbevio.mobile.push.sdk;

import android.content.Context;

import co.ralbevio.mobile.push.sdk.api.Endpoint;
import co.ralbevio.mobile.push.sdk.api.MceSdk;
import co.ralbevio.mobile.push.sdk.api.registration.RegistrationDetails;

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

    /**
     * baseUrl/dla/1.0/apps/appKey/users/userId/channels/channelId[/operation] for the current
     * registration, read on each call.
     */
    public String getChannelUrl(Context context, String... operation) {
        RegistrationDetails registrationDetails = MceSdk.getRegistrationClient().getRegistrationDetails(context);
        String channelUrl = buildURL(getBaseUrl(), "dla", "1.0", "apps", MceSdk.getRegistrationClient().getAppKey(context),
                "users", registrationDetails.getUserId(), "channels", registrationDetails.getChannelId());
        // Only the first operation is appended; any further arguments are ignored.
        return operation.length == 0 ? channelUrl : buildURL(channelUrl, operation[0]);
    }
}
