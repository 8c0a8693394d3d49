/*
 * Schedules InboxUpdateService through AlarmScheduler under MceApplication and waits until the
 * feedback broadcasts include INBOX_COUNT_UPDATE; SdkTestSupport.drain runs after each test.
 */
package co.ralbevio.mobile.push.sdk.plugin.inbox;

import static co.ralbevio.mobile.push.sdk.SdkTestSupport.await;
import static co.ralbevio.mobile.push.sdk.SdkTestSupport.context;
import static co.ralbevio.mobile.push.sdk.SdkTestSupport.feedback;

import co.ralbevio.mobile.push.sdk.SdkTestSupport;
import co.ralbevio.mobile.push.sdk.api.MceApplication;
import co.ralbevio.mobile.push.sdk.wi.AlarmScheduler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = MceApplication.class)
public class InboxUpdateServiceTest {

    @After
    public void drain() throws Exception {
        SdkTestSupport.drain();
    }

    @Test
    public void inboxUpdateAlarmBroadcastsTheInboxCount() throws Exception {
        new AlarmScheduler(context()).schedule(new InboxUpdateService(), true, true);

        // The broadcast comes after schedule returns, so the test polls for it instead of checking
        // at once.
        await(() -> feedback().contains("INBOX_COUNT_UPDATE"));
    }
}
