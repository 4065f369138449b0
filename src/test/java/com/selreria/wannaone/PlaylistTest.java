/*
 * Builds the Audio335286 screen's playlist from its four resource arrays and checks how it moves
 * between tracks. Each test starts from a fresh build, so modes and the current index set in one
 * test never leak into another. It covers item kinds, wrapping under each repeat mode, one pass
 * through a shuffled order, several kinds of comparison, and an item's round trip through a
 * Parcel.
 */
package com.selreria.wannaone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	private final Context context = RuntimeEnvironment.getApplication();

	private Playlist screenPlaylist() {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
		// Only the id is set by hand; the folder is read back as "Audio335286".
		builder.id = "Audio335286/playlist_813430_702461_335286";
		return builder.fromResources(context, R.array.Audio335286_track_files, R.array.Audio335286_track_titles,
				R.array.Audio335286_track_descriptions, R.array.Audio335286_track_types).build();
	}

	@Test
	public void aScreenBuildsItsPlaylistFromItsArrays() {
		Playlist playlist = screenPlaylist();
		assertEquals(4, playlist.size());
		assertEquals("Audio335286", playlist.folder);
		assertTrue(playlist.getItem(0).isAsset());
		assertTrue(playlist.getItem(2).isCacheable());
		assertTrue(playlist.getItem(3).type.isLiveStream());
		assertTrue(playlist.getItem(3).isRemote() && !playlist.getItem(3).isCacheable());
		// The 335286 arrays are not expandable, while the 397005 arrays are.
		assertFalse(Playlist.isExpandable(context, R.array.Audio335286_track_types, R.array.Audio335286_track_files));
		assertTrue(Playlist.isExpandable(context, R.array.Audio397005_track_types, R.array.Audio397005_track_files));
		// Past the last of the 4 items, getItem gives null rather than throwing.
		assertNull(playlist.getItem(4));
		// No track is current until one is chosen, so the index starts at -1.
		assertEquals(-1, playlist.getCurrentIndex());
	}

	@Test
	public void nextFollowsTheRepeatMode() {
		Playlist playlist = screenPlaylist();
		playlist.setCurrentIndex(3);
		// With no repeat, finishing track 3 of 4 stops (false), but a manual next wraps to 0.
		assertFalse(playlist.next(Playlist.AdvanceReason.COMPLETED));
		assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());

		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK keeps the index at 0 on completion, while a manual next still moves it to 1.
		assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(0, playlist.getCurrentIndex());
		playlist.next(Playlist.AdvanceReason.MANUAL);
		assertEquals(1, playlist.getCurrentIndex());

		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.setCurrentIndex(3);
		assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(0, playlist.getCurrentIndex());
		// Under ALL_TRACKS, completion at 3 wraps to 0 and previous from 0 wraps back to 3.
		playlist.previous();
		assertEquals(3, playlist.getCurrentIndex());
	}

	@Test
	public void shufflePlaysEachTrackOnceInItsOrder() {
		Playlist playlist = screenPlaylist();
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.shuffle();
		Set<Integer> played = new HashSet<>();
		// The first next from -1 gives the first index of the shuffled order.
		playlist.next(Playlist.AdvanceReason.COMPLETED);
		int first = playlist.getCurrentIndex();
		played.add(first);
		// Stops when next returns false, after the last track of the shuffled order.
		while (playlist.next(Playlist.AdvanceReason.COMPLETED)) {
			played.add(playlist.getCurrentIndex());
		}
		assertEquals(4, played.size());
		playlist.next(Playlist.AdvanceReason.MANUAL);
		// A manual next after the end wraps to the same track the shuffled order began with.
		assertEquals(first, playlist.getCurrentIndex());
	}

	@Test
	public void comparisonsAndLookups() {
		Playlist playlist = screenPlaylist();
		Playlist copy = screenPlaylist();
		assertTrue(playlist.isSameAs(copy));
		assertFalse(playlist.isSameAs(null));
		assertFalse(playlist.isEqualTo(copy));
		assertTrue(playlist.hasSameTracks(copy));
		copy.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// A shuffle can give back the original order, so it is retried up to 20 times until the
		// track order differs.
		for (int i = 0; i < 20 && playlist.hasSameTracks(copy); i++) copy.shuffle();
		assertFalse(playlist.hasSameTracks(copy));

		AudioItem item = copy.getItem(2);
		// An item from the copy is not found by indexOf, but its URI is found at index 2 of the
		// original.
		assertEquals(-1, playlist.indexOf(item));
		assertEquals(2, playlist.indexOfUri(item.uri));
		assertTrue(AudioItem.areSame(item, playlist.getItem(2)));
		assertFalse(AudioItem.areSame(null, item));
		assertFalse(item.isSame(AudioItem.empty()));
	}

	@Test
	public void anItemTravelsInAParcel() {
		AudioItem item = screenPlaylist().getItem(3);
		item.artist = "Artist";
		Parcel parcel = Parcel.obtain();
		item.writeToParcel(parcel, 0);
		// Rewinds the parcel after writing, so reading starts at the item's first field.
		parcel.setDataPosition(0);
		AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
		assertTrue(copy.isSame(item));
		assertEquals("Artist", copy.artist);
		assertEquals(item.title, copy.title);
	}
}
