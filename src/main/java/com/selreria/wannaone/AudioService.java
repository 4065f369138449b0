package com.selreria.wannaone;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays a Playlist in the background.
 */
public class AudioService extends Service {

	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	/** The playlists the PlaylistManagers loaded, by id; a PLAY intent finds its playlist here. */
	private static final Map<String, Playlist> knownPlaylists = new HashMap<>();

	/** A PlaylistManager loaded this playlist from its file (on the manager's worker thread). */
	static void onPlaylistLoaded(Playlist playlist) {
		if (playlist == null) return;
		synchronized (knownPlaylists) {
			knownPlaylists.put(playlist.id, playlist);
		}
	}

	/** A PlaylistManager expanded this playlist into a new one, which replaces it. */
	static void onPlaylistExpanded(Playlist oldPlaylist) {
		if (oldPlaylist == null) return;
		synchronized (knownPlaylists) {
			if (knownPlaylists.get(oldPlaylist.id) == oldPlaylist) knownPlaylists.remove(oldPlaylist.id);
		}
	}

	static Playlist findPlaylist(String id) {
		synchronized (knownPlaylists) {
			return knownPlaylists.get(id);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
