/*
 * Parcelable track record: a title, a uri, optional tags and a TrackType, which decides how the
 * track plays, whether it can be shared or cached, and how its asset path is built. Identity is by
 * type and uri, not by object or title, so the same track matches across playlist instances.
 */
package com.selreria.wannaone;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a Playlist. The uri is an asset path (relative to the playlist's folder), the address
 * of a remote file, or the address of a live stream.
 */
public class AudioItem implements Parcelable {

	/**
	 * The kind of track. The track-type arrays name them with these tokens: "asset", "url" and
	 * "stream"; "playlist" marks a remote M3U playlist that the PlaylistManager expands into "url"
	 * tracks.
	 */
	public enum TrackType {
		ASSET("asset"), REMOTE("url"), LIVE_STREAM("stream");

		final String token;

		TrackType(String token) {
			this.token = token;
		}

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}

		/** The type of a token; null for an unknown token. */
		static TrackType fromToken(String token) {
			for (TrackType type : values()) {
				// Matching ignores case and surrounding spaces: " URL " gives REMOTE. A null token
				// is read as "" and matches nothing, and so does "playlist", so both give null.
				if (type.token.equalsIgnoreCase(token == null ? "" : token.trim())) return type;
			}
			return null;
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

	public String title;
	public String uri;
	public String description;
	public String artist;
	public String album;
	public String year;
	public TrackType type;

	public AudioItem(String title, String uri, String description, TrackType type) {
		this.title = title;
		this.uri = uri;
		this.description = description;
		this.type = type;
	}

	/** The one "no item" instance; it is the same track as no real item. */
	public static AudioItem empty() {
		return EMPTY;
	}

	/** Its address can be shared: a remote file or a live stream. */
	public boolean isRemote() {
		// Every type other than ASSET counts here, including a null type.
		return type != TrackType.ASSET;
	}

	/** It can be downloaded into the cache: a remote file. */
	public boolean isCacheable() {
		return type == TrackType.REMOTE;
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	/** The path of an asset track: its folder prefixes the uri, a null or empty folder leaves it as is. */
	public String assetPath(String folder) {
		// Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null or "" folder gives
		// "a.mp3".
		return folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
	}

	/** The same track, in this playlist instance or another: same type and uri. */
	public boolean isSame(AudioItem other) {
		// A null uri never matches, not even another null uri.
		return other != null && type == other.type && uri != null && uri.equals(other.uri);
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		// Gives false when either argument is null.
		return a != null && a.isSame(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(title);
		out.writeString(uri);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		// The type is written by its enum name, and createFromParcel turns it back with valueOf;
		// the order of the writes here must match the order of the reads there.
		out.writeString(type.name());
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// The type is set only after the three tag strings are read, to keep the parcel order.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.type = TrackType.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
