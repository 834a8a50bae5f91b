package com.dranobex.android.app.response;

import java.util.HashMap;

/**
 * A reply read as element names and their texts.
 */
public class SimpleMapResponse extends Response
{
	private HashMap<String, String> properties = new HashMap<String, String>();

	public void addProperty(String name, String value)
	{
		properties.put(name, value);
	}

	public String getProperty(String name)
	{
		return properties.get(name);
	}
}
