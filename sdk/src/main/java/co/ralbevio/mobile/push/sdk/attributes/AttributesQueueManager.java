/*
 * Names the queue "attributes", which AttributesQueueConsumer both adds its updates to and reads
 * them from.
 */
package co.ralbevio.mobile.push.sdk.attributes;

import android.content.Context;

import co.ralbevio.mobile.push.sdk.queue.QueueManger;

/**
 * The attributes queue.
 */
public class AttributesQueueManager extends QueueManger {

    public AttributesQueueManager(Context context) {
        super(context, "attributes");
    }
}
