package co.ralbevio.mobile.push.sdk.api.attribute;

/**
 * Client for the attributes API that queues its operations.
 */
public interface QueuedAttributesClient {
}
