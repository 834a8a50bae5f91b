/*
 * Subclasses supply parse(XmlPullParser) and parseJson. The XML parse is called with the parser on
 * the data start tag, or on the root tag when there is no envelope. parseResponse walks tags in
 * document order, so data is skipped only when an ERROR status comes before it. OK-PARTIAL ends
 * parsing with a ConfirmationResponse. Parser exceptions, an ERROR status and a missing data
 * element each become an ErrorResponse.
 */
package com.dranobex.android.parser;

import com.dranobex.android.app.response.ConfirmationResponse;
import com.dranobex.android.app.response.ErrorResponse;
import com.dranobex.android.app.response.Response;
import com.dranobex.android.util.DranobexError;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Base for all response parsers. It picks JSON or XML by the first character, unwraps the dranobex
 * envelope, checks its status, and hands the data element to the subclass.
 */
public abstract class ResponseParser
{
	public Response parse(String response)
	{
		Response result;
		// Only a leading '{' selects JSON; leading whitespace or a JSON array goes down the XML
		// path.
		if (response.startsWith("{"))
		{
			result = parseJson(response);
		} else
		{
			XmlPullParser parser = buildParser(response);
			result = parseResponse(parser);
		}
		return result;
	}

	public Response parseResponse(XmlPullParser parser)
	{
		Response result = null;
		String error = null;
		String errorString = "Unknown Error";
		boolean firstTag = true;
		// A new parser sits at depth 0, and every end tag has depth 1 or more, so this loop ends
		// only at END_DOCUMENT or on an early return.
		int pdepth = parser.getDepth();
		int event = 0;
		
		try
		{
			while(true)
			{
				event = parser.next();
				if ((event == XmlPullParser.END_TAG && parser.getDepth() <= pdepth) || event == XmlPullParser.END_DOCUMENT)
					break;
				
				if (event != XmlPullParser.START_TAG)
					continue;
				
				String name = parser.getName();

				// a response without the dranobex envelope is handed straight to the subclass
				if (firstTag && !"dranobex".equals(name))
				{
					// The subclass gets the parser positioned on the root start tag.
					return parse(parser);
				}
				else
				{
					firstTag = false;
				}

				if ("status".equals(name))
				{
					if ((event = parser.next()) == XmlPullParser.TEXT)
					{
						String status = parser.getText();
						if (status.equalsIgnoreCase("ERROR"))
						{
							error = status;
							// The ERROR status is remembered and parsing goes on to pick up the
							// error text. Any later data element is then ignored because error is
							// set.
							continue;
						}
						else if (status.equalsIgnoreCase("OK-PARTIAL"))
						{
							// Returns straight away, ignoring any data element.
							return new ConfirmationResponse();
						}
					}
				} 
				else if ("error".equals(name))
				{
					if ((event = parser.next()) == XmlPullParser.TEXT)
					{
						errorString = parser.getText();
						continue;
					}
				}
				else if ("data".equals(name) && error == null)
				{
					// Any status other than ERROR or OK-PARTIAL, such as "OK", falls through to
					// this branch.
					return parse(parser);
				}
			}
		} catch (XmlPullParserException e)
		{
			return new ErrorResponse(new DranobexError(DranobexError.TYPE_INVALID_XML_FORMAT, "Invalid XML Format:" + e.getMessage()));
		} catch (IOException e)
		{
			return new ErrorResponse(new DranobexError(DranobexError.TYPE_INVALID_XML_FORMAT, "Stream error:" + e.getMessage()));
		}

		// Reached with an ERROR status, giving an API error with the error text or "Unknown
		// Error", or with no data element, giving an invalid-format error.
		if (error != null)
		{
			result = new ErrorResponse(new DranobexError(DranobexError.TYPE_API_ERROR, errorString));
		} 
		else
		{
			result = new ErrorResponse(new DranobexError(DranobexError.TYPE_INVALID_XML_FORMAT, errorString));
		}

		return result;
	}

	private XmlPullParser buildParser(String xml)
	{
		XmlPullParser xpp = null;
		try
		{
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			xpp = factory.newPullParser();
			xpp.setInput(new StringReader(xml));

		} catch (XmlPullParserException e)
		{
			// On failure the message is printed and null is returned.
			System.out.println("Parser Creation error:" + e.getMessage());
		}
		return xpp;
	}

	protected abstract Response parse(XmlPullParser parser) throws XmlPullParserException, IOException;

	protected abstract Response parseJson(String json);

}
