/*
 * Message processor that hands each certified message to AlertProcessor as a sync payload and
 * reports which ones were accepted. It keeps no state: createMessage returns its input unchanged,
 * there is never a message to load, and status updates report success without doing any work.
 */
package co.ralbevio.mobile.push.sdk.notification;

import android.content.Context;

import co.ralbevio.mobile.push.sdk.api.message.MessageProcessor;
import co.ralbevio.mobile.push.sdk.util.Logger;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CertificationMessageProcessor implements MessageProcessor<JSONObject> {
    private static final String TAG = "CertificationMessageProcessor";

    public CertificationMessageProcessor() {
    }

    @Override
    public void init(Context context, JSONObject initOptions) {
    }

    /**
     * A message counts as processed unless AlertProcessor throws JSONException, which happens only
     * while reading its alert and mce values; later failures are logged inside AlertProcessor. The
     * report is marked updated when at least one message passed.
     */
    public MessageProcessor.ProcessReport<JSONObject> process(Context context, List<JSONObject> messages) {
        List<JSONObject> processed = new LinkedList<JSONObject>();

        for (JSONObject m : messages) {
            try {
                AlertProcessor.processAlert(context, m);
                processed.add(m);
            } catch (JSONException e) {
                Logger.e(TAG, "Failed to process certified message " + m, e);
            }
        }

        boolean hasChanges = (!processed.isEmpty());
        return new CertificationMessageProcessor.Report(this, processed, hasChanges);
    }

    public JSONObject createMessage(Context context, JSONObject messageJSON) {
        return messageJSON;
    }

    public static class Report extends MessageProcessor.ProcessReport<JSONObject> {
        public Report(MessageProcessor source, List<JSONObject> newMessages, boolean isUpdated) {
            super(source, newMessages, isUpdated);
        }
    }

    public String getMessageToLoad(Context context) {
        return null;
    }

    public void clearMessageToLoad(Context context) {
    }

    public boolean sendStatusUpdates(Context context, boolean sendInAnotherThread) {
        return true;
    }
}
