package com.dranobex.android.model.dao;

import com.dranobex.android.model.ImageResource;

/**
 * Finds the images the trap types name by key.
 */
public class ImageResourceDAO
{
	public ImageResource findByKey(String key)
	{
		return new ImageResource(key);
	}
}
