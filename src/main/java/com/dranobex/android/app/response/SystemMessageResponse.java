package com.dranobex.android.app.response;

/**
 * A message from the server for the user, with an optional link and button text.
 */
public class SystemMessageResponse extends Response
{
	private String title;
	private String message;
	private String url;
	private String button;

	public SystemMessageResponse(String title, String message, String url, String button)
	{
		this.title = title;
		this.message = message;
		this.url = url;
		this.button = button;
	}

	public String getTitle()
	{
		return title;
	}

	public String getMessage()
	{
		return message;
	}

	public String getUrl()
	{
		return url;
	}

	public String getButton()
	{
		return button;
	}
}
