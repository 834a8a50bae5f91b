package com.dranobex.android.app.message;

/**
 * A request handed to the ApplicationManager. The id tells the callback which request answered.
 */
public abstract class Message
{
	private final int id;
	private final String url;
	private Object extras;

	protected Message(int id, String url)
	{
		this.id = id;
		this.url = url;
	}

	public int getId()
	{
		return id;
	}

	public String getUrl()
	{
		return url;
	}

	public Object getExtras()
	{
		return extras;
	}

	public void setExtras(Object extras)
	{
		this.extras = extras;
	}
}
