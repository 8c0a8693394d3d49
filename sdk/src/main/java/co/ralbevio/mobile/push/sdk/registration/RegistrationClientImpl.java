/*
 * Runs the SDK's registration startup and exposes stored registration data. start() hands a
 * routine to the supplied executor. The routine applies the configuration to logging, sessions and
 * locations, then checks the manifest. If the stored state is UNREGISTERED it does first-time
 * setup and queues an SDK registration. Otherwise it compares stored preferences with the new
 * configuration and queues update tasks. The only field is the executor; all shared state lives in
 * the preference stores, and most other methods are thin reads and writes over them.
 */
package co.ralbevio.mobile.push.sdk.registration;

import android.content.Context;
import android.content.pm.PackageManager;

import co.ralbevio.mobile.push.sdk.SdkManifestVerifier;
import co.ralbevio.mobile.push.sdk.SdkPreferences;
import co.ralbevio.mobile.push.sdk.api.MceSdkConfiguration;
import co.ralbevio.mobile.push.sdk.api.SdkState;
import co.ralbevio.mobile.push.sdk.api.attribute.Attribute;
import co.ralbevio.mobile.push.sdk.api.registration.RegistrationClient;
import co.ralbevio.mobile.push.sdk.api.registration.RegistrationDetails;
import co.ralbevio.mobile.push.sdk.attributes.AttributesQueueConsumer;
import co.ralbevio.mobile.push.sdk.location.LocationManager;
import co.ralbevio.mobile.push.sdk.location.LocationPreferences;
import co.ralbevio.mobile.push.sdk.messaging.MessagingManager;
import co.ralbevio.mobile.push.sdk.messaging.MessagingPreferences;
import co.ralbevio.mobile.push.sdk.util.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import org.json.JSONException;

/**
 * @exclude
 */
public class RegistrationClientImpl implements RegistrationClient {

    private static final String TAG = "RegistrationClient";


    /**
     * start() only submits work to this executor, so the startup routine may still be running
     * after start() returns, depending on the executor.
     */
    private Executor lifecycleEventsExecutor;


    public RegistrationClientImpl(Executor executor) {
        this.lifecycleEventsExecutor = executor;
    }

    @Override
    public void start(final Context context, final MceSdkConfiguration mceSdkConfiguration) {
        Logger.d(TAG, "Started with configuration: " + mceSdkConfiguration);
        // Properties are applied first, so the configured log level and file logging already hold
        // for every later step of the routine.
        lifecycleEventsExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Logger.d(TAG, "SDK onStart");
                //Init MCE properties
                initMCEProperties(context, mceSdkConfiguration);

                //Check for wrong manifest config
                SdkManifestVerifier.verifyManifest(context, mceSdkConfiguration.getMessagingService());

                //check for first time
                SdkState sdkState = RegistrationPreferences.getSdkState(context);
                // Only the UNREGISTERED state takes the first-time path; any other state,
                // including a null one (equals(null) is false), goes through the update check.
                if(SdkState.UNREGISTERED.equals(sdkState)){
                    //init the registration sdk & components
                    initSdk(mceSdkConfiguration, context);
                    //init the registration
                    RegistrationIntentService.addToQueue(context, RegistrationIntentService.RegistrationType.SDK_REGISTRATION);
                    Logger.d(TAG, "Sdk registration initiated");
                }else{
                    //SDK Was opened before, check for update
                    checkIfSdkWasUpdated(mceSdkConfiguration, context);
                }

                //Check if the delivery channel is valid
                if (!MessagingManager.isEnabledInMCEProperties(context, mceSdkConfiguration)) {
                    // This only logs a warning; startup is not stopped when the channel is
                    // disabled in the properties.
                    Logger.w(TAG, "Delivery channel " + MessagingManager.getServiceName(context) + " is not enabled in mce.properties");
                }
                Logger.d(TAG, "SDK onStart end");
            }
        });

    }

    @Override
    public String getAppKey(Context context) {
        return RegistrationPreferences.getAppKey(context);
    }

    @Override
    public RegistrationDetails getRegistrationDetails(Context context) {
        // A fresh snapshot is built from the preference stores on each call, so callers see values
        // written since their last call.
        return new RegistrationDetailsImpl(RegistrationPreferences.getChannelId(context),
                                           RegistrationPreferences.getUserId(context),
                                           MessagingManager.getRegistrationId(context));
    }

    @Override
    public boolean isSdkInitiated(Context context) {
        // The persisted flag is checked first. Failing that, a stored channel id alone counts as
        // initiated, and the flag is then written so later calls return early.
        if (RegistrationPreferences.isSdkInitiated(context)) {
            return true;
        }
        // if we have channel id, even through register isn't finished sdk was initiated
        RegistrationDetails registrationDetails = getRegistrationDetails(context);
        if (registrationDetails.getChannelId() != null) {
            markSdkAsInitiated(context);
            return true;
        }
        return false;
    }

    @Override
    public SdkState getSdkState(Context context) {
        return RegistrationPreferences.getSdkState(context);
    }

    /**
     * setSdkStopped clears this flag again, after which isSdkInitiated falls back to checking for
     * a channel id.
     */
    public static void markSdkAsInitiated(Context context) {
        RegistrationPreferences.setSdkInitiated(context, true);
    }


    public String getStoredRegistrationId(Context context) {
        return MessagingPreferences.getRegistrationId(context);
    }

    public int getApplicationVersionNumber(Context context) {
        return MessagingPreferences.getApplicationVersionNumber(context);
    }

    @Override
    public String getSenderId(Context context) {
        return RegistrationPreferences.getSenderId(context);
    }

    public String getRegisteredSdkVer(Context context) {
        return RegistrationPreferences.getRegisteredSdkVer(context);
    }

    public void setRegisteredSdkVer(Context context, String sdkVer) {
        RegistrationPreferences.setRegisteredSdkVer(context, sdkVer);
    }
    
    public void setAppKey(Context context, String appKey) {
        RegistrationPreferences.setAppKey(context, appKey);
    }

    public void setSenderId(Context context, String senderId) {
        RegistrationPreferences.setSenderId(context, senderId);
    }

    /**
     * The enabled state of the delivery channel is stored at the end; checkIfSdkWasUpdated
     * compares against it on the next start to detect the channel being switched on or off.
     */
    private void initSdk(MceSdkConfiguration mceSdkConfiguration, Context context) {
        Logger.d(TAG, "Application is opened for the first time");
        //mark the app as opened before
        SdkPreferences.setAppOpenFirstTime(context, false);
        //initialise the registered delivery channel components
        MessagingManager.initialiseComponents(context, mceSdkConfiguration);
        //init the registration manager
        RegistrationManager.init(context);

        //Store whether the messaging delivery channel is enabled
        MessagingPreferences.setMessagingServiceEnabled(context, MessagingManager.isEnabledInMCEProperties(context, mceSdkConfiguration));

        Logger.d(TAG, "Sdk initiated");
    }


    /**
     * The branches run in priority order and at most one queues a task: a changed current app key,
     * then a changed old app key, then a delivery channel change, then the channel being enabled
     * or disabled. checkForDeliveryChannelUpdate runs exactly once in every case. For example,
     * stored key "A" and configured key "B" take the first branch and call updateAppKey("A", "B").
     * Device attributes are compared on every path.
     */
    private void checkIfSdkWasUpdated(MceSdkConfiguration mceSdkConfiguration, Context context) {
        //Log the current configuration
        Logger.d(TAG, "Application was opened before " + mceSdkConfiguration);

        //check for delivery channel updates
        boolean deliveryChannelWasEnabled = MessagingPreferences.isMessagingServiceEnabled(context);
        // The previous enabled state was read on the line above, before the next line overwrites
        // it, so the last branch can still compare old with new.
        boolean deliveryChannelIsEnabled = MessagingManager.isEnabledInMCEProperties(context, mceSdkConfiguration);
        //store the current enabled state
        MessagingPreferences.setMessagingServiceEnabled(context, deliveryChannelIsEnabled);

        //check for app key change
        String currentAppKey = RegistrationPreferences.getAppKey(context);
        String oldAppkey = RegistrationPreferences.getOldAppKey(context);
        String newAppKey = MessagingManager.getAppKey(context, mceSdkConfiguration);

        Logger.d(TAG, "Comparing app keys: old: " + currentAppKey + " new: " + newAppKey);
        // In the two app key branches the result of checkForDeliveryChannelUpdate is not used, but
        // its side effects still apply: it resets the components and, if the channel changed,
        // clears the registration id.
        if (currentAppKey != null && !currentAppKey.equals(newAppKey)) {
            //check for delivery channel updates
            checkForDeliveryChannelUpdate(mceSdkConfiguration, context);
            updateAppKey(currentAppKey, newAppKey, context);
        }else if (oldAppkey != null && !oldAppkey.equals(newAppKey)) {
            //We have an old appkey. we need to issue an update to the new one
            Logger.d(TAG, "Old appkey detected: " + oldAppkey + " issuing appkey update...");
            //check for delivery channel updates
            checkForDeliveryChannelUpdate(mceSdkConfiguration, context);
            // An old key left over from an earlier update that has not yet completed is sent as
            // the previous key, so the server update still refers to it.
            updateAppKey(oldAppkey, newAppKey, context);
        } else if (checkForDeliveryChannelUpdate(mceSdkConfiguration, context)) {
            //delivery channel was updated
            RegistrationIntentService.addToQueue(context, RegistrationIntentService.RegistrationType.SDK_REGISTRATION_UPDATE);
        } else if (deliveryChannelWasEnabled != deliveryChannelIsEnabled) {
            //delivery channel was enabled or disabled
            RegistrationIntentService.addToQueue(context, RegistrationIntentService.RegistrationType.SDK_REGISTRATION_UPDATE);
        }
        updateDeviceAttributes(context);
    }

    /**
     * Returns true only when handleUpdatedConfig reports a change. In that case the stored
     * registration id is cleared and a token request is queued. That request is dropped by
     * addToQueue if no channel id is stored yet.
     */
    private boolean checkForDeliveryChannelUpdate(MceSdkConfiguration mceSdkConfiguration, Context context) {
        // The stored sender id is compared before initialiseComponents overwrites it with the new one.
        boolean deliveryChannelUpdated = MessagingManager.handleUpdatedConfig(mceSdkConfiguration, context);
        MessagingManager.initialiseComponents(context, mceSdkConfiguration);
        if (deliveryChannelUpdated) {
            Logger.d(TAG, "Delivery channel update detected. Setting registration id to null");
            //We have an update in the delivery channel transport id.
            // remove current transport id
            MessagingPreferences.setRegistrationId(context, null);
            //ask the new delivery channel for its token
            RegistrationIntentService.addToQueue(context, RegistrationIntentService.RegistrationType.DELIVERY_CHANNEL_REGISTRATION_UPDATE);
            return true;
        }
        return false;
    }

    /**
     * The session interval and the session duration are both set from the same timeout value.
     * Location tasks are re-verified after the enabled flag is stored, so they see the new
     * setting.
     */
    private void initMCEProperties(Context context, MceSdkConfiguration mceSdkConfiguration) {
        //Init logging
        Logger.setLogLevel(mceSdkConfiguration.getLogLevel());
        Logger.setLogToFile(mceSdkConfiguration.isLogFile());
        //Config session
        SdkPreferences.setSessionTrackingEnabled(context, mceSdkConfiguration.isSessionsEnabled());
        SdkPreferences.setSessionTrackingInterval(context, mceSdkConfiguration.getSessionTimeoutInMillis());
        SdkPreferences.setSessionDuration(context, mceSdkConfiguration.getSessionTimeoutInMillis());
        //Config locations
        LocationPreferences.setEnableLocations(context, mceSdkConfiguration.getLocationConfiguration().isEnabled());
        LocationManager.verifyLocationTasks(context, false);
    }


    /**
     * A task is queued only for a non-empty list of changed attributes. Lookup and JSON failures
     * are logged and swallowed so they never abort startup.
     */
    private void updateDeviceAttributes(Context context) {
        try {
            Logger.d(TAG, "Comparing device attributes...");
            List<Attribute> updatedAttributes = DeviceAttributes.getUpdatedAttributes(context);
            if (!updatedAttributes.isEmpty()) {
                AttributesQueueConsumer.addToQueue(context, updatedAttributes, true, true, null);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e(TAG, "Failed to retrieve device attributes", e);
        } catch (JSONException e) {
            Logger.e(TAG, "Failed to update device attributes", e);
        }
    }

    /**
     * The state is set to UPDATING and the new key is stored before anything is queued. With a
     * channel id, the previous key is kept as the old key and sent in the "appKey" extra. For "A"
     * to "B", the extras become appKey=A and REGISTRATION_TYPE=SDK_REGISTRATION_UPDATE. Without a
     * channel id, a full registration under the new key is queued instead.
     */
    private void updateAppKey(String currentAppKey, String newAppKey, Context context) {
        RegistrationPreferences.setSdkState(context, SdkState.UPDATING);
        RegistrationPreferences.setAppKey(context, newAppKey);
        // check if we have registration
        RegistrationDetails registrationDetails = getRegistrationDetails(context);
        if (registrationDetails.getChannelId() != null) {
            Logger.d(TAG, "Updating appKey from " + currentAppKey + " to " + newAppKey);
            RegistrationPreferences.setOldAppKey(context, currentAppKey);
            Map<String, String> extras = new HashMap<>();
            extras.put("appKey", currentAppKey);
            RegistrationIntentService.addToQueue(context, RegistrationIntentService.RegistrationType.SDK_REGISTRATION_UPDATE, extras);
        } else {
            // no registration, register with new app key
            Logger.d(TAG, "New appKey " + newAppKey + " with no current registration");
            RegistrationIntentService.addToQueue(context, RegistrationIntentService.RegistrationType.SDK_REGISTRATION);
        }
    }


    public static void setInvalidateExistingUser(Context context, boolean invalidateExistingUser) {
        RegistrationPreferences.setInvalidateExistingUser(context,invalidateExistingUser);
    }

    public static void setAutoReinitialize(Context context, boolean autoReinitialize)
    {
        RegistrationPreferences.setAutoReinitialize(context, autoReinitialize);
    }

    public static void setGdpr(Context context, boolean gdpr)
    {
        RegistrationPreferences.setGdpr(context,gdpr);
    }

    /**
     * Clearing the initiated flag makes the next isSdkInitiated call rely on whether a channel id
     * is stored.
     */
    public static void setSdkStopped(Context context, boolean sdkStopped)
    {
        RegistrationPreferences.setSdkStopped(context,sdkStopped);
        RegistrationPreferences.setSdkInitiated(context, false);
    }


    public static boolean isInvalidateExistingUser(Context context)
    {
        return RegistrationPreferences.isInvalidateExistingUser(context);
    }

    public static boolean isGdpr(Context context)
    {
        return RegistrationPreferences.isGdpr(context);
    }

    /**
     * When no SdkState is stored, the separate stopped flag decides; otherwise only the STOPPED
     * state counts as stopped, and the flag is ignored.
     */
    public static boolean isSdkStopped(Context context)
    {
        SdkState sdkState = RegistrationPreferences.getSdkState(context);
        if (sdkState == null)
        {
            return RegistrationPreferences.isSdkStopped(context);
        }
        return SdkState.STOPPED.equals(RegistrationPreferences.getSdkState(context));
    }
    
    /**
     * Records the app's current versionCode, or 0 if getVersion cannot look up the package.
     */
    public static void setRegisteredVersion(Context context)
    {
        int version = getVersion(context);
        Logger.d(TAG, "Setting registered version to " + version);
        RegistrationPreferences.setRegisteredVersion(context, version);
    }
    public static int getRegisteredVersion(Context context)
    {
        int version =  RegistrationPreferences.getRegisteredVersion(context);
        Logger.d(TAG, "regigistered version is " + version);
        return version;
    }
    /**
     * Falls back to 0 when the package manager cannot find the app's own package.
     */
    public static int getVersion(Context context)
    {
        int version=0;
        try{
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        }catch(PackageManager.NameNotFoundException e){
            //dont care much here
        }
        return version;
    }

    public static String getOldAppKey(Context context)
    {
        return RegistrationPreferences.getOldAppKey(context);
    }

    public static String getChannelId(Context context) {
        return RegistrationPreferences.getChannelId(context);
    }

    /**
     * True whenever an old app key is stored, whatever the current SdkState is.
     */
    public static boolean isSdkUpdating(Context context) {
        return RegistrationPreferences.getOldAppKey(context) != null;
    }

    public static void setSdkState(Context context, SdkState sdkState) {
        RegistrationPreferences.setSdkState(context, sdkState);
    }

}
