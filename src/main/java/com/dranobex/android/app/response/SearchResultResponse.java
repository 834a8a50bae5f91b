/*
 * Gathers search results in the order they are added; getResults returns the live list, not a
 * copy.
 */
package com.dranobex.android.app.response;

import com.dranobex.android.model.SearchResult;

import java.util.ArrayList;

/**
 * The results of a search.
 */
public class SearchResultResponse extends Response
{
	private ArrayList<SearchResult> results = new ArrayList<SearchResult>();

	public void addResult(SearchResult result)
	{
		results.add(result);
	}

	public ArrayList<SearchResult> getResults()
	{
		return results;
	}
}
