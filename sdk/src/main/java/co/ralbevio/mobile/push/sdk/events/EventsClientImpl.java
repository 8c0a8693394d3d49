/*
 * Hands each sendEvent to a single background thread. That thread stores the event under a fresh
 * request id and flushes the whole store through EventsManager. The caller's callback waits in a
 * static map keyed by request id. A successful flush reaches it through sendCallback, while a
 * failed send is reported from the send task. Whichever path removes the map entry first does the
 * reporting, so each callback fires at most once, on its client's executor.
 */
package co.ralbevio.mobile.push.sdk.events;

import android.content.Context;

import co.ralbevio.mobile.push.sdk.api.OperationCallback;
import co.ralbevio.mobile.push.sdk.api.OperationResult;
import co.ralbevio.mobile.push.sdk.api.event.Event;
import co.ralbevio.mobile.push.sdk.api.event.EventsClient;
import co.ralbevio.mobile.push.sdk.util.MainThreadExecutor;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends each event at once, off the caller's thread, together with the stored ones. The event is
 * stored under a request id whose callback EventsManager calls once it reached the server; when
 * the send fails it leaves the store again and the callback hears of the failure.
 */
public class EventsClientImpl implements EventsClient {
    /**
     * One thread runs the sends in call order, one at a time.
     */
    private static final ExecutorService SEND_EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * Callbacks waiting for their stored event to be sent, by request id.
     */
    private static final Map<String, PendingCallback> PENDING_CALLBACKS = new HashMap<String, PendingCallback>();

    /**
     * Where report runs callbacks. Each pending entry keeps the executor of the client that sent
     * it.
     */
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
        final String requestId = UUID.randomUUID().toString();
        synchronized (PENDING_CALLBACKS) {
            // The callback is registered before the task is queued, so sendCallback can find it
            // even if the flush reaches the server right away.
            PENDING_CALLBACKS.put(requestId, new PendingCallback(callbackExecutor, callback, event));
        }
        SEND_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                OperationResult result;
                try {
                    new EventsDataAccess(context).addEvent(event, requestId);
                    // One flush at a time, so no stored event goes out twice.
                    synchronized (EventsManager.class) {
                        result = EventsManager.sendAllEvents(context);
                    }
                } catch (Exception e) {
                    // Any exception, including the IOException thrown when the database will not
                    // open, counts as a failed send.
                    result = new OperationResult(false, null, e);
                }
                if (!result.isSuccess()) {
                    PendingCallback pending;
                    synchronized (PENDING_CALLBACKS) {
                        // If sendCallback has already removed the entry, pending is null here and
                        // no second report goes out.
                        pending = PENDING_CALLBACKS.remove(requestId);
                    }
                    try {
                        // The event is taken out of the store so a later flush cannot send it
                        // after its failure was reported. If the removal throws, that exception
                        // replaces the earlier one while the HTTP response is kept.
                        new EventsDataAccess(context).removeEvent(requestId);
                    } catch (Exception e) {
                        result = new OperationResult(false, result.getHttpResponse(), e);
                    }
                    if (pending != null) {
                        report(pending, result);
                    }
                }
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
            // A success result carries no HTTP response and no exception.
            report(pending, new OperationResult(true, null, null));
        }
    }

    private static void report(final PendingCallback pending, final OperationResult result) {
        // A null callback is allowed; its map entry has still been removed.
        if (pending.callback == null) {
            return;
        }
        pending.executor.execute(new Runnable() {
            @Override
            public void run() {
                if (result.isSuccess()) {
                    pending.callback.onSuccess(pending.event, result);
                } else {
                    pending.callback.onFailure(pending.event, result);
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
