/*
 * Turns a JSON local-search reply into a SearchResultResponse and rejects XML input. parseJson
 * checks responseStatus, walks responseData.results and maps each entry through parseResult.
 * parseResult URL-decodes the name and address, reads the coordinates from strings, and keeps one
 * phone number reduced to digits by getPhoneFromString. A missing required key or malformed JSON
 * yields an invalid-JSON ErrorResponse instead of a partial list.
 */
package com.dranobex.android.parser;

import com.dranobex.android.app.response.ErrorResponse;
import com.dranobex.android.app.response.Response;
import com.dranobex.android.app.response.SearchResultResponse;
import com.dranobex.android.model.SearchResult;
import com.dranobex.android.util.DranobexError;

import java.io.IOException;
import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GoogleResultParser extends ResponseParser
{
	// XML is not supported here; this only satisfies the abstract method
	@Override
	protected Response parse(XmlPullParser parser) throws XmlPullParserException, IOException 
	{
		return new ErrorResponse(new DranobexError(DranobexError.TYPE_INVALID_XML_FORMAT, "Not an XML Format"));
	}
	
	/**
	 * Shared by all instances and never reset; each parsed result takes the next value.
	 */
	private static int id = 0;

	@Override
	protected Response parseJson(String jsonString)
	{
		Response response = null;
		try
		{
			SearchResultResponse searchResponse = new SearchResultResponse();
			JSONObject json = new JSONObject(jsonString);

			// getString coerces a number to text, so both 200 and "200" pass; any other status
			// gives a communication error with no results.
			if (json.getString("responseStatus").equals("200"))
			{
				JSONObject responseData = json.getJSONObject("responseData");
				JSONArray results = responseData.getJSONArray("results");

				for (int i = 0; i < results.length(); i++)
				{
					JSONObject result = results.getJSONObject(i);
					searchResponse.addResult(parseResult(result));
				}
				response = searchResponse;
			} 
			else
			{
				response = new ErrorResponse(new DranobexError(DranobexError.TYPE_COMMUNICATION_ERROR, "Unreachable host"));
			}

		} catch (JSONException e)
		{
			// One bad entry, such as one missing "lat", discards every result already parsed.
			response = new ErrorResponse(new DranobexError(DranobexError.TYPE_INVALID_JSON_FORMAT, "JSON format error"));
		}
		return response;
	}

	private SearchResult parseResult(JSONObject result) throws JSONException
	{
		SearchResult sr = new SearchResult();
		sr.setId(id++);
		// Decoding turns '+' into a space and %xx escapes into characters, so "Joe%27s+Pizza"
		// becomes "Joe's Pizza"; the one-argument form uses the platform default charset.
		sr.setName(URLDecoder.decode(result.getString("titleNoFormatting")));
		
		if (result.has("streetAddress"))
			sr.setDescription(URLDecoder.decode(result.getString("streetAddress")));
		// lat and lng are required: a missing key throws JSONException, while non-numeric text
		// throws NumberFormatException, which is not a JSONException and so propagates out of
		// parseJson.
		sr.setLatitude(Double.parseDouble(result.getString("lat")));
		sr.setLongitude(Double.parseDouble(result.getString("lng")));

		if (result.has("url"))
			sr.setUrl(result.getString("url"));

		if (result.has("staticMapUrl"))
			sr.setStaticMapUrl(result.getString("staticMapUrl"));

		if (result.has("phoneNumbers"))
		{
			JSONArray phoneList = result.getJSONArray("phoneNumbers");
			for (int j = 0; j < phoneList.length(); j++)
			{
				JSONObject phone = phoneList.getJSONObject(j);
				// The first entry whose type is "main" in any case, or empty, wins and stops the
				// scan. If no entry matches, the phone stays unset. An entry without "type" throws
				// JSONException and fails the whole response.
				if (phone.getString("type").equalsIgnoreCase("main") || phone.getString("type").equals("") || phone.getString("type") == null)
				{
					sr.setPhone(getPhoneFromString(phone.getString("number")));
					break;
				}
			}
		}
		return sr;
	}

	/**
	 * Keeps digits only, e.g. "+1 (212) 555-0100" gives 12125550100. Null or no digits gives 0.
	 */
	private long getPhoneFromString(String str)
	{
		if (str != null)
		{
			StringBuffer strBuff = new StringBuffer();
			for (int i = 0; i < str.length(); i++)
			{
				char c = str.charAt(i);
				if (Character.isDigit(c))
				{
					strBuff.append(c);
				}
			}
			return strBuff.length() == 0 ? 0 : Long.parseLong(strBuff.toString());
		}
		else
		{
			return 0;
		}
	}
}
