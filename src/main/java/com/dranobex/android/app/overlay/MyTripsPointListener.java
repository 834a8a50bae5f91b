/*
 * Callback through which the trip overlay reports a tapped summary or picture point.
 */
package com.dranobex.android.app.overlay;

import com.dranobex.android.model.MyTripPoint;

public interface MyTripsPointListener {
	 public void onTap(MyTripPoint point);
}
