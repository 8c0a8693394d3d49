package co.ralbevio.mobile.push.sdk.events;

import android.content.Context;

import co.ralbevio.mobile.push.sdk.MceServerUrl;
import co.ralbevio.mobile.push.sdk.Preferences;
import co.ralbevio.mobile.push.sdk.api.MceSdk;
import co.ralbevio.mobile.push.sdk.api.registration.RegistrationDetails;

/**
 * Events settings and the events URL.
 */
class EventsPreferences extends Preferences {

    /**
     * baseUrl/dla/1.0/apps/appKey/users/userId/channels/channelId/events, read on each call.
     */
    static final EventsUrl URL = new EventsUrl();

    static class EventsUrl extends MceServerUrl {

        String getEventsUrl(Context context) {
            RegistrationDetails registrationDetails = MceSdk.getRegistrationClient().getRegistrationDetails(context);
            return buildURL(getBaseUrl(), "dla", "1.0",
                    "apps", MceSdk.getRegistrationClient().getAppKey(context),
                    "users", registrationDetails.getUserId(),
                    "channels", registrationDetails.getChannelId(),
                    "events");
        }
    }
}
