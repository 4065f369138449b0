/*
 * Subclasses do the fetch in doInBackground and, on failure, return fail(url, code), which records
 * the url and code in fields and yields null. onPostExecute runs on the main thread. It passes a
 * recorded failure to onError first and then always calls onInfoAvailable, so a failed fetch
 * reaches the listener twice.
 */
package com.selreria.wannaone;

import android.os.AsyncTask;

/**
 * A background fetch of track info, cancellable with cancel(true). Its listener hears the result
 * on the main thread, null when the fetch failed, and nothing once the task is cancelled.
 */
public abstract class InfoTask<P> extends AsyncTask<P, Void, TrackMetadata> {

	/** The server did not answer. */
	static final int ERROR_UNREACHABLE = -1;
	/** The server's answer was not what was asked for. */
	static final int ERROR_BAD_ANSWER = -3;

	public interface Listener {
		/** The info, or null when none could be had. */
		void onInfoAvailable(TrackMetadata metadata);

		/** The fetch from url failed with code ERROR_UNREACHABLE or ERROR_BAD_ANSWER. */
		default void onError(String url, int code) {
		}
	}

	private final Listener listener;
	private String failedUrl;
	private int failureCode;

	protected InfoTask(Listener listener) {
		this.listener = listener;
	}

	/** Records a failure, which the listener hears before the null result. */
	protected TrackMetadata fail(String url, int code) {
		failedUrl = url;
		failureCode = code;
		return null;
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		// failedUrl doubles as the failure flag, so a fail call with a null url reports no error.
		if (failedUrl != null) listener.onError(failedUrl, failureCode);
		listener.onInfoAvailable(metadata);
	}
}
