package com.dranobex.android.comms;

import com.dranobex.android.model.UserStatistics;
import com.dranobex.android.util.DranobexError;

/**
 * Told when the user's statistics are loaded or failed to load.
 */
public interface StatisticsListener
{
	void onTrapStatisticsLoaded(UserStatistics statistics);

	void onError(DranobexError error);
}
