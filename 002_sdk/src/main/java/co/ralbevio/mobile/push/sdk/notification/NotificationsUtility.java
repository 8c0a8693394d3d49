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
 * Turns push message bundles into posted notifications. It also parses the payload JSON, stores
 * custom layouts and tracks the OS notification setting.
 */
public final class NotificationsUtility {

	private static final String TAG = "NotificationsUtility";
	public static final String ACTION_TYPE_EXTRA = "MCE.notif.type";
	public static final String ACTION_NAME_EXTRA = "MCE.notif.name";
	public static final String ATTRIBUTION_EXTRA = "MCE.attribution";
	public static final String MAILING_ID_EXTRA = "MCE.mailingId";
	public static final String ACTION_PAYLOAD_EXTRA = "MCE.payload";
	public static final String OLD_NOTIFICATION_ACTION_KEY = "action";
	public static final String OLD_EXPANDABLE_ACTIONS_KEY = "actions";
	/**
	 * Upper bound on expandable actions parsed from a payload.
	 */
	private static final int MAX_ACTIONS_PER_EXPANDABLE = 3;

	public static void showNotification(Context context, Bundle bundle) throws JSONException {
		// Same as the full overload, with no main-action flags and no main-action class.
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
		if (notificationDetails.getType() != null) {
			mceNotificationtype = MceNotificationTypeRegistry.getNotificationType(notificationDetails.getType());
		}
		Logger.d(TAG, "Found notification type for " + notificationDetails.getType() + ": " + mceNotificationtype);
		
		// Every action on the message gets a say; a single refusal suppresses the notification.
		if (mceNotificationtype == null) { /* Without a notification type, the actions decide whether to display. */
			if (notificationDetails.getAction() != null) {
				Logger.d(TAG, "Found action in notification: " + notificationDetails.getAction().getType());
				MceNotificationAction mceNotificationAction;
				mceNotificationAction = MceNotificationActionRegistry.getNotificationAction(context, notificationDetails.getAction().getType());
				Logger.d(TAG, "Found action impl : " + mceNotificationAction);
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
					// Once one action says no, && short-circuits and shouldDisplayNotification is
					// not called for the remaining actions.
					displayNotification = displayNotification && mceNotificationAction.shouldDisplayNotification(context, notificationDetails, bundle); 
				}
				if (!displayNotification) { /* if at least one action indicates not to display - don't display */
					return;
				}
			}
		}
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		/* If we have nothing to display then just return */
		if (((notificationDetails.getSubject() == null || notificationDetails.getSubject().trim().length() <= 0) &&
				(notificationDetails.getMessage() == null || notificationDetails.getMessage().trim().length() <= 0)) &&
				(notificationDetails.getExpandable() == null)) {
			Logger.d(TAG, "Nothing to show in notification");
			return;
		}
		Logger.d(TAG, "Showing notification...");
		/* The notification ID must be unique, so we count on UUID uniqueness here */
		UUID notifUUID = UUID.randomUUID();
		int notifId = notifUUID.hashCode(); 
		// Set before any action intent is built, because getActionExtras copies the whole bundle
		// into each action's extras.
		bundle.putString("co.ralbevio.mobile.push.sdk.NOTIF_SOURCE_ID", String.valueOf(notifId));
		Notification notification = null;
		if (mceNotificationtype == null) {
			// Only the default path forces auto-cancel; a registered type builds its notification
			// with its own flags.
			notification = NotificationsUtility.createNotification(context, bundle, notificationDetails, MceSdk.getNotificationsClient().getNotificationsPreference().getIcon(context), mainActionFlags, mainActionClass, notifUUID);
			/* Make sure the notification will be removed when we click it */
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			postCreate(context, mNotificationManager, notification, notificationDetails, notifUUID.toString());
		} else {
			// A registered type may return null to suppress the notification.
			notification = mceNotificationtype.createNotification(context, bundle, notificationDetails, MceSdk.getNotificationsClient().getNotificationsPreference().getIcon(context), mainActionFlags, notifUUID);
			if (notification != null) {
				postCreate(context, mNotificationManager, notification, notificationDetails, notifUUID.toString());
			} else {
				Logger.d(TAG, "Null notification - aborting");
			}
		}
	}

	public static void postCreate(Context context, NotificationManager mNotificationManager, Notification notification, NotificationDetails notificationDetails, String notifUUID) {
		setNotificationPreferences(context, notification, notificationDetails);
		/* On API level 24+ add a group summary notification if no active notification shares the group yet */
		boolean groupSummaryNeeded = false;
		String notificationGroup = getGroup(notification); 
		if (isAndroidNorAbove()) {
			if ((notificationGroup != null) && (!notificationGroup.isEmpty())) {
				// This check must run before notify below; afterwards the new notification would
				// already be active in its group and no summary would ever be created.
				groupSummaryNeeded = shouldCreateGroupSummary(mNotificationManager, notificationGroup); 
			}
		}
		// The id is the hash of the UUID's string form, which is the same value
		// createActionPendingIntent puts under "mce.notif.id", so action handlers can address this
		// notification.
		mNotificationManager.notify(notifUUID.hashCode(), notification);
		if (groupSummaryNeeded) {
			// Posted after the child, so the group already has a member when its summary appears.
			createGroupsSummary(context, mNotificationManager, notificationGroup);
		}
	}

	private static String getGroup(Notification notification) {
		// Notification groups exist from API 20 on; below that there is never a group and never a
		// summary.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
			return getGroupForApi20Plus(notification);
		}
		return null;
	}

	@TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
	private static String getGroupForApi20Plus(Notification notification) {
		return notification.getGroup();
	}

	@TargetApi(Build.VERSION_CODES.M)
	private static boolean shouldCreateGroupSummary(NotificationManager mNotificationManager, String notificationGroup) {
		// Lists this app's posted notifications. The summary is needed only if none of them belong
		// to the group yet.
		StatusBarNotification[] statusBarNotifications = mNotificationManager.getActiveNotifications();
		if (statusBarNotifications != null) {
			for (StatusBarNotification statusBarNotification : statusBarNotifications) {
				String group = statusBarNotification.getNotification().getGroup();
				if (group != null) {
					if (notificationGroup.equals(group)) {
						return false;
					}
				}
			}
		}
		return true;
	}

	@TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
	private static void createGroupsSummary(Context context, NotificationManager mNotificationManager, String notificationGroup) {
		// The summary gets its own random id, unrelated to any child notification.
		int notifId = UUID.randomUUID().hashCode();
		Notification.Builder builder = new Notification.Builder(context)
			.setSmallIcon(MceSdk.getNotificationsClient().getNotificationsPreference().getIcon(context))
			.setGroup(notificationGroup)
			.setGroupSummary(true);
		Notification summaryNotif = builder.build();		
		mNotificationManager.notify(notifId, summaryNotif);
	}

	private static void setNotificationPreferences(Context context, Notification notification, NotificationDetails notificationDetails) {
		// Sound is governed by the app-level preference, while vibration and lights below follow
		// the per-message details.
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
			// An empty pattern means the device default, not silence.
			if (vibrationPattern == null || vibrationPattern.length == 0) {
				notification.defaults |= Notification.DEFAULT_VIBRATE;
			} else {
				notification.vibrate = vibrationPattern;
			}
		}
		if (notificationDetails.isLightsEnabled()) {
			notification.flags |= Notification.FLAG_SHOW_LIGHTS;
			int[] lightsPref = notificationDetails.getLights();
			// Needs at least three values: colour, milliseconds on, milliseconds off. For example
			// {colour, 300, 1000} lights for 300 ms and stays dark for 1000 ms. Shorter arrays
			// fall back to the device default.
			if ((lightsPref == null) || (lightsPref.length < 3)) {
				notification.defaults |= Notification.DEFAULT_LIGHTS;
			} else {
				notification.ledARGB = lightsPref[0];
				notification.ledOnMS = lightsPref[1];
				notification.ledOffMS = lightsPref[2];
			}
		}
	}

	/**
	 * Downloads on the calling thread. Returns null on IOException, and decodeStream also yields
	 * null for data it cannot decode.
	 */
	private static Bitmap getBitmapFromURL(String bitmapURLString) {
		try {
			URL bitmapURL = new URL(bitmapURLString);
			HttpURLConnection connection = (HttpURLConnection) bitmapURL.openConnection();
			connection.setDoInput(true);
			connection.connect();
			InputStream input = connection.getInputStream();
			Bitmap myBitmap = BitmapFactory.decodeStream(input);
			return myBitmap;
		} catch (IOException e) {
			// Nothing to do here - just return null
			Logger.d(TAG, "FAiled to get bitmap from url " + bitmapURLString, e);
			return null;
		}
	}

	public static Notification createNotification(Context context, Bundle bundle, NotificationDetails notificationDetails, int icon, int actionFlags, Class<?> actionClass, UUID notifUUID) {
		// API 16 and above use the platform builder, which supports styles, actions and custom big
		// views; older levels use NotificationCompat.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) { // API 16
			return NotificationsUtility.createNotificationWithNewAPI(context, bundle, notificationDetails, icon, actionFlags, actionClass, notifUUID);
		} else {
			return NotificationsUtility.createNotificationCompat(context, bundle, notificationDetails, icon, actionFlags, actionClass, notifUUID);
		}		
	}

	/**
	 * Builds a NotificationCompat builder with the channel, icons, group, timestamp, priority,
	 * visibility and badge from the details and preferences.
	 */
	public static NotificationCompat.Builder createCompatBuilder(Context context, NotificationDetails notificationDetails) {
		int icon = MceSdk.getNotificationsClient().getNotificationsPreference().getIcon(context);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, MceSdk.getNotificationsClient().getNotificationsPreference().getNotificationChannelId(context))
		.setSmallIcon(icon)
		.setContentTitle(notificationDetails.getSubject())
		.setContentText(notificationDetails.getMessage());
		int largeIcon = MceSdk.getNotificationsClient().getNotificationsPreference().getLargeIcon(context);
		// A large icon id of 0 or below falls back to the small icon.
		if (largeIcon <= 0) {
			largeIcon = icon;
		}
		builder.setLargeIcon(BitmapFactory.decodeResource(null, largeIcon));

		builder.setGroup(notificationDetails.getMceNotificationPayload().getGroup());
		builder.setWhen(System.currentTimeMillis());

		if (notificationDetails.isHighPriority()) {
			builder.setPriority(Notification.PRIORITY_MAX);
		}
		if (notificationDetails.isSensitive()) {
			builder.setVisibility(Notification.VISIBILITY_SECRET);
		}
		if (notificationDetails.getNumber() > 0) {
			builder.setNumber(notificationDetails.getNumber());
		}
		return builder;

	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP) 
	private static void setLolipopNotification(Context context, Notification.Builder builder, NotificationDetails details) {
		if (details.isSensitive()) {
			// Notification.Builder setters return the same builder, so these settings reach the
			// caller's builder despite the local reassignment.
			builder = builder.setVisibility(Notification.VISIBILITY_SECRET);
		}
		if (details.isHighPriority()) {
			builder = builder.setPriority(Notification.PRIORITY_MAX);
		}
		// Channels and badge counts exist only from Android O on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			setNotificationChannel(context, builder);
			if (details.getNumber() > 0) {
				setNotificationBadge(context, builder, details.getNumber());
			}
		}	
		MceNotificationPayload mceNotificationPayload = details.getMceNotificationPayload();
		if ((mceNotificationPayload != null) && (mceNotificationPayload.getGroup() != null)) {
			builder.setGroup(mceNotificationPayload.getGroup());
		}
	}
	
	@TargetApi(Build.VERSION_CODES.O)
	private static void setNotificationChannel(Context context, Notification.Builder builder) {
		// A null channel id leaves the builder without a channel.
		String channelName = NotificationPreferences.getNotificationChannelId(context);
		if (channelName != null) {
			Logger.d(TAG, "Set notification channel " + channelName);
			builder.setChannelId(channelName);
		}
	}

	@TargetApi(Build.VERSION_CODES.O)
	private static void setNotificationBadge(Context context, Notification.Builder builder, int number) {
		Logger.d(TAG, "Set notification badge " + number);
		builder.setNumber(number);		
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static Notification.Builder createBuilder(Context context, NotificationDetails details, int icon) {
		Notification.Builder builder = new Notification.Builder(context)
		.setSmallIcon(icon)
		.setContentTitle(details.getSubject())
		.setContentText(details.getMessage());

		int largeIcon = MceSdk.getNotificationsClient().getNotificationsPreference().getLargeIcon(context);
		if (largeIcon <= 0) {
			largeIcon = icon;
		}
		// From API 23 on, the icon is passed as a resource Icon instead of a decoded bitmap.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			Logger.d(TAG, "Setting large icon to " + largeIcon);
			builder = builder.setLargeIcon(Icon.createWithResource(context, largeIcon));
		} else {
			Logger.d(TAG, "Setting large icon to " + largeIcon);
			builder = builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIcon));
		}
		// A URL icon takes precedence over the resource icon set just above.
		if ((details.getIconUrl() != null) && !(details.getIconUrl().isEmpty())) {
			builder = builder.setLargeIcon(getBitmapFromURL(details.getIconUrl()));
		}
		
		return builder;
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN) 
	private static Notification createNotificationWithNewAPI(Context context, Bundle bundle, NotificationDetails notificationDetails, int icon, int actionFlags, Class<?> actionClass, UUID notifUUID) {
		Logger.d(TAG, "calling new API create notification");
		Notification.Builder builder = createBuilder(context, notificationDetails, icon);

		if (notificationDetails.getAction() != null) {
			Logger.d(TAG, "Adding notification action");
			PendingIntent actionIntent = NotificationsUtility.createActionPendingIntent(context, bundle, notificationDetails.getAction(), notificationDetails.getMceNotificationPayload(), actionFlags, actionClass, notifUUID.toString(), false);
			builder = builder.setContentIntent(actionIntent);
		} else {
			Logger.d(TAG, "No notification action");
		}
		if (notificationDetails.getExpandable() != null) {
			if (ExpandableType.custom.equals(notificationDetails.getExpandable().getType())) {
				RemoteViews lrv = getCustomNotificationView(context, notificationDetails, bundle, actionFlags, actionClass, notifUUID);
				if (lrv != null) {
					Logger.d(TAG, "Adding custom expandable with layout: " + notificationDetails.getExpandable().getValue());
					// Returns before setLolipopNotification, so visibility, priority, channel,
					// badge and group from the payload are not applied to custom expandable
					// notifications.
					Notification note = builder.build();
					note.bigContentView = lrv;
					return note;
				} else {
					Logger.d(TAG, "Custom expandable failed.");
					// Null tells showNotification to show nothing for this message.
					return null;
				}
			} else {
				Logger.d(TAG, "Adding expandable");
				addExpandable(builder, notificationDetails.getExpandable(), notificationDetails.getMceNotificationPayload(), context, bundle, actionFlags, actionClass, notifUUID);
			}
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			setLolipopNotification(context, builder, notificationDetails);
		}
		return builder.build();
	}

	private static RemoteViews getCustomNotificationView(Context context, NotificationDetails notificationDetails, Bundle bundle, int actionFlags, Class<?> actionClass, UUID notifUUID) {
		try {
			String layoutName = notificationDetails.getExpandable().getValue();
			if (layoutName != null) {
				CustomLayout layout = NotificationPreferences.getCustomNotificationLayout(context, layoutName);
				if (layout != null) {
					RemoteViews lrv = new RemoteViews(context.getPackageName(), layout.getLayoutId());
					if ((notificationDetails.getExpandable().getCustomBigText() != null) && (layout.getTextViewId() != 0)) {
						lrv.setTextViewText(layout.getTextViewId(), notificationDetails.getExpandable().getCustomBigText());
					}
					if ((notificationDetails.getExpandable().getCustomImageUrl() != null) && (layout.getImageViewId() != 0)) {
						lrv.setImageViewBitmap(layout.getImageViewId(),getBitmapFromURL(notificationDetails.getExpandable().getCustomImageUrl()));
					}
					if ((notificationDetails.getExpandable().getActions() != null) && (layout.getActions() != null)) {
						Logger.d(TAG, "Adding " + notificationDetails.getExpandable().getActions().length + " actions");
						// Only as many actions as the layout has slots get wired. For example, 3
						// payload actions and 2 layout slots wire actions 0 and 1, and the third
						// is dropped.
						int numberOfActionsToSet = Math.min(notificationDetails.getExpandable().getActions().length, layout.getActions().length); 
						for (int i=0; i<numberOfActionsToSet; i++) {
							PendingIntent actionIntent = NotificationsUtility.createActionPendingIntent(context, bundle, notificationDetails.getExpandable().getActions()[i], notificationDetails.getMceNotificationPayload(), actionFlags, actionClass, notifUUID.toString(), false);
							Logger.d(TAG, "Adding action #" + i + ".  type: " + notificationDetails.getExpandable().getActions()[i].getType());
							String actionName = notificationDetails.getExpandable().getActions()[i].getType();
							// Text is set only when the layout slot accepts text and the value is
							// not blank.
							if (layout.getActions()[i].isSupportText() && (actionName != null) && (actionName.trim().length() > 0)) {
								Logger.d(TAG, "Setting name of action #" + i + ".  to: " + actionName);
								lrv.setTextViewText(layout.getActions()[i].getViewId(), actionName);
							}
							lrv.setOnClickPendingIntent(layout.getActions()[i].getViewId(), actionIntent);	
							Logger.d(TAG, "Done with action #" + i + ".");
						}
					}
					return lrv;
				} else {
					Logger.e(TAG, "Could not find custom layout " + layoutName);
				}
			} else {
				Logger.e(TAG, "No layout name received for custom layout.");
			}
		} catch (Throwable t) {
			Logger.e(TAG, "Failed to create custom layout.", t);
		}
		return null;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private static void addExpandable(Notification.Builder builder, Expandable expandable, MceNotificationPayload mceNotificationPayload, Context context, Bundle bundle, int actionFlags, Class<?> actionClass, UUID notifUUID) {
		switch (expandable.getType()) {
		case text:
			Logger.d(TAG, "Adding text expandable with: " + expandable.getValue());
			builder = builder.setStyle(new Notification.BigTextStyle().bigText(expandable.getValue()));
			break;
		case image:
			Logger.d(TAG, "Adding image expandable with: " + expandable.getValue());
			builder = builder.setStyle(new Notification.BigPictureStyle().bigPicture(getBitmapFromURL(expandable.getValue())));
			break;
		default:
			// Nothing to do
			break;
		}
		
		if (expandable.getActions() != null) {
			Logger.d(TAG, "Adding " + expandable.getActions().length + " actions");
			for (int i=0; i<expandable.getActions().length; i++) {
				PendingIntent actionIntent = NotificationsUtility.createActionPendingIntent(context, bundle, expandable.getActions()[i], mceNotificationPayload, actionFlags, actionClass, notifUUID.toString(), false);
				Logger.d(TAG, "Adding notification #" + i + ".  type: " + expandable.getActions()[i].getType());
				// This is an API 24+ check, so remote input buttons appear only on Android N and
				// above.
				if (NotificationsUtility.isAndroidNorAbove()) {
					MceNotificationAction actionImpl = MceNotificationActionRegistry.getNotificationAction(context, expandable.getActions()[i].getType());
					boolean isRemoteInput = ((actionImpl != null) && (actionImpl instanceof MceInputNotificationAction));
					builder = addActionToBuilderApi23AndAbove(builder, expandable.getActions()[i].getName(), actionIntent, isRemoteInput);
				} else {
					builder = addActionToBuilderApi16To22(builder, expandable.getActions()[i].getName(), actionIntent);
				}
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.M)
	private static Notification.Builder addActionToBuilderApi23AndAbove(Notification.Builder builder, String name, PendingIntent actionIntent, boolean isRemoteInput) {
		Notification.Action.Builder actionBuilder = new Notification.Action.Builder(null, name, actionIntent);
		if (isRemoteInput && NotificationsUtility.isAndroidNorAbove()){
			// Any receiver reading the typed reply must use this same "mce.input.value" key;
			// change both together.
			RemoteInput remoteInput = new RemoteInput.Builder("mce.input.value")
		        .setLabel(name)
		        .build();
			actionBuilder.addRemoteInput(remoteInput);
		}
		return builder.addAction(actionBuilder.build());
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private static Notification.Builder addActionToBuilderApi16To22(Notification.Builder builder, String name, PendingIntent actionIntent) {
		// Icon 0 adds the action without an icon.
		return builder.addAction(0, name, actionIntent);
	}

	public static Notification createNotificationCompat(Context context, Bundle bundle, NotificationDetails notificationDetails, int icon, int actionFlags, Class<?> actionClass, UUID notifUUID) { 
		Logger.d(TAG, "calling old API create notification");
		// This method is called when API level is under 16
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
		.setSmallIcon(icon)
		.setContentTitle(notificationDetails.getSubject())
		.setContentText(notificationDetails.getMessage());
		if (notificationDetails.getAction() != null) {
			Logger.d(TAG, "Adding notification");
			PendingIntent actionIntent = NotificationsUtility.createActionPendingIntent(context, bundle, notificationDetails.getAction(), notificationDetails.getMceNotificationPayload(), actionFlags, actionClass, notifUUID.toString(), false);
			builder = builder.setContentIntent(actionIntent);
		}
		if (notificationDetails.getExpandable() != null) {
			if (ExpandableType.custom.equals(notificationDetails.getExpandable().getType())) {
				Logger.w(TAG, "Custom notifications can only be used from API level 16 or above.");
				((ExpandableImpl) notificationDetails.getExpandable()).convertToRegularTypeFromCustom();
			}
			Logger.d(TAG, "Adding expandable");
			addExpandable(builder, notificationDetails.getExpandable(), notificationDetails.getMceNotificationPayload(), context, bundle, actionFlags, actionClass, notifUUID);
		}
		return builder.build();
	}

	private static void addExpandable(NotificationCompat.Builder builder, Expandable expandable, MceNotificationPayload mceNotificationPayload, Context context, Bundle bundle, int actionFlags, Class<?> actionClass, UUID notifUUID) {
		switch (expandable.getType()) {
		case text:
			Logger.d(TAG, "Adding text expandable with: " + expandable.getValue());
			builder = builder.setStyle(new NotificationCompat.BigTextStyle().bigText(expandable.getValue()));
			break;
		case image:
			Logger.d(TAG, "Adding image expandable with: " + expandable.getValue());
			builder = builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(getBitmapFromURL(expandable.getValue())));
			break;
		default:
			// Nothing to do
			break;
		}
		if (expandable.getActions() != null) {
			Logger.d(TAG, "Adding " + expandable.getActions().length + " actions");
			for (int i=0; i<expandable.getActions().length; i++) {
				PendingIntent actionIntent = NotificationsUtility.createActionPendingIntent(context, bundle, expandable.getActions()[i], mceNotificationPayload, actionFlags, actionClass, notifUUID.toString(), false);
				Logger.d(TAG, "Adding notification #" + i + ".  type: " + expandable.getActions()[i].getType());
				builder = builder.addAction(0, expandable.getActions()[i].getName(), actionIntent);
			}
		}
	}

	public static PendingIntent createActionPendingIntent(Context context, Bundle bundle, Action action, MceNotificationPayload mceNotificationPayload, int actionFlags, Class<?> actionClass, String notifUUID, boolean cancel) {
		Bundle actionExtras = getActionExtras(bundle, action, mceNotificationPayload);
		Intent intent = new Intent(context, NotifActionReceiver.class);
		intent.putExtras(actionExtras);
		// These extras go to NotifActionReceiver with the action, along with the main action's
		// flags and class.
		intent.putExtra("co.ralbevio.mobile.push.sdk.NOTIF_ACTION_FLAGS", actionFlags);
		intent.putExtra("co.ralbevio.mobile.push.sdk.NOTIF_ACTION_CLASS", actionClass);
		intent.putExtra("mce.notif.id", notifUUID.hashCode()); 
		// The cancel flag travels with the intent; every call in this class passes false.
		intent.putExtra("mce.notif.cancel", cancel); 
		// A random request code keeps every PendingIntent distinct. With a repeated code and an
		// equal intent, getBroadcast would hand back the existing PendingIntent, and the new
		// extras would not be used.
		PendingIntent res = PendingIntent.getBroadcast(context, UUID.randomUUID().hashCode() /* Always must be different */, intent, 0);
		return res;
	}

	private static Bundle getActionExtras(Bundle bundle, Action action, MceNotificationPayload mceNotificationPayload) {
		// Copies the message bundle, so every original key travels with the action and the
		// caller's bundle is left unchanged.
		Bundle actionExtras = new Bundle(bundle);
		actionExtras.putString(ACTION_TYPE_EXTRA, action.getType());
		actionExtras.putString(ACTION_NAME_EXTRA, action.getType());
		Bundle payload = new Bundle();
		for (String key : action.getPayloadKeys()) {
			payload.putString(key, action.getPayloadValue(key));
		}
		actionExtras.putBundle(ACTION_PAYLOAD_EXTRA, payload);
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

	private static MceNotificationPayload extractMCEPayload(Context context, String mcePayloadStr) throws JSONException {
		MceNotificationPayloadImpl mcePayload = new MceNotificationPayloadImpl();
		Logger.d(TAG, "MCE payload: " + mcePayloadStr);
		// A null payload string yields an empty payload object, never null.
		if (mcePayloadStr != null) {
			JSONObject mcePayloadJSON = new JSONObject(mcePayloadStr);
			// optString returns "" for a missing key, so the trim checks below are what decide
			// presence.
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
			if ((group != null) && !(group.isEmpty())) {
				mcePayload.setGroup(group);
			} else if ((attribution != null) && NotificationPreferences.isGroupByAttribution(context)) {
				mcePayload.setGroup(attribution);
			}
		}
		return mcePayload;
	}
	
	public static NotificationDetails extractNotificationDetails(Context context, Bundle bundle) throws JSONException {
		String notifDetailsStr = bundle.getString("alert");
		String mcePayloadStr = bundle.getString("mce");
		return extractNotificationDetails(context, notifDetailsStr, mcePayloadStr);
	}
	
	public static NotificationDetails extractNotificationDetails(Context context, String notifDetailsStr, String mcePayloadStr) throws JSONException {
		return createNotificationDetails(context, notifDetailsStr, mcePayloadStr);
	}

	public static NotificationDetails createNotificationDetails(Context context, String notifDetailsStr, String mcePayloadStr) throws JSONException {
		Logger.d(TAG, "Notification details: " + notifDetailsStr);
		
		MceNotificationPayload mceNotificationPayload = extractMCEPayload(context, mcePayloadStr);
				
		NotificationsPreference notificationsPreference = MceSdk.getNotificationsClient().getNotificationsPreference();
		// With no alert, subject, message and expandable are all null, so showNotification stops
		// at its "nothing to show" check.
		if (notifDetailsStr == null) { // No alert message in payload, just use default values
			return new NotificationDetailsImpl(null, null, null, null, null, null, null, false, false, notificationsPreference.isSoundEnabled(context), notificationsPreference.getSound(context),
					notificationsPreference.isVibrateEnabled(context), notificationsPreference.getVibrationPattern(context), 
					notificationsPreference.isLightsEnabled(context), notificationsPreference.getLights(context), -1, mceNotificationPayload);
		}
		
		JSONObject notifJSON = new JSONObject(notifDetailsStr);		
		Expandable expandable = null;
		if (notifJSON.has("expandable")) {
			expandable = extractExpandable(notifJSON.getJSONObject("expandable"));
		}
		Action action = null;
		// Look for one of two keys, for backwards compatibility
		if (notifJSON.has("notification-action")) {
			action = extractAction(notifJSON.getJSONObject("notification-action"), true);
		} else if (notifJSON.has(OLD_NOTIFICATION_ACTION_KEY)) {
			action = extractAction(notifJSON.getJSONObject(OLD_NOTIFICATION_ACTION_KEY), true);
		}

		String subject = notifJSON.optString("subject");
		String message = notifJSON.optString("message");
		String iconUrl = notifJSON.optString("icon");
		boolean soundEnabled = notifJSON.optBoolean("soundEnabled", notificationsPreference.isSoundEnabled(context));
		
		Integer soundResourceId = notificationsPreference.getSound(context); 
		// The null default makes a missing "sound" key yield null rather than "", so only a
		// present key triggers a lookup.
		String soundResourceName = notifJSON.optString("sound", null);
		if (soundResourceName != null) {
			int resourceId = context.getResources().getIdentifier(soundResourceName, "raw", context.getPackageName());
			// getIdentifier returns 0 when no raw resource has that name; the preference sound is
			// then kept.
			if (resourceId > 0) {
				soundResourceId = resourceId;
			}
		}
		boolean vibrateEnabled = notifJSON.optBoolean("vibrate", notificationsPreference.isVibrateEnabled(context));
		long[] vibratePattern = notificationsPreference.getVibrationPattern(context);
		JSONArray vibratePatternJSONArray = notifJSON.optJSONArray("vibratePattern");
		if (vibratePatternJSONArray != null) {
			vibratePattern = new long[vibratePatternJSONArray.length()];
			for (int i=0; i<vibratePatternJSONArray.length(); i++) {
				vibratePattern[i] = vibratePatternJSONArray.getLong(i);
			}
		}
		boolean lightsEnabled = notifJSON.optBoolean("lights", notificationsPreference.isLightsEnabled(context));
		int[] lightsPreferences = notificationsPreference.getLights(context);
		JSONArray lightsPreferencesJSONArray = notifJSON.optJSONArray("lightsPreferences");
		if (lightsPreferencesJSONArray != null) {
			lightsPreferences = new int[lightsPreferencesJSONArray.length()];
			for (int i=0; i<lightsPreferencesJSONArray.length(); i++) {
				lightsPreferences[i] = lightsPreferencesJSONArray.getInt(i);
			}
		}
		boolean sensitive = notifJSON.optBoolean("sensitive", false);
		boolean highPriority = notifJSON.optBoolean("highPriority", false);
		// -1 means no badge; only values above 0 are applied to the builder.
		int number = notifJSON.optInt("badge", -1);
		String type = notifJSON.optString("type", null);
		String payload = notifJSON.optString("payload", null);
		return new NotificationDetailsImpl(type, payload, action, subject, message, iconUrl, expandable, sensitive, highPriority, soundEnabled, soundResourceId, vibrateEnabled, vibratePattern, lightsEnabled, lightsPreferences, number, mceNotificationPayload);
	}

	public static void setCustomLayout(Context context, String layoutName, int layoutId, int textViewId, int imageViewId, int[] actionViewIds, boolean[] actionViewSupportText) {
		CustomAction[] customActions = null;
		if ((actionViewIds != null) && (actionViewIds.length > 0)) {
			customActions = new CustomAction[actionViewIds.length];
			for (int i=0; i<customActions.length; i++) {
				// actionViewSupportText must be at least as long as actionViewIds, or this index
				// goes out of bounds.
				customActions[i] = new CustomAction(actionViewIds[i], actionViewSupportText[i]);
			}
		}
		CustomLayout layout = new CustomLayout(layoutId, textViewId, imageViewId, customActions);
		NotificationPreferences.setCustomNotificationLayout(context, layoutName, layout);
	}

	public static class CustomLayout {
		private static final String LAYOUT_KEY = "layout";
		private static final String TEXT_VIEW_KEY = "text";
		private static final String IMAGE_VIEW_KEY = "image";
		private static final String ACTIONS_KEY = "actions";

		private int layoutId;
		private int textViewId;
		private int imageViewId;
		private CustomAction[] actions;

		/**
		 * Varargs: passing a null array leaves actions null, and the custom view then wires no
		 * buttons.
		 */
		CustomLayout(int layoutId, int textViewId, int imageViewId, CustomAction ... actions) {
			this.layoutId = layoutId;
			this.textViewId = textViewId;
			this.imageViewId = imageViewId;
			this.actions = actions;
		}

		public int getLayoutId() {
			return layoutId;
		}

		public int getTextViewId() {
			return textViewId;
		}

		public int getImageViewId() {
			return imageViewId;
		}

		public CustomAction[] getActions() {
			return actions;
		}

		public JSONObject toJSON() throws JSONException {
			JSONObject layoutJSON = new JSONObject();
			layoutJSON.put(LAYOUT_KEY, layoutId);
			layoutJSON.put(TEXT_VIEW_KEY, textViewId);
			layoutJSON.put(IMAGE_VIEW_KEY, imageViewId);
			// Null and empty action arrays are both left out of the JSON, so fromJSON gives back
			// null in both cases.
			if ((actions != null) && (actions.length > 0)) {
				JSONArray actionsJSONArray = new JSONArray();
				for (int i=0; i<actions.length; i++) {
					actionsJSONArray.put(i, actions[i].toJSON());
				}
				layoutJSON.put(ACTIONS_KEY, actionsJSONArray);
			}
			return layoutJSON;
		}

		public static CustomLayout fromJSON(JSONObject layoutJSON) throws JSONException {
			int layoutId = layoutJSON.getInt(LAYOUT_KEY);
			int textViewId = layoutJSON.getInt(TEXT_VIEW_KEY);
			int imageViewId = layoutJSON.getInt(IMAGE_VIEW_KEY);
			CustomAction[] actions = null;
			if (layoutJSON.has(ACTIONS_KEY)) {
				JSONArray actionsJSOnArray = layoutJSON.getJSONArray(ACTIONS_KEY);
				actions = new CustomAction[actionsJSOnArray.length()];
				for (int i=0; i<actions.length; i++) {
					actions[i] = CustomAction.fromJSON(actionsJSOnArray.getJSONObject(i));
				}
			}
			return new CustomLayout(layoutId, textViewId, imageViewId, actions);
		}
	}

	public static class CustomAction {
		private static final String VIEW_KEY = "view";
		private static final String SUPPORT_TEXT_KEY = "supportText";

		private int viewId;
		private boolean supportText;

		CustomAction(int viewId, boolean supportText) {
			this.viewId = viewId;
			this.supportText = supportText;
		}

		public int getViewId() {
			return viewId;
		}

		public boolean isSupportText() {
			return supportText;
		}

		JSONObject toJSON() throws JSONException {
			JSONObject actionJSON = new JSONObject();
			actionJSON.put(VIEW_KEY, viewId);
			actionJSON.put(SUPPORT_TEXT_KEY, supportText);
			return actionJSON;
		}

		static CustomAction fromJSON(JSONObject actionJSON) throws JSONException {
			int viewId = actionJSON.getInt(VIEW_KEY);
			boolean supportText = actionJSON.getBoolean(SUPPORT_TEXT_KEY);
			return new CustomAction(viewId, supportText);
		}
	}

	private static Expandable extractExpandable(JSONObject expandableJsonObject) throws JSONException {
		try {
			// valueOf throws IllegalArgumentException for an unknown name; the catch below turns
			// it into a JSONException. A missing "type" key throws JSONException directly.
			ExpandableType type = ExpandableType.valueOf(expandableJsonObject.getString("type"));
			String value = expandableJsonObject.optString("value");
			Action[] actions = null;
			if (expandableJsonObject.has("expandable-actions")) {
				actions = getExpandableActions(expandableJsonObject, "expandable-actions");
			} else if (expandableJsonObject.has(OLD_EXPANDABLE_ACTIONS_KEY)) {
				actions = getExpandableActions(expandableJsonObject, OLD_EXPANDABLE_ACTIONS_KEY);
			}
			ExpandableImpl expandable = new ExpandableImpl(type, value, actions);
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
		// At most MAX_ACTIONS_PER_EXPANDABLE (3) actions are read. With 5 in the payload only the
		// first 3 are kept, and the rest are never parsed.
		Action[] actions = new Action[Math.min(actionsJSONArray.length(), MAX_ACTIONS_PER_EXPANDABLE)];
		for (int i=0; i<actions.length; i++) {
			actions[i] = extractAction(actionsJSONArray.getJSONObject(i), false);
		}
		return actions;
	}

	public static Action extractAction(JSONObject actionJsonObject, boolean nameIsOptional) throws JSONException {
		/* Get the type */
		String type = actionJsonObject.getString("type");
		if (type == null) {
			throw new JSONException("Missing notification type in action");
		}
		/* Name is mandatory unless marked optional */
		String name = actionJsonObject.optString("name");
		if (!nameIsOptional && (name == null)) {
			throw new JSONException("Missing notification name in action");
		}
		/* Finally anything else goes in the map */
		Iterator<String> keys = actionJsonObject.keys();
		Map<String, String> payload = new HashMap<String, String>();
		String key;
		while (keys.hasNext()) {
			key = keys.next();
			if (!"type".equals(key) && !"name".equals(key)) {
				// Every key except type and name is stored as a string; nested objects and arrays
				// become their JSON text.
				payload.put(key, actionJsonObject.get(key).toString());
			}
		}
		return new ActionImpl(type, name, payload);
	}

	/**
	 * Compares the device's notifications state with the stored one and, when it changed, stores it and sends
	 * a push enabled/disabled application event.
	 */
	public synchronized static void checkOsNotificationsStatus(Context context) {
		try {
			SdkState sdkState = MceSdk.getRegistrationClient().getSdkState(context);
			if (SdkState.REGISTERED.equals(sdkState)) {
				NotificationManagerCompat notifmgr = NotificationManagerCompat.from(context);	
				boolean sdkPrefsEnabled = SdkPreferences.isOsNotificationsEnabled(context);
				boolean enabled = notifmgr.areNotificationsEnabled();
				// An event is sent only on a change, so repeated calls with the same OS state send
				// nothing.
				if (enabled != sdkPrefsEnabled) { /* Only update when it changed */
					Logger.d(TAG, "Notifications state updated to " + enabled);
					SdkPreferences.setOsNotificationsEnabled(context, enabled);
					ApplicationEvent applicationEvent = new ApplicationEvent(enabled ? "uiPushEnabled" : "uiPushDisabled", new Date(System.currentTimeMillis()), null);
					MceSdk.getQueuedEventsClient().sendEvent(context, applicationEvent);					
				}
			}
		} catch (Exception e) {
			Logger.e(TAG, "Failed to check notifications status", e);
		}
	}	

	static boolean isAndroidNorAbove() {
		// Greater than M means API 24 (N) and above.
		return Build.VERSION.SDK_INT > Build.VERSION_CODES.M;
	}
}
