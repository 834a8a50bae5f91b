/*
 * Extends HttpMessage with one Bitmap, so the request keeps its parent's parser, URL and XML body
 * and adds the picture given at construction.
 */
package com.dranobex.android.app.message;

import android.graphics.Bitmap;

import com.dranobex.android.parser.ResponseParser;

/**
 * An XML body posted together with a picture.
 */
public class MultipartHttpMessage extends HttpMessage
{
	private final Bitmap image;

	public MultipartHttpMessage(int id, ResponseParser parser, String url, String body, Bitmap image)
	{
		super(id, parser, url, body);
		this.image = image;
	}

	public Bitmap getImage()
	{
		return image;
	}
}
