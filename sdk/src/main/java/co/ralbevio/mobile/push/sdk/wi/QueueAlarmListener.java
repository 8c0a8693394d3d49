/*
 * Base for listeners that drain a queue when woken, turning each outcome into queue and backoff
 * state. onWakefulTrigger runs the subclass's onQueueTrigger and reports success or failure to the
 * QueueManger. On failure it applies a Retry-After override for HTTP 429 or phones home on HTTP
 * 404. scheduleAlarms arms nothing, and the max age that the scheduler checks is the current
 * backoff interval.
 */
package co.ralbevio.mobile.push.sdk.wi;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;

import co.ralbevio.mobile.push.sdk.alarm.BackOff;
import co.ralbevio.mobile.push.sdk.queue.QueueManger;
import co.ralbevio.mobile.push.sdk.registration.PhoneHomeManager;
import co.ralbevio.mobile.push.sdk.util.HttpHelper;
import co.ralbevio.mobile.push.sdk.util.Logger;

import java.net.HttpURLConnection;
import java.util.Map;

public abstract class QueueAlarmListener extends WakefulAlarmListener {
	private static final String TAG = "QueueAlarmListener";
	/**
	 * Set through setContext, this overrides getApplicationContext; while null, the superclass
	 * context is used.
	 */
	private Context context;

	/**
	 * Pairs a success flag with the HTTP response, which may be null.
	 */
	public static class QueuedOperationResult {
		private boolean success;

		private HttpHelper.Response response;

		public QueuedOperationResult(boolean success, HttpHelper.Response response) {
			this.success = success;
			this.response = response;
		}

		public QueuedOperationResult(boolean success) {
			this(success, null);
		}

		public boolean isSuccess() {
			return success;
		}

		public HttpHelper.Response getResponse() {
			return response;
		}
	}

	public QueueAlarmListener(String name) {
		super(name);
	}
	
	public void setContext(final Context context) {
		this.context = context;
	}

	@Override
	public Context getApplicationContext() {
		if (context != null){
			return context;
		} else {
			return super.getApplicationContext();
		}
	}

	public abstract QueuedOperationResult onQueueTrigger(Context context,
														 final Map<String,String> alarmExtra);

	@Override
	public void scheduleAlarms(final Context context, final AlarmManager mgr, final PendingIntent pi,
							   final boolean sceduleNow) {
		// no-op
	}

	@Override
	public void onWakefulTrigger(Context context,final Map<String,String> alarmExtra) {
		// onQueueTrigger must not return null, because getResponse is called on the result
		// directly.
		final QueuedOperationResult queueResult = onQueueTrigger(context,alarmExtra);
		final HttpHelper.Response response = queueResult.getResponse();
				Logger.d(
				TAG,
				"Checking response for "
						+ this.getClass()
						+ ": "
						+ (response != null ? response.getHttpResponseCode() : "NULL"));
				if (queueResult.isSuccess()) {
					getQueueManger(context).success();
				} else {
					// Only a numeric Retry-After, in seconds, overrides the backoff. A missing or
					// non-numeric value is ignored silently and leaves the backoff as it was.
					if (response != null && response.getHttpResponseCode() == 429) { // http 429 is too many requests, see if there is a back off in place
						final String backoffStr = response
								.getHttpResponseHeaderValue("Retry-After");

						Logger.d(
								TAG,
								"Received backoff: "
										+ backoffStr);

						if (backoffStr != null) {
							try {
								// Example: "120" becomes 120,000 ms. A parse failure is swallowed
								// and leaves the backoff unchanged.
								setBackoffOverride(context,Long.parseLong(backoffStr) * 1000);
							} catch (final Exception e) {
							}
						}
					} else if (response != null
							&& response.getHttpResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
						// A 404 triggers a phone home in addition to the failure report below.
						PhoneHomeManager.phoneHome(context);
					}

					if (response != null)
						Logger.d(
								TAG,
								"Operation failed on server: " + "response {code = "
										+ response.getHttpResponseCode() + ", status message = " + response.getHttpResponseMessage()
										+ " & message = " + response.getResponseMessage() + "}");
					else
						Logger.d(TAG, "Operation failed on server: response NULL");

					// Reached on every failure, including 429 and 404.
					getQueueManger(context).failed();
				}
	}

	public void increaseBackOff(final Context context) {
		Logger.v(TAG,
								"Increase backoff of " + getClass());
		getBackoff(context).increaseBackoff();
	}

	public void cancelBackOff(final Context context) {
		Logger.v(TAG,
								"Cancel backoff of  " + getClass());
		getBackoff(context).resetBackOff();
	}

	@Override
	public long getMaxAge(final Context context) {
		// The max age tracks the current backoff, so the minimum gap between non-forced schedules
		// grows as the backoff increases.
		return getSchedulingInterval(context);
	}

	public long getSchedulingInterval(final Context context) {
		return getBackoff(context).getBackoffInMs();
	}

	public void setBackoffOverride(final Context context,long millis) {
		getBackoff(context).setOverride(millis);
	}

	protected abstract BackOff getBackoff(final Context context);
	
	public abstract QueueManger getQueueManger(final Context context);
}
