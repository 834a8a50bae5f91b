/*
 * Builds a PatrolPathResponse from a patrol-path XML reply. parse reads the children of the
 * element it starts on and passes each path element to parsePath. parsePath gathers the path's
 * point elements into a PatrolPath and sets its base color from those points. parse counts the
 * points and logs how many were loaded and how long it took. A bad number aborts with an
 * invalid-format error, and no child tags at all gives an empty-response error.
 */
package com.dranobex.android.parser;

import android.util.Log;

import com.dranobex.android.app.response.ErrorResponse;
import com.dranobex.android.app.response.PatrolPathResponse;
import com.dranobex.android.app.response.Response;
import com.dranobex.android.model.PatrolPath;
import com.dranobex.android.model.PatrolPoint;
import com.dranobex.android.util.DranobexError;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PatrolPathResponseParser extends ResponseParser
{
	private static final String LOGNAME = "PatrolPathResponseParser";

	@Override
	protected Response parse(XmlPullParser parser) throws XmlPullParserException, IOException
	{
		PatrolPathResponse response = new PatrolPathResponse();
		String name = null;
		int pdepth = parser.getDepth();
		int event = 0;
		
		int total = 0;
		long startTime = System.currentTimeMillis();
		
		while (true)
		{
			event = parser.next();
			if ((event == XmlPullParser.END_TAG && parser.getDepth() <= pdepth) || event == XmlPullParser.END_DOCUMENT)
				break;
			
			if (event != XmlPullParser.START_TAG)
				continue;
			
			name = parser.getName();
			if (name.equals("path")) // each path element holds its patrol points
			{
				try
				{
					PatrolPath path = parsePath(parser);
					response.addPath(path);
					// total is used only for the log line below.
					total += path.getPoints().size();
				}
				catch (NumberFormatException e)
				{
					return new ErrorResponse(new DranobexError(DranobexError.TYPE_INVALID_XML_FORMAT, "Number Format Incorrect"));
				}
			}
		}

		if (name == null)
		{
			return new ErrorResponse(new DranobexError(DranobexError.TYPE_NO_RESPONSE, "Empty Response"));
		}

		long totalTime = System.currentTimeMillis() - startTime;
		Log.d(LOGNAME, "Loaded " + total + " patrol points (" + totalTime + "ms)");

		return response;
	}

	@Override
	protected Response parseJson(String json)
	{
		return new ErrorResponse(new DranobexError(DranobexError.TYPE_INVALID_JSON_FORMAT, "JSON format error"));
	}
	
	/**
	 * NumberFormatException from Double.parseDouble passes up to parse, which turns it into an
	 * ErrorResponse.
	 */
	private PatrolPath parsePath(XmlPullParser parser) throws XmlPullParserException, IOException, NumberFormatException
	{ 
		PatrolPath path = new PatrolPath();
		int event;
		
		do
		{
			event = parser.next();
			if (event == XmlPullParser.END_TAG && parser.getName().equals("path") )
				return path;
			
			// Only point elements are read; any other child of the path is skipped.
			if (event == XmlPullParser.START_TAG && parser.getName().equals("point"))
			{
				PatrolPoint point = new PatrolPoint();
				do
				{
					event = parser.next();
					if (event == XmlPullParser.END_TAG && parser.getName().equals("point"))
						break;

					if (event == XmlPullParser.START_TAG)
					{
						String name = parser.getName();
						if ("color".equals(name))
						{
							if (parser.next() == XmlPullParser.TEXT)
								point.setColor(parser.getText());
							
							// Together with the null check after the point, the base color ends up
							// as the color of the last point that has one, so colors red, none,
							// blue give blue. The first colored point sets it after the point
							// closes, and each later one overwrites it here.
							if(point.getColor()!=null && path.getBaseColor() != null)
								path.setBaseColor(point.getColor());
						}
						else if ("lat".equals(name))
						{
							if (parser.next() == XmlPullParser.TEXT)
								point.setLat(Double.parseDouble(parser.getText()));
						}
						else if ("lng".equals(name))
						{
							if (parser.next() == XmlPullParser.TEXT)
								point.setLon(Double.parseDouble(parser.getText()));
						}
					}
				} while (event != XmlPullParser.END_DOCUMENT);
				
				// set base color if its null
				if(path.getBaseColor() == null && point.getColor() != null)
				{
					path.setBaseColor(point.getColor());
				}
				
				// A point is added even when lat, lng or color is missing.
				path.add(point);
			}
		} while (event != XmlPullParser.END_DOCUMENT);
		
		// Reached only when the document ends before the path's end tag.
		return path;
	}
}
