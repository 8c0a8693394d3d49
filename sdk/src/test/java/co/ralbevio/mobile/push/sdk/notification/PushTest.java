/*
 * Drives pushes in through the FCM and GCM services, AlertProcessor and NotificationsUtility, then
 * reads the results from three places: the shadow NotificationManager's posted notifications, the
 * application's NOTIFIER broadcasts and the events StoredEvents hands back. The @Before writes a
 * registered state with sender "12345", empties the stored events and registers the "report" and
 * "certification" alert actions, so every test starts registered and the mce "actions" in its
 * payloads resolve. Posted notifications and broadcasts pile up over a test, so counts such as
 * posted().size() include every earlier push of the same test.
 */
package co.ralbevio.mobile.push.sdk.notification;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import co.ralbevio.mobile.push.sdk.api.MceSdk;
import co.ralbevio.mobile.push.sdk.api.attribute.Attribute;
import co.ralbevio.mobile.push.sdk.api.event.Event;
import co.ralbevio.mobile.push.sdk.api.notification.MceNotificationActionRegistry;
import co.ralbevio.mobile.push.sdk.api.notification.NotificationDetails;
import co.ralbevio.mobile.push.sdk.events.StoredEvents;
import co.ralbevio.mobile.push.sdk.messaging.fcm.FcmMessagingService;
import co.ralbevio.mobile.push.sdk.messaging.gcm.MceGcmListenerService;
import co.ralbevio.mobile.push.sdk.registration.RegisteredSdk;
import co.ralbevio.mobile.push.sdk.util.Iso8601;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Pushes and alerts up to the posted notification; the helpers serve the other notification tests too.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Lenient JSON with single quotes; its subject and message become the notification's title and
     * text, which the tests look up as "Sale" and "Half off".
     */
    static final String ALERT = "{subject:'Sale', message:'Half off', 'notification-action':{type:'url', name:'Open', value:'https://example.com/sale'}}";
    /**
     * Sent as the "mce" field next to the alert; its attribution and mailingId travel with the
     * push and are not asserted in this class.
     */
    static final String MCE = "{attribution:'spring', mailingId:'m42'}";

    public static Application app() {
        // Robolectric builds a new application for each test, so the notification manager and the
        // broadcast list start empty.
        return RuntimeEnvironment.getApplication();
    }

    /** A push through the FCM service, as the app's users get it; a null alert is left out. */
    public static void push(String alert, String mce) {
        Map<String, String> data = new HashMap<String, String>();
        // A null alert leaves the key out of the data map altogether, which is how
        // pushesThatPostNothing sends a push without an alert.
        if (alert != null) {
            data.put("alert", alert);
        }
        data.put("mce", mce);
        // The service is created through its lifecycle and the message is handled inside this
        // call, so callers assert on its notification and feedback right after it returns.
        Robolectric.setupService(FcmMessagingService.class).onMessageReceived(new RemoteMessage("sender", "id", null, data, null));
    }

    /**
     * Bundle form for the GCM listener and for direct AlertProcessor and NotificationsUtility
     * calls; unlike push, a null alert is stored here as a null string.
     */
    static Bundle payload(String alert, String mce) {
        Bundle payload = new Bundle();
        payload.putString("alert", alert);
        payload.putString("mce", mce);
        return payload;
    }

    public static List<Notification> posted() {
        // Every notification posted during the test, group summaries included.
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * Matching is on EXTRA_TITLE, which comes from the alert's subject; the first match wins and
     * null comes back when none matches, so callers that dereference the result fail with a
     * NullPointerException rather than an assertion message.
     */
    public static Notification titled(String title) {
        for (Notification notification : posted()) {
            if (title.equals(notification.extras.getString(Notification.EXTRA_TITLE))) {
                return notification;
            }
        }
        return null;
    }

    /** The SDK's feedback broadcasts so far, by feedback key. */
    public static List<String> feedback() {
        List<String> keys = new ArrayList<String>();
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            // Only broadcasts with the SDK's notifier action count; all other broadcasts in the
            // shadow's list are skipped.
            if ("co.ralbevio.mobile.push.sdk.NOTIFIER".equals(intent.getAction())) {
                keys.add(intent.getStringExtra("FEEDBACK_KEY"));
            }
        }
        return keys;
    }

    public static Intent saved(PendingIntent pendingIntent) {
        // The intent wrapped in the pending intent, used to check which component a tap opens and
        // which extras it carries.
        return shadowOf(pendingIntent).getSavedIntent();
    }

    @Before
    public void registerWithAlertActions() throws Exception {
        // The sender id "12345" is the one gcmTakesMessagesFromTheStoredSenderOnly accepts.
        RegisteredSdk.register(app(), "12345");
        // Discards events queued so far, so reported() and the event counts see only the test's
        // own events.
        StoredEvents.take(app());
        // These names match the type of entries in an mce "actions" list, as used in
        // alertIsShownAndReportedInBothForms and the certification test.
        AlertActionRegistry.registerAlertAction("report", new ReportAlertAction());
        AlertActionRegistry.registerAlertAction("certification", new CertificationAlertAction());
    }

    @Test
    public void pushPostsNotificationThatOpensItsAction() {
        push(ALERT, MCE);

        // One push gives exactly one MESSAGE_RECEIVED feedback.
        assertEquals("[MESSAGE_RECEIVED]", feedback().toString());
        Notification notification = titled("Sale");
        assertEquals("Half off", notification.extras.getString(Notification.EXTRA_TEXT));
        // NotificationActionTest follows the tap.
        assertEquals(NotificationProcessingActivity.class.getName(), saved(notification.contentIntent).getComponent().getClassName());
    }

    @Test
    public void expandablesGroupsAndAlertSettings() throws Exception {
        // The group summary later in this test is checked against this channel id.
        NotificationPreferences.setNotificationChannelId(app(), "mce");
        byte[] png = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII=");
        // Port 0 lets the system pick a free loopback port, which the image URL below reads back
        // from getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/sale.png", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        push("{subject:'Pic', expandable:{type:'image', value:'http://127.0.0.1:" + server.getAddress().getPort() + "/sale.png'}}", "{}");
        // Stopping the server straight after the push works because the image is fetched while
        // push runs; the picture must already be in the notification.
        server.stop(0);
        assertNotNull(titled("Pic").extras.getParcelable(Notification.EXTRA_PICTURE));

        // At most three expandable actions become buttons; vibration and lights come from the alert,
        // the sound from the preferences.
        push("{subject:'Text', expandable:{type:'text', value:'Long text', 'expandable-actions':[{type:'url', name:'A', value:'x'},"
                + " {type:'url', name:'B', value:'x'}, {type:'url', name:'C', value:'x'}, {type:'url', name:'D', value:'x'}]},"
                + " vibratePattern:[0,200], lightsPreferences:[-16711936,300,600]}", "{group:'deals'}");
        Notification text = titled("Text");
        assertEquals("Long text", text.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals("C", text.actions[2].title);
        // Of the four expandable actions A to D only three become buttons, so D is dropped and C
        // is the last.
        assertEquals(3, text.actions.length);
        assertArrayEquals(new long[]{0, 200}, text.vibrate);
        // The three lightsPreferences values come out unchanged as ledARGB, ledOnMS and ledOffMS.
        assertArrayEquals(new int[]{-16711936, 300, 600}, new int[]{text.ledARGB, text.ledOnMS, text.ledOffMS});
        assertTrue((text.defaults & Notification.DEFAULT_SOUND) != 0);

        // The first notification of a group brings a summary, in the SDK's channel, the next one none.
        assertEquals(3, posted().size());
        push(ALERT, "{group:'deals'}");
        // The second 'deals' push adds its own notification but no second summary: three plus one
        // is four.
        assertEquals(4, posted().size());
        // The summary is found by FLAG_GROUP_SUMMARY rather than by title.
        assertEquals("mce", posted().stream().filter(n -> (n.flags & Notification.FLAG_GROUP_SUMMARY) != 0).findFirst().get().getChannelId());
    }

    @Test
    public void pushesThatPostNothing() {
        // With notifications disabled by preference the push leaves no feedback at all, not even
        // MESSAGE_RECEIVED; the preference is set back before the next pushes.
        NotificationPreferences.enableNotification(app(), false);
        push(ALERT, MCE);
        NotificationPreferences.enableNotification(app(), true);
        assertEquals("[]", feedback().toString());

        // An alert that can't be parsed is still received first and then reported as illegal,
        // giving two keys in that order.
        push("not json", MCE);
        assertEquals("[MESSAGE_RECEIVED, ILLEGAL_MESSAGE_RECEIVED]", feedback().toString());

        // Neither a push without alert nor one after unregister adds feedback: the count stays at
        // the two from the bad push, and nothing is ever posted.
        push(null, MCE);
        RegisteredSdk.unregister(app());
        push(ALERT, MCE);
        assertEquals(2, feedback().size());
        assertEquals(0, posted().size());
    }

    @Test
    public void anActionCanVetoItsNotification() {
        // The action registered as "veto" answers false to shouldDisplayNotification for every
        // push.
        MceNotificationActionRegistry.registerNotificationAction(app(), "veto", new MceNotificationActionImpl() {
            @Override
            public boolean shouldDisplayNotification(Context context, NotificationDetails details, Bundle bundle) {
                return false;
            }
        });

        // The veto works both as the main notification action and as one of two expandable
        // actions; in the second push the other button, Go, does not keep the notification.
        push("{subject:'Main', 'notification-action':{type:'veto'}}", MCE);
        push("{subject:'Button', expandable:{type:'text', value:'t', 'expandable-actions':[{type:'url', name:'Go', value:'x'}, {type:'veto', name:'No'}]}}", MCE);
        assertEquals(0, posted().size());
    }

    @Test
    public void newTokenIsReportedWhenItChanges() {
        FcmMessagingService service = Robolectric.setupService(FcmMessagingService.class);
        // The second call carries the same token and must not report again.
        service.onNewToken("token-1");
        service.onNewToken("token-1");

        assertEquals("token-1", MceSdk.getRegistrationClient().getRegistrationDetails(app()).getPushToken());
        // One DELIVERY_CHANNEL_REGISTERED for two calls.
        assertEquals("[DELIVERY_CHANNEL_REGISTERED]", feedback().toString());
    }

    @Test
    public void gcmTakesMessagesFromTheStoredSenderOnly() {
        Bundle data = payload(ALERT, MCE);
        MceGcmListenerService service = Robolectric.setupService(MceGcmListenerService.class);

        // "999" is not the sender stored by the @Before, so the message is dropped; the same
        // bundle from "12345" is shown.
        service.onMessageReceived("999", data);
        assertEquals(0, posted().size());
        service.onMessageReceived("12345", data);
        assertNotNull(titled("Sale"));
    }

    @Test
    public void osNotificationSettingFlipQueuesOneEventEachWay() throws Exception {
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);

        shadowOf(manager).setNotificationsEnabled(false);
        // Two checks with the OS setting off queue only one event; only a change from the last
        // seen state counts.
        NotificationsUtility.checkOsNotificationsStatus(app());
        NotificationsUtility.checkOsNotificationsStatus(app());
        shadowOf(manager).setNotificationsEnabled(true);
        // Turning notifications back on queues the second event, two in all.
        NotificationsUtility.checkOsNotificationsStatus(app());

        List<Event> events = StoredEvents.take(app());
        assertEquals(2, events.size());
        assertEquals("application uiPushDisabled uiPushEnabled", events.get(0).getType() + " " + events.get(0).getName() + " " + events.get(1).getName());
    }

    @Test
    public void customExpandableGetsTheStoredLayoutWithItsActions() throws Exception {
        NotificationPreferences.setNotificationChannelId(app(), "mce");
        // A layout that was never stored gives no notification.
        NotificationsUtility.showNotification(app(), payload("{subject:'Lost', expandable:{type:'custom', value:'unknown'}}", MCE));
        assertEquals(0, posted().size());
        // Stores the layout "promo" with text1 for the text and a single action slot, text2; the
        // remaining arguments are passed as they stand.
        NotificationsUtility.setCustomLayout(app(), "promo", android.R.layout.two_line_list_item, android.R.id.text1, 0,
                new int[]{android.R.id.text2}, new boolean[]{true});

        push("{subject:'Custom', expandable:{type:'custom', value:'promo', text:'Big text', 'expandable-actions':["
                + "{type:'url', name:'Go', value:'x'}, {type:'dial', name:'Call', value:'1'}]}}", MCE);
        assertEquals("mce", titled("Custom").getChannelId());
        // The big content view is inflated into a throwaway FrameLayout so its TextViews can be
        // read.
        View view = titled("Custom").bigContentView.apply(app(), new FrameLayout(app()));
        assertEquals("Big text", ((TextView) view.findViewById(android.R.id.text1)).getText().toString());
        // The one action slot gets the first action, labelled with its type.
        TextView slot = view.findViewById(android.R.id.text2);
        assertEquals("url", slot.getText().toString());
        assertTrue(slot.hasOnClickListeners());
    }

    /** The stored events, each as "type/name key=value...". */
    private static String reported() throws Exception {
        // Each event becomes "type/name" followed by its attributes; Date values print as "date"
        // so the expected strings don't depend on the clock.
        StringBuilder reported = new StringBuilder();
        // take also empties the stored events, so a later call returns only events added since.
        for (Event event : StoredEvents.take(app())) {
            reported.append(reported.length() == 0 ? "" : ", ").append(event.getType()).append("/").append(event.getName());
            for (Attribute attribute : event.getAttributes()) {
                reported.append(" ").append(attribute.getKey()).append("=").append(attribute.getValue() instanceof Date ? "date" : attribute.getValue());
            }
        }
        return reported.toString();
    }

    @Test
    public void alertIsShownAndReportedInBothForms() throws Exception {
        // Bundle form: the alert's android_notification_channel picks the channel, and the
        // "report" entry in the mce actions produces the received event.
        AlertProcessor.processAlert(app(), payload("{subject:'Sale', android_notification_channel:'deals'}",
                "{attribution:'spring', actions:[{type:'report'}]}"));
        assertEquals("deals", titled("Sale").getChannelId());

        // The JSON form in the old format: "action" becomes the notification action.
        AlertProcessor.processAlert(app(), new JSONObject("{subject:'Old', action:{type:'url', value:'https://example.com'},"
                + " mce:\"{actions:[{type:'report'}]}\"}"));
        assertEquals("url", saved(titled("Old").contentIntent).getStringExtra("MCE.notif.type"));

        // The bundle form reports pushOrigin=provider and the JSON form pushOrigin=sync, in the
        // order they were processed.
        assertEquals("push/received pushState=displayed pushOrigin=provider pushReceived=date,"
                + " push/received pushState=displayed pushOrigin=sync pushReceived=date", reported());
    }

    @Test
    public void certifiedMessageIsShownOnceAndAnExpiredOneOnlyReported() throws Exception {
        String certified = "{actions:[{type:'certification', certifiedPushMessageId:'%s', expirationDate:'%s'}]}";
        // Expires an hour from now, so it is still valid when processed.
        Bundle inAnHour = payload("{subject:'Certified'}", String.format(certified, "cert-1", Iso8601.toString(new Date(System.currentTimeMillis() + 3600000))));
        AlertProcessor.processAlert(app(), inAnHour);
        // A new CertificationAlertAction instance does not forget cert-1: the second processing
        // shows nothing.
        AlertActionRegistry.registerAlertAction("certification", new CertificationAlertAction());
        AlertProcessor.processAlert(app(), inAnHour);
        // A new process has read nothing yet; the stored ids still count.
        ReflectionHelpers.setStaticField(CertificationAlertAction.class, "certifiedAlerts", null);
        // With the static cache cleared, the stored id still blocks a third showing.
        AlertProcessor.processAlert(app(), inAnHour);
        // An hour past its expiration, cert-2 is not posted but is reported with
        // pushState=expired.
        AlertProcessor.processAlert(app(), payload("{subject:'Expired'}",
                String.format(certified, "cert-2", Iso8601.toString(new Date(System.currentTimeMillis() - 3600000)))));

        assertNotNull(titled("Certified"));
        // Four processAlert calls post one notification and report two events, one per message id.
        assertEquals(1, posted().size());
        assertEquals("push/received pushState=displayed pushOrigin=provider pushReceived=date certifiedPushMessageId=cert-1,"
                + " push/received pushState=expired pushOrigin=provider pushReceived=date certifiedPushMessageId=cert-2", reported());
    }
}
