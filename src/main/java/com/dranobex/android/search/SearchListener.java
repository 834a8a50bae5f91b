package com.dranobex.android.search;

import com.dranobex.android.model.SearchResult;

import java.util.ArrayList;

/**
 * Receives the results of a search or its error.
 */
public interface SearchListener
{
	void onSearchError(String message);

	void onSearchResult(ArrayList<SearchResult> results);
}
