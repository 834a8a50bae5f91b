/*
 * Keeps one lazily created map from URL to bitmap for the whole process. Every method locks the
 * instance, so worker threads and the UI thread can share it.
 */
package com.dranobex.android.app;

import android.graphics.Bitmap;

import java.util.HashMap;

/**
 * Keeps downloaded pictures in memory by their URL.
 */
public class ImageCacheManager
{
	private static ImageCacheManager instance;
	private final HashMap<String, Bitmap> cache = new HashMap<String, Bitmap>();

	public static synchronized ImageCacheManager getInstance()
	{
		if (instance == null)
			instance = new ImageCacheManager();
		return instance;
	}

	/**
	 * This is also true for a URL stored with a null bitmap; fetch then returns null.
	 */
	public synchronized boolean inCache(String url)
	{
		return cache.containsKey(url);
	}

	public synchronized Bitmap fetch(String url)
	{
		return cache.get(url);
	}

	public synchronized void addToCache(String url, Bitmap image)
	{
		cache.put(url, image);
	}
}
