package co.ralbevio.mobile.push.sdk.api.attribute;

/**
 * Client for the attributes API.
 */
public interface AttributesClient {
}
