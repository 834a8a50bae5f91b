/*
 * Builds a MyTripsResponse from a trips XML reply, one MyTrip per trip element, each marked as
 * stored on the server. parse reads from the element it is called on until that element's closing
 * tag. For each trip it collects known fields, sums data_count and points_count into the point
 * count, and parses created_at as a date. A malformed number aborts with an invalid-format error,
 * and no child tags at all gives an empty-response error.
 */
package com.dranobex.android.parser;

import com.dranobex.android.app.response.ErrorResponse;
import com.dranobex.android.app.response.MyTripsResponse;
import com.dranobex.android.app.response.Response;
import com.dranobex.android.model.MyTrip;
import com.dranobex.android.util.DranobexError;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MyTripsResponseParser extends ResponseParser
{

	@Override
	protected Response parse(XmlPullParser parser) throws XmlPullParserException, IOException
	{
		MyTripsResponse response = new MyTripsResponse();
		String name = null;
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
			if (name.equals("trip")) // only look within the data set, this is where the trip entries are
			{
				MyTrip trip = new MyTrip();
				trip.setStoredOnServer(true);
				// Both counts are added together, so data_count 3 and points_count 5 give 8; a
				// trip with neither gets 0.
				int tripPointCount = 0;

				do
				{
					// Tags other than the known fields, including nested ones, are skipped until
					// the trip's end tag.
					event = parser.next();

					if(event == XmlPullParser.END_TAG && parser.getName().equals("trip"))
						break;

					if (event == XmlPullParser.START_TAG)
					{
						name = parser.getName();
						try
						{
							if ("id".equals(name))
							{
								if ((event = parser.next()) == XmlPullParser.TEXT)
									trip.setTripId(parser.getText());
							}
							else if ("status".equals(name))
							{
								if ((event = parser.next()) == XmlPullParser.TEXT)
									trip.setStatus(parser.getText());
							}
							else if ("name".equals(name))
							{
								if ((event = parser.next()) == XmlPullParser.TEXT)
									trip.setName(parser.getText());
							}
							else if ("summary".equals(name))
							{
								if ((event = parser.next()) == XmlPullParser.TEXT)
									trip.setSummary(parser.getText());
							}
							else if ("image".equals(name))
							{
								if ((event = parser.next()) == XmlPullParser.TEXT)
									trip.setImageUrl(parser.getText());
							}
							else if ("privacy".equals(name))
							{
								if ((event = parser.next()) == XmlPullParser.TEXT)
									trip.setPrivacy(parser.getText());
							}
							else if ("created_at".equals(name)) //get created date and time
							{
								if ((event = parser.next()) == XmlPullParser.TEXT)
								{
									// The text is parsed in the device's default time zone and
									// locale, and parsing stops after the pattern, so trailing
									// text is ignored.
									DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
									Date date;
									try
									{
										date = df.parse(parser.getText());
									}
									catch (ParseException e)
									{
										// Unparseable text sets the created time to the current
										// time instead of failing the response.
										date = new Date();
									}
									trip.setCreated(date);

								}
							}
							else if ("lat".equals(name))
							{
								// lat and lng give the trip's origin, not a point position.
								if ((event = parser.next()) == XmlPullParser.TEXT)
									trip.setOriginLat(Double.parseDouble(parser.getText()));
							}
							else if ("lng".equals(name))
							{
								if ((event = parser.next()) == XmlPullParser.TEXT)
									trip.setOriginLon(Double.parseDouble(parser.getText()));
							}
							else if ("data_count".equals(name))
							{
								if ((event = parser.next()) == XmlPullParser.TEXT)
									tripPointCount += Integer.parseInt(parser.getText());
							}
							else if ("points_count".equals(name))
							{
								if ((event = parser.next()) == XmlPullParser.TEXT)
									tripPointCount += Integer.parseInt(parser.getText());
							}

						} 
						catch (NumberFormatException e)
						{
							// Returns at once, discarding every trip collected so far.
							return new ErrorResponse(new DranobexError(DranobexError.TYPE_INVALID_XML_FORMAT, "Number Format Incorrect"));
						}
					}

				} while(event != XmlPullParser.END_DOCUMENT);

				
				// The trip is added even when the document ended before its end tag.
				trip.setPointCount(tripPointCount);
				response.addTrip(trip);
			}
		}

		// name stays null only when no start tag was seen; unknown tags alone give an empty
		// response.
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
