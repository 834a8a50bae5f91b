/*
 * Pairs one of five numeric error kinds with a text. The type is fixed at construction while the
 * details can be replaced, and toString joins them as type, colon and details.
 */
package com.dranobex.android.util;

/**
 * An error carried by an ErrorResponse: its type and a text.
 */
public class DranobexError
{
	public static final int TYPE_NO_RESPONSE = 1;
	public static final int TYPE_COMMUNICATION_ERROR = 2;
	public static final int TYPE_API_ERROR = 3;
	public static final int TYPE_INVALID_XML_FORMAT = 4;
	public static final int TYPE_INVALID_JSON_FORMAT = 5;

	private int type;
	private String details;

	public DranobexError(int type, String details)
	{
		this.type = type;
		this.details = details;
	}

	public int getType()
	{
		return type;
	}

	public String getDetails()
	{
		return details;
	}

	public void setDetails(String details)
	{
		this.details = details;
	}

	@Override
	public String toString()
	{
		return type + ": " + details;
	}
}
