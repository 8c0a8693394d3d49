/*
 * Carries the channel id, user id and push token the SDK registered with.
 */
package co.ralbevio.mobile.push.sdk.api.registration;

/**
 * The SDK's registration. A null channel or user id means not registered.
 */
public interface RegistrationDetails {
    String getChannelId();

    String getUserId();

    String getPushToken();
}
