package com.dranobex.android.app;

/**
 * Told when data loaded from the server has arrived or failed to load.
 */
public interface DataLoadedListener
{
	void onDataLoadComplete();

	void onDataLoadError();
}
