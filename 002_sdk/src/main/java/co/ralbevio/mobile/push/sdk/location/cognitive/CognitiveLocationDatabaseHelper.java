package co.ralbevio.mobile.push.sdk.location.cognitive;

import android.content.Context;

/**
 * The store of custom locations.
 */
public class CognitiveLocationDatabaseHelper {

    public static CognitiveLocationDatabaseHelper getInstance(Context context) {
        throw new UnsupportedOperationException("pending");
    }

    public CustomLocationAccess getCustomLocationAccess() {
        throw new UnsupportedOperationException("pending");
    }

    /**
     * Looks custom locations up by their bare id.
     */
    public static class CustomLocationAccess {

        public CustomLocation getInstance(String locationId) {
            throw new UnsupportedOperationException("pending");
        }
    }
}
