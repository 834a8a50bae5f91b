package com.dranobex.android.app.message;

import com.dranobex.android.parser.ResponseParser;

/**
 * An XML body posted to a URL; the reply is read by the parser.
 */
public class HttpMessage extends Message
{
	private final ResponseParser parser;
	private final String body;

	public HttpMessage(int id, ResponseParser parser, String url, String body)
	{
		super(id, url);
		this.parser = parser;
		this.body = body;
	}

	public ResponseParser getParser()
	{
		return parser;
	}

	public String getBody()
	{
		return body;
	}
}
