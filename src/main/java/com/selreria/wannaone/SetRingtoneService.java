/*
 * Handles one request at a time on the IntentService worker thread. It picks the shared sounds
 * folder from the requested type and builds the MediaStore columns. From API 29 on it inserts the
 * row first and writes the track through that row's stream; before that it writes the file first
 * and then registers its path. Any IOException or RuntimeException becomes the error outcome. The
 * toast is posted to the main looper, and the local broadcast goes out either way.
 */
package com.selreria.wannaone;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification sound or alarm: it copies the track (an asset, or a
 * downloaded or remote file) to the device's shared sounds folder, adds it to the MediaStore and makes it the
 * default of that type. It says the outcome in a toast and broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

	private static final String PREFIX = "com.selreria.wannaone.SetRingtoneService.";
	static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
	static final String BROADCAST_ERROR = PREFIX + "ERROR";
	static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// A missing type defaults to the ringtone, and any value other than alarm or notification
		// is also treated as a ringtone when choosing the folder and the name.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		// Starts as the error outcome and becomes RINGTONE_SET only after the default is set, so
		// any exception leaves it at ERROR.
		String result = BROADCAST_ERROR;
		String message;
		try {
			// A live stream is refused in the same way as a missing item and ends in the error
			// broadcast.
			if (item == null || item.type.isLiveStream()) throw new IOException("No file to set");
			String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
					: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
			String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
			String extension = MimeTypeMap.getFileExtensionFromUrl(name);
			String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			// When the platform knows no MIME type for the extension, "audio/" plus the extension
			// is stored instead, e.g. an extension "xyz" gives "audio/xyz".
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/" + extension);
			// Exactly one of the three flags is true for the three known types; any other type
			// sets none of them, yet its file still goes to the ringtones folder.
			values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			Uri uri;
			if (Build.VERSION.SDK_INT >= 29) {
				// The MediaStore keeps the file; the track is written through it.
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (uri == null) throw new IOException("The MediaStore did not take " + name);
				// copy closes the stream it is given, which completes the write into the file the
				// MediaStore keeps.
				copy(item, folder, getContentResolver().openOutputStream(uri));
			} else {
				File shared = Environment.getExternalStoragePublicDirectory(directory);
				// If the folder does not exist and cannot be created, the request fails before any
				// file is written.
				if (!shared.isDirectory() && !shared.mkdirs()) throw new IOException("Cannot create " + shared);
				File sound = new File(shared, name);
				// The file is written before the row is inserted, because the row records the
				// file's absolute path in DATA.
				copy(item, folder, new FileOutputStream(sound));
				values.put(MediaStore.MediaColumns.DATA, sound.getAbsolutePath());
				uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(sound.getAbsolutePath()), values);
				if (uri == null) throw new IOException("The MediaStore did not take " + sound);
			}
			// Reached only once a row uri exists, so the default always points at a MediaStore
			// entry created by this request.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			result = BROADCAST_RINGTONE_SET;
			message = getString(R.string.sound_set, item.title, typeName(type));
		} catch (IOException | RuntimeException e) {
			// Both checked I/O failures and runtime failures end here, and the message names only
			// the sound type.
			message = getString(R.string.unable_to_set_sound, typeName(type));
		}
		// Copied into a final local because the anonymous Runnable can capture only effectively
		// final variables, and message is assigned in two branches.
		final String toast = message;
		// A toast needs a looper thread, but onHandleIntent runs on the worker, so the toast is
		// posted to the main looper.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), toast, Toast.LENGTH_LONG).show();
			}
		});
		Intent broadcast = new Intent(result);
		// An IntentFilter matches only if it lists every category of the intent, so receivers must
		// add CATEGORY_DEFAULT.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Only the error broadcast carries the message; a success broadcast has no extras.
		if (result.equals(BROADCAST_ERROR)) broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	/**
	 * Looks up the localised word for the type, with the same ringtone fallback as the folder
	 * choice.
	 */
	private String typeName(int type) {
		return getString(type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound
				: type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.ringtone);
	}

	/** Copies the track, an asset or a remote file, into out. */
	private void copy(AudioItem item, String folder, OutputStream out) throws IOException {
		InputStream in;
		// Assets are opened at a path built from the folder extra, not from the uri alone.
		if (item.isAsset()) {
			AssetFileDescriptor fd = getAssets().openFd(item.assetPath(folder));
			in = fd.createInputStream();
		} else {
			// A downloaded copy is preferred, and the uri is fetched over the network only when
			// there is none.
			File copy = AudioCacheMap.downloadedCopy(item.uri);
			in = copy != null ? new FileInputStream(copy) : new URL(item.uri).openStream();
		}
		// Both streams are closed whatever happens, including the MediaStore or file stream that
		// the caller opened.
		try (InputStream source = in; OutputStream target = out) {
			// Copies in 8 KiB chunks; read returns -1 only at the end of the stream and may fill
			// less than the buffer, so exactly n bytes are written each pass.
			byte[] buffer = new byte[8192];
			int n;
			while ((n = source.read(buffer)) != -1) target.write(buffer, 0, n);
		}
	}
}
