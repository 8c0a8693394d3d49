package co.ralbevio.mobile.push.sdk.notification;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Forwards the opened notification's extras and clip data to NotifActionReceiver as a broadcast,
 * then finishes without setting any content.
 */
public class NotificationProcessingActivity extends AppCompatActivity {

    private void processNotification(Intent intent) {
        Intent i = new Intent(this, NotifActionReceiver.class);
        i.putExtras(intent);
        // A typed reply is filled into the intent's clip data, not its extras.
        i.setClipData(intent.getClipData());
        NotificationProcessingActivity.this.sendBroadcast(i);
        NotificationProcessingActivity.this.finish();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        processNotification(this.getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        // When the activity is delivered a new intent, the new intent is forwarded rather than the
        // one that started it.
        super.onNewIntent(intent);
        processNotification(intent);
    }
}
