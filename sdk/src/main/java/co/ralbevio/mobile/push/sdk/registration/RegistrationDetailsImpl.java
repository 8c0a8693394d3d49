/*
 * Immutable holder of a channel id, user id and push token, any of which may be null.
 */
package co.ralbevio.mobile.push.sdk.registration;

import co.ralbevio.mobile.push.sdk.api.registration.RegistrationDetails;

/**
 * A snapshot of the registration, built on every call.
 */
class RegistrationDetailsImpl implements RegistrationDetails {
    private final String channelId;
    private final String userId;
    private final String pushToken;

    /**
     * Values are kept as given, nulls included; nothing is read from preferences afterwards, so
     * later changes to the stored registration are not reflected in an existing instance.
     */
    RegistrationDetailsImpl(String channelId, String userId, String pushToken) {
        this.channelId = channelId;
        this.userId = userId;
        this.pushToken = pushToken;
    }

    @Override
    public String getChannelId() {
        return channelId;
    }

    @Override
    public String getUserId() {
        return userId;
    }

    @Override
    public String getPushToken() {
        return pushToken;
    }

    @Override
    public String toString() {
        return "RegistrationDetails{channelId=" + channelId + ", userId=" + userId + ", pushToken=" + pushToken + "}";
    }
}
