package com.dranobex.android.parser;

import com.dranobex.android.app.response.ErrorResponse;
import com.dranobex.android.app.response.PointsResponse;
import com.dranobex.android.app.response.Response;
import com.dranobex.android.model.MyTripPoint;
import com.dranobex.android.util.DranobexError;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads trip points. Each point element becomes one MyTripPoint in a PointsResponse.
 */
public class MyTripsPointsResponseParser extends ResponseParser
{

	@Override
	protected Response parse(XmlPullParser parser) throws XmlPullParserException, IOException
	{
		PointsResponse response = new PointsResponse();
		String work = null;
		String value = null;
		// Depth at entry. An end tag at this depth or above ends the scan, so parsing stops where
		// the element the parser was on closes.
		int pdepth = parser.getDepth();
		int event = 0;

		while (true)
		{
			event = parser.next();
			if ((event == XmlPullParser.END_TAG && parser.getDepth() <= pdepth) || event == XmlPullParser.END_DOCUMENT)
				break;
			
			if (event != XmlPullParser.START_TAG)
				continue;
			
			work = parser.getName();
			if (work.equals("point")) // each point element holds one trip point
			{
				MyTripPoint trip = new MyTripPoint();

				// Runs until the closing point tag. Child elements not listed below are skipped.
				while ((event = parser.next()) != XmlPullParser.END_TAG || !parser.getName().equals("point"))
				{
					if (event == XmlPullParser.START_TAG)
					{
						work = parser.getName();
						try
						{
							if ("pointid".equals(work))
							{
								if ((event = parser.next()) == XmlPullParser.TEXT)
									trip.setPointId(parser.getText());
							}
							else if ("lat".equals(work))
							{
								if ((event = parser.next()) == XmlPullParser.TEXT)
									trip.setLat(Double.parseDouble(parser.getText()));
							}
							else if ("lng".equals(work))
							{
								if ((event = parser.next()) == XmlPullParser.TEXT)
									trip.setLon(Double.parseDouble(parser.getText()));
							}
							else if ("name".equals(work))
							{
								if ((event = parser.next()) == XmlPullParser.TEXT)
									trip.setName(parser.getText());
							}
							else if ("time".equals(work))
							{
								if ((event = parser.next()) == XmlPullParser.TEXT)
									trip.setTime(Long.parseLong(parser.getText()));
							}
							else if ("state".equals(work))
							{
								if ((event = parser.next()) == XmlPullParser.TEXT)
									trip.setState(parser.getText());
							}
							else if ("type".equals(work)) //value type id
							{
								if ((event = parser.next()) == XmlPullParser.TEXT)
									trip.setType(Integer.parseInt(parser.getText()));
							}
							else if ("value".equals(work)) // text for type 1, image url for type 2
							{
								// type must come before value in the point. Otherwise getType()
								// still holds its earlier value when value is read. An empty value
								// element stores "".
								value = "";
								if ((event = parser.next()) == XmlPullParser.TEXT)
									value = parser.getText();
								
								if(trip.getType() == 1)
									trip.setValue(value);
								else if(trip.getType() == 2)
									trip.setImageUrl(value);
							}
						} 
						catch (NumberFormatException e)
						{
							// One bad number rejects the whole response, dropping points already
							// read.
							return new ErrorResponse(new DranobexError(DranobexError.TYPE_INVALID_XML_FORMAT, "Number Format Incorrect"));
						}

					}

					if (event == XmlPullParser.END_DOCUMENT)
						break;
				}
				response.addPoint(trip);
			}
		}

		// work stays null only when no start tag was seen at all. Unknown tags alone give an empty
		// PointsResponse instead.
		if (work == null)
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
