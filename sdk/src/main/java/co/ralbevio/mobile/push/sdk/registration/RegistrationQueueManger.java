/*
 * Binds the shared queue machinery to the queue named registration; all behaviour comes from
 * QueueManger.
 */
package co.ralbevio.mobile.push.sdk.registration;

import android.content.Context;

import co.ralbevio.mobile.push.sdk.queue.QueueManger;

/**
 * The registration queue.
 */
public class RegistrationQueueManger extends QueueManger {

    public RegistrationQueueManger(Context context) {
        super(context, "registration");
    }
}
