package co.ralbevio.mobile.push.sdk.registration;

import android.content.Context;

import co.ralbevio.mobile.push.sdk.api.OperationResult;

/**
 * The registration requests to the server. Results are never null.
 */
class RegistrationManager {

    static void init(Context context) {
        throw new UnsupportedOperationException("pending");
    }

    static OperationResult register(Context context) {
        throw new UnsupportedOperationException("pending");
    }

    static OperationResult updateRegistration(Context context, String appKey) {
        throw new UnsupportedOperationException("pending");
    }

    static OperationResult updateTimezone(Context context) {
        throw new UnsupportedOperationException("pending");
    }

    static OperationResult verifyZebra(Context context) {
        throw new UnsupportedOperationException("pending");
    }

    static boolean shouldUpdateZebraClientId(Context context) {
        throw new UnsupportedOperationException("pending");
    }
}
