package com.dranobex.android.model;

/**
 * An image known by its key: an SVG in the app's assets or a drawable of that name.
 */
public class ImageResource
{
	private final String key;

	public ImageResource(String key)
	{
		this.key = key;
	}

	public String getKey()
	{
		return key;
	}
}
