package co.ralbevio.mobile.push.sdk;

/**
 * Marks the SDK's own classes. It has no members: log tags are passed as literals.
 */
public interface SdkTags {
}
