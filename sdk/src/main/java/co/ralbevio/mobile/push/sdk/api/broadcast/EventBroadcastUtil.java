/*
 * Turns SDK broadcast intents into calls on an EventBroadcastHandler. handleBroadcast first checks
 * the intent action. For the notifier action it reads a feedback key naming a
 * Constants.Feedback.BroadcastAction constant, plus a bundle of extras. It then decodes that
 * bundle per action: timestamps, JSON strings and plain strings become typed values that are
 * passed to the matching handler callback. Any other action goes to the handler unchanged.
 * AttributeOperationEvent carries the decoded attribute update or delete to onAttributesOperation.
 * Every exception raised while decoding or inside a callback is caught and logged, so
 * handleBroadcast itself never throws.
 */
package co.ralbevio.mobile.push.sdk.api.broadcast;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import co.ralbevio.mobile.push.sdk.SdkTags;
import co.ralbevio.mobile.push.sdk.api.Constants;
import co.ralbevio.mobile.push.sdk.api.attribute.Attribute;
import co.ralbevio.mobile.push.sdk.api.attribute.AttributesOperation;
import co.ralbevio.mobile.push.sdk.api.event.Event;
import co.ralbevio.mobile.push.sdk.api.notification.NotificationDetails;
import co.ralbevio.mobile.push.sdk.attributes.AttributeJson;
import co.ralbevio.mobile.push.sdk.beacons.IBeacon;
import co.ralbevio.mobile.push.sdk.beacons.IBeaconsJson;
import co.ralbevio.mobile.push.sdk.events.EventJson;
import co.ralbevio.mobile.push.sdk.location.LocationUtil;
import co.ralbevio.mobile.push.sdk.location.MceGeofence;
import co.ralbevio.mobile.push.sdk.location.MceLocationJson;
import co.ralbevio.mobile.push.sdk.messaging.MessagingManager;
import co.ralbevio.mobile.push.sdk.notification.NotificationsUtility;
import co.ralbevio.mobile.push.sdk.util.Logger;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state; the only shared value is the log tag, and all work happens in the
 * static handleBroadcast.
 */
public class EventBroadcastUtil implements SdkTags
{
    /**
     * Passed as the first argument of every Logger call in this class.
     */
    private static final String TAG = "EventBroadcastUtil";

    /**
     * Runs each step on the calling thread and calls at most one handler method per intent. An
     * intent with a null action makes the equals call below throw; the outer Throwable catch logs
     * it, and no callback fires.
     */
    public static void handleBroadcast(Context context, Intent intent, EventBroadcastHandler eventBroadcastHandler)
    {
        try
        {
            Logger.d(TAG, "broadcast received: notification = " + intent.getAction(), "BrdCst");

            // Only intents with this exact action are decoded. Any other non-null action goes to
            // onNonMceBroadcast untouched.
            if(intent.getAction().equals("co.ralbevio.mobile.push.sdk.NOTIFIER"))
            {
                // When the feedback key is absent, the method returns without a callback and
                // without logging anything.
                String actionName = intent.getStringExtra("FEEDBACK_KEY");

                if (actionName != null)
                {
                    // Most cases read from this bundle. If the intent carries none, those cases
                    // throw a NullPointerException, which only the outer Throwable catch handles.
                    Bundle msgExtras = intent.getBundleExtra("co.ralbevio.mobile.push.sdk.BUNDLE_EXTRAS");

                    try
                    {
                        // valueOf throws IllegalArgumentException for a name that matches no
                        // constant, and the catch below logs it as an unknown notification. Any
                        // IllegalArgumentException raised later in the switch, for example by the
                        // attribute operation valueOf, lands in that same catch with the same
                        // message.
                        Constants.Feedback.BroadcastAction action = Constants.Feedback.BroadcastAction.valueOf(actionName);
                        Logger.d(TAG, "broadcast action is: "+action);
                        switch (action)
                        {
                            case MESSAGE_RECEIVED:
                                Logger.d(TAG, "Broadcast receiver received a notification", "BrdCst");
                                try
                                {
                                    // Details are extracted while "alert" and "mce" are still in
                                    // the bundle. The two removes then change the bundle itself,
                                    // so onMessage gets only the remaining extras. A JSONException
                                    // here is logged with the notification tags and stops before
                                    // the callback.
                                    NotificationDetails notificationDetails = NotificationsUtility.extractNotificationDetails(context, msgExtras);
                                    msgExtras.remove("alert");
                                    msgExtras.remove("mce");
                                    eventBroadcastHandler.onMessage(context, notificationDetails, msgExtras);
                                }
                                catch (JSONException jsone)
                                {
                                    Logger.e(TAG, "Failed to parse messaging service message", jsone, "BrdCst", "Notif");
                                }
                                break;

                            case SDK_REGISTERED:
                                Logger.d(TAG, "Broadcast receiver received an sdk registration event", "BrdCst", "SdLfck", "SdReg");
                                eventBroadcastHandler.onSdkRegistered(context);
                                break;

                            case DELIVERY_CHANNEL_REGISTERED:
                                Logger.d(TAG, "Broadcast receiver received messaging service registration event", "BrdCst", "MsgSvc", "SdMsgReg");
                                eventBroadcastHandler.onMessagingServiceRegistered(context);
                                break;

                            case SDK_REGISTRATION_CHANGED:
                                Logger.d(TAG, "Broadcast receiver received a sdk registration changed event", "BrdCst", "SdLfck", "SdReg");
                                eventBroadcastHandler.onSdkRegistrationChanged(context);
                                break;

                            case SDK_REGISTRATION_UPDATED:
                                Logger.d(TAG, "Broadcast receiver received a sdk registration updated event", "BrdCst", "SdLfck", "SdReg");
                                eventBroadcastHandler.onSdkRegistrationUpdated(context);
                                break;

                            case SDK_ERROR:
                                Logger.d(TAG, "Broadcast receiver received a registration error", "BrdCst");
                                // Unlike the other cases, the error id is read from the intent's
                                // own extras, not from the bundle.
                                String errorId = intent.getStringExtra("co.ralbevio.mobile.push.sdk.ERROR_ID_EXTRA");
                                eventBroadcastHandler.onC2dmError(context, errorId);
                                break;

                            case SESSION_START:
                                Logger.d(TAG, "Broadcast receiver received a session start event", "BrdCst", "SdLfck", "SdAct");
                                // Bundle.getLong returns 0 when the key is missing, so an absent
                                // time becomes new Date(0), the epoch, and is not rejected.
                                Date sessionStartEventDate = new Date( msgExtras.getLong( "co.ralbevio.mobile.push.sdk.EVENT_TIME" ) );
                                eventBroadcastHandler.onSessionStart(context, sessionStartEventDate);
                                break;

                            case SESSION_END:
                                Logger.d(TAG, "Broadcast receiver received a session end event", "BrdCst", "SdLfck", "SdAct");
                                Date sessionEndEventDate = new Date( msgExtras.getLong( "co.ralbevio.mobile.push.sdk.EVENT_TIME" ) );
                                // Passed through exactly as stored; no unit conversion happens
                                // here.
                                long sessionLengthInMinutes = msgExtras.getLong( "co.ralbevio.mobile.push.sdk.SESSION_LENGTH" );
                                eventBroadcastHandler.onSessionEnd(context, sessionEndEventDate, sessionLengthInMinutes);
                                break;

                            case NOTIFICATION_ACTION:
                                Logger.d(TAG, "Broadcast receiver received a notification event", "BrdCst", "Notif");
                                Date eventDate = new Date( msgExtras.getLong( "co.ralbevio.mobile.push.sdk.EVENT_TIME" ) );
                                // Each getString returns null for a missing key, so the handler
                                // can receive null for any of these three values.
                                String pushType = msgExtras.getString( "co.ralbevio.mobile.push.sdk.PUSH_TYPE" );
                                String actionType = msgExtras.getString( "co.ralbevio.mobile.push.sdk.ACTION_TYPE" );
                                String actionValue = msgExtras.getString( "co.ralbevio.mobile.push.sdk.ACTION_VALUE" );
                                eventBroadcastHandler.onNotificationAction(context, eventDate, pushType, actionType, actionValue);
                                break;

                            case ATTRIBUTES_OPERATION:
                                Logger.d(TAG, "Broadcast receiver received a attributes operation event", "BrdCst", "Attr");
                                // The stored string must match a Type constant name exactly. An
                                // unknown name throws IllegalArgumentException, and a missing key
                                // makes valueOf(null) throw NullPointerException, which reaches
                                // the outer catch.
                                AttributesOperation.Type operationType = AttributesOperation.Type.valueOf(msgExtras.getString("co.ralbevio.mobile.push.sdk.OPERATION_TYPE"));
                                switch (operationType)
                                {
                                    case updateAttributes:
                                        // The value is a JSON array string. If it is malformed,
                                        // the resulting JSONException jumps to the catch below
                                        // that logs "Failed to parse json", and no callback fires.
                                        JSONArray attributesJSONArray = new JSONArray(msgExtras.getString("co.ralbevio.mobile.push.sdk.ATTRIBUTES"));
                                        List<Attribute> attributes = AttributeJson.fromJSONArray(attributesJSONArray);
                                        // An update event carries the attribute list with null
                                        // keys, and a delete event carries the opposite. A handler
                                        // must check getType before reading either list.
                                        eventBroadcastHandler.onAttributesOperation(context, new AttributeOperationEvent(operationType, attributes, null));
                                        break;

                                    case deleteAttributes:
                                        JSONArray attributeKeysJSONArray = new JSONArray(msgExtras.getString("co.ralbevio.mobile.push.sdk.ATTRIBUTE_KEYS"));
                                        List<String> attributeKeys = MessagingManager.StringJson.fromJSONArray(attributeKeysJSONArray);
                                        eventBroadcastHandler.onAttributesOperation(context,  new AttributeOperationEvent(operationType, null, attributeKeys));
                                        break;

                                    // Any other operation type ends the case silently, with no
                                    // callback and no log.
                                    default:
                                        break;
                                }

                                break;

                            case SEND_EVENTS:
                                Logger.d(TAG, "Broadcast receiver received a send events event", "BrdCst", "Evt");
                                // Like the attribute arrays, bad JSON here is logged by the shared
                                // JSONException catch. The ParseException catch exists because a
                                // parsing call inside this try declares that checked exception.
                                JSONArray eventsJSONArray = new JSONArray(msgExtras.getString("co.ralbevio.mobile.push.sdk.EVENTS"));
                                List<Event> events = EventJson.fromJSONArray(eventsJSONArray);
                                eventBroadcastHandler.onEventsSend(context, events);
                                break;

                            case ILLEGAL_MESSAGE_RECEIVED:
                                Logger.d(TAG, "Broadcast receiver received an illegal notification event", "BrdCst", "Notif");
                                // Both original values must be read before the removeExtra calls
                                // below delete them. The caller's intent is then modified in
                                // place, not copied.
                                String originalPackageName = intent.getStringExtra("co.ralbevio.mobile.push.sdk.INTENT_PACKAGE");
                                String originalAction = intent.getStringExtra("co.ralbevio.mobile.push.sdk.INTENT_ACTION");
                                // Removing the wrapper keys and restoring package, action and the
                                // wrapped extras gives the handler an intent whose action is the
                                // stored original instead of the notifier action.
                                intent.removeExtra("co.ralbevio.mobile.push.sdk.INTENT_PACKAGE");
                                intent.removeExtra("co.ralbevio.mobile.push.sdk.INTENT_ACTION");
                                intent.removeExtra("FEEDBACK_KEY");
                                intent.removeExtra("co.ralbevio.mobile.push.sdk.BUNDLE_EXTRAS");
                                intent.setPackage(originalPackageName);
                                intent.setAction(originalAction);
                                intent.putExtras(msgExtras);
                                eventBroadcastHandler.onIllegalNotification(context, intent);
                                break;

                            case GEOFENCE_ENTRY:
                                Logger.d(TAG, "Broadcast receiver received a geofence entry event", "BrdCst", "Loc", "Geo" );
                                try
                                {
                                    // The geofence arrives as a JSON object string. A
                                    // JSONException is swallowed with no log and no callback,
                                    // unlike the message case, which logs it. The two geofence
                                    // cases that follow differ only in the LocationEventType
                                    // passed.
                                    MceGeofence geofence = MceLocationJson.locationFromJSON( new JSONObject( msgExtras.getString( "co.ralbevio.mobile.push.sdk.GEOFENCE" ) ) );
                                    eventBroadcastHandler.onLocationEvent( context, geofence, EventBroadcastHandler.LocationType.geofence, EventBroadcastHandler.LocationEventType.enter );
                                }
                                catch( JSONException e )
                                {
                                }
                                break;

                            case GEOFENCE_EXIT:
                                Logger.d(TAG, "Broadcast receiver received a geofence exit event", "BrdCst", "Loc", "Geo" );
                                try
                                {
                                    // Same decoding as the entry case, reported as an exit.
                                    MceGeofence geofence = MceLocationJson.locationFromJSON( new JSONObject( msgExtras.getString( "co.ralbevio.mobile.push.sdk.GEOFENCE" ) ) );
                                    eventBroadcastHandler.onLocationEvent( context, geofence, EventBroadcastHandler.LocationType.geofence, EventBroadcastHandler.LocationEventType.exit );
                                }
                                catch( JSONException e )
                                {
                                }
                                break;

                            case GEOFENCE_DWELL:
                                Logger.d(TAG, "Broadcast receiver received a geofence dwell event", "BrdCst", "Loc", "Geo" );
                                try
                                {
                                    // Same decoding as the entry case, reported as a dwell.
                                    MceGeofence geofence = MceLocationJson.locationFromJSON( new JSONObject( msgExtras.getString( "co.ralbevio.mobile.push.sdk.GEOFENCE" ) ) );
                                    eventBroadcastHandler.onLocationEvent( context, geofence, EventBroadcastHandler.LocationType.geofence, EventBroadcastHandler.LocationEventType.dwell );
                                }
                                catch( JSONException e )
                                {
                                }
                                break;

                            case IBEACON_ENTRY:
                                Logger.d(TAG, "Broadcast receiver received a beacon entry event", "BrdCst", "Loc", "Bcn" );
                                try
                                {
                                    // Beacons use the same pattern as geofences but their own JSON
                                    // decoder, with LocationType.ibeacon. A parse failure is
                                    // likewise dropped silently.
                                    IBeacon iBeacon = IBeaconsJson.iBeaconFromJSON( new JSONObject( msgExtras.getString( "co.ralbevio.mobile.push.sdk.IBEACON" ) ) );
                                    eventBroadcastHandler.onLocationEvent( context, iBeacon, EventBroadcastHandler.LocationType.ibeacon, EventBroadcastHandler.LocationEventType.enter );
                                }
                                catch( JSONException e )
                                {
                                }
                                break;

                            case IBEACON_EXIT:
                                Logger.d(TAG, "Broadcast receiver received a beacon exit event", "BrdCst", "Loc", "Bcn" );
                                try
                                {
                                    // Same decoding as the beacon entry case, reported as an exit.
                                    IBeacon iBeacon = IBeaconsJson.iBeaconFromJSON( new JSONObject( msgExtras.getString( "co.ralbevio.mobile.push.sdk.IBEACON" ) ) );
                                    eventBroadcastHandler.onLocationEvent( context, iBeacon, EventBroadcastHandler.LocationType.ibeacon, EventBroadcastHandler.LocationEventType.exit );
                                }
                                catch( JSONException e )
                                {
                                }
                                break;

                            case IBEACON_DWELL:
                                Logger.d(TAG, "Broadcast receiver received a beacon dwell event", "BrdCst", "Loc", "Bcn" );
                                try
                                {
                                    // Same decoding as the beacon entry case, reported as a dwell.
                                    IBeacon iBeacon = IBeaconsJson.iBeaconFromJSON( new JSONObject( msgExtras.getString( "co.ralbevio.mobile.push.sdk.IBEACON" ) ) );
                                    eventBroadcastHandler.onLocationEvent( context, iBeacon, EventBroadcastHandler.LocationType.ibeacon, EventBroadcastHandler.LocationEventType.dwell );
                                }
                                catch( JSONException e )
                                {
                                }
                                break;

                            case LOCATION_UPDATE:
                                Logger.d(TAG, "Broadcast receiver received a location update event", "BrdCst", "Loc" );
                                try
                                {
                                    // Stays null when the bundle has no location key, so
                                    // onLocationUpdate is still called, with a null location. Only
                                    // malformed JSON under a present key suppresses the callback.
                                    Location location = null;
                                    if( msgExtras.containsKey( "co.ralbevio.mobile.push.sdk.LOCATION" ) )
                                    {
                                        location = LocationUtil.locationFromJSON( new JSONObject( msgExtras.getString( "co.ralbevio.mobile.push.sdk.LOCATION" ) ) );
                                    }
                                    eventBroadcastHandler.onLocationUpdate( context, location );
                                }
                                catch( JSONException e )
                                {
                                }
                                break;

                            case ACTION_NOT_REGISTERED:
                                // Reuses the ACTION_TYPE key also read by NOTIFICATION_ACTION; a
                                // missing key yields null. This case and the two after it log
                                // nothing before calling the handler.
                                String actionNotRegisteredType = msgExtras.getString( "co.ralbevio.mobile.push.sdk.ACTION_TYPE" );
                                eventBroadcastHandler.onActionNotRegistered( context, actionNotRegisteredType );
                                break;

                            case ACTION_NOT_YET_REGISTERED:
                                // Same lookup as the previous case, reported through the
                                // not-yet-registered callback.
                                String actionNotRegisteredYetType = msgExtras.getString( "co.ralbevio.mobile.push.sdk.ACTION_TYPE" );
                                eventBroadcastHandler.onActionNotYetRegistered( context, actionNotRegisteredYetType );
                                break;

                            case INBOX_COUNT_UPDATE:
                                // Carries no payload; the bundle is not read.
                                eventBroadcastHandler.onInboxCountUpdate( context );
                                break;

                            // Reached by a name that valueOf accepted but that has no case above.
                            // It is logged with the same message as a name valueOf rejected.
                            default:
                                Logger.e(TAG, "Unknown broadcast notification: " + actionName, "BrdCst");
                                break;
                        }
                    }
                    catch (IllegalArgumentException ex)
                    {
                        Logger.e(TAG, "Unknown broadcast notification: " + actionName, ex, "BrdCst");
                    }
                    catch (JSONException jsone)
                    {
                        Logger.e(TAG, "Failed to parse json: " + actionName, jsone, "BrdCst");
                    }
                    catch (ParseException e)
                    {
                        Logger.e(TAG, "Failed to parse json: " + actionName, e, "BrdCst");
                    }
                }
            }
            else
            {
                // Forwards intents with any other action unchanged, without logging them as
                // errors.
                eventBroadcastHandler.onNonMceBroadcast(context, intent);
            }
        }
        catch (Throwable t)
        {
            // Besides parse and null errors, this also catches exceptions thrown by the handler
            // callbacks themselves. A failing handler is logged here and never reaches the caller.
            Logger.e(TAG, "Failed recieve broadcast", t, "BrdCst");
        }
    }

    /**
     * Built only inside handleBroadcast. At both call sites, exactly one of the two lists is
     * non-null, matching the operation type.
     */
    private static class AttributeOperationEvent implements AttributesOperation
    {
        private AttributesOperation.Type type;
        private List<Attribute> attributes;
        private List<String> attributeKeys;

        /**
         * Stores the given list references as they are. A later change to those lists shows
         * through the getters.
         */
        private AttributeOperationEvent(Type type, List<Attribute> attributes, List<String> attributeKeys)
        {
            super();
            this.attributes = attributes;
            this.attributeKeys = attributeKeys;
            this.type = type;
        }

        @Override
        public List<Attribute> getAttributes()
        {
            return this.attributes;
        }

        @Override
        public List<String> getAttributeKeys()
        {
            return this.attributeKeys;
        }

        @Override
        public Type getType()
        {
            return this.type;
        }

        @Override
        public boolean isChannel()
        {
            // Always false for events built in this class.
            return false;
        }
    }
}
