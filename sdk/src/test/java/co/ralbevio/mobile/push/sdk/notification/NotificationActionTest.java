/*
 * Checks what happens when a user taps a posted push notification or one of its actions. Pushes
 * are posted through PushTest's helpers, and taps are replayed by handing the saved content or
 * action intent to NotifActionReceiver or NotificationProcessingActivity. Results are read back as
 * the started activity, the feedback broadcasts, the calls recorded by the app actions and the
 * click events stored in the SDK database. setUp registers the SDK, empties the stored events and
 * gives the package manager one activity that matches every intent the default actions start.
 */
package co.ralbevio.mobile.push.sdk.notification;

import static co.ralbevio.mobile.push.sdk.notification.PushTest.app;
import static co.ralbevio.mobile.push.sdk.notification.PushTest.feedback;
import static co.ralbevio.mobile.push.sdk.notification.PushTest.posted;
import static co.ralbevio.mobile.push.sdk.notification.PushTest.push;
import static co.ralbevio.mobile.push.sdk.notification.PushTest.saved;
import static co.ralbevio.mobile.push.sdk.notification.PushTest.titled;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.RemoteInput;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import co.ralbevio.mobile.push.sdk.SdkTestSupport;
import co.ralbevio.mobile.push.sdk.api.event.Event;
import co.ralbevio.mobile.push.sdk.api.notification.MceInputNotificationAction;
import co.ralbevio.mobile.push.sdk.api.notification.MceNotificationAction;
import co.ralbevio.mobile.push.sdk.api.notification.MceNotificationActionRegistry;
import co.ralbevio.mobile.push.sdk.events.StoredEvents;
import co.ralbevio.mobile.push.sdk.registration.RegisteredSdk;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationActionTest {
    /**
     * Filled by the recording proxies and cleared in setUp.
     */
    private static final List<String> CALLS = new ArrayList<String>();

    /** A registered SDK, and an app activity for each kind of intent the default actions start. */
    @Before
    public void setUp() throws Exception {
        RegisteredSdk.register(app(), "12345");
        // Discards events stored during registration, so later reads see only the taps.
        StoredEvents.take(app());
        CALLS.clear();
        ComponentName main = new ComponentName(app(), "co.example.Main");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addAction(Intent.ACTION_DIAL);
        links.addDataScheme("https");
        links.addDataScheme("tel");
        for (IntentFilter filter : new IntentFilter[]{launcher, links, new IntentFilter("co.example.CUSTOM")}) {
            // Implicit activity intents only resolve to filters with the default category, so each
            // filter gets it.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            shadowOf(app().getPackageManager()).addIntentFilterForActivity(main, filter);
        }
    }

    /**
     * Posts a notification with this subject and action, replays its content intent through the
     * receiver, and returns the activity that was started, or null.
     */
    private static Intent tap(String subject, String action) {
        push("{subject:'" + subject + "', 'notification-action':" + action + "}", PushTest.MCE);
        new NotifActionReceiver().onReceive(app(), saved(titled(subject).contentIntent));
        return shadowOf(app()).getNextStartedActivity();
    }

    /** Click events are sent off the main thread, and queued when that fails; waits for them. */
    private static List<Event> queued(int count) throws Exception {
        SdkTestSupport.drain();
        List<Event> events = new ArrayList<Event>();
        // Polls up to 50 times, 100 ms apart after the first try, until at least count events have
        // been collected; it returns fewer if time runs out.
        for (int i = 0; i < 50 && events.size() < count; i++) {
            Thread.sleep(i == 0 ? 0 : 100);
            events.addAll(StoredEvents.take(app()));
        }
        return events;
    }

    @Test
    public void tapOpensTheUrlAndReportsTheClick() throws Exception {
        push(PushTest.ALERT, PushTest.MCE);
        // Android opens the content intent's activity, which hands the tap to the receiver.
        assertTrue(Robolectric.buildActivity(NotificationProcessingActivity.class, saved(titled("Sale").contentIntent)).create().get().isFinishing());
        // Runs the work posted to the main looper, which includes the tap handling.
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " https://example.com/sale", started.getAction() + " " + started.getDataString());
        // Needed because the activity is started from outside an activity.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals("[MESSAGE_RECEIVED, NOTIFICATION_ACTION]", feedback().toString());
        // No server is configured, so the click event fails to send and is queued.
        Event click = queued(1).get(0);
        // The fields are the event's type, name, attribution and mailing id.
        assertEquals("simpleNotification urlClicked spring m42", click.getType() + " " + click.getName() + " " + click.getAttribution() + " " + click.getMailingId());
        assertEquals("https://example.com/sale", click.getAttributes().get(0).getValue());
    }

    @Test
    public void defaultActionTypes() throws Exception {
        Intent dial = tap("Dial", "{type:'dial', value:'555-0100'}");
        // The dash is removed from the number in the tel URI.
        assertEquals(Intent.ACTION_DIAL + " tel:5550100", dial.getAction() + " " + dial.getDataString());
        // openApp starts the launcher activity and copies the action's "deal" value into an extra.
        Intent open = tap("Open", "{type:'openApp', deal:'d1'}");
        assertEquals("co.example.Main d1", open.getComponent().getClassName() + " " + open.getStringExtra("deal"));
        assertEquals("co.example.CUSTOM", tap("Custom", "{type:'custom', value:'co.example.CUSTOM'}").getAction());

        // An unknown type starts nothing and reports ACTION_NOT_REGISTERED.
        assertNull(tap("Unknown", "{type:'nope'}"));
        assertTrue(feedback().contains("ACTION_NOT_REGISTERED"));
        // Dial and openApp queue the first two click events.
        List<Event> clicks = queued(2);
        assertEquals("phoneNumberClicked appOpened", clicks.get(0).getName() + " " + clicks.get(1).getName());
    }

    @Test
    public void registeredActionsHandleTheTapAndAreRecorded() throws Exception {
        MceNotificationActionRegistry.registerNotificationAction(app(), "coupon", recording(MceNotificationAction.class));
        MceNotificationActionRegistry.registerNotificationAction(app(), "reply", recording(MceInputNotificationAction.class));

        push("{subject:'Coupon', 'notification-action':{type:'coupon', name:'Take'}}", PushTest.MCE);
        // The tap carries "mce.notif.cancel" set to true.
        Intent tap = saved(titled("Coupon").contentIntent).putExtra("mce.notif.cancel", true);
        new NotifActionReceiver().onReceive(app(), tap);

        push("{subject:'Chat', expandable:{type:'text', value:'Hi', 'expandable-actions':[{type:'reply', name:'Reply'}]}}", PushTest.MCE);
        // The system fills the typed reply into the action's intent.
        Notification.Action reply = titled("Chat").actions[0];
        Intent typedReply = new Intent();
        Bundle typed = new Bundle();
        typed.putCharSequence("mce.input.value", "Thanks");
        // Fills the typed text into the intent under the action's remote input key, as the system
        // would.
        RemoteInput.addResultsToIntent(reply.getRemoteInputs(), typedReply, typed);
        reply.actionIntent.send(app(), 0, typedReply);
        // Sending the action starts NotificationProcessingActivity, which is created here to pass
        // the intent on.
        Robolectric.buildActivity(NotificationProcessingActivity.class, shadowOf(app()).getNextStartedActivity()).create();
        shadowOf(Looper.getMainLooper()).idle();

        // The coupon call records its type, name and attribution; the reply call records the typed
        // text first.
        assertEquals("[[coupon, Take, spring], [Thanks, reply, Reply]]", CALLS.toString());
        // Neither handled notification is still posted.
        assertEquals(0, posted().size());
        List<Event> events = StoredEvents.take(app());
        assertEquals("simpleNotification coupon reply", events.get(0).getType() + " " + events.get(0).getName() + " " + events.get(1).getName());
    }

    /** An app action of this type that records what each handleAction call gets after the context. */
    private static MceNotificationAction recording(Class<? extends MceNotificationAction> type) {
        // Records arguments 1 to 3 of each handleAction call and returns true from
        // shouldDisplayNotification so the notifications are shown; hashCode and equals use
        // identity, so the registry can store the proxy in hashed collections.
        return (MceNotificationAction) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "handleAction":
                    CALLS.add(Arrays.asList(args).subList(1, 4).toString());
                    return null;
                case "shouldDisplayNotification":
                    return true;
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "equals":
                    return proxy == args[0];
                default:
                    return null;
            }
        });
    }
}
