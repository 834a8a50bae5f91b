package com.dranobex.android.model;

/**
 * One level of a trap type: its bit, name and icon key.
 */
public class TrapLevel
{
	private int bit;
	private String icon;
	private String levelName;

	public int getBit() { return bit; }
	public void setBit(int bit) { this.bit = bit; }
	public String getIcon() { return icon; }
	public void setIcon(String icon) { this.icon = icon; }
	public String getLevelName() { return levelName; }
	public void setLevelName(String levelName) { this.levelName = levelName; }
}
