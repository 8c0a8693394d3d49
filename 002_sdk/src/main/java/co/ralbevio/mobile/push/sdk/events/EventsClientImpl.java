package co.ralbevio.mobile.push.sdk.events;

import android.content.Context;

import co.ralbevio.mobile.push.sdk.api.OperationCallback;
import co.ralbevio.mobile.push.sdk.api.OperationResult;
import co.ralbevio.mobile.push.sdk.api.event.Event;
import co.ralbevio.mobile.push.sdk.api.event.EventsClient;
import co.ralbevio.mobile.push.sdk.util.Logger;
import co.ralbevio.mobile.push.sdk.util.MainThreadExecutor;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends each event to the server at once, off the caller's thread, and reports the outcome to the
 * callback on the callback executor.
 */
public class EventsClientImpl implements EventsClient {
    private static final String TAG = "EventsClientImpl";
    private static final ExecutorService SEND_EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * Callbacks waiting for a stored event to be sent, by request id.
     */
    private static final Map<String, PendingCallback> PENDING_CALLBACKS = new HashMap<String, PendingCallback>();

    private final Executor callbackExecutor;

    public EventsClientImpl(Executor callbackExecutor) {
        this.callbackExecutor = callbackExecutor;
    }

    /**
     * True runs callbacks on the main thread; false runs them on the sending thread.
     */
    public EventsClientImpl(boolean callbackExecutedSynchronously) {
        this(callbackExecutedSynchronously ? new MainThreadExecutor() : new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
    }

    @Override
    public void sendEvent(final Context context, final Event event, final OperationCallback<Event> callback) {
        SEND_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                OperationResult result;
                try {
                    result = EventsManager.sendEvent(context, event);
                } catch (Exception e) {
                    Logger.e(TAG, "Failed to send event " + event, e, "Evt");
                    result = new OperationResult(false, null, e);
                }
                report(callbackExecutor, callback, event, result);
            }
        });
    }

    /**
     * Called once the stored event carrying this request id has reached the server.
     */
    static void sendCallback(String requestId) {
        PendingCallback pending;
        synchronized (PENDING_CALLBACKS) {
            pending = PENDING_CALLBACKS.remove(requestId);
        }
        if (pending != null) {
            report(pending.executor, pending.callback, pending.event, new OperationResult(true, null, null));
        }
    }

    private static void report(Executor executor, final OperationCallback<Event> callback, final Event event, final OperationResult result) {
        if (callback == null) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (result.isSuccess()) {
                    callback.onSuccess(event, result);
                } else {
                    callback.onFailure(event, result);
                }
            }
        });
    }

    private static class PendingCallback {
        private final Executor executor;
        private final OperationCallback<Event> callback;
        private final Event event;

        PendingCallback(Executor executor, OperationCallback<Event> callback, Event event) {
            this.executor = executor;
            this.callback = callback;
            this.event = event;
        }
    }
}
