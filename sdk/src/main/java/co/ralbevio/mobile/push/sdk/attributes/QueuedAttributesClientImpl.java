package co.ralbevio.mobile.push.sdk.attributes;

import co.ralbevio.mobile.push.sdk.api.attribute.QueuedAttributesClient;

/**
 * Attributes client that queues its operations and runs them one after another.
 */
public class QueuedAttributesClientImpl implements QueuedAttributesClient {
}
