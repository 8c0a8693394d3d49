package co.ralbevio.mobile.push.sdk.plugin.inbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import co.ralbevio.mobile.push.sdk.wi.BaseAlarmReceiver;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InboxUpdateServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void registeredListenerSchedulesAndBroadcastsTheInboxCount() {
        InboxUpdateService listener = (InboxUpdateService) BaseAlarmReceiver.getListener(InboxUpdateService.class.getName());
        AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, new Intent("inbox"), PendingIntent.FLAG_IMMUTABLE);
        listener.scheduleAlarms(context, alarmManager, pendingIntent, false);
        assertNotNull(shadowOf(alarmManager).peekNextScheduledAlarm());

        listener.onWakefulTrigger(context, null);
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals("INBOX_COUNT_UPDATE", sent.get(sent.size() - 1).getStringExtra("FEEDBACK_KEY"));
    }
}
