/*
 * A plain holder whose public fields the info tasks fill; the stream fields stay 0 and the tag
 * fields null when they are not set.
 */
package com.selreria.wannaone;

/**
 * What the track-info tasks find: a live stream's status (from its server's /7.html page) or a
 * file's tags. empty() is the one "nothing found" instance.
 */
public class TrackMetadata {

	/**
	 * One shared instance, so writing into the object that empty() returns changes it for every
	 * caller.
	 */
	private static final TrackMetadata EMPTY = new TrackMetadata();

	/** Non-zero while the stream is on the air. */
	public int status;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	/** In kbit/s. */
	public int bitrate;
	String songTitle = "";
	public String title;
	public String artist;
	public String album;
	public String year;

	public static TrackMetadata empty() {
		return EMPTY;
	}

	/** The stream's current song, "" when none; never null. */
	public String getSongTitle() {
		return songTitle;
	}
}
