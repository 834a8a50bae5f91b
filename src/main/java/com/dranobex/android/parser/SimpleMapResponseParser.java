/*
 * Flattens an XML reply into a SimpleMapResponse of tag name to text, with one property per start
 * tag up to the end of the document. JSON is rejected. A reply with no element after the current
 * position gives an empty-response error.
 */
package com.dranobex.android.parser;

import com.dranobex.android.app.response.ErrorResponse;
import com.dranobex.android.app.response.Response;
import com.dranobex.android.app.response.SimpleMapResponse;
import com.dranobex.android.util.DranobexError;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SimpleMapResponseParser extends  ResponseParser{
	
	private static final String LOGNAME = "SimpleMapResponseParser";

	@Override
	public Response parse(XmlPullParser parser) throws XmlPullParserException, IOException
	{
		SimpleMapResponse response = new SimpleMapResponse();
		String name = null;
		String value = null;
		int event = 0;
		boolean found = false;
		
		while(true)
		{
			event = parser.next();
			// There is no depth check, so elements after the data element also become properties.
			if (event == XmlPullParser.END_DOCUMENT)
				break;
			
			if (event != XmlPullParser.START_TAG)
				continue;
			
			name = parser.getName();
			
			// every element becomes a property named after its tag
			if ((event = parser.next()) == XmlPullParser.TEXT)
				value = parser.getText();
			response.addProperty(name,  value);
			// Resetting the value gives a tag without text a null value instead of the previous
			// tag's text.
			value = null;
			found=true;
		}

		// found records whether any element was seen.
		if(!found)
		{
			return new ErrorResponse(new DranobexError(DranobexError.TYPE_NO_RESPONSE, "Empty Response"));
		}

		return response;
	}

	@Override
	protected Response parseJson(String json) {
		return new ErrorResponse(new DranobexError(DranobexError.TYPE_INVALID_JSON_FORMAT, "JSON format error"));
	}

}
