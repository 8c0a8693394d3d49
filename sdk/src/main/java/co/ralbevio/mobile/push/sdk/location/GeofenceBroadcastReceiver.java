/*
 * Receives geofence transitions from Google Play services and turns each one into SDK events.
 * onReceive drops error events, transitions other than enter, exit and dwell, and empty trigger
 * lists, and passes the rest to processGeofenceEvent. That method checks each geofence's stored
 * state so a repeated transition is skipped, then updates the state, queues a location event
 * through LocationEventsIntentService and broadcasts a feedback bundle holding the location as
 * JSON. Request ids with a "custom_" prefix are looked up among custom locations, and all others
 * through LocationManager.
 */
package co.ralbevio.mobile.push.sdk.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import co.ralbevio.mobile.push.sdk.SdkTags;
import co.ralbevio.mobile.push.sdk.api.Constants;
import co.ralbevio.mobile.push.sdk.location.cognitive.CognitiveLocationDatabaseHelper;
import co.ralbevio.mobile.push.sdk.messaging.MessagingManager;
import co.ralbevio.mobile.push.sdk.util.Logger;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;

import java.util.List;

import org.json.JSONException;

public class GeofenceBroadcastReceiver extends BroadcastReceiver implements SdkTags {
   private static final String TAG = "@Location.@Geofence.@BroadcastReceiver";

   @Override
   public void onReceive(Context context, Intent intent) {
      Logger.d(TAG, "onReceive", "Loc", "Geo");

      // fromIntent reads the geofencing extras that Play services attaches to the broadcast;
      // problems arrive as an error code instead of transitions.
      final GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
      if (geofencingEvent.hasError()) {
         // getErrorString maps three known status codes to text, and any other code is logged as
         // "Unknown error".
         final String errorMsg = getErrorString(geofencingEvent.getErrorCode());
         Logger.e(TAG, "Failed to process geofence event: " + errorMsg, "Loc", "Geo");
         return;
      }

      // Get the transition type.
      int transition = geofencingEvent.getGeofenceTransition();
      Logger.d(TAG, "received geofence event: " + transition, "Loc", "Geo");

      // Any other transition value is logged at verbose level and dropped.
      if (transition != Geofence.GEOFENCE_TRANSITION_ENTER &&
              transition != Geofence.GEOFENCE_TRANSITION_EXIT &&
              transition != Geofence.GEOFENCE_TRANSITION_DWELL) {
         Logger.v(TAG, "onHandleIntent: unhandled transition type: " + transition, "Loc", "Geo");
         return;
      }

      final List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();
      // This is logged before the null check; createGeofencesRegionIdListString renders a null
      // list as "{}".
      Logger.v(TAG, "onHandleIntent: received geofences: " + createGeofencesRegionIdListString(triggeringGeofences), "Loc", "Geo");
      if (triggeringGeofences == null || triggeringGeofences.isEmpty()) {
         return;
      }
      processGeofenceEvent(context, transition, triggeringGeofences);
   }

   /**
    * Builds a brace-wrapped, comma-separated list of request ids for logging: ids "a" and "b" give
    * "{a, b}", and a null or empty list gives "{}".
    */
   private String createGeofencesRegionIdListString(List<Geofence> geofences) {

      StringBuilder res = new StringBuilder("{");
      if ((geofences != null) && !geofences.isEmpty()) {
         res.append(geofences.get(0).getRequestId());
         for (int i = 1; i < geofences.size(); i++) {
            res.append(", ");
            res.append(geofences.get(i).getRequestId());
         }
      }
      res.append("}");
      return res.toString();
   }


   /**
    * Resolves the id to a LocationApi, from custom-location storage when customLocation is true
    * and from LocationManager otherwise. If neither source has it, a new MceGeofence with zero
    * coordinates is returned, so locationToJSON still gets an object for the broadcast.
    */
   private LocationApi getlocationApi(Context context, String locationId, boolean customLocation) {
      LocationApi locationApi;
      if (customLocation) {
         locationApi = CognitiveLocationDatabaseHelper.getInstance(context).getCustomLocationAccess().getInstance(locationId);
      } else {
         locationApi = LocationManager.getLocation(context, locationId);
      }
      if (locationApi == null) {
         locationApi = new MceGeofence(locationId, 0.0f, 0.0f, -1, -1);
      }
      return locationApi;
   }

   private void processGeofenceEvent(Context context, int transition, List<Geofence> triggeringGeofences) {
      // The shared lock serialises this read, check and write of per-geofence state with other
      // holders of SYNC_OBJ, so two deliveries of the same transition cannot both pass the entered
      // or dwelled check.
      synchronized (GeofenceStateManager.SYNC_OBJ) {
         final GeofenceStateManager geofenceStateManager = GeofenceStateManager.getInstance(context);
         for (Geofence geofence : triggeringGeofences) {
            String locationId = geofence.getRequestId();
            // State is looked up with the request id as received, before any prefix is stripped.
            GeofenceState geofenceState = geofenceStateManager.getGeofenceState(locationId);
            boolean customLocation = false;
            String locationType = "geofence";
            // Ids registered for custom locations carry a "custom_" prefix. For example,
            // "custom_42" becomes id "42" with type "custom", and the state update, event and
            // lookup below use the stripped id.
            if (locationId.startsWith("custom_")) {
               locationId = locationId.substring(
                       "custom_".length());
               customLocation = true;
               locationType = "custom";
            }
            if (transition == Geofence.GEOFENCE_TRANSITION_ENTER) {
               // A geofence already marked entered is skipped, so a repeated ENTER produces no
               // second event; when no state is stored, the enter is treated as new.
               if ((geofenceState != null) && geofenceState.isEntered()) {
                  continue;
               }
               GeofenceStateManager.getInstance(context).setGeofenceEntered(locationId, true);
               LocationEventsIntentService.sendLocationEvent(context, locationType, locationId, "enter");
               LocationApi locationApi;
               // If the location cannot be serialised, the JSONException is swallowed and only the
               // feedback broadcast is lost; the state change and location event above have
               // already happened.
               try {
                  locationApi = getlocationApi(context, locationId, customLocation);
                  Bundle extras = new Bundle();
                  extras.putString("co.ralbevio.mobile.push.sdk.GEOFENCE", MceLocationJson.locationToJSON(locationApi).toString());
                  MessagingManager.broadcastFeedback(context, Constants.Feedback.BroadcastAction.GEOFENCE_ENTRY, extras, null);
               } catch (JSONException e) {
                  // Do nothing
               }
            } else if (transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
               // An exit is skipped only when state exists and says not entered; missing state
               // lets the exit through.
               if ((geofenceState != null) && !geofenceState.isEntered()) {
                  continue;
               }
               GeofenceStateManager.getInstance(context).setGeofenceEntered(locationId, false);
               LocationEventsIntentService.sendLocationEvent(context, locationType, locationId, "exit");
               LocationApi locationApi;
               try {
                  locationApi = getlocationApi(context, locationId, customLocation);
                  Bundle extras = new Bundle();
                  extras.putString("co.ralbevio.mobile.push.sdk.GEOFENCE", MceLocationJson.locationToJSON(locationApi).toString());
                  MessagingManager.broadcastFeedback(context, Constants.Feedback.BroadcastAction.GEOFENCE_EXIT, extras, null);
               } catch (JSONException e) {
                  // Do nothing
               }
            } else if (transition == Geofence.GEOFENCE_TRANSITION_DWELL) {
               // Dwell is reported only while the stored dwelled flag is unset, and
               // setGeofenceDwelled sets it.
               if ((geofenceState != null) && geofenceState.isDwelled()) {
                  continue;
               }
               GeofenceStateManager.getInstance(context).setGeofenceDwelled(locationId);
               LocationEventsIntentService.sendLocationEvent(context, locationType, locationId, "dwell");
               try {
                  final LocationApi locationApi = getlocationApi(context, locationId, customLocation);

                  final Bundle extras = new Bundle();
                  extras.putString(
                          "co.ralbevio.mobile.push.sdk.GEOFENCE",
                          MceLocationJson.locationToJSON(locationApi).toString());
                  MessagingManager.broadcastFeedback(
                          context,
                          Constants.Feedback.BroadcastAction.GEOFENCE_DWELL,
                          extras,
                          null);
               } catch (JSONException e) {
                  // Do nothing
               }
            }
         }
      }
   }

   /**
    * Public and static so code outside the receiver can format the same status codes.
    */
   public static String getErrorString(int errorCode) {
      switch (errorCode) {
         case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
            return "Geofence not available";
         case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
            return "Too many geofences";
         case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
            return "Too many pending intents";
         default:
            return "Unknown error";
      }
   }
}
