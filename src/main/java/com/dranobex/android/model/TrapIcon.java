package com.dranobex.android.model;

/**
 * The icon keys of a trap type: a base one and two alternatives.
 */
public class TrapIcon
{
	private String alt1;
	private String alt2;
	private String base;

	public String getAlt1() { return alt1; }
	public void setAlt1(String alt1) { this.alt1 = alt1; }
	public String getAlt2() { return alt2; }
	public void setAlt2(String alt2) { this.alt2 = alt2; }
	public String getBase() { return base; }
	public void setBase(String base) { this.base = base; }
}
