package com.dranobex.android.app.message;

/**
 * A picture fetched from a URL; the reference tells the callback what the picture belongs to.
 */
public class HttpGetImageMessage extends Message
{
	private final String reference;

	public HttpGetImageMessage(int id, String url, String reference)
	{
		super(id, url);
		this.reference = reference;
	}

	public String getReference()
	{
		return reference;
	}
}
