/*
 * Reads an XML response with a pull parser and turns each "marker" element into a Trap added to a
 * TrapResponse. It loops the same way as the other response parsers: the outer loop runs until the
 * end tag at the starting depth, and the inner loop fills fields until the "marker" end tag.
 * Integer and double fields that fail to parse turn the whole result into an ErrorResponse. An
 * unreadable "lvote" date falls back to the current time. Input with no start tag returns an
 * "Empty Response" error.
 */
package com.dranobex.android.parser;

import com.dranobex.android.Defaults;
import com.dranobex.android.app.response.ErrorResponse;
import com.dranobex.android.app.response.Response;
import com.dranobex.android.app.response.TrapResponse;
import com.dranobex.android.model.Trap;
import com.dranobex.android.util.DranobexError;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TrapResponseParser extends ResponseParser
{

	private String LOGNAME = "TrapResponseParser";

	@Override
	protected Response parse(XmlPullParser parser) throws XmlPullParserException, IOException
	{
		TrapResponse trapResponse = new TrapResponse();

		String name = null;

		// The depth is taken before reading, so the end tags of children, which sit deeper, do not
		// stop the loop.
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
				// A non-null name after the loop shows that at least one start tag was read.
				name = parser.getName();

				if (name.equals("marker"))
				{
					Trap trap = new Trap();
					while (true)
					{
						type = parser.next();

						// the marker is complete once its closing tag is reached
						if ((type == XmlPullParser.END_TAG) && parser.getName().equals("marker"))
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
									if (parser.next() == XmlPullParser.TEXT)
									{
										trap.setId(Integer.parseInt(parser.getText()));
									}
								}
								else if ("lat".equals(name))
								{
									if (parser.next() == XmlPullParser.TEXT)
									{
										// Double.parseDouble also throws NumberFormatException, so
										// a bad coordinate ends in the same error as a bad
										// integer.
										trap.setLat(Double.parseDouble(parser.getText()));
									}
								}
								else if ("lng".equals(name))
								{
									if (parser.next() == XmlPullParser.TEXT)
									{
										trap.setLng(Double.parseDouble(parser.getText()));
									}
								}
								else if ("typeid".equals(name))
								{
									if (parser.next() == XmlPullParser.TEXT)
									{
										trap.setType(Integer.parseInt(parser.getText()));
									}
								}
								else if ("num".equals(name))
								{
									if (parser.next() == XmlPullParser.TEXT)
									{
										// The raw count is not stored; Defaults.getConfidence maps
										// it to the confidence value that is kept.
										trap.setConfidence(Defaults.getConfidence(Integer.parseInt(parser.getText())));
									}
								}
								else if ("ouname".equals(name))
								{
									if (parser.next() == XmlPullParser.TEXT)
									{
										trap.setOriginalUser(parser.getText());
									}
								}
								else if ("luname".equals(name))
								{
									if (parser.next() == XmlPullParser.TEXT)
									{
										trap.setLastVoter(parser.getText());
									}
								}
								else if ("lvote".equals(name))
								{
									if (parser.next() == XmlPullParser.TEXT)
									{
										Date date = null;
										try
										{
											// The text is parsed with the shared format in
											// Defaults.df.
											date = Defaults.df.parse(parser.getText());
										}
										catch (ParseException e)
										{
											// A date that cannot be parsed is replaced by the
											// current time instead of failing the response.
											date = new Date();
										}
										trap.setLastVoteDate(date);
									}
								}
								else if ("address".equals(name))
								{
									if (parser.next() == XmlPullParser.TEXT)
									{
										trap.setAddress(parser.getText());
									}
								}
							}
							catch (NumberFormatException e)
							{
								// Returning here drops every trap read so far.
								return new ErrorResponse(new DranobexError(DranobexError.TYPE_INVALID_XML_FORMAT, "Number Format Incorrect"));
							}
						}

						// This guards against a document that ends inside a marker, which would
						// otherwise loop forever.
						if (type == XmlPullParser.END_DOCUMENT)
						{
							break;
						}
					}

					// The trap is added even if the document ended before its closing tag.
					trapResponse.addTrap(trap);
				}
			}

		}

		if (name == null)
		{
			return new ErrorResponse(new DranobexError(DranobexError.TYPE_NO_RESPONSE, "Empty Response"));
		}

		return trapResponse;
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
