/*
 * Groups patrol points under one base colour and appends them in order.
 */
package com.dranobex.android.model;

import java.util.ArrayList;

/**
 * A patrol line drawn in one colour (hex without '#').
 */
public class PatrolPath
{
	private String baseColor;
	private ArrayList<PatrolPoint> points = new ArrayList<PatrolPoint>();

	public String getBaseColor() { return baseColor; }
	public void setBaseColor(String baseColor) { this.baseColor = baseColor; }
	public ArrayList<PatrolPoint> getPoints() { return points; }
	/**
	 * Replaces the list; later `add` calls append to the list passed here.
	 */
	public void setPoints(ArrayList<PatrolPoint> points) { this.points = points; }

	public void add(PatrolPoint point)
	{
		points.add(point);
	}
}
