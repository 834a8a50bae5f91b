/*
 * Reads phonebook search results from XML into a SearchResultResponse and rejects JSON input.
 * parse scans the whole document for each result start tag and hands the parser to parseResult.
 * parseResult reads that result's child elements until its end tag and returns one SearchResult.
 * Ids come from a static counter shared by all instances, so they keep rising across parses
 * instead of restarting at zero.
 */
package com.dranobex.android.parser;

import com.dranobex.android.app.response.ErrorResponse;
import com.dranobex.android.app.response.Response;
import com.dranobex.android.app.response.SearchResultResponse;
import com.dranobex.android.model.SearchResult;
import com.dranobex.android.util.DranobexError;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BingResultParser extends ResponseParser
{	
	private static final String XML_RESULT = "pho:PhonebookResult";
	private static final String XML_RESULT_TITLE = "pho:Title";
	private static final String XML_RESULT_DESCRIPTION = "pho:Business";
	private static final String XML_RESULT_URL = "pho:DisplayUrl";
	private static final String XML_RESULT_PHONE = "pho:PhoneNumber";
	private static final String XML_RESULT_LAT = "pho:Latitude";
	private static final String XML_RESULT_LON = "pho:Longitude";
	
	/**
	 * Shared by every instance and every parse, and incremented once per result, so the second
	 * parse's first result does not get 0.
	 */
	private static int id = 0;
	
	@Override
	protected Response parse(XmlPullParser parser) throws XmlPullParserException, IOException 
	{
		SearchResultResponse response = new SearchResultResponse();

		int event;
		while((event = parser.next()) != XmlPullParser.END_DOCUMENT)
		{
			switch(event)
			{
				case XmlPullParser.START_TAG:
						// The name is compared with its prefix, "pho:PhonebookResult", and exact
						// case, so it matches only when the parser reports prefixed names, as
						// XmlPull does with namespace processing off.
						if(parser.getName().equals(XML_RESULT))
						{
							response.addResult(parseResult(parser));
						}
						break;
			}
		}
		
		return response;
	}
	
	/**
	 * Called with the parser on a result's start tag. It returns once the matching end tag is
	 * read, or once the document ends.
	 */
	private SearchResult parseResult(XmlPullParser parser) throws XmlPullParserException, IOException
	{
		SearchResult result = new SearchResult();
		result.setId(id++);
		int event;
		
		do
		{
			event = parser.next();
			if(event == XmlPullParser.END_TAG && parser.getName().equals(XML_RESULT))
				return result;
			
			if(event == XmlPullParser.START_TAG)
			{
				String name = parser.getName();
				// Child names are matched ignoring case, unlike the result tag in parse.
				if(XML_RESULT_TITLE.equalsIgnoreCase(name))
				{
					// Text is read only if the very next event is TEXT; an empty element gives
					// END_TAG and leaves the field unset.
					if(parser.next() == XmlPullParser.TEXT)
						result.setName(parser.getText());
				}
				else if(XML_RESULT_DESCRIPTION.equalsIgnoreCase(name))
				{
					if(parser.next() == XmlPullParser.TEXT)
						result.setDescription(parser.getText());
				}
				else if(XML_RESULT_URL.equalsIgnoreCase(name))
				{
					if(parser.next() == XmlPullParser.TEXT)
						result.setUrl(parser.getText());
				}
				else if(XML_RESULT_PHONE.equalsIgnoreCase(name))
				{
					// phone numbers are not read from this result
				}
				else if(XML_RESULT_LAT.equalsIgnoreCase(name))
				{
					// Non-numeric text makes Double.parseDouble throw NumberFormatException, which
					// is not caught here and propagates to the caller.
					if(parser.next() == XmlPullParser.TEXT)
						result.setLatitude(Double.parseDouble(parser.getText()));
				}
				else if(XML_RESULT_LON.equalsIgnoreCase(name))
				{
					if(parser.next() == XmlPullParser.TEXT)
						result.setLongitude(Double.parseDouble(parser.getText()));
				}
			}
		} while(event != XmlPullParser.END_DOCUMENT);
		// Reached only when the document ends before the result's end tag; the partly filled
		// result is still returned and added.
		return result;
	}

	@Override
	protected Response parseJson(String json) {
		return new ErrorResponse(new DranobexError(DranobexError.TYPE_INVALID_JSON_FORMAT, "JSON format error"));
	}
}
