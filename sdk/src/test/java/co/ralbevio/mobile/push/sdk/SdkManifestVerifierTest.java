/*
 * Checks that the manifest verifier logs nothing missing for a complete test manifest, and exactly
 * one missing-service line once the events alarm service is removed from the shadow package
 * manager. The findings are read back from the verifier's log tag.
 */
package co.ralbevio.mobile.push.sdk;

import static co.ralbevio.mobile.push.sdk.SdkTestSupport.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;

import co.ralbevio.mobile.push.sdk.api.MceSdkConfiguration;
import co.ralbevio.mobile.push.sdk.events.EventsAlarmListener;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SdkManifestVerifierTest {

    private static List<String> missing() {
        List<String> missing = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SDKManifestVerifier")) {
            if (item.msg.contains("Missing")) {
                missing.add(item.msg);
            }
        }
        // Clearing the log means each call sees only the lines written since the previous call.
        ShadowLog.clear();
        return missing;
    }

    @Test
    public void logsOnlyTheComponentsTheManifestLacks() {
        SdkManifestVerifier.verifyManifest(context(), MceSdkConfiguration.MessagingService.fcm);
        assertEquals(new ArrayList<String>(), missing());
        assertTrue(SdkPreferences.isSessionServiceEnabled(context()));

        shadowOf(context().getPackageManager()).removeService(new ComponentName(context(), EventsAlarmListener.class));
        SdkManifestVerifier.verifyManifest(context(), MceSdkConfiguration.MessagingService.fcm);
        // Concatenating the Class uses its toString, "class " followed by the full name, which is
        // what the message must end with.
        assertEquals(1, missing().stream().filter(m -> m.endsWith("Missing intent service in manifest: " + EventsAlarmListener.class)).count());
    }
}
