/*
 * Marks a request whose result is a list of suggestion strings.
 */
package com.nokia.android.search.places;

import com.nokia.android.search.Request;

import java.util.List;

public interface TextSuggestionRequest extends Request<List<String>> {
}
