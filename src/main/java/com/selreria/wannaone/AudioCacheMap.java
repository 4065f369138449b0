/*
 * Keeps one cache's entries by key in insertion order and creates an entry on its first write. The
 * cache service and its worker services read and write the same map, so each access to the entries
 * holds the map's lock. read and write convert it to and from a JSON object that has one member
 * per key, holding the path, downloaded flag, state name and progress.
 */
package com.selreria.wannaone;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The entries of one cache, by key (a track's uri), and where their files are. Shared by the
 * cache service and its loader, saver and updater, so every method is synchronized. It is saved as
 * JSON: one object per key with its path, downloaded flag, state and progress.
 */
public class AudioCacheMap {

	public interface DeleteListener {
		void onDelete(String key, String filePath, boolean deleted);
	}

	/** The file name of the cache map that the screens share. */
	static final String SHARED = "audio_cache.dat";

	/** The map that stands for no cache. */
	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/** The folder of the downloaded files, set by AudioCacheService. */
	static volatile String directory = "audio_cache";

	/**
	 * Only setStatus calls it, and only after the lock is released.
	 */
	AudioCache.StatusListener statusListener;
	DeleteListener deleteListener;
	private final Map<String, CacheItem> items = new LinkedHashMap<>();

	public AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	/**
	 * Every setter goes through this, so setting any field of an unknown key adds an entry for
	 * that key.
	 */
	private CacheItem entry(String key) {
		CacheItem item = items.get(key);
		if (item == null) items.put(key, item = new CacheItem());
		return item;
	}

	/**
	 * The listener is read under the lock but called after the lock is released, so a listener
	 * that calls back into this map does not run while holding it.
	 */
	public void setStatus(String key, CacheItem.CacheState state) {
		AudioCache.StatusListener listener;
		synchronized (this) {
			entry(key).state = state;
			listener = statusListener;
		}
		if (listener != null) listener.onStatusChanged(key, state);
	}

	public synchronized CacheItem.CacheState getStatus(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.state : CacheItem.CacheState.NONE;
	}

	public synchronized void setDownloaded(String key, boolean downloaded) {
		entry(key).downloaded = downloaded;
	}

	/** The path of a key's file, or of a file name in the cache directory; "" for a key with no file. */
	public synchronized String getPath(String key) {
		CacheItem item = items.get(key);
		// An unknown key is treated as a file name: with the default directory, "a.mp3" gives
		// "audio_cache/a.mp3".
		if (item == null) return new File(getDirectory(), key).getPath();
		return item.path != null ? item.path : "";
	}

	public synchronized void setPath(String key, String path) {
		CacheItem item = entry(key);
		item.path = path;
		item.fileName = path != null ? new File(path).getName() : null;
	}

	/** The path a key's download goes to: its last path segment behind a hash of the key. */
	public String generatePath(String key) {
		String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		return new File(getDirectory(), String.format(Locale.US, "%08x_%s", key.hashCode(), name)).getPath();
	}

	public String getDirectory() {
		return directory;
	}

	/** The entry of the key, or the empty item. */
	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	public synchronized void setProgress(String key, int percent) {
		entry(key).progress = percent;
	}

	public synchronized boolean hasEntry(String key) {
		return items.containsKey(key);
	}

	/** Whether the key's file was downloaded. */
	public synchronized boolean isCached(String key) {
		CacheItem item = items.get(key);
		return item != null && item.downloaded;
	}

	/** The downloaded copy of a track in the shared cache, or null. */
	static File downloadedCopy(String key) {
		AudioCacheMap shared = AudioCacheService.getCacheMap(SHARED);
		// The entry must be marked downloaded and its file must exist, so a downloaded entry whose
		// file is gone gives null.
		File copy = shared != null && shared.isCached(key) ? new File(shared.getPath(key)) : null;
		return copy != null && copy.exists() ? copy : null;
	}

	/** Takes the entries of the other map; they win over this map's own. */
	public void merge(AudioCacheMap other) {
		// The other map is copied under its own lock, and the copy is added under this map's lock;
		// the two locks are never held together, so two maps merging into each other cannot
		// deadlock.
		Map<String, CacheItem> taken;
		synchronized (other) {
			taken = new LinkedHashMap<>(other.items);
		}
		synchronized (this) {
			// The CacheItem objects are shared with the other map, so later changes made through
			// either map show in both.
			items.putAll(taken);
		}
	}

	static AudioCacheMap read(File file) throws IOException {
		AudioCacheMap map = new AudioCacheMap(null);
		try (InputStream in = new FileInputStream(file)) {
			// The buffer is sized from the file length, and the loop repeats because read may
			// return fewer bytes than asked; an early end of stream keeps what was read.
			byte[] bytes = new byte[(int) file.length()];
			int read = 0;
			while (read < bytes.length) {
				int n = in.read(bytes, read, bytes.length - read);
				if (n < 0) break;
				read += n;
			}
			JSONObject json = new JSONObject(new String(bytes, 0, read, StandardCharsets.UTF_8));
			for (Iterator<String> keys = json.keys(); keys.hasNext();) {
				String key = keys.next();
				JSONObject entry = json.getJSONObject(key);
				// setPath also derives fileName from the path; a missing "path" member gives null.
				map.setPath(key, entry.optString("path", null));
				CacheItem item = map.entry(key);
				item.downloaded = entry.getBoolean("downloaded");
				item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
				item.progress = entry.getInt("progress");
			}
		} catch (JSONException | IllegalArgumentException e) {
			// JSON errors and an unknown state name, which makes valueOf throw
			// IllegalArgumentException, both become IOException, so callers handle a single
			// failure type.
			throw new IOException("Not a cache map: " + file, e);
		}
		return map;
	}

	/**
	 * The lock is held for the whole write, so no setter changes the entries while they are
	 * serialized.
	 */
	synchronized void write(File file) throws IOException {
		JSONObject json = new JSONObject();
		try {
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				// A null path removes the "path" member, and read then gives null back for it.
				json.put(entry.getKey(), new JSONObject().put("path", item.path).put("downloaded", item.downloaded)
						.put("state", item.state.name()).put("progress", item.progress));
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(json.toString().getBytes(StandardCharsets.UTF_8));
		}
	}
}
