package com.dranobex.android.app;

import android.location.Location;

import com.dranobex.android.model.SearchResult;
import com.dranobex.android.search.GoogleProvider;
import com.dranobex.android.search.Provider;
import com.dranobex.android.search.SearchListener;
import com.dranobex.android.util.Rectangle;

import java.util.ArrayList;

/**
 * Handles performing search requests.  Caches only the last result.
 */
public class SearchManager implements SearchListener{

	private ArrayList<SearchResult> lastResult = new ArrayList<SearchResult>();
	/** Guards lastResult, which is replaced, not only changed */
	private final Object lastResultLock = new Object();
	private boolean hasSearch;
	private boolean append;
	private SearchListener listener;
	private String lastQuery;
	private static SearchManager instance;
	
	private SearchManager() {
		
	}
	
	
	/**
	 * Get Singleton of SearchManager
	 * @return SearchManager instance
	 */
	public static SearchManager getInstance() {
		if(instance == null) { 
			instance = new SearchManager();
		}
		return instance;
	}
	
	/**
	 * Perform search request
	 * @param location
	 * @param radius
	 * @param query
	 * @param listener
	 */
	public void search(Location location, double radius, String query, SearchListener listener) {
		
		if(lastQuery != null && lastQuery.equals(query)) {
			append= true;
		}
		else {
			append = false;			
		}
		
		lastQuery = query;
		
		this.listener = listener;
		
		Provider pr = new GoogleProvider(this);
		pr.search(location, radius, query);
	}
	
	/**
	 * Add results of search to the last search request
	 * @param location
	 * @param radius
	 */
	public void addToLastSearch(Location location, double radius) {
		if(lastQuery != null) {
			append = true;
			Provider pr = new GoogleProvider(this);
			pr.search(location, radius, lastQuery);
			listener = null;
		}
	}
	
	/**
	 * Get the last results
	 * @return  ArrayList<SearchResult>
	 */
	public ArrayList<SearchResult> getLastSearch() {
		return lastResult;
	}
	
	/**
	 * Get last results by area
	 * @param area   Area to query
	 * @return
	 */
	public ArrayList<SearchResult> getLastSearchByArea(Rectangle area) {
		ArrayList<SearchResult> search = new ArrayList<SearchResult>();
		
		synchronized(lastResultLock) {
			for(SearchResult result:lastResult) {
				if(area.contains(result.getLongitude(), result.getLatitude())) {
					search.add(result);
				}
			}
			return search;
		}
	}
	
	/**
	 * Does a previous search result exist?
	 * @return   true if search results exist
	 */
	public boolean hasSearch() {
		return hasSearch;
	}
	
	/**
	 * Forget previous search request
	 */
	public void clearSearchResults() {
		lastResult = new ArrayList<SearchResult>();
		hasSearch = false;
	}

	@Override
	/**
	 * Error getting search results from provider
	 */
	public void onSearchError(String message) {
		if(this.listener != null) {
			listener.onSearchError(message);
		}
	}
	
	
	/**
	 * Search results from search provider
	 * 
	 * @param results
	 */
	@Override
	public void onSearchResult(ArrayList<SearchResult> results) {	
		
		hasSearch = true;
		
		synchronized(lastResultLock) {
			
			/**
			 * If this was an "append" request
			 * then the results will be appended to 
			 * the existing last result
			 */
			if(append) {
				lastResult.addAll(results);
			}
			else {
				lastResult = results;
			}
		}
		
		if(this.listener != null) {
			listener.onSearchResult(results);
		}
	}
}
