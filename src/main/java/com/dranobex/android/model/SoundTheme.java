/*
 * Describes a sound theme and maps each trap type's audio id to a slot 0..6. Each slot holds a
 * download URL and a local file name built from the theme id. A sound file name is handed out only
 * once the theme's state is loaded and the slot has a URL.
 */
package com.dranobex.android.model;

import java.util.Date;

/**
 * A sound theme: one sound per trap type 0..6, fetched from its URL into a file of the app.
 */
public class SoundTheme
{
	/**
	 * Starts empty; callers move it through loading to loaded.
	 */
	public static enum State { empty, loading, loaded }

	/** Audio ids of the trap types 0..6. */
	public static final String[] AUDIO_IDS = { "lp", "rlc", "sc", "hp", "cc", "msc", "cp" };

	private int id;
	private String name;
	private String description;
	private String author;
	private Date created;
	private Date updated;
	private String version;
	private State state = State.empty;
	/**
	 * One URL per slot, in the same order as `AUDIO_IDS`.
	 */
	private final String[] urls = new String[AUDIO_IDS.length];

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public String getAuthor() { return author; }
	public void setAuthor(String author) { this.author = author; }
	public Date getCreated() { return created; }
	public void setCreated(Date created) { this.created = created; }
	public Date getUpdated() { return updated; }
	public void setUpdated(Date updated) { this.updated = updated; }
	public String getVersion() { return version; }
	public void setVersion(String version) { this.version = version; }
	public State getState() { return state; }
	public void setState(State state) { this.state = state; }

	public void addSoundReferenceUrl(int slot, String url)
	{
		// Slot must be 0..6, otherwise the array access throws.
		urls[slot] = url;
	}

	public String getSoundReferenceUrl(int slot)
	{
		return urls[slot];
	}

	/** The name of the file, in the app's files, that holds the sound of a slot. */
	public String getFileName(int slot)
	{
		// For example, theme id 5 and slot 1 give "theme5_rlc".
		return "theme" + id + "_" + AUDIO_IDS[slot];
	}

	public String getSoundResource(Trap trap) throws ResourceNotLoadedException
	{
		// Looks up the sound by the value the trap gives as its type.
		return getSoundResource(trap.getType());
	}

	public String getSoundResource(String audioId) throws ResourceNotLoadedException
	{
		for (int i = 0; i < AUDIO_IDS.length; i++)
		{
			// Matches the audio id to its slot, for example "hp" to slot 3; an unknown id falls
			// through to the exception.
			if (AUDIO_IDS[i].equals(audioId))
				return getSoundResource(i);
		}
		throw new ResourceNotLoadedException("Theme " + name + " has no sound " + audioId);
	}

	private String getSoundResource(int slot) throws ResourceNotLoadedException
	{
		// Throws while the theme is empty or loading, even when the slot's URL is already set.
		if (state != State.loaded || slot < 0 || slot >= urls.length || urls[slot] == null)
			throw new ResourceNotLoadedException("Theme " + name + " is not loaded");
		// Returns the local file name, not the URL.
		return getFileName(slot);
	}
}
