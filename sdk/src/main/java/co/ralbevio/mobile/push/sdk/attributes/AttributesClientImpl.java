/*
 * Implements the attributes client API with two constructors, one taking an executor for callbacks
 * and one without.
 */
package co.ralbevio.mobile.push.sdk.attributes;

import co.ralbevio.mobile.push.sdk.api.attribute.AttributesClient;

import java.util.concurrent.Executor;

/**
 * Attributes client whose callbacks run on the given executor.
 */
public class AttributesClientImpl implements AttributesClient {

    public AttributesClientImpl(Executor callbackExecutor) {
    }

    public AttributesClientImpl() {
    }
}
