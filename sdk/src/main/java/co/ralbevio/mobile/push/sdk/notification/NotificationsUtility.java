/*
 * Turns push messages into posted Android notifications. It parses the "alert" and "mce" JSON
 * strings into notification details and looks up a registered notification type for the message.
 * With no type, it lets the message's actions veto display. It then builds the notification with
 * the platform or compat builder and posts it through postCreate, which adds sound, vibration,
 * lights and a group summary. showNotification (Bundle input) and showAlert (JSON input) follow
 * the same order: extract, resolve type, veto, check for content, build, post. Tapping a
 * notification or a button fires a PendingIntent to NotificationProcessingActivity carrying the
 * message extras plus the action's type, name and payload. Custom expandable layouts are stored
 * through NotificationPreferences as CustomLayout and CustomAction objects, which round-trip
 * through JSON.
 */
package co.ralbevio.mobile.push.sdk.notification;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import co.ralbevio.mobile.push.sdk.SdkPreferences;
import co.ralbevio.mobile.push.sdk.api.MceSdk;
import co.ralbevio.mobile.push.sdk.api.SdkState;
import co.ralbevio.mobile.push.sdk.api.event.ApplicationEvent;
import co.ralbevio.mobile.push.sdk.api.notification.Action;
import co.ralbevio.mobile.push.sdk.api.notification.Expandable;
import co.ralbevio.mobile.push.sdk.api.notification.ExpandableType;
import co.ralbevio.mobile.push.sdk.api.notification.MceInputNotificationAction;
import co.ralbevio.mobile.push.sdk.api.notification.MceNotificationAction;
import co.ralbevio.mobile.push.sdk.api.notification.MceNotificationActionRegistry;
import co.ralbevio.mobile.push.sdk.api.notification.MceNotificationPayload;
import co.ralbevio.mobile.push.sdk.api.notification.MceNotificationType;
import co.ralbevio.mobile.push.sdk.api.notification.MceNotificationTypeRegistry;
import co.ralbevio.mobile.push.sdk.api.notification.NotificationDetails;
import co.ralbevio.mobile.push.sdk.api.notification.NotificationsPreference;
import co.ralbevio.mobile.push.sdk.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Everything here is static, and the nested classes are static too, so no instance state exists;
 * data moves only through parameters, Bundles and the SDK preference stores.
 */
public final class NotificationsUtility {
	/**
	 * Used both as an alert JSON key and as an extras key. showAlert copies the value from the
	 * alert into the extras, and createNotificationWithNewAPI reads it back so it overrides the
	 * channel stored in preferences.
	 */
	private static final String ANDROID_NOTIFICATION_CHANNEL = "android_notification_channel";
	/**
	 * getActionExtras writes these keys onto each action intent, alongside a copy of the original
	 * message extras.
	 */
	public static final String ACTION_TYPE_EXTRA = "MCE.notif.type";
	public static final String ACTION_NAME_EXTRA = "MCE.notif.name";
	public static final String ATTRIBUTION_EXTRA = "MCE.attribution";
	public static final String MAILING_ID_EXTRA = "MCE.mailingId";
	public static final String ACTION_PAYLOAD_EXTRA = "MCE.payload";

	/**
	 * Legacy alert key for the main action, read only when "notification-action" is absent.
	 */
	public static final String OLD_NOTIFICATION_ACTION_KEY = "action";
	/**
	 * Legacy expandable key for the button list, read only when "expandable-actions" is absent.
	 */
	public static final String OLD_EXPANDABLE_ACTIONS_KEY = "actions";

	/**
	 * getExpandableActions cuts the JSON action list to this many; for example, five actions in
	 * the payload give an array of three, and the last two are never parsed.
	 */
	private static final int MAX_ACTIONS_PER_EXPANDABLE = 3;

	private static final String TAG = "NotificationsUtility";

	/**
	 * Same flow with no extra intent flags and no target class stored in the action intents.
	 */
	public static void showNotification(Context context, Bundle bundle) throws JSONException {
		NotificationsUtility.showNotification(context, bundle, 0, null);
	}

	/**
	 * Create and display a notification for the received push message bundle.
	 * @throws JSONException 
	 */
	public static void showNotification(Context context, Bundle bundle, int mainActionFlags, Class<?> mainActionClass) throws JSONException {
		/* Extract the notification details from the message */
		NotificationDetails notificationDetails = extractNotificationDetails(context, bundle);
		if (notificationDetails == null) {
			return;
		}
		MceNotificationType mceNotificationtype = null;
		// When a registered type matches, that type builds the notification itself and the action
		// vetoes below are skipped entirely.
		if (notificationDetails.getType() != null) {
			mceNotificationtype = MceNotificationTypeRegistry.getNotificationType(notificationDetails.getType());
		}
		Logger.d(TAG, "Found notification type for " + notificationDetails.getType() + ": " + mceNotificationtype);
		
		if (mceNotificationtype == null) { /* Without a notification type, the actions decide whether to display. */
			if (notificationDetails.getAction() != null) {
				Logger.d(TAG, "Found action in notification: " + notificationDetails.getAction().getType());
				MceNotificationAction mceNotificationAction;
				mceNotificationAction = MceNotificationActionRegistry.getNotificationAction(context, notificationDetails.getAction().getType());
				Logger.d(TAG, "Found action impl : " + mceNotificationAction);
				// A false from the main action ends the call before anything is built; the
				// original Bundle is passed so the action can inspect the raw message.
				if (!mceNotificationAction.shouldDisplayNotification(context, notificationDetails, bundle)) {
					return;
				}
			}
			if ((notificationDetails.getExpandable() != null) && (notificationDetails.getExpandable().getActions() != null)) {
				Logger.d(TAG, "Found expandable actions in notification");
				MceNotificationAction mceNotificationAction;
				Action[] actions = notificationDetails.getExpandable().getActions();
				boolean displayNotification = true;
				for (int i=0; i<actions.length; i++) {
					mceNotificationAction = MceNotificationActionRegistry.getNotificationAction(context, actions[i].getType());
					Logger.d(TAG, "Found expandable action impl for " + actions[i].getType() + ": " + mceNotificationAction);
					// The && short-circuits: once an action returns false, later actions are still
					// looked up but their shouldDisplayNotification is not called. For example,
					// with A true, B false and C, only A and B are asked.
					displayNotification = displayNotification && mceNotificationAction.shouldDisplayNotification(context, notificationDetails, bundle); 
				}
				if (!displayNotification) { /* if at least one action indicates not to display - don't display */
					return;
				}
			}
		}
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		/* If we have nothing to display then just return */
		if (((notificationDetails.getSubject() == null || notificationDetails.getSubject().trim().length() <= 0) &&
				(notificationDetails.getMessage() == null || notificationDetails.getMessage().trim().length() <= 0)) &&
				(notificationDetails.getExpandable() == null)) {
			// Reached when subject and message are both null or whitespace-only and there is no
			// expandable; an expandable alone is enough, since a custom layout can carry its own
			// text.
			Logger.d(TAG, "Nothing to show in notification");
			return;
		}
		Logger.d(TAG, "Showing notification...");
		/* The notification ID must be unique, so we count on UUID uniqueness here */
		UUID notifUUID = UUID.randomUUID();
		int notifId = notifUUID.hashCode(); 
		// Stored before building because createActionPendingIntent copies this Bundle into every
		// action intent, so each tap carries this value as a string.
		bundle.putString("co.ralbevio.mobile.push.sdk.NOTIF_SOURCE_ID", String.valueOf(notifId));
		Notification notification = null;
		if (mceNotificationtype == null) {
			// Default path: the preference icon is the small icon, and mainActionFlags and
			// mainActionClass travel in each action intent for NotificationProcessingActivity.
			notification = NotificationsUtility.createNotification(context, bundle, notificationDetails, MceSdk.getNotificationsClient().getNotificationsPreference().getIcon(context), mainActionFlags, mainActionClass, notifUUID);
			// A custom expandable whose layout can't be built gives no notification.
			if (notification != null) {
				/* Make sure the notification will be removed when we click it */
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				// postCreate applies the message's sound, vibration and light settings, then posts
				// the notification and possibly a group summary.
				postCreate(context, mNotificationManager, notification, notificationDetails, notifUUID.toString());
			} else {
				Logger.d(TAG, "Null notification - aborting");
			}
		} else {
			// A registered type builds its own notification, and FLAG_AUTO_CANCEL is not added on
			// this path, so tap dismissal is left to the type.
			notification = mceNotificationtype.createNotification(context, bundle, notificationDetails, MceSdk.getNotificationsClient().getNotificationsPreference().getIcon(context), mainActionFlags, notifUUID);
			if (notification != null) {
				postCreate(context, mNotificationManager, notification, notificationDetails, notifUUID.toString());
			} else {
				Logger.d(TAG, "Null notification - aborting");
			}
		}
	}

	/**
	 * Create and show the notification.
	 * @param context The current context.
	 * @param notificationDetails The notification details.
	 * @param alertJSON The alert payload.
	 * @param mcePayloadJSON The mce payload.
	 * @return true if the notification was handled for display.
	 */
	static boolean showAlert(Context context, NotificationDetails notificationDetails, JSONObject alertJSON, JSONObject mcePayloadJSON) {

		// Refreshes the stored OS notification state first, so a change the user made in system
		// settings is recorded and reported before this decision reads it.
		checkOsNotificationsStatus(context);

		if (!SdkPreferences.isOsNotificationsEnabled(context)) {
			// notifications are not enabled.
			return false;
		}

		// Rebuilds a Bundle in the same "alert"/"mce" shape that showNotification receives, so the
		// shared builders and action intents see identical extras.
		Bundle notifExtras = new Bundle();
		notifExtras.putString("alert", alertJSON.toString());
		notifExtras.putString("mce", mcePayloadJSON.toString());

		MceNotificationType type = null;
		if (notificationDetails.getType() != null) {
			type = MceNotificationTypeRegistry.getNotificationType(notificationDetails.getType());
		}

		Logger.d(TAG, "Found notification type for " + notificationDetails.getType() + ": " + type);

		if (type == null) {
			if (notificationDetails.getAction() != null) {
				Logger.d(TAG, "Found action in notification: " + notificationDetails.getAction().getType());
				MceNotificationAction action = MceNotificationActionRegistry.getNotificationAction(context,
						notificationDetails.getAction().getType());
				Logger.d(TAG, "Found action impl : " + action);

				// No push Bundle exists on this path, so actions decide from the parsed details
				// alone and receive null.
				if (!action.shouldDisplayNotification(context, notificationDetails, null)) {
					// notification is blocked
					return false;
				}
			}

			if (notificationDetails.getExpandable() != null && notificationDetails.getExpandable().getActions() != null) {
				Logger.d(TAG, "Found expandable actions in notification");

				Action[] actions = notificationDetails.getExpandable().getActions();
				boolean shouldDisplay = true;
				for (int i = 0; i < actions.length; i++) {
					MceNotificationAction action = MceNotificationActionRegistry.getNotificationAction(context, actions[i].getType());

					Logger.d(TAG, "Found expandable action impl for " + actions[i].getType() + ": " + action);

					shouldDisplay = shouldDisplay && action.shouldDisplayNotification(context, notificationDetails, null);
				}

				if (!shouldDisplay) {
					// notification is blocked
					return false;
				}
			}
		}

		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

		// The inverse of showNotification's emptiness test: any non-blank subject or message, or
		// any expandable, lets display go ahead.
		if (((notificationDetails.getSubject() != null && notificationDetails.getSubject().trim().length() > 0) ||
				(notificationDetails.getMessage() != null && notificationDetails.getMessage().trim().length() > 0)) ||
				notificationDetails.getExpandable() != null /* custom notification can use not text */) {

			Logger.d(TAG, "Showing notification...");

			UUID notifUUID = UUID.randomUUID();
			int notifId = notifUUID.hashCode();

			Logger.d(TAG, "Setting in notif extras notidID: " + String.valueOf(notifId));

			notifExtras.putString("co.ralbevio.mobile.push.sdk.NOTIF_SOURCE_ID", String.valueOf(notifId));
			Notification notification = null;
			// When the alert names its own channel, it is put into the extras, where
			// createNotificationWithNewAPI passes it to setNotificationChannel ahead of the stored
			// channel.
			boolean isCustomNotificationChannelId = alertJSON.has(ANDROID_NOTIFICATION_CHANNEL);
			if (isCustomNotificationChannelId) {
				try {
					notifExtras.putString(ANDROID_NOTIFICATION_CHANNEL, alertJSON.getString(ANDROID_NOTIFICATION_CHANNEL));
				} catch (JSONException e) {
					Logger.e(TAG, "Exception while extracting Client custom notification channel id, even though it was established that it exists.", e);
				}
			}

			// No intent flags and no target class are available on this path, so 0 and null go
			// into the action intents.
			if (type == null) {
				notification = createNotification(context, notifExtras, notificationDetails,
						MceSdk.getNotificationsClient().getNotificationsPreference().getIcon(context),
						0, null, notifUUID);

				if (notification != null) {
					notification.flags |= Notification.FLAG_AUTO_CANCEL;
					postCreate(context, notificationManager, notification, notificationDetails, notifUUID.toString());
				} else {
					Logger.d(TAG, "Null notification - aborting");
				}
			} else {

				notification = type.createNotification(context, notifExtras, notificationDetails,
						MceSdk.getNotificationsClient().getNotificationsPreference().getIcon(context),
						0, notifUUID);

				if (notification != null) {
					postCreate(context, notificationManager, notification, notificationDetails, notifUUID.toString());
				} else {
					Logger.d(TAG, "Null notification - aborting");
				}

			}
			return true;
		} else {
			Logger.d(TAG, "Nothing to show in notification");
		}
		return false;
	}

	/**
	 * Applies preferences, decides on a summary, then posts. The summary check must run before
	 * notify: once this notification is active, its own group would always be found and no summary
	 * would ever be made.
	 */
	public static void postCreate(Context context, NotificationManager notificationManager, Notification notification, NotificationDetails notificationDetails, String notifUUID) {
		setNotificationPreferences(context, notification, notificationDetails);
		boolean shouldCreateGroupSummary = false;
		String notificationGroup = getGroup(notification);
		// Summaries are considered only on API 24 and above, and only for a non-empty group;
		// getGroup returns null below API 20.
		if (isAndroidNorAbove() && notificationGroup != null && !notificationGroup.isEmpty()) {
			shouldCreateGroupSummary = shouldCreateGroupSummary(notificationManager, notificationGroup);
		}

		Logger.d(TAG, "Displaying notification with notifID: " + notifUUID.hashCode());

		// The id is the hash of the UUID's string form, the same hash createActionPendingIntent
		// stores as "mce.notif.id", so a tap can name the posted notification.
		notificationManager.notify(notifUUID.hashCode(), notification);
		if (shouldCreateGroupSummary) {
			// The summary is posted after its first member, so the group already has a child when
			// the summary appears.
			createGroupsSummary(context, notificationManager, notificationGroup);
		}
	}

	private static String getGroup(Notification notification) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
			return getGroupForApi20Plus(notification);
		}

		return null;
	}

	/**
	 * Kept in its own method so Notification.getGroup, which exists from API 20, is only reached
	 * behind the version check in getGroup.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
	private static String getGroupForApi20Plus(Notification notification) {
		return notification.getGroup();
	}

	/**
	 * Returns true only when no active notification in the status bar has the same group. The
	 * first message of a group therefore gets a summary, and later ones do not: with two "promo"
	 * notifications showing, a third returns false.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private static boolean shouldCreateGroupSummary(NotificationManager notificationManager, String group) {

		StatusBarNotification[] notifs = notificationManager.getActiveNotifications();
		if (notifs != null) {
			for (StatusBarNotification notification : notifs) {
				if (group.equals(notification.getNotification().getGroup())) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Posts a summary carrying only the small icon, the group and the summary flag under a fresh
	 * random id, so it never replaces a group member.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
	private static void createGroupsSummary(Context context, NotificationManager notificationManager, String group) {
		int notifId = UUID.randomUUID().hashCode();
		Notification.Builder builder = new Notification.Builder(context)
				.setSmallIcon(MceSdk.getNotificationsClient().getNotificationsPreference().getIcon(context))
				.setGroup(group)
				.setGroupSummary(true);
		// From API 26 the summary is posted only with a channel, like the notifications it groups.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Null means the stored preference channel is used, not any per-message channel from
			// the alert.
			setNotificationChannel(context, builder, null);
		}

		Notification summaryNotif = builder.build();
		notificationManager.notify(notifId, summaryNotif);
	}

	/**
	 * Set the client preferences for the display of the notification
	 * @param context The current context.
	 * @param notification The notification.
	 * @param notificationDetails The notification details.
	 */
	private static void setNotificationPreferences(Context context, Notification notification, NotificationDetails notificationDetails) {

		// Sound is gated by the app-wide preference. When it is on, a message-specific raw
		// resource replaces the default sound.
		if (MceSdk.getNotificationsClient().getNotificationsPreference().isSoundEnabled(context)) {
			Integer sound = notificationDetails.getSoundResourceId();
			if (sound == null) {
				notification.defaults |= Notification.DEFAULT_SOUND;
			} else {
				notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + sound);
			}
		}

		if (notificationDetails.isVibrateEnabled()) {
			long[] vibrationPattern = notificationDetails.getVibratePattern();
			// A null or empty pattern falls back to the system default vibration.
			if (vibrationPattern == null || vibrationPattern.length == 0) {
				// use default
				notification.defaults |= Notification.DEFAULT_VIBRATE;
			} else {
				notification.vibrate = vibrationPattern;
			}
		}

		if (notificationDetails.isLightsEnabled()) {
			notification.flags |= Notification.FLAG_SHOW_LIGHTS;

			int[] lightsPref = notificationDetails.getLights();
			// Needs at least three ints: ARGB colour, on milliseconds and off milliseconds. For
			// example, [0xFF00FF00, 500, 1000] blinks green for 500 ms every 1.5 s; extra entries
			// are ignored, and shorter arrays use the default lights.
			if (lightsPref == null || lightsPref.length < 3) {
				// use default
				notification.defaults |= Notification.DEFAULT_LIGHTS;
			} else {
				notification.ledARGB = lightsPref[0];
				notification.ledOnMS = lightsPref[1];
				notification.ledOffMS = lightsPref[2];
			}
		}
	}

	/**
	 * Download image from URL
	 * @param bitmapURL The image URL.
	 * @return The downloaded bitmap, or null on failure.
	 */
	private static Bitmap getBitmapFromURL(String bitmapURL) {
		// Blocks the calling thread on a network download. A bad URL (MalformedURLException is an
		// IOException), a failed connection or undecodable data all yield null, which callers pass
		// straight to setLargeIcon, bigPicture or setImageViewBitmap.
		Bitmap bitmap = null;
		HttpURLConnection connection = null;
		try {
			URL url = new URL(bitmapURL);
			connection = (HttpURLConnection) url.openConnection();
			// HttpURLConnection follows redirects only within the same protocol, so a redirect
			// from http to https does not lead to a bitmap.
			connection.setInstanceFollowRedirects(true);
			connection.setDoInput(true);
			connection.connect();
			InputStream input = connection.getInputStream();
			bitmap = BitmapFactory.decodeStream(input);
		} catch (IOException e) {
			Logger.d(TAG, "FAiled to get bitmap from url " + bitmapURL, e);
		} finally {
			// Disconnecting also closes the input stream, on success and on failure.
			if (connection != null) {
				connection.disconnect();
			}
		}
		return bitmap;
	}

	public static Notification createNotification(Context context, Bundle extras, NotificationDetails notificationDetails, int icon, int actionFlags, Class<?> cls, UUID notifUUID) {
		// Platform builders from API 16; older devices go through the compat builder, which has no
		// channel, large icon or group handling here.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			return createNotificationWithNewAPI(context, extras, notificationDetails, icon, actionFlags, cls, notifUUID);
		} else {
			return createNotificationCompat(context, extras, notificationDetails, icon, actionFlags, cls, notifUUID);
		}
	}

	/**
	 * Returns a compat builder preset with the preference channel, small and large icons, subject,
	 * message, group, timestamp, priority, visibility and badge. Callers can add their own content
	 * intent and style before building.
	 */
	public static NotificationCompat.Builder createCompatBuilder(Context context, NotificationDetails notificationDetails) {
		int icon = MceSdk.getNotificationsClient().getNotificationsPreference().getIcon(context);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
				MceSdk.getNotificationsClient().getNotificationsPreference().getNotificationChannelId(context));

		int largeIcon = MceSdk.getNotificationsClient().getNotificationsPreference().getLargeIcon(context);
		// A large-icon preference of 0 or below means none is configured, so the small icon's
		// resource is decoded as the large icon.
		if (largeIcon <= 0) {
			largeIcon = icon;
		}
		builder = builder.setSmallIcon(icon)
				.setContentTitle(notificationDetails.getSubject())
				.setContentText(notificationDetails.getMessage());
		builder = builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIcon));

		// extractMCEPayload always returns a payload object, so getGroup is safe here; a null
		// group simply leaves the builder ungrouped.
		builder = builder.setGroup(notificationDetails.getMceNotificationPayload().getGroup());
		builder.setWhen(System.currentTimeMillis());

		if (notificationDetails.isHighPriority()) {
			builder.setPriority(NotificationCompat.PRIORITY_MAX);
		}

		if (notificationDetails.isSensitive()) {
			builder.setVisibility(NotificationCompat.VISIBILITY_SECRET);
		}

		// createNotificationDetails uses -1 when "badge" is absent, so only positive counts are
		// set; 0 is skipped as well.
		if (notificationDetails.getNumber() > 0) {
			builder.setNumber(notificationDetails.getNumber());
		}

		return builder;
	}

	/**
	 * Applies API 21+ settings in place. Notification.Builder setters return the same builder, so
	 * the caller's builder is changed even though only the local variable is reassigned.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private static void setLolipopNotification(Context context, Notification.Builder builder, NotificationDetails details, String customNotificationChannelId) {
		if (details.isSensitive()) {
			builder = builder.setVisibility(Notification.VISIBILITY_SECRET);
		}

		if (details.isHighPriority()) {
			builder = builder.setPriority(Notification.PRIORITY_MAX);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// A per-message channel from the extras takes precedence; otherwise the stored channel
			// is used.
			setNotificationChannel(context, builder, customNotificationChannelId);

			// The badge number is set only on API 26+ on this path, so older platform
			// notifications show no count.
			if(details.getNumber() > 0)
				setNotificationBadge(context, builder, details.getNumber());
		}

		MceNotificationPayload mceNotificationPayload = details.getMceNotificationPayload();
		if (mceNotificationPayload != null && mceNotificationPayload.getGroup() != null) {
			builder = builder.setGroup(mceNotificationPayload.getGroup());
		}
	}

	/**
	 * If neither a custom id nor a stored channel exists, no channel is set on the builder.
	 */
	@TargetApi(Build.VERSION_CODES.O)
	private static void setNotificationChannel(Context context, Notification.Builder builder, String customNotificationChannelId) {

		if (customNotificationChannelId != null) {
			builder.setChannelId(customNotificationChannelId);
		} else {
			String channelId = NotificationPreferences.getNotificationChannelId(context);
			if(channelId != null) {
				Logger.d(TAG, "Set notification channel " + channelId);
				builder.setChannelId(channelId);
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.O)
	private static void setNotificationBadge(Context context, Notification.Builder builder, int number) {
		Logger.d(TAG,"Set notification badge " + number);
		builder.setNumber(number);
	}

	/**
	 * Sets the large icon from the preference resource, or from the small icon when none is
	 * configured. A non-empty "icon" URL then replaces it with a downloaded bitmap. An absent
	 * "icon" key parses to "", which skips the download; a failed download passes null and leaves
	 * no large icon.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static Notification.Builder createBuilder(Context context, NotificationDetails notificationDetails, int icon) {
		Notification.Builder builder = new Notification.Builder(context)
				.setSmallIcon(icon)
				.setContentTitle(notificationDetails.getSubject())
				.setContentText(notificationDetails.getMessage());

		int largeIcon = MceSdk.getNotificationsClient().getNotificationsPreference().getLargeIcon(context);
		if (largeIcon <= 0) {
			largeIcon = icon;
		}

		// From API 23 the large icon is an Icon resource reference, decoded by the system; below
		// that the resource is decoded into a bitmap now.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			Logger.d(TAG, "Setting large icon to " + largeIcon);
			builder = builder.setLargeIcon(Icon.createWithResource(context, largeIcon));
		} else {
			Logger.d(TAG, "Setting large icon to " + largeIcon);
			builder = builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIcon));
		}

		if (notificationDetails.getIconUrl() != null && !notificationDetails.getIconUrl().isEmpty()) {
			builder = builder.setLargeIcon(getBitmapFromURL(notificationDetails.getIconUrl()));
		}

		return builder;
	}

	/**
	 * Builds the same notification as createNotificationWithNewAPI, but with the compat builder
	 * and always the preference channel, ignoring any per-message channel. A custom expandable
	 * whose layout fails still returns null. Other expandables go to the compat addExpandable
	 * overload, chosen because builder is a NotificationCompat.Builder.
	 */
	private static Notification createNotificationFromSAlert(Context context, Bundle extras, NotificationDetails notificationDetails,
			int icon, int actionFlags, Class<?> cls, UUID notifUUID) {
		int largeIcon = MceSdk.getNotificationsClient().getNotificationsPreference().getLargeIcon(context);
		if (largeIcon <= 0) {
			largeIcon = icon;
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
				MceSdk.getNotificationsClient().getNotificationsPreference().getNotificationChannelId(context))
				.setSmallIcon(icon)
				.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIcon))
				.setContentTitle(notificationDetails.getSubject())
				.setContentText(notificationDetails.getMessage());

		if (notificationDetails.getAction() != null) {
			Logger.d(TAG, "Adding notification action");
			PendingIntent pendingIntent =
					createActionPendingIntent(context, extras, notificationDetails.getAction(),
							notificationDetails.getMceNotificationPayload(), actionFlags, cls, notifUUID.toString(), false);
			builder.setContentIntent(pendingIntent);
		} else {
			Logger.d(TAG, "No notification action");
		}

		if (notificationDetails.isSensitive()) {
			builder.setVisibility(Notification.VISIBILITY_SECRET);
		}

		if (notificationDetails.isHighPriority()) {
			builder.setPriority(Notification.PRIORITY_MAX);
		}

		if (notificationDetails.getNumber() > 0) {
			Logger.d(TAG, "Set notification badge " + notificationDetails.getNumber());
			builder.setNumber(notificationDetails.getNumber());
		}

		MceNotificationPayload mceNotificationPayload = notificationDetails.getMceNotificationPayload();
		if (mceNotificationPayload != null && mceNotificationPayload.getGroup() != null) {
			builder = builder.setGroup(mceNotificationPayload.getGroup());
		}

		if (notificationDetails.getExpandable() != null) {
			if (ExpandableType.custom.equals(notificationDetails.getExpandable().getType())) {
				RemoteViews customNotifView = getCustomNotificationView(context, notificationDetails, extras,
						actionFlags, cls, notifUUID);

				if (customNotifView != null) {
					Logger.d(TAG, "Adding custom expandable with layout: " + notificationDetails.getExpandable().getValue());
					Notification notification = builder.build();
					// The custom layout replaces only the expanded view; the collapsed
					// notification still shows the standard title and text.
					notification.bigContentView = customNotifView;
					return notification;
				}

				// Couldn't set custom notification.
				Logger.d(TAG, "Custom expandable failed.");
				return null;
			} else {
				Logger.d(TAG, "Adding expandable");
				addExpandable(builder, notificationDetails.getExpandable(), notificationDetails.getMceNotificationPayload(),
						context, extras, actionFlags, cls, notifUUID);
			}
		}

		return builder.build();
	}


	/**
	 * Builds a platform notification: base builder, main content intent, then either a custom
	 * expanded layout (returned early) or a text/image style with buttons, then the API 21+
	 * settings.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private static Notification createNotificationWithNewAPI(Context context, Bundle extras, NotificationDetails notificationDetails,
			int icon, int actionFlags, Class<?> cls, UUID notifUUID) {
		Logger.d(TAG, "calling new API create notification");
		Notification.Builder builder = createBuilder(context, notificationDetails, icon);

		if (notificationDetails.getAction() != null) {
			Logger.d(TAG, "Adding notification action");
			PendingIntent pendingIntent =
					createActionPendingIntent(context, extras, notificationDetails.getAction(),
							notificationDetails.getMceNotificationPayload(), actionFlags, cls, notifUUID.toString(), false);
			builder = builder.setContentIntent(pendingIntent);
		} else {
			Logger.d(TAG, "No notification action");
		}

		if (notificationDetails.getExpandable() != null) {
			// This branch returns early, so custom notifications take the channel, visibility,
			// priority, badge and group from setLolipopNotification here.
			if (ExpandableType.custom.equals(notificationDetails.getExpandable().getType())) {
				RemoteViews customNotifView = getCustomNotificationView(context, notificationDetails, extras,
						actionFlags, cls, notifUUID);

				if (customNotifView != null) {
					Logger.d(TAG, "Adding custom expandable with layout: " + notificationDetails.getExpandable().getValue());
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						// The custom path returns before the shared settings below, so it applies
						// them itself; an absent channel extra gives null and the stored channel.
						setLolipopNotification(context, builder, notificationDetails, extras.getString(ANDROID_NOTIFICATION_CHANNEL));
					}
					Notification notification = builder.build();
					notification.bigContentView = customNotifView;
					return notification;
				}

				// Couldn't set custom notification.
				Logger.d(TAG, "Custom expandable failed.");
				return null;
			} else {
				Logger.d(TAG, "Adding expandable");
				addExpandable(builder, notificationDetails.getExpandable(), notificationDetails.getMceNotificationPayload(),
						context, extras, actionFlags, cls, notifUUID);
			}
		}

		// The non-custom path applies visibility, priority, channel, badge and group after the
		// style and buttons are in place.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			setLolipopNotification(context, builder, notificationDetails, extras.getString(ANDROID_NOTIFICATION_CHANNEL));
		}

		return builder.build();
	}

	/**
	 * Create a custom notification view with its pending actions.
	 * @return The custom view, or null if it could not be created.
	 */
	private static RemoteViews getCustomNotificationView(Context context,
			NotificationDetails notificationDetails, Bundle extras, int actionFlags, Class<?> cls,
			UUID notifUUID) {

		// Looks up the layout that setCustomLayout stored under the expandable's value. Text and
		// image are filled only when the layout gives a non-zero view id, and clicks are wired for
		// the first min(message actions, layout slots) actions. Any Throwable gives null, which
		// makes both callers return no notification.
		try {
			String layoutName = notificationDetails.getExpandable().getValue();

			if (layoutName != null) {
				CustomLayout layout = NotificationPreferences.getCustomNotificationLayout(context, layoutName);

				if (layout != null) {
					RemoteViews customNotifView = new RemoteViews(context.getPackageName(), layout.getLayoutId());

					// set big text
					if (notificationDetails.getExpandable().getCustomBigText() != null && layout.getTextViewId() != 0) {
						customNotifView.setTextViewText(layout.getTextViewId(),
								notificationDetails.getExpandable().getCustomBigText());
					}

					// set image
					if (notificationDetails.getExpandable().getCustomImageUrl() != null && layout.getImageViewId() != 0) {
						// The image is downloaded now; a failed download puts a null bitmap into
						// the image view.
						customNotifView.setImageViewBitmap(layout.getImageViewId(),
								getBitmapFromURL(notificationDetails.getExpandable().getCustomImageUrl()));
					}

					// set actions
					if (notificationDetails.getExpandable().getActions() != null && layout.getActions() != null) {
						Logger.d(TAG, "Adding " + notificationDetails.getExpandable().getActions().length + " actions");
						// For example, three message actions and a layout with two slots wire up
						// only the first two actions; the third has no view.
						int numberOfActionsToSet = Math.min(notificationDetails.getExpandable().getActions().length,
								layout.getActions().length);

						for (int i = 0; i < numberOfActionsToSet; i++) {

							// add pending intent
							PendingIntent pendingIntent =
									createActionPendingIntent(context, extras, notificationDetails.getExpandable().getActions()[i],
											notificationDetails.getMceNotificationPayload(), actionFlags, cls, notifUUID.toString(), false);
							Logger.d(TAG, "Adding action #" + i + ".  type: " + notificationDetails.getExpandable().getActions()[i].getType());

							// add action title
							String actionName = notificationDetails.getExpandable().getActions()[i].getType();
							if (layout.getActions()[i].isSupportText() && actionName != null && actionName.trim().length() > 0) {
								Logger.d(TAG, "Setting name of action #" + i + ".  to: " + actionName);
								customNotifView.setTextViewText(layout.getActions()[i].getViewId(), actionName);
							}

							// add pending intent for action.
							customNotifView.setOnClickPendingIntent(layout.getActions()[i].getViewId(), pendingIntent);

							Logger.d(TAG, "Done with action #" + i + ".");
						}
					}

					return customNotifView;
				} else {
					Logger.e(TAG, "Could not find custom layout " + layoutName);
				}
			} else {
				Logger.e(TAG, "No layout name received for custom layout.");
			}
		} catch (Throwable t) {
			Logger.e(TAG, "Failed to create custom layout.", t);
		}

		// got an error but returning null will be handled upstream the code.
		return null;
	}

	/**
	 * Adds a big-text or big-picture style for the text and image types; other types get no style.
	 * Then every action becomes a button with its own PendingIntent.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private static void addExpandable(Notification.Builder builder, Expandable expandable,
			MceNotificationPayload mceNotificationPayload, Context context, Bundle extras,
			int actionFlags, Class<?> cls, UUID notifUUID) {
		// create expanded notification 
		switch (expandable.getType()) {
		case text:
			Logger.d(TAG, "Adding text expandable with: " + expandable.getValue());
			builder = builder.setStyle(new Notification.BigTextStyle().bigText(expandable.getValue()));
			break;
		case image:
			Logger.d(TAG, "Adding image expandable with: " + expandable.getValue());
			// The picture is fetched synchronously; on failure the style gets a null bitmap.
			builder = builder.setStyle(
					new Notification.BigPictureStyle().bigPicture(getBitmapFromURL(expandable.getValue())));
			break;
		default:
			break;
		}

		if (expandable.getActions() != null) {
			Logger.d(TAG, "Adding " + expandable.getActions().length + " actions");
			for (int i = 0; i < expandable.getActions().length; i++) {
				PendingIntent pendingIntent =
						createActionPendingIntent(context, extras, expandable.getActions()[i],
								mceNotificationPayload, actionFlags, cls, notifUUID.toString(), false);
				Logger.d(TAG, "Adding notification #" + i + ".  type: " + expandable.getActions()[i].getType());

				// On API 24+ the registry decides whether a button takes typed input; older
				// platforms get plain buttons.
				if (isAndroidNorAbove()) {
					MceNotificationAction actionImpl =
							MceNotificationActionRegistry.getNotificationAction(context, expandable.getActions()[i].getType());

					// An action implementation of the input kind turns the button into an inline
					// reply field.
					boolean isRemoteInput = actionImpl != null && actionImpl instanceof MceInputNotificationAction;

					builder = addActionToBuilderApi23AndAbove(builder,
							expandable.getActions()[i].getName(),
							pendingIntent,
							isRemoteInput);
				} else {
					builder = addActionToBuilderApi16To22(builder, expandable.getActions()[i].getName(), pendingIntent);
				}

			}
		}
	}

	/**
	 * Builds the button through Notification.Action.Builder with no icon. The extra version check
	 * matters because the method itself is only marked for API 23, while RemoteInput replies in
	 * notifications are used from API 24 here.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private static Notification.Builder addActionToBuilderApi23AndAbove(Notification.Builder builder, String name, PendingIntent pendingIntent, boolean isRemoteInput) {
		// supports Action.Builder

		Notification.Action.Builder actionBuilder = new Notification.Action.Builder(null, name, pendingIntent);

		if (isRemoteInput && isAndroidNorAbove()) {
			// The typed text comes back in the intent's RemoteInput results under the key
			// mce.input.value, and the field is labelled with the button's name.
			RemoteInput remoteInput = new RemoteInput.Builder("mce.input.value").setLabel(name).build();
			actionBuilder.addRemoteInput(remoteInput);
		}

		return builder.addAction(actionBuilder.build());
	}

	/**
	 * The icon argument 0 means the button has no icon.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private static Notification.Builder addActionToBuilderApi16To22(Notification.Builder builder, String name, PendingIntent pendingIntent) {
		// supports addAction

		return builder.addAction(0, name, pendingIntent);
	}

	/**
	 * Create the notification using the compat builder.
	 */
	public static Notification createNotificationCompat(Context context, Bundle extras, NotificationDetails notificationDetails,
			int icon, int actionFlags, Class<?> cls, UUID notifUUID) {
		// Compat path for devices below API 16: subject, message, small icon and main content
		// intent only, with no large icon, channel, group, priority or badge.
		Logger.d(TAG, "calling old API create notification");
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(icon)
				.setContentTitle(notificationDetails.getSubject())
				.setContentText(notificationDetails.getMessage());

		if (notificationDetails.getAction() != null) {
			Logger.d(TAG, "Adding notification");
			PendingIntent pendingIntent =
					createActionPendingIntent(context, extras, notificationDetails.getAction(),
							notificationDetails.getMceNotificationPayload(), actionFlags, cls, notifUUID.toString(), false);
			builder = builder.setContentIntent(pendingIntent);
		}

		if (notificationDetails.getExpandable() != null) {
			// custom notification cannot use this API.
			if (ExpandableType.custom.equals(notificationDetails.getExpandable().getType())) {
				// The shared details object is changed in place, so addExpandable below never sees
				// the custom type; the cast assumes the expandable was made by extractExpandable.
				Logger.w(TAG, "Custom notifications can only be used from API level 16 or above.");
				((ExpandableImpl)notificationDetails.getExpandable()).convertToRegularTypeFromCustom();
			}

			Logger.d(TAG, "Adding expandable");
			addExpandable(builder, notificationDetails.getExpandable(),
					notificationDetails.getMceNotificationPayload(), context, extras, actionFlags, cls, notifUUID);
		}

		return builder.build();
	}

	/**
	 * Mirrors the platform overload for the compat builder, except every action becomes a plain
	 * button without reply input.
	 */
	private static void addExpandable(NotificationCompat.Builder builder, Expandable expandable,
			MceNotificationPayload mceNotificationPayload, Context context, Bundle extras,
			int actionFlags, Class<?> cls, UUID notifUUID) {
		// create expanded notification 
		switch (expandable.getType()) {
		case text:
			Logger.d(TAG, "Adding text expandable with: " + expandable.getValue());
			builder = builder.setStyle(new NotificationCompat.BigTextStyle().bigText(expandable.getValue()));
			break;
		case image:
			Logger.d(TAG, "Adding image expandable with: " + expandable.getValue());
			builder = builder.setStyle(
					new NotificationCompat.BigPictureStyle().bigPicture(getBitmapFromURL(expandable.getValue())));
			break;
		default:
			break;
		}

		if (expandable.getActions() != null) {
			Logger.d(TAG, "Adding " + expandable.getActions().length + " actions");
			for (int i = 0; i < expandable.getActions().length; i++) {
				PendingIntent pendingIntent =
						createActionPendingIntent(context, extras, expandable.getActions()[i],
								mceNotificationPayload, actionFlags, cls, notifUUID.toString(), false);
				Logger.d(TAG, "Adding notification #" + i + ".  type: " + expandable.getActions()[i].getType());

				builder = builder.addAction(0, expandable.getActions()[i].getName(), pendingIntent);
			}
		}
	}

	/**
	 * Creates a pending intent for action
	 */
	public static PendingIntent createActionPendingIntent(Context context, Bundle extras, Action action,
			MceNotificationPayload mceNotificationPayload, int actionFlags, Class<?> cls, String notifUUID, boolean cancelOnClick) {
		// Builds one PendingIntent per action that opens NotificationProcessingActivity. It
		// carries the message extras, the action's type, name and payload, the caller's flags and
		// class, the notification id hash and the cancel flag.
		Bundle actionExtras = getActionExtras(extras, action, mceNotificationPayload);

		Intent actionIntent = new Intent(context, NotificationProcessingActivity.class);
		actionIntent.putExtras(actionExtras);
		actionIntent.putExtra("co.ralbevio.mobile.push.sdk.NOTIF_ACTION_FLAGS", actionFlags);
		// A Class is Serializable, so it travels as a serializable extra; it is null when the
		// caller supplied none.
		actionIntent.putExtra("co.ralbevio.mobile.push.sdk.NOTIF_ACTION_CLASS", cls);

		Logger.d(TAG, "Setting action intent notifID: " + notifUUID.hashCode() + " for action " + action.getName());
		// Matches the id postCreate passes to notify, since both hash the same UUID string.
		actionIntent.putExtra("mce.notif.id", notifUUID.hashCode());
		// Every call in this file passes false.
		actionIntent.putExtra("mce.notif.cancel", cancelOnClick);

		int piflags = 0;
		// FLAG_IMMUTABLE exists only from API 23, and apps targeting API 31 or higher must state
		// mutability, so older versions pass no flags. An input action's intent gets the typed
		// reply filled in by the system, so it stays mutable (FLAG_MUTABLE from API 31).
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			piflags = 0;
		} else if (MceNotificationActionRegistry.getNotificationAction(context, action.getType()) instanceof MceInputNotificationAction) {
			// The system writes the typed reply into this intent, so it cannot be immutable; below
			// API 31, 0 leaves it mutable by default.
			piflags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
		} else {
			piflags = PendingIntent.FLAG_IMMUTABLE;
		}
		// A random request code keeps each PendingIntent distinct. Intents to the same activity
		// differing only in extras would otherwise match an existing PendingIntent, and without
		// FLAG_UPDATE_CURRENT the older extras would be delivered.
		return PendingIntent.getActivity(context, UUID.randomUUID().hashCode(), actionIntent, piflags);
	}

	private static Bundle getActionExtras(Bundle extras, Action action, MceNotificationPayload mceNotificationPayload) {
		// Copies the extras so each action gets its own Bundle and the caller's Bundle is not
		// changed by the keys added below.
		Bundle actionExtras = new Bundle(extras);
		actionExtras.putString(ACTION_TYPE_EXTRA, action.getType());
		actionExtras.putString(ACTION_NAME_EXTRA, action.getName());

		Bundle payload = new Bundle();
		// The payload holds every action JSON key except type and name, already turned into
		// strings by extractAction.
		for (String key : action.getPayloadKeys()) {
			payload.putString(key, action.getPayloadValue(key));
		}

		actionExtras.putBundle(ACTION_PAYLOAD_EXTRA, payload);

		// Attribution and mailing id are added only when extractMCEPayload found non-blank values.
		if (mceNotificationPayload.getAttribution() != null) {
			actionExtras.putString(ATTRIBUTION_EXTRA, mceNotificationPayload.getAttribution());
		}
		if (mceNotificationPayload.getMailingId() != null) {
			Logger.v(TAG, "Setting mailingId in action extra to " + mceNotificationPayload.getMailingId());
			actionExtras.putString(MAILING_ID_EXTRA, mceNotificationPayload.getMailingId());
		} else {
			Logger.v(TAG, "No setting for mailingId in action extra");
		}

		return actionExtras;
	}

	/**
	 * Returns an empty payload when the string is null, and throws JSONException for text that is
	 * not a JSON object. optString gives "" for missing keys, which the length checks treat as
	 * absent.
	 */
	private static MceNotificationPayload extractMCEPayload(Context context, String mcePayloadStr) throws JSONException {
		MceNotificationPayloadImpl mcePayload = new MceNotificationPayloadImpl();
		Logger.d(TAG, "MCE payload: " + mcePayloadStr);
		if (mcePayloadStr != null) {
			JSONObject mcePayloadJSON = new JSONObject(mcePayloadStr);
			String attribution = mcePayloadJSON.optString("attribution");
			if ((attribution != null) && (attribution.trim().length() > 0)) {
				mcePayload.setAttribution(attribution);
			}
			String mailingId = mcePayloadJSON.optString("mailingId");
			Logger.v(TAG, "Searching for mailingId in message payload: " + mcePayloadStr + " and found " + mailingId);
			if ((mailingId != null) && (mailingId.trim().length() > 0)) {
				Logger.v(TAG, "Setting payload mailingId to: " + mailingId);
				mcePayload.setMailingId(mailingId);
			}
			String group = mcePayloadJSON.optString("group");
			// An explicit group wins. Otherwise, when grouping by attribution is enabled, the
			// attribution becomes the group: {"attribution":"spring"} gives group "spring". A
			// whitespace-only group is not empty, so it is kept as is.
			if ((group != null) && !(group.isEmpty())) {
				mcePayload.setGroup(group);
			} else if ((attribution != null) && (attribution.trim().length() > 0) && NotificationPreferences.isGroupByAttribution(context)) {
				mcePayload.setGroup(attribution);
			}
		}
		return mcePayload;
	}
	
	/**
	 * Reads the same "alert" and "mce" keys that showAlert writes into its Bundle.
	 */
	public static NotificationDetails extractNotificationDetails(Context context, Bundle bundle) throws JSONException {
		String notifDetailsStr = bundle.getString("alert");
		String mcePayloadStr = bundle.getString("mce");
		return extractNotificationDetails(context, notifDetailsStr, mcePayloadStr);
	}
	
	public static NotificationDetails extractNotificationDetails(Context context, String notifDetailsStr, String mcePayloadStr) throws JSONException {
		return createNotificationDetails(context, notifDetailsStr, mcePayloadStr);
	}

	/**
	 * Merges the alert JSON with notification preferences: message values override preference
	 * defaults key by key. A null alert string gives preference defaults with no type, action,
	 * text or expandable and a badge of -1. Malformed JSON propagates as JSONException.
	 */
	public static NotificationDetails createNotificationDetails(Context context, String notifDetailsStr, String mcePayloadStr) throws JSONException {
		Logger.d(TAG, "Notification details: " + notifDetailsStr);
		
		MceNotificationPayload mceNotificationPayload = extractMCEPayload(context, mcePayloadStr);
				
		NotificationsPreference notificationsPreference = MceSdk.getNotificationsClient().getNotificationsPreference();
		if (notifDetailsStr == null) { // No alert message in payload, just use default values
			// Arguments in order: type, payload, action, subject, message, icon URL, expandable,
			// sensitive, high priority, then sound, vibration and lights from preferences, badge
			// -1 and the mce payload.
			return new NotificationDetailsImpl(null, null, null, null, null, null, null, false, false, notificationsPreference.isSoundEnabled(context), notificationsPreference.getSound(context),
					notificationsPreference.isVibrateEnabled(context), notificationsPreference.getVibrationPattern(context), 
					notificationsPreference.isLightsEnabled(context), notificationsPreference.getLights(context), -1, mceNotificationPayload);
		}
		
		JSONObject notifJSON = new JSONObject(notifDetailsStr);		
		Expandable expandable = null;
		if (notifJSON.has("expandable")) {
			expandable = extractExpandable(notifJSON.getJSONObject("expandable"));
		}
		// When both keys are present, "notification-action" is used; the main action's name is
		// optional.
		Action action = null;
		// Look for one of two keys, for backwards compatibility
		if (notifJSON.has("notification-action")) {
			action = extractAction(notifJSON.getJSONObject("notification-action"), true);
		} else if (notifJSON.has(OLD_NOTIFICATION_ACTION_KEY)) {
			action = extractAction(notifJSON.getJSONObject(OLD_NOTIFICATION_ACTION_KEY), true);
		}

		// optString gives "" for an absent subject or message, which the display checks count as
		// blank.
		String subject = notifJSON.optString("subject");
		String message = notifJSON.optString("message");
		String iconUrl = notifJSON.optString("icon");
		boolean soundEnabled = notifJSON.optBoolean("soundEnabled", notificationsPreference.isSoundEnabled(context));
		
		Integer soundResourceId = notificationsPreference.getSound(context); 
		String soundResourceName = notifJSON.optString("sound", null);
		// The name is resolved as a raw resource of the app. An unknown name makes getIdentifier
		// return 0, so the preference sound stays.
		if (soundResourceName != null) {
			int resourceId = context.getResources().getIdentifier(soundResourceName, "raw", context.getPackageName());
			if (resourceId > 0) {
				soundResourceId = resourceId;
			}
		}
		boolean vibrateEnabled = notifJSON.optBoolean("vibrate", notificationsPreference.isVibrateEnabled(context));
		long[] vibratePattern = notificationsPreference.getVibrationPattern(context);
		JSONArray vibratePatternJSONArray = notifJSON.optJSONArray("vibratePattern");
		if (vibratePatternJSONArray != null) {
			// A message pattern fully replaces the preference pattern; an empty array leads
			// setNotificationPreferences to use the default vibration. A non-numeric entry throws
			// JSONException.
			vibratePattern = new long[vibratePatternJSONArray.length()];
			for (int i=0; i<vibratePatternJSONArray.length(); i++) {
				vibratePattern[i] = vibratePatternJSONArray.getLong(i);
			}
		}
		boolean lightsEnabled = notifJSON.optBoolean("lights", notificationsPreference.isLightsEnabled(context));
		int[] lightsPreferences = notificationsPreference.getLights(context);
		JSONArray lightsPreferencesJSONArray = notifJSON.optJSONArray("lightsPreferences");
		if (lightsPreferencesJSONArray != null) {
			// Replaces the preference lights; fewer than three entries later fall back to default
			// lights.
			lightsPreferences = new int[lightsPreferencesJSONArray.length()];
			for (int i=0; i<lightsPreferencesJSONArray.length(); i++) {
				lightsPreferences[i] = lightsPreferencesJSONArray.getInt(i);
			}
		}
		boolean sensitive = notifJSON.optBoolean("sensitive", false);
		boolean highPriority = notifJSON.optBoolean("highPriority", false);
		// -1 marks an absent badge; every badge check in this file requires a value above 0.
		int number = notifJSON.optInt("badge", -1);
		// A null fallback, not "", so a message without "type" skips the type registry lookup.
		String type = notifJSON.optString("type", null);
		String payload = notifJSON.optString("payload", null);
		return new NotificationDetailsImpl(type, payload, action, subject, message, iconUrl, expandable, sensitive, highPriority, soundEnabled, soundResourceId, vibrateEnabled, vibratePattern, lightsEnabled, lightsPreferences, number, mceNotificationPayload);
	}

	/**
	 * The "type" must match an ExpandableType constant name exactly, including case. An unknown
	 * name becomes a JSONException, and a missing "type" throws JSONException directly from
	 * getString.
	 */
	private static Expandable extractExpandable(JSONObject expandableJsonObject) throws JSONException {
		try {
			ExpandableType type = ExpandableType.valueOf(expandableJsonObject.getString("type"));
			String value = expandableJsonObject.optString("value");
			Action[] actions = null;
			if (expandableJsonObject.has("expandable-actions")) {
				actions = getExpandableActions(expandableJsonObject, "expandable-actions");
			} else if (expandableJsonObject.has(OLD_EXPANDABLE_ACTIONS_KEY)) {
				actions = getExpandableActions(expandableJsonObject, OLD_EXPANDABLE_ACTIONS_KEY);
			}
			ExpandableImpl expandable = new ExpandableImpl(type, value, actions);
			// Only the custom type reads "text" and "image", both null when absent;
			// getCustomNotificationView fills its text and image views from them.
			if (type == ExpandableType.custom) {
				expandable.setCustomProperties(expandableJsonObject.optString("text", null),
						expandableJsonObject.optString("image", null));
			}
			return expandable;
		} catch (IllegalArgumentException iae) {
			throw new JSONException("Illegal expandable type: " + expandableJsonObject.getString("type"));
		}
	}

	private static Action[] getExpandableActions(JSONObject expandableJsonObject, String actionsKey) throws JSONException {
		JSONArray actionsJSONArray = expandableJsonObject.getJSONArray(actionsKey);
		// Cuts the list to MAX_ACTIONS_PER_EXPANDABLE; a non-object entry within that range throws
		// JSONException.
		Action[] actions = new Action[Math.min(actionsJSONArray.length(), MAX_ACTIONS_PER_EXPANDABLE)];
		for (int i=0; i<actions.length; i++) {
			actions[i] = extractAction(actionsJSONArray.getJSONObject(i), false);
		}
		return actions;
	}

	/**
	 * "type" is required, and getString throws when it is missing. "name" is required unless
	 * nameIsOptional; the main action passes true and expandable buttons pass false. Every other
	 * key is kept as a string: {"type":"url","name":"Open","value":"x"} gives payload {value:
	 * "x"}, and nested objects become JSON text.
	 */
	public static Action extractAction(JSONObject actionJsonObject, boolean nameIsOptional) throws JSONException {
		/* Get the type */
		String type = actionJsonObject.getString("type");
		if (type == null) {
			throw new JSONException("Missing notification type in action");
		}
		/* Name is mandatory unless marked optional */
		String name = actionJsonObject.optString("name");
		// optString gives "" for a missing key, so presence is checked on the object.
		if (!nameIsOptional && !actionJsonObject.has("name")) {
			throw new JSONException("Missing notification name in action");
		}
		/* Finally anything else goes in the map */
		Iterator<String> keys = actionJsonObject.keys();
		Map<String, String> payload = new HashMap<String, String>();
		String key;
		while (keys.hasNext()) {
			key = keys.next();
			if (!"type".equals(key) && !"name".equals(key)) {
				payload.put(key, actionJsonObject.get(key).toString());
			}
		}
		return new ActionImpl(type, name, payload);
	}

	/**
	 * Set a custom layout.
	 * @param context
	 * @param layoutName - Name of the custom layout.
	 * @param layoutId - Id of the content view in XML.
	 * @param textViewId - Id of the text view to set the notification big text in.
	 * @param imageViewId - Id of the image view to set the image url in.
	 * @param actionViewIds - Actions view ids
	 * @param actionViewSupportText - Whether action title should be set or not.
	 */
	public static void setCustomLayout(Context context, String layoutName, int layoutId, int textViewId,
			int imageViewId, int[] actionViewIds, boolean[] actionViewSupportText) {

		// actionViewSupportText must be at least as long as actionViewIds, or the loop throws
		// ArrayIndexOutOfBoundsException. Null or empty ids store a layout with no clickable
		// slots.
		CustomAction[] actions = null;

		if (actionViewIds != null && actionViewIds.length > 0) {
			actions = new CustomAction[actionViewIds.length];

			for (int i = 0; i < actions.length; i++) {
				actions[i] = new CustomAction(actionViewIds[i], actionViewSupportText[i]);
			}
		}

		CustomLayout layout = new CustomLayout(layoutId, textViewId, imageViewId, actions);
		// Stored under layoutName, which is the name a custom expandable's value must match for
		// getCustomNotificationView to find it.
		NotificationPreferences.setCustomNotificationLayout(context, layoutName, layout);
	}

	/**
	 * This method checks if the android version is Android-N or above.
	 * @return true if the version is Android-N or above.
	 */
	static boolean isAndroidNorAbove() {
		// Strictly above M means API 24 and higher.
		return Build.VERSION.SDK_INT > Build.VERSION_CODES.M;
	}


	/**
	 * This method checks the notifications status. It is needed because user might change notification state from OS settings.
	 * @param context The current context.
	 */
	public static synchronized void checkOsNotificationsStatus(Context context) {
		// Runs only for a REGISTERED SDK. It records and reports a state change as a uiPushEnabled
		// or uiPushDisabled event. synchronized makes the compare-and-update atomic, so two
		// concurrent callers cannot both see the same change and queue two events. Any exception
		// is logged and swallowed.
		try {
			SdkState sdkState = MceSdk.getRegistrationClient().getSdkState(context);

			if (SdkState.REGISTERED.equals(sdkState)) {
				NotificationManagerCompat notifmgr = NotificationManagerCompat.from(context);
				boolean osNotificationsStateInSdkPrefs = SdkPreferences.isOsNotificationsEnabled(context);
				boolean osNotificationsStateInDevice = notifmgr.areNotificationsEnabled();

				if(osNotificationsStateInDevice != osNotificationsStateInSdkPrefs) {
					Logger.d(TAG, "Notifications state updated to " + osNotificationsStateInDevice);
					SdkPreferences.setOsNotificationsEnabled(context, osNotificationsStateInDevice);

					ApplicationEvent applicationEvent =
							new ApplicationEvent(osNotificationsStateInDevice ? "uiPushEnabled" : "uiPushDisabled",
									new Date(System.currentTimeMillis()),
									null);
					MceSdk.getQueuedEventsClient().sendEvent(context, applicationEvent);
				}
			}
		} catch (Exception e) {
			// just catching any exception here to avoid crashes.
			Logger.e(TAG, "Failed to check notifications status", e);
		}
	}

	/**
	 * Resource ids for a custom expanded layout. A text or image id of 0 means the layout has no
	 * such view, and each CustomAction is one clickable slot in order.
	 */
	public static class CustomLayout {

		private int layoutId;
		private int textViewId;
		private int imageViewId;
		private CustomAction[] actions;

		private static final String LAYOUT_KEY = "layout";
		private static final String TEXT_VIEW_KEY = "text";
		private static final String IMAGE_VIEW_KEY = "image";
		private static final String ACTIONS_KEY = "actions";

		/**
		 * Varargs: a null array argument leaves actions null, which getCustomNotificationView
		 * treats as no slots.
		 */
		CustomLayout(int layoutId, int textViewId, int imageViewId, CustomAction... actions) {
			this.layoutId = layoutId;
			this.textViewId = textViewId;
			this.imageViewId = imageViewId;
			this.actions = actions;
		}

		/**
		 * @return the layoutId
		 */
		public int getLayoutId() {
			return layoutId;
		}

		/**
		 * @return the textViewId
		 */
		public int getTextViewId() {
			return textViewId;
		}

		/**
		 * @return the imageViewId
		 */
		public int getImageViewId() {
			return imageViewId;
		}

		/**
		 * @return the actions
		 */
		public CustomAction[] getActions() {
			return actions;
		}

		/**
		 * layout, text and image are required; actions are optional. Because toJSON omits a null
		 * or empty actions array, both come back as null after a round trip.
		 */
		public static CustomLayout fromJSON(JSONObject layoutJSON) throws JSONException {
			int layoutId = layoutJSON.getInt(LAYOUT_KEY);
			int textViewId = layoutJSON.getInt(TEXT_VIEW_KEY);
			int imageViewId = layoutJSON.getInt(IMAGE_VIEW_KEY);
			CustomAction[] actions = null;

			if (layoutJSON.has(ACTIONS_KEY)) {
				JSONArray actionsJSOnArray = layoutJSON.getJSONArray(ACTIONS_KEY);

				actions = new CustomAction[actionsJSOnArray.length()];

				for (int i = 0; i < actions.length; i++) {
					actions[i] = CustomAction.fromJSON(actionsJSOnArray.getJSONObject(i));
				}
			}

			return new CustomLayout(layoutId, textViewId, imageViewId, actions);
		}

		/**
		 * Produces the JSON shape that fromJSON reads, with each action converted by
		 * CustomAction.toJSON.
		 */
		public JSONObject toJSON() throws JSONException {
			JSONObject layoutJSON = new JSONObject();

			layoutJSON.put(LAYOUT_KEY, layoutId);
			layoutJSON.put(TEXT_VIEW_KEY, textViewId);
			layoutJSON.put(IMAGE_VIEW_KEY, imageViewId);

			if (actions != null && actions.length > 0) {
				JSONArray actionsJSONArray = new JSONArray();

				for (int i = 0; i < actions.length; i++) {
					actionsJSONArray.put(i, actions[i].toJSON());
				}

				layoutJSON.put(ACTIONS_KEY, actionsJSONArray);
			}

			return layoutJSON;
		}
	}

	/**
	 * One clickable view of a custom layout, and whether an action label may be written into it as
	 * text.
	 */
	public static class CustomAction {
		private int viewId;
		private boolean supportText;

		private static final String VIEW_KEY = "view";
		private static final String SUPPORT_TEXT_KEY = "supportText";

		CustomAction(int viewId, boolean supportText) {
			this.viewId = viewId;
			this.supportText = supportText;
		}

		/**
		 * @return the viewId
		 */
		public int getViewId() {
			return viewId;
		}

		/**
		 * @return the supportText
		 */
		public boolean isSupportText() {
			return supportText;
		}

		JSONObject toJSON() throws JSONException {
			JSONObject actionJSON = new JSONObject();

			actionJSON.put(VIEW_KEY, viewId);
			actionJSON.put(SUPPORT_TEXT_KEY, supportText);

			return actionJSON;
		}

		/**
		 * Both "view" and "supportText" are required; a missing key throws JSONException and fails
		 * the whole layout parse.
		 */
		static CustomAction fromJSON(JSONObject actionJSON) throws JSONException {
			int viewId = actionJSON.getInt(VIEW_KEY);
			boolean supportText = actionJSON.getBoolean(SUPPORT_TEXT_KEY);

			return new CustomAction(viewId, supportText);
		}
	}
}
