/*
 * copyInfo, infoToJson and readInfo all walk the same list of fields: every instance field
 * declared by PlaylistInfo itself, found by reflection. A field added here is copied, saved and
 * restored with no other change. Fields of subclasses, such as Playlist's tracks and order, never
 * take part. Each field's name is its JSON key.
 */
package com.selreria.wannaone;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * What a Playlist carries besides its tracks. Playlist and its builder share these fields, so a
 * builder hands them on whole and the saved JSON holds each of them under its own name.
 */
abstract class PlaylistInfo {

	public String id;
	public String name;
	/** The asset folder that prefixes the uri of asset tracks. */
	public String folder;
	/** The activity that shows this playlist. */
	public String ownerClassName;
	public Playlist.ExpansionMode expansionMode;
	public Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
	public Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	/** The current index, -1 when no track is current. */
	public int currentTrack = -1;
	/** The position in the current track, in milliseconds. */
	public int currentPosition;
	public long timestamp;
	public String description, author, category, artwork, language, genre, tags, version, location, url,
			sourceUri, tracksFile, cacheDir, dataDir, format, source, options;

	void copyInfo(PlaylistInfo from) {
		try {
			for (Field field : fields()) {
				// Each value is assigned as is: primitives are copied, while strings and enum
				// constants are shared references.
				field.set(this, field.get(from));
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Each field under its name; enums by name, nulls left out. */
	JSONObject infoToJson() throws JSONException {
		JSONObject json = new JSONObject();
		try {
			for (Field field : fields()) {
				Object value = field.get(this);
				// int and long values go in as numbers, so a currentTrack of -1 is saved as -1 and
				// read back by getInt.
				json.put(field.getName(), value instanceof Enum ? ((Enum<?>) value).name() : value);
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		return json;
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	void readInfo(JSONObject json) throws JSONException {
		try {
			for (Field field : fields()) {
				String key = field.getName();
				Class<?> type = field.getType();
				// A key missing from the JSON leaves the field at its current value, which for a
				// new Playlist is the default declared above.
				if (!json.has(key)) continue;
				if (type == int.class) field.setInt(this, json.getInt(key));
				else if (type == long.class) field.setLong(this, json.getLong(key));
				else if (type.isEnum()) field.set(this, Enum.valueOf((Class) type, json.getString(key)));
				else field.set(this, json.getString(key));
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Field[] fields() {
		java.util.List<Field> fields = new java.util.ArrayList<>();
		for (Field field : PlaylistInfo.class.getDeclaredFields()) {
			// Static and synthetic fields are skipped, so only the declared instance fields are
			// walked.
			if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) fields.add(field);
		}
		return fields.toArray(new Field[0]);
	}
}
