// Stand-in for the Firebase core library: the push service is not rebuilt; one default app per process.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static FirebaseApp defaultApp;

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (defaultApp == null) {
            // Never null here, whereas the library returns null without default options.
            defaultApp = new FirebaseApp();
        }
        return defaultApp;
    }
}
