/*
 * Callback the search overlay invokes when the active result's marker is tapped.
 */
package com.dranobex.android.app.overlay;

import com.dranobex.android.model.SearchResult;

public interface SearchClickListener {
	 public void onSearchResultSelected(SearchResult selected);
}
