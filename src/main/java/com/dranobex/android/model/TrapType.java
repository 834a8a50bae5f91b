/*
 * Describes one kind of trap as a bean that the trap type provider reads and writes. It holds a
 * name and description, the category both as an object and as an id, its icon keys, flags for
 * reporting, alerting, voting and notifying, an audio id, a lifetime and its levels. The two
 * category fields are independent, so setting one does not update the other. The levels list is
 * created with the object and has no setter, so readers add to the list that getLevels returns.
 */
package com.dranobex.android.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A kind of trap as the trap type provider stores it, with its category, icons and levels.
 */
public class TrapType
{
	private int id;
	private String name;
	private String description;
	private Category category;
	private int categoryId;
	private TrapIcon icon;
	private boolean reportable;
	private boolean alertable;
	private boolean votable;
	private boolean notifiable;
	private String audioid;
	private boolean announces;
	private long lifetime;
	/**
	 * Never null: it is created here and only exposed through getLevels, which returns this same
	 * list object.
	 */
	private List<TrapLevel> levels = new ArrayList<TrapLevel>();

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	/** The name as stored, before any translation; preference keys are built from it. */
	public String getUnlocalizedName() { return name; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public Category getCategory() { return category; }
	public void setCategory(Category category) { this.category = category; }
	public int getCategoryId() { return categoryId; }
	public void setCategoryId(int categoryId) { this.categoryId = categoryId; }
	public TrapIcon getIcon() { return icon; }
	public void setIcon(TrapIcon icon) { this.icon = icon; }
	public boolean isReportable() { return reportable; }
	public void setReportable(boolean reportable) { this.reportable = reportable; }
	public boolean isAlertable() { return alertable; }
	public void setAlertable(boolean alertable) { this.alertable = alertable; }
	public boolean isVotable() { return votable; }
	public void setVotable(boolean votable) { this.votable = votable; }
	public boolean isNotifiable() { return notifiable; }
	public void setNotifiable(boolean notifiable) { this.notifiable = notifiable; }
	public String getAudioid() { return audioid; }
	public void setAudioid(String audioid) { this.audioid = audioid; }
	public boolean isAnnounces() { return announces; }
	public void setAnnounces(boolean announces) { this.announces = announces; }
	public long getLifetime() { return lifetime; }
	public void setLifetime(long lifetime) { this.lifetime = lifetime; }
	/** The levels of this type, lowest bit first; filled by whoever reads them. */
	public List<TrapLevel> getLevels() { return levels; }
}
