/*
 * Marks a request whose result is one Category.
 */
package com.nokia.maps;

import com.nokia.android.search.Request;
import com.nokia.android.search.places.Category;

public interface CategoryRequest extends Request<Category> {
}
