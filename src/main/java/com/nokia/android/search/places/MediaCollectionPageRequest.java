/*
 * Marks a request whose result is one MediaCollectionPage.
 */
package com.nokia.android.search.places;

import com.nokia.android.search.Request;

public interface MediaCollectionPageRequest extends Request<MediaCollectionPage> {
}
