/*
 * Turns a push payload into NotificationDetails and runs the registered alert actions around
 * showing it. Sync payloads arrive as a JSONObject and provider payloads as a Bundle; both are
 * reduced to an alert object and an mce object and passed to the four-argument processAlert. That
 * method builds the details through getNotificationDetails, which reads the mce object into an
 * MceNotificationPayload and the alert object into display settings layered over the stored
 * notification preferences. Alert actions are looked up by type in AlertActionRegistry, so an
 * action must be registered before a payload naming it is parsed, or it is skipped.
 */
package co.ralbevio.mobile.push.sdk.notification;

import android.content.Context;
import android.os.Bundle;

import co.ralbevio.mobile.push.sdk.api.MceSdk;
import co.ralbevio.mobile.push.sdk.api.notification.Action;
import co.ralbevio.mobile.push.sdk.api.notification.Expandable;
import co.ralbevio.mobile.push.sdk.api.notification.ExpandableType;
import co.ralbevio.mobile.push.sdk.api.notification.MceNotificationPayload;
import co.ralbevio.mobile.push.sdk.api.notification.NotificationDetails;
import co.ralbevio.mobile.push.sdk.api.notification.NotificationsPreference;
import co.ralbevio.mobile.push.sdk.util.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlertProcessor {
    private static final String TAG = "AlertProcessor";
    /**
     * Legacy key names that are still read so older payloads parse; where both forms can occur,
     * the newer key is checked first.
     */
    public static final String OLD_EXPANDABLE_ACTIONS_KEY = "actions";
    public static final String OLD_NOTIFICATION_ACTION_KEY = "action";
    /**
     * Cap on the actions read from an expandable; extra entries in the array are ignored.
     */
    private static final int MAX_ACTIONS_PER_EXPANDABLE = 3;

    /**
     * Entry point for sync messages. Without an "alert" key, the whole payload is treated as the
     * old flat format and rebuilt by tryParseAlert. The "mce" key is required in both cases, and
     * its absence throws JSONException to the caller.
     */
    public static void processAlert(Context context, JSONObject mcePayloadPlain) throws JSONException {
        final JSONObject notificationDetails;
        if (mcePayloadPlain.has("alert")) {
            // getString coerces a nested object to its JSON text, which is then parsed again, so
            // "alert" may be an object or a string holding JSON.
            notificationDetails = new JSONObject(mcePayloadPlain.getString("alert"));
        } else {
            // Previous message format, try convert to new format
            notificationDetails = tryParseAlert(mcePayloadPlain);
        }
        processAlert(
                context,
                notificationDetails,
                new JSONObject(mcePayloadPlain.getString("mce")),
                MceNotificationPayload.AlertSource.sync);
    }

    /**
     * The Bundle extras carry both parts as JSON text, and the alert is tagged with the provider
     * source.
     */
    public static void processAlert(Context context, Bundle payload) throws JSONException {
        processAlert(
                context,
                new JSONObject(payload.getString("alert")),
                new JSONObject(payload.getString("mce")),
                MceNotificationPayload.AlertSource.provider
        );
    }

    /**
     * Parses the same two Bundle extras as processAlert but only builds the details: it runs no
     * alert actions and shows nothing.
     */
    public static NotificationDetails getNotificationDetails(Context context, Bundle payload) throws JSONException {
        return getNotificationDetails(
                context,
                new JSONObject(payload.getString("alert")),
                new JSONObject(payload.getString("mce"))
        );
    }

    /**
     * Example: {"action":{"type":"t"},"subject":"s","mce":{...}} becomes
     * {"notification-action":{"type":"t"},"subject":"s"}. "action" is renamed, "mce" is dropped
     * because it is passed separately, and every other key is copied unchanged.
     */
    private static JSONObject tryParseAlert(JSONObject mcePayloadPlain) {
        JSONObject newNotificationFormat = new JSONObject();
        Iterator<String> it = mcePayloadPlain.keys();
        while (it.hasNext()) {
            String key = it.next();
            try {
                switch (key) {
                    case OLD_NOTIFICATION_ACTION_KEY:
                        newNotificationFormat.put("notification-action", mcePayloadPlain.getJSONObject(key));
                        break;
                    case "mce":
                        break;
                    default:
                        newNotificationFormat.put(key, mcePayloadPlain.get(key));
                        break;
                }
            } catch (JSONException e) {
                // An "action" value that is not an object throws in getJSONObject; that key is
                // logged and left out, while the remaining keys still copy.
                Logger.d(TAG, "Failed to parse alert for key: " + key, e);
            }
        }
        return newNotificationFormat;
    }

    /**
     * Runs two passes over the action entries. In the first, any action returning true from
     * shouldPreventProcessing stops everything: no alert is shown and no later action is
     * consulted. Then showAlert decides display, and every action gets onAlertProcessing with
     * alertDisabled set to the negation of that result. Any exception, including JSON errors while
     * building the details, is logged and swallowed, so callers never see a failure from here.
     */
    public static void processAlert(Context context, JSONObject alertJSON, JSONObject mcePayloadJSON, MceNotificationPayload.AlertSource alertSource) {
        Logger.d(TAG, "AlertProcessor: processAlert alertJSON: " + alertJSON);
        Logger.d(TAG, "AlertProcessor: processAlert mcePayloadJSON: " + mcePayloadJSON);
        Logger.d(TAG, "AlertProcessor: processAlert alertSource: " + alertSource);

        try {
            final NotificationDetails notificationDetails = getNotificationDetails(context, alertJSON, mcePayloadJSON);
            Logger.d(TAG, "AlertProcessor: processAlert notificationDetails payload: " + notificationDetails.getPayload());
            Logger.d(TAG, "AlertProcessor: processAlert notificationDetails message: " + notificationDetails.getMessage());
            Logger.d(TAG, "AlertProcessor: processAlert notificationDetails subject: " + notificationDetails.getSubject());
            Logger.d(TAG, "AlertProcessor: processAlert notificationDetails mcePayload actions: " + notificationDetails.getMceNotificationPayload().getAlertActionEntries());

            final List<MceNotificationPayload.AlertActionEntry> alertActionEntries = notificationDetails.getMceNotificationPayload().getAlertActionEntries();
            if (alertActionEntries != null) {
                for (final MceNotificationPayload.AlertActionEntry alertActionEntry : alertActionEntries) {
                    MceNotificationPayload.AlertAction alertAction = alertActionEntry.getAction();
                    boolean shouldPreventProcessing = alertAction.shouldPreventProcessing(context, notificationDetails, alertActionEntry.getActionPayload(), alertSource);
                    if (shouldPreventProcessing) {
                        Logger.d(TAG, "Alert action " + alertActionEntry.getAction() + " prevented alert processing");
                        return;
                    }
                }
            }
            // Reached only after every action has declined to veto, so a vetoed alert is never
            // shown.
            final boolean showAlert = NotificationsUtility.showAlert(context, notificationDetails, alertJSON, mcePayloadJSON);
            if (alertActionEntries != null) {
                for (final MceNotificationPayload.AlertActionEntry alertActionEntry : alertActionEntries) {
                    Logger.d(TAG, "AlertProcessor: processAlert notificationDetails mcePayload alert payload: " + alertActionEntry.getActionPayload());
                    final MceNotificationPayload.AlertAction alertAction = alertActionEntry.getAction();
                    // Actions run in payload order after display, and all of them receive the same
                    // details object.
                    alertAction.onAlertProcessing(context, notificationDetails, alertActionEntry.getActionPayload(), !showAlert, alertSource);
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, "Failed processing alert " + alertJSON + ", " + mcePayloadJSON, e);
        }
    }

    /**
     * optString returns an empty string for a missing key, so the emptiness tests are what skip
     * absent values. Attribution and mailingId are trimmed before the test; group is not.
     */
    private static MceNotificationPayload getMceNotificationPayload(Context context, JSONObject mcePayloadJSON) throws JSONException {
        MceNotificationPayloadImpl mceNotificationPayload = new MceNotificationPayloadImpl();
        Logger.d(TAG, "MCE payload json: " + mcePayloadJSON);

        String attribution = mcePayloadJSON.optString("attribution");
        if (attribution != null && !attribution.trim().isEmpty()) {
            mceNotificationPayload.setAttribution(attribution);
        }

        String mailingId = mcePayloadJSON.optString("mailingId");
        Logger.v(TAG, "Searching for mailingId in message payload: " + mcePayloadJSON + " and found " + mailingId);
        if (mailingId != null && !mailingId.trim().isEmpty()) {
            Logger.v(TAG, "Setting payload mailingId to: " + mailingId);
            mceNotificationPayload.setMailingId(mailingId);
        }

        // An explicit group wins. Otherwise the attribution becomes the group only when grouping
        // by attribution is enabled in preferences. Example: {"attribution":"a"} with grouping on
        // gives group "a", while {"group":"g","attribution":"a"} gives group "g".
        String group = mcePayloadJSON.optString("group");
        if (group != null && !group.isEmpty()) {
            mceNotificationPayload.setGroup(group);
        } else if (attribution != null && !attribution.trim().isEmpty() && NotificationPreferences.isGroupByAttribution(context)) {
            mceNotificationPayload.setGroup(attribution);
        }

        // Each entry needs a "type" string, or getString throws and the whole parse fails. Types
        // with no registry entry are skipped, so three entries with one unregistered type yield
        // two. The list is set only when the "actions" key exists.
        JSONArray alertActionsJSON = mcePayloadJSON.optJSONArray("actions");
        if (alertActionsJSON != null) {
            List<MceNotificationPayload.AlertActionEntry> alertActions = new LinkedList<MceNotificationPayload.AlertActionEntry>();
            for (int i = 0; i < alertActionsJSON.length(); i++) {
                final JSONObject alertActionJSON = alertActionsJSON.getJSONObject(i);
                final String actionType = alertActionJSON.getString("type");
                final MceNotificationPayload.AlertAction standardAction = AlertActionRegistry.getAlertAction(actionType);
                if (standardAction != null) {
                    // The full action JSON, type included, is kept as that action's payload.
                    alertActions.add(new MceNotificationPayload.AlertActionEntry(standardAction, alertActionJSON));
                }
            }
            mceNotificationPayload.setAlertActions(alertActions);
        }
        return mceNotificationPayload;
    }

    /**
     * Each display setting starts from the stored NotificationsPreference and is replaced only
     * when the alert object carries the matching key. An empty alert therefore gets all preference
     * defaults, empty subject, message and icon, badge -1, and null type and payload.
     */
    public static NotificationDetails getNotificationDetails(Context context, JSONObject alertJSON, JSONObject mcePayloadJSON) throws JSONException {
        Logger.d(TAG, "Notification details: " + alertJSON);

        final MceNotificationPayload mceNotificationPayload = getMceNotificationPayload(context, mcePayloadJSON);

        final NotificationsPreference notificationsPreference = MceSdk.getNotificationsClient().getNotificationsPreference();
        final Expandable expandable;
        if (alertJSON.has("expandable"))
            expandable = extractExpandable(alertJSON.getJSONObject("expandable"));
        else
            expandable = null;
        final Action action;
        // "notification-action" is preferred; the old "action" key is read only when it is absent.
        // The notification action may omit its name.
        if (alertJSON.has("notification-action"))
            action = extractAction(alertJSON.getJSONObject("notification-action"), true);
        else if (alertJSON.has(OLD_NOTIFICATION_ACTION_KEY)) // Old format
            action = extractAction(alertJSON.getJSONObject(OLD_NOTIFICATION_ACTION_KEY), true);
        else
            action = null;

        final String subject = alertJSON.optString("subject");
        final String message = alertJSON.optString("message");
        final String icon = alertJSON.optString("icon");
        final boolean defaultSoundEnabled = notificationsPreference.isSoundEnabled(context);
        final boolean soundEnabled = alertJSON.optBoolean("soundEnabled", defaultSoundEnabled);
        Integer sound = notificationsPreference.getSound(context);
        String soundName = alertJSON.optString("sound", null);
        // The sound name is looked up as a raw resource in the app package. getIdentifier returns
        // 0 when nothing matches, and then the preference sound is kept. Example: "chime" resolves
        // only if res/raw holds a file with that base name.
        if (soundName != null) {
            int resourceId = context.getResources().getIdentifier(soundName, "raw", context.getPackageName());
            if (resourceId > 0) {
                sound = resourceId;
            }
        }
        final boolean vibrateEnabled = alertJSON.optBoolean("vibrate", notificationsPreference.isVibrateEnabled(context));
        long[] vibrationPattern = notificationsPreference.getVibrationPattern(context);
        JSONArray vibratePatternJson = alertJSON.optJSONArray("vibratePattern");
        // A supplied pattern replaces the default completely rather than merging, and each element
        // must be numeric or getLong throws.
        if (vibratePatternJson != null) {
            vibrationPattern = new long[vibratePatternJson.length()];
            for (int i = 0; i < vibratePatternJson.length(); i++) {
                vibrationPattern[i] = vibratePatternJson.getLong(i);
            }
        }

        boolean lightsEnabled = alertJSON.optBoolean("lights", notificationsPreference.isLightsEnabled(context));
        int[] lighs = notificationsPreference.getLights(context);
        JSONArray lightsJSON = alertJSON.optJSONArray("lightsPreferences");
        // Same rule as the vibration pattern: the array replaces the stored lights values whole,
        // with no length check.
        if (lightsJSON != null) {
            lighs = new int[lightsJSON.length()];
            for (int i = 0; i < lightsJSON.length(); i++) {
                lighs[i] = lightsJSON.getInt(i);
            }
        }
        boolean isSensitive = alertJSON.optBoolean("sensitive", false);
        boolean highPriority = alertJSON.optBoolean("highPriority", false);
        // -1 when the payload has no badge key.
        int badge = alertJSON.optInt("badge", -1);
        String type = alertJSON.optString("type", null);
        String payload = alertJSON.optString("payload", null);

        return new NotificationDetailsImpl(
                type,
                payload,
                action,
                subject,
                message,
                icon,
                expandable,
                isSensitive,
                highPriority,
                soundEnabled,
                sound,
                vibrateEnabled,
                vibrationPattern,
                lightsEnabled,
                lighs,
                badge,
                mceNotificationPayload);
    }

    /**
     * The type must name an ExpandableType constant exactly, case included. Any other value makes
     * valueOf throw IllegalArgumentException, which is rethrown as JSONException so callers handle
     * one exception type. A missing "type" throws JSONException directly from getString.
     */
    private static Expandable extractExpandable(JSONObject expandableJSON) throws JSONException {
        try {
            final ExpandableType expandableType = ExpandableType.valueOf(expandableJSON.getString("type"));
            final String expandableText = expandableJSON.optString("value");

            Action[] expandableActions = null;
            // "expandable-actions" is preferred; the legacy "actions" key is read only when it is
            // missing. With neither key, the actions stay null.
            if (expandableJSON.has("expandable-actions")) {
                expandableActions = getExpandableActions(expandableJSON, "expandable-actions");
            } else if (expandableJSON.has(OLD_EXPANDABLE_ACTIONS_KEY)) { // Old format
                expandableActions = getExpandableActions(expandableJSON, OLD_EXPANDABLE_ACTIONS_KEY);
            }

            // The custom type additionally takes optional "text" and "image" values, which are
            // null when absent.
            final ExpandableImpl expandable = new ExpandableImpl(expandableType, expandableText, expandableActions);
            // All custom expandable types properties
            if (expandableType == ExpandableType.custom) {
                expandable.setCustomProperties(
                        expandableJSON.optString("text", null),
                        expandableJSON.optString("image", null)
                );
            }
            return expandable;
        } catch (IllegalArgumentException e) {
            // type is badly defined
            throw new JSONException("Illegal expandable type: " + expandableJSON.getString("type"));
        }
    }

    private static Action[] getExpandableActions(JSONObject expandableJSON, String actionsArrayName) throws JSONException {
        JSONArray actionsJson = expandableJSON.getJSONArray(actionsArrayName);
        // The array length is clamped to the cap: five entries yield three actions from indices 0
        // to 2, and two entries yield two. Each action must have a name, since nameIsOptional is
        // false here.
        Action[] expandableActions = new Action[Math.min(actionsJson.length(), MAX_ACTIONS_PER_EXPANDABLE)];
        for (int i = 0; i < expandableActions.length; i++) {
            expandableActions[i] = extractAction(actionsJson.getJSONObject(i), false);
        }
        return expandableActions;
    }

    /**
     * Builds an action from "type", "name" and the remaining keys. nameIsOptional lets the
     * top-level notification action omit its name, while expandable actions must have one.
     * Example: {"type":"t","name":"n","value":1,"url":"u"} gives type "t", name "n" and properties
     * {value="1", url="u"}.
     */
    public static Action extractAction(JSONObject actionJSON, boolean nameIsOptional) throws JSONException {
        final String actionType = actionJSON.getString("type");
        if (actionType == null) {
            // Type is badly defined
            throw new JSONException("Missing notification type in action");
        }
        final String actionName = actionJSON.optString("name");
        // optString gives "" for a missing key, so presence is checked on the object.
        if (!nameIsOptional && !actionJSON.has("name")) {
            // name is badly defined
            throw new JSONException("Missing notification name in action");
        }
        Iterator<String> keysIt = actionJSON.keys();
        Map<String, String> properties = new HashMap<String, String>();
        while (keysIt.hasNext()) {
            String key = keysIt.next();
            // Type and name are excluded, so the map holds only the extra keys. Every value is
            // stored as its string form, and nested objects as their JSON text.
            if (!"type".equals(key) && !"name".equals(key))
                properties.put(key, actionJSON.get(key).toString());
        }

        return new ActionImpl(actionType, actionName, properties);
    }
}
