/*
 * An Android surface view for augmented reality whose lifecycle is tied to the shared ARSensors
 * instance. onResume starts the sensors and their viewport, then sizes the view from the display
 * metrics and rotation; onPause stops both. Touches go to an ARGesture when one is set, and
 * finalization removes the sensor listener from ARSensors.
 */
package com.nokia.maps;

import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.ViewGroup;

import java.util.List;

final class ARView extends BaseSurfaceView {

	/**
	 * When null, onTouchEvent reports touches as not handled.
	 */
	private ARGesture gesture;
	/**
	 * Looked up again on every resume, so a change of display between pauses is picked up.
	 */
	private Display display;
	private ARSensors.ARSensorListener sensorListener;

	public interface ARViewListener {
		// Callback method for selected object inside AR application
		public void onARObjectSelected(List<com.nokia.android.common.ViewObject> objects);
	}

	protected ARView() {
		super(null);
	}

	/**
	 * Runs at garbage collection, at no fixed time. The null check covers ARSensors.getInstance()
	 * returning null at that point.
	 */
	@Override
	protected final void finalize() {
		ARSensors arSensors = ARSensors.getInstance();
		if (null != arSensors)
			arSensors.removeListener(sensorListener);
	}

	@Override
	public final boolean onTouchEvent(MotionEvent e) {
		return null != gesture ? gesture.onTouchEvent(e) : false;
	}

	@Override
	public final void onPause() {
		// The parent pauses first, then the sensors and the viewport stop. onResume starts them in
		// the same order after the parent resumes.
		super.onPause();
		ARSensors.getInstance().stop();
		ARSensors.getInstance().getViewport().stop();
	}

	@Override
	public final void onResume() {
		super.onResume();
		ARSensors.getInstance().start();
		ARSensors.getInstance().getViewport().start();

		// getDisplay needs the view to be attached to a window. If it returns null, the getMetrics
		// call below throws.
		display = getDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);

		int screenWidth = metrics.widthPixels;
		int screenHeight = metrics.heightPixels;

		com.nokia.android.common.ViewRect layoutRect;
		boolean backRotation;

		int rotation = display.getRotation();

		ARViewport viewport = ARSensors.getInstance().getViewport();

		// In ROTATION_0 and ROTATION_180 the rectangle is built with the two screen dimensions
		// swapped. backRotation then swaps adjustLayout's result back when writing the view's own
		// layout params.
		if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) { // normal look
			layoutRect = viewport.adjustLayout(new com.nokia.android.common.ViewRect(0, 0, screenHeight, screenWidth));
			backRotation = true;
		} else { // rotating to the side
			layoutRect = viewport.adjustLayout(new com.nokia.android.common.ViewRect(0, 0, screenWidth, screenHeight));
			backRotation = false;
		}

		// update the view layout according to screen rotation
		ViewGroup.LayoutParams lp = this.getLayoutParams();

		// getLayoutParams is null until the view has layout params, so this step needs the view
		// already added to a parent.
		lp.width = backRotation ? layoutRect.getHeight() : layoutRect.getWidth();
		lp.height = backRotation ? layoutRect.getWidth() : layoutRect.getHeight();

		this.setLayoutParams(lp);

		// The viewport keeps adjustLayout's rectangle as returned, without the swap applied to the
		// view.
		viewport.setLayout(layoutRect);
		Log.d("ARView", "Layout:" + layoutRect.getHeight() + " " + layoutRect.getWidth());
	}
}
