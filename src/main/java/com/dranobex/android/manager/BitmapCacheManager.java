package com.dranobex.android.manager;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.google.inject.Inject;
import com.dranobex.android.model.ImageResource;

import java.io.IOException;

/**
 * Draws the images known by key: an SVG from assets/traptypes/&lt;key&gt;.svg, else the drawable
 * of that name.
 */
public class BitmapCacheManager
{
	private static final String SVG_FOLDER = "traptypes/";

	@Inject
	AssetManager assetManager;
	@Inject
	Resources resources;

	/**
	 * Null when the key has no SVG.
	 */
	public Drawable getDrawableFromSvg(ImageResource imageResource)
	{
		try
		{
			SVG svg = SVG.getFromAsset(assetManager, SVG_FOLDER + imageResource.getKey() + ".svg");
			return new PictureDrawable(svg.renderToPicture());
		}
		catch (IOException e)
		{
			return null;
		}
		catch (SVGParseException e)
		{
			return null;
		}
	}

	/**
	 * The drawables are at hand, so the bitmap is returned now and the listener is not called.
	 */
	public Bitmap getBitmapFromImageResource(String key, BitmapLoadedListener listener) throws InvalidResourceKeyException
	{
		int id = resources.getIdentifier(key, "drawable", "com.dranobex.android");
		if (id == 0)
		{
			throw new InvalidResourceKeyException(key);
		}
		return BitmapFactory.decodeResource(resources, id);
	}

	public interface BitmapLoadedListener
	{
		void onBitmapLoaded(Bitmap bitmap);
	}

	public static class InvalidResourceKeyException extends Exception
	{
		public InvalidResourceKeyException(String key)
		{
			super(key);
		}
	}
}
