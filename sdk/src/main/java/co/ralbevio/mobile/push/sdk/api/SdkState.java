/*
 * Lifecycle states of the SDK's registration; restart sets UNREGISTERED before starting again.
 */
package co.ralbevio.mobile.push.sdk.api;

public enum SdkState {
    UNREGISTERED,
    REGISTERED,
    UPDATING,
    STOPPED
}
