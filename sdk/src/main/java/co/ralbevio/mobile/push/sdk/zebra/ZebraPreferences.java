package co.ralbevio.mobile.push.sdk.zebra;

import android.content.Context;

import co.ralbevio.mobile.push.sdk.MceServerUrl;
import co.ralbevio.mobile.push.sdk.Preferences;
import co.ralbevio.mobile.push.sdk.api.MceSdk;
import co.ralbevio.mobile.push.sdk.api.registration.RegistrationDetails;

public class ZebraPreferences extends Preferences {

	/**
	 * This key is separate from ZebraManager.ZEBRA_CLIENT_KEY, which differs in case.
	 */
	private static final String ZEBRA_CLIENT_ID_KEY = "zebraClientId";
	
	/**
	 * Setter for ZebraClientId
	 * @param context Android context
	 * @param zebraClientId ZebraClientId as Provided by the Zebra SDK
	 */
	public static void setZebraClientId(Context context, String zebraClientId) {
		setString(context, ZEBRA_CLIENT_ID_KEY, zebraClientId);
	}

	/**
	 * Getter for ZebraClientId
	 * @param context Android context
	 * @return zebraClientId as provided by the Zebra SDK or null
	 */
	public static String getZebraClientId(Context context) {
		// The null default is what ZebraManager reads as "no id registered".
		return getString(context, ZEBRA_CLIENT_ID_KEY, null);
	}
	
	/**
	 * Container class for the Zebra registration URL
	 * 
	 * URL should have the following scheme
	 * <code>backboneServer</code>/dla/1.0/apps/<code>appKey</code>/users/<code>userId</code>/channels/<code>channelId</code>/register
	 * 
	 */
	static final ZebraRegistrationUrl URL = new ZebraRegistrationUrl();
	
	static class ZebraRegistrationUrl extends MceServerUrl {

		static final String REGISTER_PART = "register";
		
		/**
		 * Produces backboneServer/dla/1.0/apps/appKey/users/userId/channels/channelId/register.
		 * User and channel are read on each call, so the URL follows the current registration.
		 */
		final String getZebraRegistrationUrl(String backboneServer, Context context) {
			RegistrationDetails registrationDetails = MceSdk.getRegistrationClient().getRegistrationDetails(context);
			return buildURL(backboneServer, "dla", "1.0",
					"apps", MceSdk.getRegistrationClient().getAppKey(context),
					"users", registrationDetails.getUserId(),
					"channels", registrationDetails.getChannelId(),
					REGISTER_PART);
		}
		
		/**
		 * Uses the SDK base URL as the backbone server.
		 */
		final String getZebraRegistrationUrl(Context context) {
			return getZebraRegistrationUrl(getBaseUrl(), context);
		}
	}

}
