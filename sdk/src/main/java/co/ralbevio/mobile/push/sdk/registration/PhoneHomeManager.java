/*
 * Hands a new PhoneHomeIntentService to AlarmScheduler with both flags true; the request and the
 * handling of the server's answer all happen in that listener's trigger.
 */
package co.ralbevio.mobile.push.sdk.registration;

import android.content.Context;

import co.ralbevio.mobile.push.sdk.wi.AlarmScheduler;

/**
 * Asks the server what it knows of this installation, when the server no longer recognises it.
 */
public class PhoneHomeManager {

    /**
     * The request runs on the phone home listener's own trigger, right away.
     */
    public static void phoneHome(Context context) {
        new AlarmScheduler(context).schedule(new PhoneHomeIntentService(), true, true);
    }
}
