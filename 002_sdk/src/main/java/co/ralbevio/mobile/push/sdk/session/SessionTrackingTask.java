package co.ralbevio.mobile.push.sdk.session;

/**
 * Watches the session timeout while the app is in the background.
 */
public class SessionTrackingTask {
    private static final SessionTrackingTask INSTANCE = new SessionTrackingTask();

    public static SessionTrackingTask getInstance() {
        return INSTANCE;
    }
}
