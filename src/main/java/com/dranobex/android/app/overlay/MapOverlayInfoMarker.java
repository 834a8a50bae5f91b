/*
 * A Drawable that paints a rounded white bubble with a grey outline and one line of black text.
 * The bubble sits centred above the top-left corner of its bounds, joined to that corner by a
 * line. Its size comes from measuring the text at each draw. The resulting rectangle is kept in
 * wrapper for hit tests by callers.
 */
package com.dranobex.android.app.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * A callout bubble with one line of text, drawn above the top-left corner of its bounds.
 */
public class MapOverlayInfoMarker extends Drawable
{
	private final String text;
	private final float density;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF wrapper = new RectF();

	public MapOverlayInfoMarker(Context context, String text)
	{
		// Null becomes empty text, leaving a bubble of padding only.
		this.text = text == null ? "" : text;
		this.density = context.getResources().getDisplayMetrics().density;
		// 14 dp, scaled to pixels by the screen density.
		paint.setTextSize(14 * density);
	}

	/** @return the screen area of the bubble as last drawn */
	public RectF getActiveWrapperBounds()
	{
		// Returns the live field, which each draw overwrites; it is empty before the first draw.
		return wrapper;
	}

	@Override
	public void draw(Canvas canvas)
	{
		Rect anchor = getBounds();
		// Padding is 6 dp; at density 2 the pad is 12 px and the text size 28 px, giving a height
		// of 52 px.
		float pad = 6 * density;
		float width = paint.measureText(text) + 2 * pad;
		float height = paint.getTextSize() + 2 * pad;
		// Centred on the anchor's left edge, with its bottom one pad above the anchor's top.
		wrapper.set(anchor.left - width / 2, anchor.top - height - pad, anchor.left + width / 2, anchor.top - pad);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.WHITE);
		canvas.drawRoundRect(wrapper, pad, pad, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.DKGRAY);
		canvas.drawRoundRect(wrapper, pad, pad, paint);
		// Joins the anchor corner to the bubble's bottom edge.
		canvas.drawLine(anchor.left, anchor.top, anchor.left, wrapper.bottom, paint);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.BLACK);
		// The baseline sits one pad plus the font descent above the bottom, so descenders stay
		// inside the bubble.
		canvas.drawText(text, wrapper.left + pad, wrapper.bottom - pad - paint.descent(), paint);
	}

	@Override
	public void setAlpha(int alpha)
	{
		paint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter filter)
	{
		paint.setColorFilter(filter);
	}

	@Override
	public int getOpacity()
	{
		// Translucent, since the rounded corners leave pixels unpainted.
		return PixelFormat.TRANSLUCENT;
	}
}
