package com.dranobex.android.model;

/**
 * The category a trap type belongs to; categories are shown in the order of their sequence.
 */
public class Category
{
	private final int id;
	private final String name;
	private final int sequence;

	public Category(int id, String name, int sequence)
	{
		this.id = id;
		this.name = name;
		this.sequence = sequence;
	}

	public int getId() { return id; }
	public String getName() { return name; }
	public int getSequence() { return sequence; }
}
