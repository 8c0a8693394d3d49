package co.ralbevio.mobile.push.sdk.attributes;

import android.content.Context;

import co.ralbevio.mobile.push.sdk.alarm.BackOff;
import co.ralbevio.mobile.push.sdk.api.attribute.Attribute;
import co.ralbevio.mobile.push.sdk.queue.QueueManger;
import co.ralbevio.mobile.push.sdk.wi.QueueAlarmListener;

import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Sends the queued attribute operations to the server, one at a time.
 */
public class AttributesQueueConsumer extends QueueAlarmListener {

    public AttributesQueueConsumer() {
        super(AttributesQueueConsumer.class.getName());
    }

    public static void addToQueue(Context context, List<Attribute> attributes, boolean channel, boolean update, String requestId) throws JSONException {
        throw new UnsupportedOperationException("pending");
    }

    @Override
    public QueuedOperationResult onQueueTrigger(Context context, Map<String, String> alarmExtra) {
        throw new UnsupportedOperationException("pending");
    }

    @Override
    protected BackOff getBackoff(Context context) {
        throw new UnsupportedOperationException("pending");
    }

    @Override
    public QueueManger getQueueManger(Context context) {
        return new AttributesQueueManager(context);
    }
}
