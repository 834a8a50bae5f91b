/*
 * Wraps one Bitmap, given at construction, as a Response.
 */
package com.dranobex.android.app.response;

import android.graphics.Bitmap;

/**
 * A downloaded picture.
 */
public class ImageResponse extends Response
{
	private Bitmap image;

	public ImageResponse(Bitmap image)
	{
		this.image = image;
	}

	public Bitmap getImage()
	{
		return image;
	}
}
