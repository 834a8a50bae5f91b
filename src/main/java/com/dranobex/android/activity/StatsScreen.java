/*
 * Shows the signed-in user's report, vote and received-vote counts. InfoScreen first shows the
 * loading text from getPageText. A background thread then downloads the statistics XML, parses it
 * with StatisticsHandler and swaps in the formatted text, or an error text, on the UI thread.
 */
package com.dranobex.android.activity;

import android.os.Bundle;

import com.dranobex.android.Defaults;
import com.dranobex.android.PHPDefaults;
import com.dranobex.android.R;
import com.dranobex.android.app.Log;
import com.dranobex.android.app.SessionManager;
import com.dranobex.android.comms.php.handler.StatisticsHandler;
import com.dranobex.android.model.UserStatistics;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;

import javax.xml.parsers.SAXParserFactory;

/**
 * The signed-in user's statistics, fetched from the server and read by StatisticsHandler.
 */
public class StatsScreen extends InfoScreen
{
	private static final String LOGNAME = "StatsScreen";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The user name is read on the UI thread before the thread starts. This needs a signed-in
		// user, or getUser() has nothing to give.
		final String userName = SessionManager.getInstance().getUser().getUserName();
		new Thread(new Runnable()
		{
			public void run()
			{
				final String text = loadStatistics(userName);
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						setText(text);
					}
				});
			}
		}).start();
	}

	@Override
	protected String getPageText()
	{
		return getString(R.string.stats_loading);
	}

	private String loadStatistics(String userName)
	{
		try
		{
			StatisticsHandler handler = new StatisticsHandler(null);
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			// The stats URL already carries a query, so the name is appended as another parameter
			// after URL encoding. serverUrl may point the request at another server base.
			InputStream in = new URL(Defaults.serverUrl(PHPDefaults.API_TEMPORARY_STATS_URL + "&uname=" + URLEncoder.encode(userName, "UTF-8"))).openStream();
			try
			{
				factory.newSAXParser().parse(in, handler);
			}
			finally
			{
				// The stream is closed whether parsing succeeds or throws.
				in.close();
			}
			UserStatistics statistics = handler.getUserStatistics();
			return getString(R.string.stats_text, statistics.getTrapStatistics().getTrapReportCount(),
					statistics.getMyVoteStatistics().getUserVoteCount(), statistics.getVotesOnMyTrapsStatistics().getNumVotes());
		}
		catch (Exception e)
		{
			// Any failure ends here: network, parsing, or statistics the handler did not fill. The
			// screen then shows the error text instead of loading forever.
			Log.e(LOGNAME, "Statistics not loaded: " + e);
			return getString(R.string.stats_error);
		}
	}
}
