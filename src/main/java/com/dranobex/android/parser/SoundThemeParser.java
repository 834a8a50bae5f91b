/*
 * Reads an XML response with a pull parser and collects each "theme" element as a SoundTheme
 * inside a SoundThemeResponse. The outer loop walks events until the end tag that closes the
 * element it started on, or the end of the document. On each "theme" start tag an inner loop fills
 * fields from child text until the matching "theme" end tag, and hands "links" to parseLinks,
 * which maps seven short tag names to slots 0 to 6. A number that fails to parse replaces the
 * whole result with an ErrorResponse. Input with no start tag at all gives an "Empty Response"
 * error.
 */
package com.dranobex.android.parser;

import com.dranobex.android.app.response.ErrorResponse;
import com.dranobex.android.app.response.Response;
import com.dranobex.android.app.response.SoundThemeResponse;
import com.dranobex.android.model.SoundTheme;
import com.dranobex.android.util.DranobexError;

import java.io.IOException;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SoundThemeParser extends ResponseParser
{

	private static final String LOGNAME = "SoundThemeParser";

	@Override
	public Response parse(XmlPullParser parser) throws XmlPullParserException, IOException
	{
		SoundThemeResponse soundThemeResponse = new SoundThemeResponse();

		String name = null;

		// The depth is read before any event is consumed. The loop therefore stops at the end tag
		// of the element the parser was on when called, since end tags of its children sit deeper.
		int depth = parser.getDepth();

		while (true)
		{
			int type = parser.next();

			if (((type == XmlPullParser.END_TAG) && (parser.getDepth() <= depth)) || (type == XmlPullParser.END_DOCUMENT))
			{
				break;
			}

			if (type == XmlPullParser.START_TAG)
			{
				// name keeps its last value between iterations, so it is non-null once any start
				// tag has been seen; the empty-response check after the loop relies on this.
				name = parser.getName();

				if (name.equals("theme"))
				{
					SoundTheme soundTheme = new SoundTheme();
					// End tags of field children are passed over here. Only a "theme" end tag or
					// the end of the document stops the loop.
					while (true)
					{
						type = parser.next();

						// the theme is complete once its closing tag is reached
						if ((type == XmlPullParser.END_TAG) && parser.getName().equals("theme"))
						{
							break;
						}

						if (type == XmlPullParser.START_TAG)
						{
							name = parser.getName();

							try
							{
								if ("id".equals(name))
								{
									// next() moves onto the element's text. An empty element such
									// as <id/> yields END_TAG instead, which leaves the field
									// unset.
									if (parser.next() == XmlPullParser.TEXT)
									{
										soundTheme.setId(Integer.parseInt(parser.getText()));
									}
								}
								else if ("name".equals(name))
								{
									if (parser.next() == XmlPullParser.TEXT)
									{
										soundTheme.setName(parser.getText());
									}
								}
								else if ("description".equals(name))
								{
									if (parser.next() == XmlPullParser.TEXT)
									{
										soundTheme.setDescription(parser.getText());
									}
								}
								else if ("author".equals(name))
								{
									if (parser.next() == XmlPullParser.TEXT)
									{
										soundTheme.setAuthor(parser.getText());
									}
								}
								else if ("created_at".equals(name))
								{
									if (parser.next() == XmlPullParser.TEXT)
									{
										// The text is a count of seconds, scaled to the
										// milliseconds Date expects: "60" becomes 60000 ms, one
										// minute after the epoch.
										soundTheme.setCreated(new Date(Long.parseLong(parser.getText()) * 1000));
									}
								}
								else if ("updated_at".equals(name))
								{
									if (parser.next() == XmlPullParser.TEXT)
									{
										soundTheme.setUpdated(new Date(Long.parseLong(parser.getText()) * 1000));
									}
								}
								else if ("version".equals(name))
								{
									if (parser.next() == XmlPullParser.TEXT)
									{
										soundTheme.setVersion(parser.getText());
									}
								}
								else if ("links".equals(name))
								{
									// parseLinks reads up to the end tag of "links" and returns
									// the same SoundTheme it was given.
									soundTheme = parseLinks(parser, soundTheme);
								}
							}
							catch (NumberFormatException e)
							{
								// Any bad number aborts the whole parse, and themes already
								// gathered are dropped.
								return new ErrorResponse(new DranobexError(DranobexError.TYPE_INVALID_XML_FORMAT, "Number Format Incorrect"));
							}
						}

						// This checks only the event read at the top of the loop. It stops a
						// document that ends without closing "theme" from looping forever.
						if (type == XmlPullParser.END_DOCUMENT)
						{
							break;
						}
					}

					// The theme is added even when the document ended before its closing tag.
					soundThemeResponse.addTheme(soundTheme);
				}
			}

		}

		if (name == null)
		{
			return new ErrorResponse(new DranobexError(DranobexError.TYPE_NO_RESPONSE, "Empty Response"));
		}

		return soundThemeResponse;
	}

	private SoundTheme parseLinks(XmlPullParser parser, SoundTheme soundTheme) throws XmlPullParserException, IOException
	{
		// This is the depth of the "links" start tag, so the loop ends at its matching end tag.
		int depth = parser.getDepth();

		while (true)
		{
			int type = parser.next();

			if (((type == XmlPullParser.END_TAG) && (parser.getDepth() <= depth)) || (type == XmlPullParser.END_DOCUMENT))
			{
				break;
			}

			if (type == XmlPullParser.START_TAG)
			{
				String name = parser.getName();

				if ("lp".equals(name))
				{
					if (parser.next() == XmlPullParser.TEXT)
					{
						// Each known child tag fills a fixed slot, from "lp" at 0 to "ckp" at 6.
						// Unknown children are skipped.
						soundTheme.addSoundReferenceUrl(0, parser.getText());
					}
				}
				else if ("rlc".equals(name))
				{
					if (parser.next() == XmlPullParser.TEXT)
					{
						soundTheme.addSoundReferenceUrl(1, parser.getText());
					}
				}
				else if ("sc".equals(name))
				{
					if (parser.next() == XmlPullParser.TEXT)
					{
						soundTheme.addSoundReferenceUrl(2, parser.getText());
					}
				}
				else if ("hp".equals(name))
				{
					if (parser.next() == XmlPullParser.TEXT)
					{
						soundTheme.addSoundReferenceUrl(3, parser.getText());
					}
				}
				else if ("cb".equals(name))
				{
					if (parser.next() == XmlPullParser.TEXT)
					{
						soundTheme.addSoundReferenceUrl(4, parser.getText());
					}
				}
				else if ("msc".equals(name))
				{
					if (parser.next() == XmlPullParser.TEXT)
					{
						soundTheme.addSoundReferenceUrl(5, parser.getText());
					}
				}
				else if ("ckp".equals(name))
				{
					if (parser.next() == XmlPullParser.TEXT)
					{
						soundTheme.addSoundReferenceUrl(6, parser.getText());
					}
				}
			}
		}

		return soundTheme;
	}

	/**
	 * JSON is not parsed; every call returns a JSON-format error.
	 */
	@Override
	protected Response parseJson(String json)
	{
		// TODO Implement this
		return new ErrorResponse(new DranobexError(DranobexError.TYPE_INVALID_JSON_FORMAT, "JSON format error"));
	}

}
