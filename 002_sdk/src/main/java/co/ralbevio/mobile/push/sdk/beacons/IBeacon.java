package co.ralbevio.mobile.push.sdk.beacons;

/**
 * An iBeacon region the SDK reports on.
 */
public class IBeacon {
}
