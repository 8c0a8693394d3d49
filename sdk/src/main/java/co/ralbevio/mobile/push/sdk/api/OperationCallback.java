/*
 * Hands the original input back with the result, on success and on failure alike.
 */
package co.ralbevio.mobile.push.sdk.api;

/**
 * Receives the outcome of an operation together with its input.
 */
public interface OperationCallback<T> {
    void onSuccess(T input, OperationResult result);

    void onFailure(T input, OperationResult result);
}
