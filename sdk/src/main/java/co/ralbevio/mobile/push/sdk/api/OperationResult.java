/*
 * Immutable value that says whether an operation succeeded and carries its HTTP response and any
 * exception.
 */
package co.ralbevio.mobile.push.sdk.api;

import co.ralbevio.mobile.push.sdk.util.HttpHelper;

/**
 * The outcome of an operation; the response and the exception may be null.
 */
public class OperationResult {
    private final boolean success;
    private final HttpHelper.Response httpResponse;
    /**
     * Has no getter; the exception shows only through toString.
     */
    private final Exception exception;

    public OperationResult(boolean success, HttpHelper.Response httpResponse, Exception exception) {
        this.success = success;
        this.httpResponse = httpResponse;
        this.exception = exception;
    }

    public boolean isSuccess() {
        return success;
    }

    public HttpHelper.Response getHttpResponse() {
        return httpResponse;
    }

    @Override
    public String toString() {
        return "OperationResult{success=" + success + ", response=" + httpResponse + ", exception=" + exception + "}";
    }
}
