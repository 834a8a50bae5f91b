/*
 * Runs one local search per call on a new thread. It builds the query URL from the text, centre
 * and radius, reads the whole HTTP body, and parses it with GoogleResultParser. It then passes
 * either the results or the error details to the listener. The listener is called on that worker
 * thread, not on the caller's, and every search call starts a thread of its own.
 */
package com.dranobex.android.search;

import android.location.Location;

import com.dranobex.android.Defaults;
import com.dranobex.android.app.Log;
import com.dranobex.android.app.response.ErrorResponse;
import com.dranobex.android.app.response.Response;
import com.dranobex.android.app.response.SearchResultResponse;
import com.dranobex.android.parser.GoogleResultParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Asks the local search service on its own thread and reports the results or the error to the
 * listener from that thread.
 */
public class GoogleProvider extends Provider
{
	private static final String LOGNAME = "GoogleProvider";
	private static final String SEARCH_URL = "http://ajax.googleapis.com/search/local";

	private SearchListener listener;

	public GoogleProvider(SearchListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void search(final Location centre, final double radius, final String query)
	{
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					// Only the query is URL-encoded. The numbers use Java's default double
					// formatting, so a radius of 5 becomes radius=5.0.
					String url = SEARCH_URL + "?q=" + URLEncoder.encode(query, "UTF-8") + "&lat=" + centre.getLatitude()
							+ "&lng=" + centre.getLongitude() + "&radius=" + radius;
					HttpURLConnection connection = (HttpURLConnection) new URL(Defaults.serverUrl(url)).openConnection();
					InputStream in = connection.getInputStream();
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					byte[] buffer = new byte[8192];
					int n;
					while ((n = in.read(buffer)) > 0)
						body.write(buffer, 0, n);
					in.close();
					connection.disconnect();
					Response response = new GoogleResultParser().parse(body.toString("UTF-8"));
					if (response instanceof SearchResultResponse)
						listener.onSearchResult(((SearchResultResponse) response).getResults());
					else
						listener.onSearchError(((ErrorResponse) response).getError().getDetails());
				}
				catch (IOException e)
				{
					// An I/O failure from encoding, connecting or reading reaches the listener as
					// an error carrying the exception's message.
					Log.e(LOGNAME, "Search failed: " + e.getMessage());
					listener.onSearchError(e.getMessage());
				}
			}
		}.start();
	}
}
