/*
 * Callback interface with one method per kind of SDK feedback: messages, registration changes,
 * errors, sessions, notification actions, attribute operations, sent events, location events and
 * updates, and inbox counts. Each method gets the receiver's context plus values parsed from the
 * broadcast, and the implementation decides what each one does.
 */
package co.ralbevio.mobile.push.sdk.api.broadcast;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import co.ralbevio.mobile.push.sdk.api.attribute.AttributesOperation;
import co.ralbevio.mobile.push.sdk.api.event.Event;
import co.ralbevio.mobile.push.sdk.api.notification.NotificationDetails;
import co.ralbevio.mobile.push.sdk.beacons.IBeacon;
import co.ralbevio.mobile.push.sdk.location.MceGeofence;

import java.util.Date;
import java.util.List;

/**
 * The app's side of the SDK's feedback broadcasts, called by EventBroadcastUtil.handleBroadcast
 * on the receiver's thread.
 */
public interface EventBroadcastHandler {

    /**
     * Paired with the onLocationEvent overload that takes either an MceGeofence or an IBeacon.
     */
    enum LocationType {
        geofence,
        ibeacon
    }

    /**
     * Its three values parallel the ENTRY, EXIT and DWELL suffixes of the geofence and iBeacon
     * actions in Constants.Feedback.BroadcastAction.
     */
    enum LocationEventType {
        enter,
        exit,
        dwell
    }

    void onMessage(Context context, NotificationDetails notificationDetails, Bundle extraPayload);

    void onSdkRegistered(Context context);

    void onMessagingServiceRegistered(Context context);

    void onSdkRegistrationChanged(Context context);

    void onSdkRegistrationUpdated(Context context);

    void onC2dmError(Context context, String errorId);

    void onSessionStart(Context context, Date sessionStartDate);

    void onSessionEnd(Context context, Date sessionEndDate, long sessionLength);

    void onNotificationAction(Context context, Date actionTime, String pushType, String actionType, String actionValue);

    void onAttributesOperation(Context context, AttributesOperation attributesOperation);

    void onEventsSend(Context context, List<Event> events);

    /**
     * Gets the raw intent rather than parsed notification details.
     */
    void onIllegalNotification(Context context, Intent intent);

    void onNonMceBroadcast(Context context, Intent intent);

    void onLocationEvent(Context context, MceGeofence geofence, LocationType locationType, LocationEventType locationEventType);

    void onLocationEvent(Context context, IBeacon iBeacon, LocationType locationType, LocationEventType locationEventType);

    void onLocationUpdate(Context context, Location location);

    void onActionNotRegistered(Context context, String actionType);

    void onActionNotYetRegistered(Context context, String actionType);

    void onInboxCountUpdate(Context context);
}
