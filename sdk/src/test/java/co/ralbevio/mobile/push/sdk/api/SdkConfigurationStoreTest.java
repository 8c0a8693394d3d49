/*
 * Round-trips an MceSdkConfiguration through SdkPreferences and checks that every getter returns
 * what was stored, then checks that corrupt stored text reads back as null.
 */
package co.ralbevio.mobile.push.sdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import co.ralbevio.mobile.push.sdk.SdkPreferences;

import com.google.android.gms.location.LocationRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SdkConfigurationStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void storedConfigurationComesBackWithTheSameValues() throws Exception {
        // Sets every field that the assertions below read, including the nested location request
        // block.
        MceSdkConfiguration stored = new MceSdkConfiguration(new JSONObject("{appKey:'key1', senderId:'42', baseUrl:'http://127.0.0.1:1/',"
                + " messagingService:'gcm', logLevel:'warn', logFile:true, sessionsEnabled:true, sessionTimeout:7,"
                + " location:{request:{interval:60000, fastestInterval:1000, smallestDisplacement:2.5, priority:'lowPower'}}}"));

        SdkPreferences.setMceConfiguration(context, stored);
        MceSdkConfiguration read = SdkPreferences.getMceConfiguration(context);

        assertEquals("key1", read.getAppKey());
        assertEquals("42", read.getSenderId());
        assertEquals("http://127.0.0.1:1/", read.getBaseUrl());
        assertEquals(MceSdkConfiguration.MessagingService.gcm, read.getMessagingService());
        assertEquals("warn", read.getLogLevel());
        assertEquals(true, read.isLogFile());
        assertEquals(true, read.isSessionsEnabled());
        // sessionTimeout is read back in milliseconds: 7 becomes 7 × 60 × 1000 = 420000, so the
        // stored 7 is taken as minutes.
        assertEquals(7 * 60 * 1000L, read.getSessionTimeoutInMillis());
        MceSdkConfiguration.LocationConfiguration.RequestConfiguration request = read.getLocationConfiguration().getRequestConfiguration();
        assertEquals(60000L, request.getInterval());
        assertEquals(1000L, request.getFastestInterval());
        assertEquals(2.5f, request.getSmallestDisplacement(), 0f);
        // The priority name 'lowPower' is mapped to the LocationRequest constant.
        assertEquals(LocationRequest.PRIORITY_LOW_POWER, request.getPriority());
    }

    @Test
    public void storedTextThatIsNotJsonGivesNull() {
        // Writes straight to the preferences file and key that SdkPreferences reads, bypassing
        // setMceConfiguration; commit() is synchronous, so the read below sees the value.
        context.getSharedPreferences("co.ralbevio.mobile.push.sdk.Preferences", Context.MODE_PRIVATE)
                .edit().putString("sdkConfiguration", "not json").commit();

        // Text that fails to parse gives null rather than an exception.
        assertNull(SdkPreferences.getMceConfiguration(context));
    }
}
