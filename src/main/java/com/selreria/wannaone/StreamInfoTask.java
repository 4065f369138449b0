/*
 * Runs as an InfoTask in the background. It fetches a page at the stream server's root, cuts out
 * the text between the body tags, splits it into seven comma-separated fields and fills a
 * TrackMetadata. Network failures report ERROR_UNREACHABLE, and any malformed answer reports
 * ERROR_BAD_ANSWER.
 */
package com.selreria.wannaone;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a Shoutcast live stream's status from the /7.html page of its server, whose body is
 * "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title".
 */
public class StreamInfoTask extends InfoTask<String> {

	public StreamInfoTask(Listener listener) {
		super(listener);
	}

	@Override
	protected TrackMetadata doInBackground(String... streamUrls) {
		String streamUrl = streamUrls[0];
		String page;
		try {
			URL stream = new URL(streamUrl);
			HttpURLConnection connection = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
			// Shoutcast servers answer /7.html to browsers only.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			try (InputStream in = connection.getInputStream()) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int n;
				while ((n = in.read(buffer)) != -1 && !isCancelled()) bytes.write(buffer, 0, n);
				page = bytes.toString("UTF-8");
			} finally {
				// Disconnects even when reading fails, before the IOException is turned into
				// ERROR_UNREACHABLE.
				connection.disconnect();
			}
		} catch (IOException e) {
			return fail(streamUrl, ERROR_UNREACHABLE);
		}
		// The tags are found case-insensitively, and the closing tag must not come before the
		// opening one.
		int start = page.toLowerCase().indexOf("<body>");
		int end = page.toLowerCase().indexOf("</body>");
		if (start < 0 || end < start) return fail(streamUrl, ERROR_BAD_ANSWER);
		// The limit of 7 keeps commas inside the song title, e.g. "5,1,9,50,4,128,Hello, World"
		// leaves "Hello, World" as the last field.
		String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
		if (fields.length < 7) return fail(streamUrl, ERROR_BAD_ANSWER);
		TrackMetadata metadata = new TrackMetadata();
		try {
			// Every numeric field must parse after trimming, or the whole answer is rejected.
			metadata.currentListeners = Integer.parseInt(fields[0].trim());
			metadata.status = Integer.parseInt(fields[1].trim());
			metadata.peakListeners = Integer.parseInt(fields[2].trim());
			metadata.maxListeners = Integer.parseInt(fields[3].trim());
			metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
			metadata.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			return fail(streamUrl, ERROR_BAD_ANSWER);
		}
		metadata.songTitle = fields[6].trim();
		return metadata;
	}
}
