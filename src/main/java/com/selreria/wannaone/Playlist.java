/*
 * A Playlist holds a private copy of its tracks plus an order array, a permutation used only under
 * SHUFFLE, and inherits its current index and modes from PlaylistInfo. next and previous map the
 * current index to a position in the play order, step that position, and map it back to an index.
 * PlaylistBuilder collects tracks from resource arrays, fetching remote M3U entries over HTTP,
 * then hands its PlaylistInfo fields to the new Playlist. PlaylistLoader stores and restores a
 * Playlist as JSON through PlaylistInfo's reflective field walk. Neither keeps the shuffle order:
 * a built or loaded SHUFFLE playlist draws a new one.
 */
package com.selreria.wannaone;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of AudioItems with a current index, a shuffle order and the repeat and shuffle
 * modes that next and previous follow.
 */
public class Playlist extends PlaylistInfo {

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/** Why the playlist moves on: a user's skip, or the end of the current track. */
	public enum AdvanceReason { MANUAL, COMPLETED }

	public enum ExpansionMode { AUTOMATIC }

	/** The track type token of a remote M3U playlist entry, which expansion turns into tracks. */
	static final String REMOTE_PLAYLIST = "playlist";

	private final List<AudioItem> items;
	/** The play order under SHUFFLE: order[k] is the index of the k-th track played. */
	private int[] order;

	Playlist(List<AudioItem> items) {
		// The caller's list is copied, and order starts as the identity, so order[k] == k until
		// shuffle is called.
		this.items = new ArrayList<>(items);
		this.order = new int[items.size()];
		for (int i = 0; i < order.length; i++) order[i] = i;
	}

	/** True when the arrays hold a remote playlist entry, which the PlaylistManager expands. */
	public static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes) {
		String[] types = context.getResources().getStringArray(trackTypesRes);
		String[] files = context.getResources().getStringArray(trackFilesRes);
		// Entries beyond the shorter of the two arrays are ignored, and a playlist entry with an
		// empty file does not count.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (REMOTE_PLAYLIST.equalsIgnoreCase(types[i].trim()) && !files[i].isEmpty()) return true;
		}
		return false;
	}

	/** Run before the playlists are compared; a playlist holds no shared state to check. */
	public static void checkState() {
	}

	public int size() {
		return items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public int getCurrentIndex() {
		// currentTrack can hold any int after setCurrentIndex or a load, so out-of-range values
		// read back as -1.
		return isValidIndex(currentTrack) ? currentTrack : -1;
	}

	public void setCurrentIndex(int index) {
		// There is no range check: an invalid index is stored as is, then getCurrentIndex gives -1
		// and getCurrentItem null.
		currentTrack = index;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public boolean isCurrentIndex(int index) {
		return isValidIndex(index) && index == currentTrack;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentTrack);
	}

	/** The uri of a track, the key of its cache entry; null for an invalid index. */
	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	/** The index of this very item, -1 when it is not in the playlist. */
	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			// Compares by identity, so an equal but separate AudioItem is not found.
			if (items.get(i) == item) return i;
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// The first match wins when a uri appears twice, and a null argument finds nothing.
			if (items.get(i).uri.equals(uri)) return i;
		}
		return -1;
	}

	/** The same playlist definition (same id), whatever its index or state; false for null. */
	public boolean isSameAs(Playlist other) {
		// A playlist with a null id is never the same as any playlist, not even itself.
		return other != null && id != null && id.equals(other.id);
	}

	/** The same instance. */
	public boolean isEqualTo(Object other) {
		return this == other;
	}

	/** Both play in the same order. */
	public boolean hasSameTracks(Playlist other) {
		// Only the order arrays are compared, so two playlists of equal length that were never
		// shuffled always match, whatever their tracks.
		return other != null && java.util.Arrays.equals(order, other.order);
	}

	/** Draws a new random play order. */
	public void shuffle() {
		List<Integer> indices = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) indices.add(i);
		// order.length was fixed to the track count in the constructor, so every index from 0 to
		// size-1 appears exactly once.
		Collections.shuffle(indices);
		for (int i = 0; i < order.length; i++) order[i] = indices.get(i);
	}

	/**
	 * Moves to the next track of the play order. A finished track is repeated under ONE_TRACK, and
	 * at the end of the order playback wraps under ALL_TRACKS and stops under OFF; a user's skip
	 * always moves on and wraps. Returns false when there is no next track.
	 */
	public boolean next(AdvanceReason reason) {
		if (items.isEmpty()) return false;
		boolean manual = reason == AdvanceReason.MANUAL;
		// Under ONE_TRACK a completed track stays current and true is returned so it plays again;
		// with no current track this falls through to normal advancing.
		if (!manual && repeatMode == RepeatMode.ONE_TRACK && getCurrentIndex() != -1) return true;
		// With no current track, position() is -1, so next lands on position 0, the first track of
		// the play order.
		int position = position() + 1;
		// Example: with 3 tracks and the current track at position 2, position 3 runs past the
		// end. A COMPLETED advance under OFF returns false and leaves the current track as is;
		// under ALL_TRACKS, or on a MANUAL skip, it wraps to position 0.
		if (position >= items.size()) {
			if (!manual && repeatMode == RepeatMode.OFF) return false;
			position = 0;
		}
		currentTrack = trackAt(position);
		return true;
	}

	/** Moves to the previous track of the play order, wrapping at its start. */
	public void previous() {
		if (items.isEmpty()) return;
		int position = position() - 1;
		// From position 0, or with no current track (-1 - 1 = -2), the move wraps to the last
		// position of the play order.
		currentTrack = trackAt(position < 0 ? items.size() - 1 : position);
	}

	private int position() {
		int current = getCurrentIndex();
		// Outside SHUFFLE the position is the index itself; under SHUFFLE it is found by searching
		// order, e.g. order {2,0,1} with current index 0 gives position 1.
		if (shuffleMode != ShuffleMode.SHUFFLE || current == -1) return current;
		for (int k = 0; k < order.length; k++) {
			if (order[k] == current) return k;
		}
		return -1;
	}

	private int trackAt(int position) {
		// With order {2,0,1}, position 0 is track 2.
		return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
	}

	/**
	 * Builds a Playlist: from the resource arrays of a screen, or, in a PlaylistManager, by
	 * expanding the arrays' remote playlist entries. The builder's id is the playlist's id, and the
	 * folder before its last '/' is the asset folder, named after the screen that owns the playlist.
	 * Cancellable from another thread.
	 */
	public static class PlaylistBuilder extends PlaylistInfo {

		private final List<AudioItem> items = new ArrayList<>();
		/**
		 * pending stays true until addTracks or build first runs, and running is true only while
		 * addTracks loops; both are volatile so another thread reads them current.
		 */
		private volatile boolean pending = true;
		private volatile boolean running;
		private volatile boolean cancelled;
		private volatile boolean failed;
		/**
		 * The connection now being read, kept so that cancel on another thread can disconnect it
		 * and release a blocked read.
		 */
		private volatile HttpURLConnection connection;

		/**
		 * Leaves id and name null, so build derives no folder or owner from the id.
		 */
		public PlaylistBuilder(Context context) {
		}

		public PlaylistBuilder(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			Resources res = context.getResources();
			return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
					res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
		}

		/**
		 * Adds a track for each entry of the four parallel arrays; a remote playlist entry is
		 * fetched and adds the tracks of its M3U. A failed fetch makes build return null.
		 */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			pending = false;
			running = true;
			try {
				// The four arrays are parallel: titles, descriptions and trackTypes must be at
				// least as long as files. A cancel stops the loop before the next entry.
				for (int i = 0; i < files.length && !cancelled; i++) {
					if (REMOTE_PLAYLIST.equalsIgnoreCase(trackTypes[i].trim())) {
						addRemotePlaylist(files[i], descriptions[i]);
					} else {
						AudioItem.TrackType type = AudioItem.TrackType.fromToken(trackTypes[i]);
						// An unknown type token marks the whole build as failed, but the loop
						// still goes on through the remaining entries.
						if (type == null) failed = true;
						else items.add(new AudioItem(titles[i], files[i], descriptions[i], type));
					}
				}
			} finally {
				// Reset in a finally, so running is false again even when an entry throws.
				running = false;
			}
			return this;
		}

		/** Each uri line of the M3U is a remote track, titled by the #EXTINF line before it. */
		private void addRemotePlaylist(String address, String description) {
			try {
				URL base = new URL(address);
				HttpURLConnection conn = (HttpURLConnection) base.openConnection();
				// Published before any blocking read, so a cancel from now on can disconnect this
				// transfer.
				connection = conn;
				conn.setConnectTimeout(15000);
				conn.setReadTimeout(15000);
				// An HTTP error status makes getInputStream throw an IOException, which fails the
				// build.
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
					String title = null;
					String line;
					while (!cancelled && (line = reader.readLine()) != null) {
						line = line.trim();
						if (line.startsWith("#EXTINF:")) {
							int comma = line.indexOf(',');
							// E.g. "#EXTINF:215,Artist - Song" titles the next uri line "Artist -
							// Song"; with no comma the title is dropped and that entry falls back
							// to its uri line.
							title = comma >= 0 ? line.substring(comma + 1).trim() : null;
						} else if (!line.isEmpty() && !line.startsWith("#")) {
							// A relative line such as "b.mp3" resolves against the M3U's own URL
							// and takes its folder; absolute lines stay as they are.
							String uri = new URL(base, line).toString();
							items.add(new AudioItem(title != null ? title : line, uri, description, AudioItem.TrackType.REMOTE));
							// Cleared so each #EXTINF title names only the uri line right after
							// it.
							title = null;
						}
					}
				} finally {
					conn.disconnect();
					// Cleared so a later cancel does not disconnect a transfer that has already
					// finished.
					connection = null;
				}
			} catch (IOException | RuntimeException e) {
				// A cancel disconnects the transfer, which can surface here as either.
				if (!cancelled) failed = true;
			}
		}

		/** The playlist, or null when a fetch failed or the builder was cancelled. */
		public Playlist build() {
			pending = false;
			// One failed entry discards every track gathered so far.
			if (failed || cancelled) return null;
			Playlist playlist = new Playlist(items);
			playlist.copyInfo(this);
			// Example: id "Screen/main" gives folder "Screen" and, with no owner set, owner
			// "com.selreria.wannaone.Screen"; an id with no '/' or with '/' only at index 0 gives
			// no folder.
			if (playlist.folder == null && id != null && id.lastIndexOf('/') > 0) {
				playlist.folder = id.substring(0, id.lastIndexOf('/'));
			}
			// The screen named after the folder owns a playlist built without its owner.
			if (playlist.ownerClassName == null && playlist.folder != null) {
				playlist.ownerClassName = Playlist.class.getPackage().getName() + "." + playlist.folder;
			}
			// copyInfo carried shuffleMode over, and a fresh random order is drawn here.
			if (playlist.shuffleMode == ShuffleMode.SHUFFLE) playlist.shuffle();
			return playlist;
		}

		public void cancel() {
			cancelled = true;
			HttpURLConnection conn = connection;
			// connection is read once into a local, since the building thread may clear it between
			// the null check and the disconnect.
			if (conn != null) conn.disconnect();
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isRunning() {
			return running;
		}

		public boolean isPending() {
			return pending;
		}
	}

	/**
	 * Reads and writes a Playlist as JSON in an app-private file. The file holds the time it was
	 * saved ("saved", ms), the playlist's fields and its tracks. A CANCELLED state, set from another
	 * thread, stops a load (which then leaves no playlist) or a save (which then throws).
	 */
	public static class PlaylistLoader {

		public enum LoaderState { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

		/**
		 * volatile, so a CANCELLED set on another thread is seen by the running load or save.
		 */
		public volatile LoaderState state = LoaderState.PENDING;
		/** The time the loaded file was saved, in ms. */
		public long timestamp;
		private Playlist playlist;
		/**
		 * The parsed file, null until a load reads it in full; createPlaylist builds from it.
		 */
		private JSONObject data;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Reads the file; a missing one throws FileNotFoundException, a broken one IOException. */
		public void load(Context context, String fileName) throws FileNotFoundException, IOException {
			state = LoaderState.LOADING;
			// openFileInput throws FileNotFoundException for a missing file, which the IOException
			// catch below marks FAILED and rethrows.
			try (Reader reader = new InputStreamReader(context.openFileInput(fileName), "UTF-8")) {
				StringBuilder text = new StringBuilder();
				char[] buffer = new char[4096];
				int n;
				while ((n = reader.read(buffer)) != -1) {
					// A cancel is seen between 4096-char reads. Returning here leaves data null
					// and the state CANCELLED, so createPlaylist gives null.
					if (state == LoaderState.CANCELLED) return;
					text.append(buffer, 0, n);
				}
				data = new JSONObject(text.toString());
				// A file without "saved" throws JSONException and is reported like any other
				// broken file.
				timestamp = data.getLong("saved");
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException("Not a saved playlist: " + fileName, e);
			} catch (IOException e) {
				// A read error after a cancel keeps the CANCELLED state, so callers can tell it
				// from a failure; the exception is still thrown.
				if (state != LoaderState.CANCELLED) state = LoaderState.FAILED;
				throw e;
			}
			// If the cancel came after the last read, data is set but the state stays CANCELLED,
			// and createPlaylist still returns null.
			if (state != LoaderState.CANCELLED) state = LoaderState.DONE;
		}

		/** The loaded playlist, or null when nothing was loaded. */
		public Playlist createPlaylist(Context context) throws IOException {
			if (data == null || isCancelled()) return null;
			try {
				JSONArray tracks = data.getJSONArray("tracks");
				List<AudioItem> items = new ArrayList<>();
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					AudioItem item = new AudioItem(track.optString("title", null), track.getString("uri"),
							track.optString("description", null), AudioItem.TrackType.valueOf(track.getString("type")));
					item.artist = track.optString("artist", null);
					item.album = track.optString("album", null);
					item.year = track.optString("year", null);
					items.add(item);
				}
				Playlist loaded = new Playlist(items);
				// readInfo restores currentTrack, the modes and the other PlaylistInfo fields,
				// keeping defaults for keys absent from the file.
				loaded.readInfo(data.getJSONObject("playlist"));
				// The shuffle order is not stored, so a loaded SHUFFLE playlist plays in a newly
				// drawn order.
				if (loaded.shuffleMode == ShuffleMode.SHUFFLE) loaded.shuffle();
				return loaded;
			} catch (JSONException | IllegalArgumentException e) {
				throw new IOException("Not a saved playlist", e);
			}
		}

		/** Writes the playlist given to the constructor, stamped with the current time. */
		public void save(Context context, String fileName) throws IOException {
			state = LoaderState.SAVING;
			String text;
			try {
				JSONArray tracks = new JSONArray();
				for (int i = 0; i < playlist.size(); i++) {
					AudioItem item = playlist.getItem(i);
					// org.json leaves out a key whose value is null, which optString's null
					// default reads back as null on load.
					tracks.put(new JSONObject().put("title", item.title).put("uri", item.uri)
							.put("description", item.description).put("type", item.type.name())
							.put("artist", item.artist).put("album", item.album).put("year", item.year));
				}
				text = new JSONObject().put("saved", System.currentTimeMillis())
						.put("playlist", playlist.infoToJson()).put("tracks", tracks).toString();
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException(e);
			}
			// Cancelling is checked once, after the text is built and before the file is opened; a
			// cancel during the write lets it finish and only leaves the state CANCELLED.
			if (state == LoaderState.CANCELLED) throw new IOException("Save cancelled");
			// MODE_PRIVATE replaces any earlier file of that name.
			try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
				out.write(text.getBytes("UTF-8"));
			}
			if (state != LoaderState.CANCELLED) state = LoaderState.DONE;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isRunning() {
			return state == LoaderState.LOADING || state == LoaderState.SAVING;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}
	}
}
