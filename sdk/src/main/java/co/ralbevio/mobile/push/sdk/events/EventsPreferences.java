/*
 * Holds one shared EventsUrl for the package. It builds the events URL by appending the events
 * segment to MceServerUrl's channel URL.
 */
package co.ralbevio.mobile.push.sdk.events;

import android.content.Context;

import co.ralbevio.mobile.push.sdk.MceServerUrl;
import co.ralbevio.mobile.push.sdk.Preferences;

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
            return getChannelUrl(context, "events");
        }
    }
}
