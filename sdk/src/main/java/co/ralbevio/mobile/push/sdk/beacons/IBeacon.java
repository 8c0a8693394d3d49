/*
 * An immutable iBeacon identity made of a proximity UUID string plus major and minor numbers.
 * IBeaconsJson builds it from broadcast JSON, and toString prints all three.
 */
package co.ralbevio.mobile.push.sdk.beacons;

/**
 * An iBeacon region the SDK reports on: its proximity UUID, major and minor.
 */
public class IBeacon {
    private final String uuid;
    private final int major;
    private final int minor;

    public IBeacon(String uuid, int major, int minor) {
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
    }

    public String getUuid() {
        return uuid;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    @Override
    public String toString() {
        return "IBeacon{uuid=" + uuid + ", major=" + major + ", minor=" + minor + "}";
    }
}
