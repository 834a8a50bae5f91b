/*
 * Builds a PointsResponse from a trip-points XML reply. parse reads from the element it is called
 * on until that element's closing tag. For each point element it copies known child fields into a
 * MyTripPoint and adds the point. A number that fails to parse aborts the whole parse with an
 * invalid-format error. JSON is rejected.
 */
package com.dranobex.android.parser;

import com.dranobex.android.app.response.ErrorResponse;
import com.dranobex.android.app.response.PointsResponse;
import com.dranobex.android.app.response.Response;
import com.dranobex.android.model.MyTripPoint;
import com.dranobex.android.util.DranobexError;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MyTripsPointsResponseParser extends ResponseParser
{

	@Override
	protected Response parse(XmlPullParser parser) throws XmlPullParserException, IOException
	{
		PointsResponse response = new PointsResponse();
		String name = null;
		String value = null;
		// Depth of the element the parser is on when called; an END_TAG reports its own element's
		// depth, so one at or above this depth means that element has closed, while children's end
		// tags are deeper and don't stop the loop.
		int pdepth = parser.getDepth();
		int event = 0;

		while (true)
		{
			event = parser.next();
			if ((event == XmlPullParser.END_TAG && parser.getDepth() <= pdepth) || event == XmlPullParser.END_DOCUMENT)
				break;
			
			if (event != XmlPullParser.START_TAG)
				continue;
			
			name = parser.getName();
			if (name.equals("point")) // each point element holds one trip point
			{
				MyTripPoint point = new MyTripPoint();

				// Runs until the point's own end tag; END_DOCUMENT is not an END_TAG, so the check
				// at the bottom of the body is what ends the loop on a truncated document.
				while ((event = parser.next()) != XmlPullParser.END_TAG || !parser.getName().equals("point"))
				{
					if (event == XmlPullParser.START_TAG)
					{
						name = parser.getName();
						try
						{
							if ("pointid".equals(name))
							{
								// The event is stored so that the END_DOCUMENT check below also
								// sees events consumed while reading field text.
								if ((event = parser.next()) == XmlPullParser.TEXT)
									point.setPointId(parser.getText());
							}
							else if ("lat".equals(name))
							{
								if ((event = parser.next()) == XmlPullParser.TEXT)
									point.setLat(Double.parseDouble(parser.getText()));
							}
							else if ("lng".equals(name))
							{
								if ((event = parser.next()) == XmlPullParser.TEXT)
									point.setLon(Double.parseDouble(parser.getText()));
							}
							else if ("name".equals(name))
							{
								if ((event = parser.next()) == XmlPullParser.TEXT)
									point.setName(parser.getText());
							}
							else if ("time".equals(name))
							{
								if ((event = parser.next()) == XmlPullParser.TEXT)
									point.setTime(Long.parseLong(parser.getText()));
							}
							else if ("state".equals(name))
							{
								if ((event = parser.next()) == XmlPullParser.TEXT)
									point.setState(parser.getText());
							}
							else if ("type".equals(name)) //value type id
							{
								if ((event = parser.next()) == XmlPullParser.TEXT)
									point.setType(Integer.parseInt(parser.getText()));
							}
							else if ("value".equals(name)) // text for type 1, image url for type 2
							{
								// The type must come before value within a point, because value is
								// routed by the type already read: type 1 sets the value, type 2
								// sets the image URL, and any other type drops it.
								value = "";
								if ((event = parser.next()) == XmlPullParser.TEXT)
									value = parser.getText();
								
								if(point.getType() == 1)
									point.setValue(value);
								else if(point.getType() == 2)
									point.setImageUrl(value);
							}
						} 
						catch (NumberFormatException e)
						{
							// Returns at once, discarding every point collected so far.
							return new ErrorResponse(new DranobexError(DranobexError.TYPE_INVALID_XML_FORMAT, "Number Format Incorrect"));
						}

					}

					if (event == XmlPullParser.END_DOCUMENT)
						break;
				}
				// A point is added even when fields are missing or the document ended inside it.
				response.addPoint(point);
			}
		}

		// name stays null only when no start tag was seen at all. Unknown tags alone give an empty
		// PointsResponse instead.
		if (name == null)
		{
			return new ErrorResponse(new DranobexError(DranobexError.TYPE_NO_RESPONSE, "Empty Response"));
		}

		return response;
	}

	@Override
	protected Response parseJson(String json)
	{
		return new ErrorResponse(new DranobexError(DranobexError.TYPE_INVALID_JSON_FORMAT, "JSON format error"));
	}

}
