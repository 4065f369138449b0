/*
 * Download requests queue on the IntentService's worker thread and run one at a time, while CANCEL
 * intents skip that queue in onStartCommand and record a cancel time per uri in a static map. Each
 * request streams its uri into a .part file beside the target and checks for a cancel before
 * writing each buffer. On success the .part file is renamed over the target. Progress and the
 * outcome go out as local broadcasts whose action is a shared prefix plus the outcome name, and
 * whose extras copy the request's extras.
 */
package com.selreria.wannaone;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads files for AudioCacheService, one at a time, and reports each as DOWNLOADING,
 * PROGRESS, then DOWNLOADED, CANCELLED or ERROR. Each report carries the request's extras. A
 * CANCEL for a uri stops its running transfer and any request for it made before the cancel.
 */
public class FileDownloader extends IntentService {

	private static final String PREFIX = "com.selreria.wannaone.";
	static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
	private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";
	private static final String EXTRA_TIMESTAMP = PREFIX + "extra.TIMESTAMP";
	private static final String EXTRA_ACCEPT_HEADER = PREFIX + "extra.ACCEPT_HEADER";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = PREFIX + "extra.UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_PROGRESS_BYTES = PREFIX + "extra.PROGRESS_BYTES";
	private static final String EXTRA_TOTAL_BYTES = PREFIX + "extra.TOTAL_BYTES";
	private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
	/**
	 * A PROGRESS broadcast goes out once at least 64 KiB more have arrived since the last one;
	 * with full 8 KiB reads that is every eighth buffer.
	 */
	private static final long PROGRESS_STEP_BYTES = 64 * 1024;

	/** The time of the last cancel of each uri. */
	private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A cancel without a timestamp extra is stamped with the current time, so it stops every
		// request for that uri made up to now.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Handled at once, not queued behind the download it cancels.
			cancelTimes.put(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI),
					intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
			return START_NOT_STICKY;
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private static boolean isCancelled(String uri, long requestTime) {
		Long cancelTime = cancelTimes.get(uri);
		// A cancel at or after the request's time wins: a request stamped 1000 is stopped by a
		// cancel stamped 1000 or 1500 but not by one stamped 900, so a request made after a cancel
		// runs again.
		return cancelTime != null && cancelTime >= requestTime;
	}

	@Override
	protected void onHandleIntent(Intent request) {
		if (request == null) return;
		String uri = request.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
		String toPath = request.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
		// A request without a timestamp counts as made at time 0, so any cancel ever recorded for
		// its uri stops it.
		long requestTime = request.getLongExtra(EXTRA_TIMESTAMP, 0);
		if (uri == null || toPath == null) {
			report(request, "ERROR", null);
			return;
		}
		File target = new File(toPath);
		if (isCancelled(uri, requestTime)) {
			report(request, "CANCELLED", null);
			return;
		}
		// An existing target counts as already downloaded unless the request asks to overwrite it.
		if (target.exists() && !request.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false)) {
			report(request, "DOWNLOADED", null);
			return;
		}
		report(request, "DOWNLOADING", null);
		// The transfer goes to a separate .part file, so the target path only ever receives a
		// complete download through the rename below.
		File part = new File(toPath + ".part");
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
			String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
			if (accept != null) connection.setRequestProperty("Accept", accept);
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			try {
				// Any status other than 200 ends as ERROR, with a message naming the status and
				// the uri.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + uri);
				}
				String type = connection.getContentType();
				List<String> refused = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
				// Only the media type before any ';' is compared, trimmed and lowercased, so
				// "Text/HTML; charset=utf-8" matches a refused "text/html".
				if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase())) {
					throw new IOException("Not a file to keep: " + type);
				}
				// total is -1 when the server sends no length, and PROGRESS then carries -1 as its
				// total.
				long total = connection.getContentLengthLong();
				long done = 0;
				long reported = 0;
				try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
					byte[] buffer = new byte[8192];
					int n;
					while ((n = in.read(buffer)) != -1) {
						if (isCancelled(uri, requestTime)) {
							// The stream is closed before the partial file is deleted, and
							// returning here skips the rename while the finally below still
							// disconnects.
							out.close();
							part.delete();
							report(request, "CANCELLED", null);
							return;
						}
						out.write(buffer, 0, n);
						done += n;
						if (done - reported >= PROGRESS_STEP_BYTES) {
							reported = done;
							// Progress goes out on a copy of the request with the byte counts
							// added, so the DOWNLOADED and other later reports do not carry them.
							report(new Intent().putExtras(request).putExtra(EXTRA_PROGRESS_BYTES, done)
									.putExtra(EXTRA_TOTAL_BYTES, total), "PROGRESS", null);
						}
					}
				}
			} finally {
				connection.disconnect();
			}
			// The rename runs after the connection is closed; if it fails, the catch deletes the
			// .part file and reports ERROR.
			if (!part.renameTo(target)) throw new IOException("Cannot write " + target);
			report(request, "DOWNLOADED", null);
		} catch (IOException e) {
			part.delete();
			report(request, "ERROR", e.getMessage());
		}
	}

	private void report(Intent request, String name, String errorMessage) {
		Intent broadcast = new Intent(BROADCAST + name);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Every broadcast carries all the request's extras, including its uri and target path, so
		// receivers can match it to the request.
		if (request.getExtras() != null) broadcast.putExtras(request.getExtras());
		if (errorMessage != null) broadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
