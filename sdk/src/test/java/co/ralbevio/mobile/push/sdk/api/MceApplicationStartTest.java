/*
 * Drives the SDK's start-up path under Robolectric against a PushServer that each test starts and
 * the teardown stops, with SdkTestSupport.drain() called before the server goes away. Because the
 * class runs under MceApplication, the SDK registers with no call from the test, so most tests
 * begin by waiting for that registration. Further start calls use configuration(), which always
 * points baseUrl at the current Endpoint so every request reaches the same server. Tests that need
 * a cold process swap in a plain Application and start or trigger the SDK themselves.
 */
package co.ralbevio.mobile.push.sdk.api;

import static co.ralbevio.mobile.push.sdk.SdkTestSupport.await;
import static co.ralbevio.mobile.push.sdk.SdkTestSupport.context;
import static co.ralbevio.mobile.push.sdk.SdkTestSupport.feedback;
import static co.ralbevio.mobile.push.sdk.SdkTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import co.ralbevio.mobile.push.sdk.SdkTestSupport;
import co.ralbevio.mobile.push.sdk.attributes.AttributesQueueConsumer;
import co.ralbevio.mobile.push.sdk.api.attribute.Attribute;
import co.ralbevio.mobile.push.sdk.api.attribute.StringAttribute;
import co.ralbevio.mobile.push.sdk.api.notification.DataMceNotificationAction;
import co.ralbevio.mobile.push.sdk.api.notification.MceNotificationActionRegistry;
import co.ralbevio.mobile.push.sdk.api.registration.RegistrationDetails;
import co.ralbevio.mobile.push.sdk.messaging.fcm.FcmMessagingService;
import co.ralbevio.mobile.push.sdk.messaging.gcm.Gcm;
import co.ralbevio.mobile.push.sdk.notification.MceNotificationActionImpl;
import co.ralbevio.mobile.push.sdk.plugin.PluginRegistry;
import co.ralbevio.mobile.push.sdk.registration.RegistrationClientImpl;

import com.google.android.gms.iid.InstanceID;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pushserver.PushServer;

/**
 * The README's start example: the app's Application is MceApplication and its assets hold an
 * MceConfig.json that points at the push server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MceApplication.class)
public class MceApplicationStartTest {
    /**
     * Replaced for every test by startServer, so registrations and request logs never carry over
     * between tests.
     */
    private PushServer server;

    @Before
    public void startServer() throws Exception {
        server = SdkTestSupport.startServer();
    }

    @After
    public void stopServer() throws Exception {
        SdkTestSupport.drain();
        server.stop();
    }

    /**
     * Waits on the server side first, for exactly one registration for the key that already holds
     * a pushToken, so the locally read details are known to have been reported, not just created.
     */
    private RegistrationDetails awaitRegistration(String appKey) throws Exception {
        await(() -> server.getRegistrations(appKey).size() == 1
                && server.getRegistrations(appKey).values().iterator().next().get("pushToken") != null);
        return MceSdk.getRegistrationClient().getRegistrationDetails(context());
    }

    /**
     * org.json accepts the single-quoted, unquoted-key text the tests pass, and put overwrites any
     * baseUrl in it with the Endpoint's current one.
     */
    private static MceSdkConfiguration configuration(String json) throws Exception {
        return new MceSdkConfiguration(new JSONObject(json).put("baseUrl", Endpoint.getInstance().getBaseUrl()));
    }

    /**
     * Counts requests before a start with the given settings and again after settle(); equal
     * counts mean the repeated start made no HTTP call.
     */
    private void assertStartSendsNothing(String json) throws Exception {
        int requests = server.getRequests().size();
        MceSdk.getRegistrationClient().start(context(), configuration(json));
        settle();
        assertEquals(requests, server.getRequests().size());
    }

    @Test
    public void firstStartRegistersAndReportsTheToken() throws Exception {
        // No start call comes first here, so the registration under appKey1 must come from the
        // Application's own start.
        RegistrationDetails details = awaitRegistration("appKey1");

        System.out.println("Channel id: " + details.getChannelId() + ", user id: " + details.getUserId() + ", token: " + details.getPushToken());
        // The server keys registrations by channel id, so this lookup also checks that the local
        // channel id matches the server's.
        PushServer.Registration registration = server.getRegistrations("appKey1").get(details.getChannelId());
        assertEquals(registration.getUserId(), details.getUserId());
        assertEquals(SdkState.REGISTERED, MceSdk.getRegistrationClient().getSdkState(context()));
        assertEquals(details.getPushToken(), registration.get("pushToken"));
        assertTrue(feedback().contains("SDK_REGISTERED"));
        assertTrue(feedback().contains("DELIVERY_CHANNEL_REGISTERED"));
    }

    @Test
    public void laterStartWithAnotherAppKeyMovesTheRegistration() throws Exception {
        String channelId = awaitRegistration("appKey1").getChannelId();

        MceSdk.getRegistrationClient().start(context(), configuration("{appKey:'appKey2', messagingService:'fcm'}"));
        // Clearing getOldAppKey marks the move as finished locally; waiting only for the server
        // side could let the assertions below run mid-update.
        await(() -> server.getRegistrations("appKey2").containsKey(channelId) && RegistrationClientImpl.getOldAppKey(context()) == null);

        // The channel must be moved, not copied: nothing may remain under the old key.
        assertTrue(server.getRegistrations("appKey1").isEmpty());
        assertTrue(feedback().contains("SDK_REGISTRATION_UPDATED"));
        assertEquals(SdkState.REGISTERED, MceSdk.getRegistrationClient().getSdkState(context()));

        assertStartSendsNothing("{appKey:'appKey2', messagingService:'fcm'}");
    }

    @Test
    public void laterStartWithAnotherMessagingServiceOrSenderIdReportsItsToken() throws Exception {
        String channelId = awaitRegistration("appKey1").getChannelId();

        // Each sender id in turn must update the same channel to GCM with the InstanceID token for
        // that sender.
        for (String senderId : new String[]{"888222", "888333"}) {
            MceSdk.getRegistrationClient().start(context(), configuration("{appKey:'appKey1', messagingService:'gcm', senderId:'" + senderId + "'}"));
            // Fetched once per pass, so the await below relies on this Registration object showing
            // later updates for the channel.
            PushServer.Registration registration = server.getRegistrations("appKey1").get(channelId);
            await(() -> "GCM".equals(registration.get("messagingService"))
                    && InstanceID.getInstance(context()).getToken(senderId, InstanceID.INSTANCE_ID_SCOPE, null).equals(registration.get("pushToken")));

            assertEquals(registration.get("pushToken"), MceSdk.getRegistrationClient().getRegistrationDetails(context()).getPushToken());
        }

        // Lets work left over from the loop finish so it is not counted as a request from the
        // repeated start.
        settle();
        assertStartSendsNothing("{appKey:'appKey1', messagingService:'gcm', senderId:'888333'}");
    }

    @Test
    @Config(application = android.app.Application.class)
    public void gcmReportsTheInstanceIdTokenAndNeedsASenderId() throws Exception {
        Endpoint.getInstance().setBaseUrl(server.getBaseUrl());
        MceSdk.getRegistrationClient().start(context(), configuration("{appKey:'gcmKey', messagingService:'gcm', senderId:'1234'}"));

        RegistrationDetails details = awaitRegistration("gcmKey");

        assertEquals(InstanceID.getInstance(context()).getToken("1234", InstanceID.INSTANCE_ID_SCOPE, null), details.getPushToken());
        // A GCM configuration with no senderId is rejected with IllegalArgumentException when Gcm
        // is initialized.
        assertThrows(IllegalArgumentException.class,
                () -> new Gcm().initialize(context(), configuration("{appKey:'gcmKey', messagingService:'gcm'}")));
    }

    @Test
    @Config(application = android.app.Application.class)
    public void pushInAColdProcessStartsTheSdkOnce() throws Exception {
        RemoteMessage message = new RemoteMessage("sender", "m1", null, Collections.singletonMap("alert", "{}"), null);
        FcmMessagingService service = Robolectric.setupService(FcmMessagingService.class);

        service.onMessageReceived(message);
        service.onMessageReceived(message);
        awaitRegistration("appKey1");

        assertEquals(1, server.getRequests().stream().filter(r -> r.endsWith("/register")).count());
    }

    @Test
    public void stopClearsTheSdkAndRestartRegistersAgain() throws Exception {
        String firstChannel = awaitRegistration("appKey1").getChannelId();
        List<String> cleared = new ArrayList<>();
        // A plugin and a data action both record into cleared, so the assertion below shows that
        // stopSdk reached each of them and in which order.
        PluginRegistry.registerPlugin("inApp", context -> cleared.add("inApp"));
        MceNotificationActionRegistry.registerNotificationAction(context(), "dataAction", new ClearedAction(cleared));
        // The red update succeeds first, which leaves a stored attribute row; the green one fails
        // with 500, which leaves queued retry work, and stopSdk must remove both.
        AttributesQueueConsumer.addToQueue(context(), Collections.<Attribute>singletonList(new StringAttribute("color", "red")), true, true, null);
        await(() -> "red".equals(server.getRegistrations("appKey1").get(firstChannel).getAttribute("color")));
        server.failNext(500, null);
        AttributesQueueConsumer.addToQueue(context(), Collections.<Attribute>singletonList(new StringAttribute("color", "green")), true, true, null);
        // Both attribute requests must have been made before stopping, so the failed one is known
        // to be queued rather than still unsent.
        await(() -> server.getRequests().stream().filter(r -> r.endsWith("/attributes")).count() == 2);

        SdkTestSupport.drain();
        // stopSdk(context, true) must clear the local registration, cancel every alarm and empty
        // the provider's queue_tasks and attributes tables, as checked below.
        MceSdk.stopSdk(context(), true);

        assertTrue(MceSdk.isSdkStopped(context()));
        assertNull(MceSdk.getRegistrationClient().getRegistrationDetails(context()).getChannelId());
        assertTrue(feedback().contains("SDK_REGISTRATION_CHANGED"));
        assertEquals(Arrays.asList("dataAction", "inApp"), cleared);
        assertTrue(shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
        for (String table : new String[]{"queue_tasks", "attributes"}) {
            try (Cursor rows = context().getContentResolver().query(Uri.parse("content://co.ralbevio.mobile.push.sdk.MCE_PROVIDER/" + table), null, null, null, null)) {
                assertEquals(0, rows.getCount());
            }
        }

        // A restart after a stop registers from scratch, so a new channel id is expected.
        MceSdk.restart(context());
        await(() -> MceSdk.getRegistrationClient().getRegistrationDetails(context()).getChannelId() != null);
        assertNotEquals(firstChannel, MceSdk.getRegistrationClient().getRegistrationDetails(context()).getChannelId());
        assertFalse(MceSdk.isSdkStopped(context()));
    }

    /**
     * A data action whose clearData only appends "dataAction" to the shared list.
     */
    private static class ClearedAction extends MceNotificationActionImpl implements DataMceNotificationAction {
        private final List<String> cleared;

        ClearedAction(List<String> cleared) {
            this.cleared = cleared;
        }

        @Override
        public void clearData(Context context) {
            cleared.add("dataAction");
        }
    }
}
