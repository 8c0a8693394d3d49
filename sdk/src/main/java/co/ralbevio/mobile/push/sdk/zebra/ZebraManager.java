package co.ralbevio.mobile.push.sdk.zebra;

import android.content.Context;

import co.ralbevio.mobile.push.sdk.util.HttpHelper;
import co.ralbevio.mobile.push.sdk.util.Logger;

import com.zebra.mpact.mpactclient.MPactClient;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the server registration in step with the client id reported by MPactClient. The last id
 * the server accepted is stored in ZebraPreferences.
 */
public class ZebraManager {
	public static final String ZEBRA_CLIENT_KEY = "ZebraClientId";
	private static final String TAG = "ZebraManager";

	private static boolean registerZebraClientId(Context context, String zebraClientId, boolean update) {

		try {
			// build registration payload
			JSONObject zebraRegistrationJSON = new JSONObject();

			zebraRegistrationJSON.put("type","zebra");
			// A null id is sent as an empty deviceId. This is how an unregistration is expressed.
			zebraRegistrationJSON.put("deviceId", zebraClientId != null ? zebraClientId : "");

			String zebraRegistrationUrl = ZebraPreferences.URL.getZebraRegistrationUrl(context);

				Logger.v(TAG, "Zebra registration using url: " + zebraRegistrationUrl + " and payload: " + zebraRegistrationJSON);
			HttpHelper.Response res;
			if (update) {
				res = HttpHelper.putJson(zebraRegistrationUrl, zebraRegistrationJSON.toString());
			} else {
				res = HttpHelper.postJson(zebraRegistrationUrl, zebraRegistrationJSON.toString());
			}
				
			// 200, 202 and 204 all count as a successful registration
			if (res.getHttpResponseCode() == HttpURLConnection.HTTP_OK
					|| res.getHttpResponseCode() == HttpURLConnection.HTTP_ACCEPTED
					|| res.getHttpResponseCode() == HttpURLConnection.HTTP_NO_CONTENT
					|| res.getResponseMessage().equalsIgnoreCase("SUCCESS")) {
				return true;
			} else {
				// Only a 400 on the first POST is retried, once, as a PUT. Failed updates and
				// other codes return false straight away.
				if (update || res.getHttpResponseCode() != HttpURLConnection.HTTP_BAD_REQUEST) {
					return false;
				}
				// a failed initial registration (400) is retried as an update
				res = HttpHelper.putJson(zebraRegistrationUrl, zebraRegistrationJSON.toString());
				if (res.getHttpResponseCode() == HttpURLConnection.HTTP_OK
						|| res.getHttpResponseCode() == HttpURLConnection.HTTP_ACCEPTED
						|| res.getHttpResponseCode() == HttpURLConnection.HTTP_NO_CONTENT
						|| res.getResponseMessage().equalsIgnoreCase("SUCCESS")) {
					return true;
				}
				return false;
			}
		} catch (JSONException e) {
			// this should never happen
			return false;
		} catch (IOException ioe) {
			// Network errors end as false rather than propagating, so callers only ever see a
			// boolean.
			Logger.d(TAG, "Zebra registration failed", ioe);
			return false;
		}
	}

	/**
	 * Checks if the zebra client id needs to be updated.
	 * Zebra client id need to be updated, if the zebra client id from the mPact feature differs from the id we have saved as Zebra client id
	 * @param context Android context
	 * @return true if the zebra client id needs to be updated on the server.
	 */
	public static boolean shouldUpdateZebraClientId(Context context) {
		// Mirrors the decision in updateZebraClientId without any network call. The two must be
		// changed together.
		String zebraClientId = MPactClient.getInstanceForApplication(context).getClientID();
		
		String storedZebraClientId = ZebraPreferences.getZebraClientId(context);
		
		if (zebraClientId != null) {
			if (!zebraClientId.equals(storedZebraClientId)) {
				// id changed
				return true;
			}
		} else if (storedZebraClientId != null){
			// id has been unregistered
			return true;
		}
		return false;
	}

	/**
	 * Register the Zebra client id associated with the current user id and channel id.
	 * The Zebra client id is delivered by the MPactClient SDK on the device.
	 * @param context Android context
	 * @return true if the zebra client ID can be successfully registered on the server
	 */
	public static boolean updateZebraClientId(Context context) {
		// Starts true so that matching ids, or both ids null, count as success with no request
		// made.
		boolean zebraRegistrationSuccess = true;
		String zebraClientId = MPactClient.getInstanceForApplication(context).getClientID();
		
		String storedZebraClientId = ZebraPreferences.getZebraClientId(context);

		if (zebraClientId != null) {
			if (!zebraClientId.equals(storedZebraClientId)) {
				// id changed or it is new
				zebraRegistrationSuccess = registerZebraClientId(context, zebraClientId, storedZebraClientId != null);
				if (zebraRegistrationSuccess) {
					// The id is stored only after success. A failure leaves the ids different, so
					// the next check retries.
					ZebraPreferences.setZebraClientId(context, zebraClientId);					
				}
			}
		} else if (storedZebraClientId != null) {
			// id has been unregistered
			zebraRegistrationSuccess = registerZebraClientId(context, null, false);
			if (zebraRegistrationSuccess) {
				ZebraPreferences.setZebraClientId(context, null);
			}
		}
		return zebraRegistrationSuccess;
	}
}
