/*
 * Handles the SDK's built-in notification action types "dial", "url", "custom" and "openApp". For
 * each, it builds an Intent from the payload's "value" entry and starts it if some activity can
 * resolve it. It then broadcasts NOTIFICATION_ACTION feedback and, for taps that came from a
 * notification on a mapped type, sends a click event, handing the event to the queued events
 * client if sending fails. Any other type broadcasts ACTION_NOT_REGISTERED feedback and launches
 * nothing. The static type table is shared by handleAction and by outside callers of
 * getClickEventDetails.
 */
package co.ralbevio.mobile.push.sdk.notification;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import co.ralbevio.mobile.push.sdk.SdkTags;
import co.ralbevio.mobile.push.sdk.api.Constants;
import co.ralbevio.mobile.push.sdk.api.MceSdk;
import co.ralbevio.mobile.push.sdk.api.OperationCallback;
import co.ralbevio.mobile.push.sdk.api.OperationResult;
import co.ralbevio.mobile.push.sdk.api.attribute.Attribute;
import co.ralbevio.mobile.push.sdk.api.attribute.StringAttribute;
import co.ralbevio.mobile.push.sdk.api.event.Event;
import co.ralbevio.mobile.push.sdk.api.notification.MceNotificationAction;
import co.ralbevio.mobile.push.sdk.api.notification.NotificationDetails;
import co.ralbevio.mobile.push.sdk.messaging.MessagingManager;
import co.ralbevio.mobile.push.sdk.util.Logger;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MceNotificationActionImpl implements MceNotificationAction, SdkTags {
    private static final String TAG = "MceNotificationActionImpl";

    /**
     * Written as the PUSH_TYPE entry of every NOTIFICATION_ACTION feedback bundle this class
     * sends.
     */
    public static final String SIMPLE_PUSH_TYPE = "simple";
    /**
     * Extra key from the Android Custom Tabs protocol; setupChromeTabs only needs the key to be
     * present in the view intent.
     */
    private static final String EXTRA_CUSTOM_TABS_SESSION = "android.support.customtabs.extra.SESSION";

    /**
     * Pairs the event name sent for a click with the attribute name under which the action's value
     * is recorded on that event.
     */
    public static class ClickEventDetails {
        public String eventName;
        public String valueName;

        private ClickEventDetails(String eventName, String valueName) {
            this.eventName = eventName;
            this.valueName = valueName;
        }
    }

    /**
     * Filled once in the static block below with "openApp", "dial" and "url"; "custom" has no
     * entry, so custom actions get neither a value attribute nor a click event.
     */
    private static Map<String, ClickEventDetails> ACTION_TYPE_TO_CLICK_EVENT_DETAILS = new HashMap<String, ClickEventDetails>();

    static {
        ACTION_TYPE_TO_CLICK_EVENT_DETAILS.put("openApp",
                new ClickEventDetails("appOpened", "payload"));
        ACTION_TYPE_TO_CLICK_EVENT_DETAILS.put("dial",
                new ClickEventDetails("phoneNumberClicked", "phoneNumber"));
        ACTION_TYPE_TO_CLICK_EVENT_DETAILS.put("url",
                new ClickEventDetails("urlClicked", "url"));
    }

    /**
     * Returns null for any type not in the table, such as "custom" or an unknown type.
     */
    public static ClickEventDetails getClickEventDetails(String actionType) {
        return ACTION_TYPE_TO_CLICK_EVENT_DETAILS.get(actionType);
    }

    @Override
    public void init(Context context, JSONObject initOptions) {

    }

    @Override
    public void update(Context context, JSONObject updateOptions) {

    }

    /**
     * Every notification is shown; the details and source bundle are not examined.
     */
    @Override
    public boolean shouldDisplayNotification(Context context, NotificationDetails notificationDetails, Bundle sourceBundle) {
        return true;
    }

    @Override
    public void handleAction(final Context context, String type, String name,
                             String attribution, final String mailingId, Map<String, String> payload, boolean fromNotification) {

        Logger.v(TAG, "Handle action: " + type);
        Intent intent = null;
        // Every branch reads its target from the payload key "value"; the openApp branch later
        // replaces it with the whole payload as JSON.
        String value = payload.get("value");
        if ("dial".equals(type)) {
            // Only hyphens are stripped, e.g. "555-123-4567" becomes "tel:5551234567"; spaces or
            // parentheses stay in the number.
            value = value.replaceAll("-", "");
            intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + value));
        } else if ("url".equals(type)) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(value));
            // The Custom Tabs extra is added only on API 18 and above, matching the @TargetApi on
            // setupChromeTabs, because Bundle.putBinder needs API 18.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                setupChromeTabs(intent);
            }
        } else if ("custom".equals(type)) {
            // For custom actions the value is used as the Intent action string itself.
            intent = new Intent(value);
        } else if ("openApp".equals(type)) {
            intent = context.getPackageManager().getLaunchIntentForPackage(
                    context.getPackageName());
            // Each payload entry is copied onto the launch intent as a string extra so the opened
            // activity can read it.
            for (String key : payload.keySet()) {
                intent.putExtra(key, payload.get(key));
            }
            // For example, a payload {"value":"x"} is recorded as the text {"value":"x"} in the
            // feedback bundle and the "payload" attribute.
            value = new JSONObject(payload).toString();
        } else {
            // Unknown types return here, before any launch, feedback of NOTIFICATION_ACTION or
            // click event; the feedback bundle carries the type so receivers can see which one was
            // not handled.
            Logger.e(TAG, "Unknown type in default SDK notification action: " + type);
            Bundle extras = new Bundle();
            extras.putString("co.ralbevio.mobile.push.sdk.ACTION_TYPE", type);
            MessagingManager.broadcastFeedback(context, Constants.Feedback.BroadcastAction.ACTION_NOT_REGISTERED,
                    extras, null);
            return;
        }


        if (intent != null) {
            // Starting only when an activity matches keeps startActivity from throwing
            // ActivityNotFoundException; otherwise the tap is only logged, with no feedback or
            // event.
            if (isCallable(context, intent)) {
                intent.addFlags(MceSdk.getNotificationsClient().getNotificationsPreference().getFlags(context));
                // Closing system dialogs collapses the notification shade so the launched activity
                // is visible.
                Intent it = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                context.sendBroadcast(it);
                context.startActivity(intent);

                // Custom actions have no click event details
                ClickEventDetails clickEventDetails = ACTION_TYPE_TO_CLICK_EVENT_DETAILS.get(type);

                List<Attribute> clickEventsAttributes = new LinkedList<Attribute>();
                // The value attribute is added only when both the value and a table entry exist,
                // so the list can be empty.
                if (value != null && clickEventDetails != null) {
                    clickEventsAttributes.add(new StringAttribute(clickEventDetails.valueName, value));
                }

                // One timestamp is shared by the feedback bundle and the click event so both
                // report the same time.
                Date now = new Date();

                Bundle eventBundle = new Bundle();
                eventBundle.putLong("co.ralbevio.mobile.push.sdk.EVENT_TIME",
                        now.getTime());
                eventBundle.putString("co.ralbevio.mobile.push.sdk.PUSH_TYPE",
                        MceNotificationActionImpl.SIMPLE_PUSH_TYPE);
                eventBundle.putString("co.ralbevio.mobile.push.sdk.ACTION_TYPE", type);
                eventBundle.putString("co.ralbevio.mobile.push.sdk.ACTION_VALUE", value);

                // Feedback is broadcast for every launched action, including custom ones and calls
                // where fromNotification is false.
                MessagingManager.broadcastFeedback(context, Constants.Feedback.BroadcastAction.NOTIFICATION_ACTION, eventBundle, null);

                // A click event is sent only for taps from a notification on a type in the table.
                if (fromNotification && clickEventDetails != null) {
                    Event event = new Event("simpleNotification", clickEventDetails.eventName,
                            now, clickEventsAttributes, attribution, mailingId);
                    MceSdk.getEventsClient(false).sendEvent(context, event, new OperationCallback<Event>() {
                        @Override
                        public void onSuccess(Event success, OperationResult operationResult) {

                        }

                        @Override
                        public void onFailure(Event input, OperationResult result) {
                            // On failure the same event is passed to the queued events client;
                            // success needs no further work.
                            MceSdk.getQueuedEventsClient().sendEvent(context, input);
                        }
                    });
                }
            } else {
                Log.e(Logger.TAG, "No activity found to handle the notification notification.");
            }
        }
    }

    /**
     * Putting a null binder under the session key is enough for a browser that supports Custom
     * Tabs to open the URL as a custom tab.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void setupChromeTabs(Intent intent) {
        Bundle bundle = new Bundle();
        bundle.putBinder(EXTRA_CUSTOM_TABS_SESSION, null);
        intent.putExtras(bundle);
    }

    private boolean isCallable(Context context, Intent intent) {
        // MATCH_DEFAULT_ONLY limits the query to activities in CATEGORY_DEFAULT, the ones
        // startActivity can pick for an implicit intent.
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }
}
