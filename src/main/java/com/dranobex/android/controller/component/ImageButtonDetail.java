package com.dranobex.android.controller.component;

/**
 * One row of an ImageButtonAdapter: an id, an icon, a title and a line of detail.
 */
public class ImageButtonDetail
{
	private int id;
	private int iconResourceId;
	private String title;
	private String details;

	public ImageButtonDetail(int id, int iconResourceId, String title, String details)
	{
		this.id = id;
		this.iconResourceId = iconResourceId;
		this.title = title;
		this.details = details;
	}

	public int getId()
	{
		return id;
	}

	public int getIconResourceId()
	{
		return iconResourceId;
	}

	public String getTitle()
	{
		return title;
	}

	public String getDetails()
	{
		return details;
	}

	public boolean isEnabled()
	{
		return true;
	}
}
