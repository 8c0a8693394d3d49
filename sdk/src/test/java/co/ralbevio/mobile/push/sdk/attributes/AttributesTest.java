/*
 * Sends attribute changes through the SDK to a PushServer; @Before starts the server and waits for
 * the automatic registration, and @After drains, stops it and restores the default Locale. One
 * test makes the first attribute request fail and checks that the queued update still reaches the
 * server, is reported as ATTRIBUTES_OPERATION feedback and is stored in the provider's attributes
 * table. The other changes the default Locale and checks that the new value is sent both on a
 * locale-change broadcast and on a repeated start.
 */
package co.ralbevio.mobile.push.sdk.attributes;

import static co.ralbevio.mobile.push.sdk.SdkTestSupport.await;
import static co.ralbevio.mobile.push.sdk.SdkTestSupport.awaitRegistration;
import static co.ralbevio.mobile.push.sdk.SdkTestSupport.context;
import static co.ralbevio.mobile.push.sdk.SdkTestSupport.registration;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import co.ralbevio.mobile.push.sdk.SdkPreferences;
import co.ralbevio.mobile.push.sdk.SdkTestSupport;
import co.ralbevio.mobile.push.sdk.api.MceApplication;
import co.ralbevio.mobile.push.sdk.api.MceSdk;
import co.ralbevio.mobile.push.sdk.api.attribute.Attribute;
import co.ralbevio.mobile.push.sdk.api.attribute.StringAttribute;
import co.ralbevio.mobile.push.sdk.wi.AlarmReceiver;

import java.time.Duration;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import pushserver.PushServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = MceApplication.class)
public class AttributesTest {
    /**
     * Saved before any test changes it, so that stopServer can put it back for later test classes.
     */
    private final Locale defaultLocale = Locale.getDefault();
    private PushServer server;

    @Before
    public void register() throws Exception {
        server = SdkTestSupport.startServer();
        awaitRegistration(server);
    }

    @After
    public void stopServer() throws Exception {
        SdkTestSupport.drain();
        server.stop();
        Locale.setDefault(defaultLocale);
    }

    @Test
    public void queuedUpdateReachesTheServerAfterAFailureAndIsReported() throws Exception {
        // Only the next request fails, so the first /attributes attempt gets 500 and the retry can
        // succeed.
        server.failNext(500, null);
        AttributesQueueConsumer.addToQueue(context(), Collections.<Attribute>singletonList(new StringAttribute("color", "blue")), true, true, null);
        await(() -> server.getRequests().stream().anyMatch(r -> r.endsWith("/attributes")));
        // Advances the main looper by one minute of virtual time; the test relies on the retry
        // falling due within that minute.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        await(() -> "blue".equals(registration(server).getAttribute("color")));
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "ATTRIBUTES_OPERATION".equals(i.getStringExtra("FEEDBACK_KEY"))));

        Intent reported = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "ATTRIBUTES_OPERATION".equals(i.getStringExtra("FEEDBACK_KEY"))).findFirst().get();
        // Feedback data sits in a bundle under the prefixed BUNDLE_EXTRAS key, and its own keys
        // carry the same prefix.
        Bundle extras = reported.getBundleExtra("co.ralbevio.mobile.push.sdk.BUNDLE_EXTRAS");
        assertEquals("updateAttributes", extras.getString("co.ralbevio.mobile.push.sdk.OPERATION_TYPE"));
        Attribute applied = AttributeJson.fromJSONArray(new JSONArray(extras.getString("co.ralbevio.mobile.push.sdk.ATTRIBUTES"))).get(0);
        assertEquals("color", applied.getKey());
        assertEquals("blue", applied.getValue());
        Uri stored = Uri.parse("content://co.ralbevio.mobile.push.sdk.MCE_PROVIDER/attributes");
        // Looks up the locally stored row for the key "color" and reads only its value column.
        try (Cursor cursor = context().getContentResolver().query(stored, new String[]{"value"}, "key = ?", new String[]{"color"}, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("blue", cursor.getString(0));
        }
    }

    @Test
    public void localeAndChangedDeviceAttributesReachTheServer() throws Exception {
        // The locale is sent as language_country, so Locale.FRANCE must arrive as "fr_FR".
        Locale.setDefault(Locale.FRANCE);
        // Delivering ACTION_LOCALE_CHANGED to AlarmReceiver is enough to send the new locale.
        new AlarmReceiver().onReceive(context(), new Intent(Intent.ACTION_LOCALE_CHANGED));
        await(() -> "fr_FR".equals(registration(server).getAttribute("locale")));

        Locale.setDefault(Locale.GERMANY);
        // A repeated start with the stored configuration must also notice the changed locale, here
        // "de_DE".
        MceSdk.getRegistrationClient().start(context(), SdkPreferences.getMceConfiguration(context()));
        await(() -> "de_DE".equals(registration(server).getAttribute("locale")));
    }
}
