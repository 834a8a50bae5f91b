package com.dranobex.android.util;

/**
 * An area bounded by two latitudes and two longitudes, in degrees.
 */
public class Rectangle
{
	private final double top, bottom, left, right;

	public Rectangle(double top, double bottom, double left, double right)
	{
		this.top = top;
		this.bottom = bottom;
		this.left = left;
		this.right = right;
	}

	/** @param x longitude, @param y latitude */
	public boolean contains(double x, double y)
	{
		return x >= left && x <= right && y >= bottom && y <= top;
	}
}
