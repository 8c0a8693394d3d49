/*
 * Handles both listener alarms and system broadcasts. It first lets BaseAlarmReceiver dispatch any
 * listener alarm. Then, only when the device already has a channel id, it queues a registration
 * update on a time zone change, queues a locale attribute update on a locale change, and runs
 * MceApplication's initVerification by reflection after boot. A package-replaced broadcast is only
 * logged, and any throwable is logged and swallowed.
 */
package co.ralbevio.mobile.push.sdk.wi;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import co.ralbevio.mobile.push.sdk.api.MceApplication;
import co.ralbevio.mobile.push.sdk.api.MceSdk;
import co.ralbevio.mobile.push.sdk.api.attribute.Attribute;
import co.ralbevio.mobile.push.sdk.attributes.AttributesQueueConsumer;
import co.ralbevio.mobile.push.sdk.registration.DeviceAttributes;
import co.ralbevio.mobile.push.sdk.registration.RegistrationIntentService;
import co.ralbevio.mobile.push.sdk.util.Logger;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class AlarmReceiver extends BaseAlarmReceiver {

    private static final String TAG = "AlarmReceiver";

	@Override
    public void onReceive(final Context context, Intent intent) {
        Log.e(TAG, "onReceive");
        if (intent == null) {
            return;
        }
        try {
            // need to call base Alarm receiver first, in order to call registered listeners.
            super.onReceive(context, intent);

            final String intentAction = intent.getAction();
            Log.e(TAG, "onReceive: " + intentAction + ", " + intent.getDataString());
            // A null channel id means the device is not registered yet, so the system events below
            // are ignored.
            if (intentAction != null && MceSdk.getRegistrationClient().getRegistrationDetails(context).getChannelId() != null) {
                if (intentAction.equals(Intent.ACTION_TIMEZONE_CHANGED)) {
                    Logger.i(TAG, "Time zone changed...");
                    RegistrationIntentService.addToQueue(context, RegistrationIntentService.RegistrationType.TIMEZONE_UPDATE);
                } else if (intentAction.equals(Intent.ACTION_LOCALE_CHANGED)) {
                    Logger.i(TAG, "Locale changed...");

                    final List<Attribute> list = new ArrayList<Attribute>(1);
                    // The attribute list holds just the refreshed locale attribute.
                    list.add(DeviceAttributes.updateLocaleAttribute(context));
                    try {
                        AttributesQueueConsumer.addToQueue(context, list, true, true, null);
                    } catch (JSONException e) {
                        Logger.e(TAG, "Failed to update locale", e);
                    }
                } else if (intentAction.equals(Intent.ACTION_PACKAGE_REPLACED)) {
                    if (intent.getDataString() != null && intent.getDataString().contains(context.getPackageName())) {
                        Logger.i(TAG, "Package replaced...");
                    }
                } else if (intentAction.equals(Intent.ACTION_BOOT_COMPLETED)) {
                    Logger.i(TAG, "Boot completed...");
                    // By this point super.onReceive has already restored the persisted alarms,
                    // provided a base URL is configured.
                    initSdk(context);
                }
            }
        } catch (final Throwable t) {
            Logger.e(TAG, "Unexpected error", t);
        }
    }

    protected static void initSdk(final Context context) {
        try {
            // initVerification is not public, so it is looked up with getDeclaredMethod and made
            // accessible. It is invoked with a null receiver, which requires it to be static, and
            // any reflection failure is only logged.
            Method initMethod = MceApplication.class.getDeclaredMethod("initVerification", Context.class);
            initMethod.setAccessible(true);
            initMethod.invoke(null, context);
        } catch (Exception e) {
            Logger.e(TAG, "Failed to init sdk", e);
        }

    }
}
