/*
 * Draws its own rotating arrow marker at the user's position and hides the map's built-in
 * indicator. init, run at injection, hides that indicator and loads the arrow bitmap. setupForView
 * then creates and adds the marker once and forces a redraw. Position updates move the marker and,
 * at suitable speeds with a known heading, store a new heading. Redraws, triggered by headings,
 * map rotation or forceUpdate, run in an AsyncTask that turns the map orientation and the heading
 * into one angle and re-renders the bitmap only when that angle has changed. setupForView must run
 * before position updates arrive, since onPositionUpdated uses the marker directly.
 */
package com.dranobex.android.manager;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;

import com.google.inject.Inject;
import com.nokia.android.common.GeoCoordinate;
import com.nokia.android.common.GeoPosition;
import com.nokia.android.common.Image;
import com.nokia.android.common.LocationMethod;
import com.nokia.android.common.LocationStatus;
import com.nokia.android.common.PositionListener;
import com.nokia.android.mapping.Map;
import com.nokia.android.mapping.MapFactory;
import com.nokia.android.mapping.MapMarker;
import com.dranobex.android.R;
import com.dranobex.android.DranobexApplication;
import com.dranobex.android.activity.fragment.util.MapMotionDetector;

import roboguice.inject.ContextSingleton;

@ContextSingleton
public class PositionIndicatorManager extends MapMotionDetector implements	PositionListener
{
	/**
	 * The rotated bitmap is rebuilt only when the new angle differs from lastRotation by at least
	 * this many degrees.
	 */
	private static final int MINIMUM_DEGREES_PER_IMAGE_UPDATE = 1;
	private static final int ROTATES_PER_UPDATE = 5;
	
	/**
	 * Sentinel heading that means the position has no heading; it is compared with the heading
	 * truncated to int.
	 */
	public static final int UNKNOWN_HEADING = 32768;

	private double mapRotation = 0;
	private double userHeading = 0;

	@Inject
	MapController mapController;
	@Inject
	PositionManager positionManager;

	private MapMarker indicator;
	private Image indicatorImage;

	private Map map;
	
	private Bitmap baseBitmap;
	private Matrix matrix;
	private int imageHeight;
	private int imageWidth;

	private boolean isSetup = false;
	/**
	 * Angle of the last rendered bitmap, written by getRotatedBitmap.
	 */
	private int lastRotation = 0;

	private Resources resources;

	/**
	 * An AsyncTask instance runs at most once, so updateHeading swaps in a new instance after this
	 * one finishes.
	 */
	private UpdateHeadingTask updateHeadingTask = new UpdateHeadingTask();
	
	private class UpdateHeadingTask extends AsyncTask<Void, Void, Void>
	{

		@Override
		protected Void doInBackground(Void... params)
		{
			// Both values are negated, so degrees equals heading minus orientation: orientation 30
			// and heading 90 give userHeading -90 and mapRotation -30, so degrees is 60.
			mapRotation = map.getOrientation() * -1;
			
			double degrees = mapRotation - userHeading;
			int normalizedDegrees = normalizeHeading((int) degrees);

			if (Math.abs(lastRotation - normalizedDegrees) >= MINIMUM_DEGREES_PER_IMAGE_UPDATE)
			{
				//only re-render the bitmap when the rotation changed enough
				indicatorImage.setBitmap(getRotatedBitmap(normalizedDegrees));
				indicator.setIcon(indicatorImage);
			}
			
			indicator.setVisible(true);
			return null;
		}
		
	}
	
	/**
	 * Headings from slower fixes are ignored, which leaves the arrow at its last direction.
	 */
	private double MINIMUM_SPEED_FOR_UPDATE = 2.2352;
	
	@Override
	public void onPositionUpdated(LocationMethod method, GeoPosition pos)
	{
		indicator.setCoordinate(pos.getCoordinate());

		double speed = pos.getSpeed();
		
		// Speeds of 200 or more are also skipped.
		if (speed < 200 && speed > MINIMUM_SPEED_FOR_UPDATE)
		{
			int newHeading = (int) pos.getHeading();
			
			if (newHeading != UNKNOWN_HEADING)
			{
				// Stored negated so the subtraction in the task adds it back.
				userHeading = newHeading * -1;
				updateHeading();
			}
		}
	}
	
	/**
	 * Guice calls injected methods after injecting fields, so mapController and positionManager
	 * are set here.
	 */
	@Inject
	public void init()
	{
		map = mapController.getMap();
		map.getPositionIndicator().setVisible(false);
		map.getPositionIndicator().setTracking(false);
		resources = DranobexApplication.getAppInstance().getResources();
		matrix = new Matrix();
		baseBitmap = BitmapFactory.decodeResource(resources, R.drawable.arrow_tilt);
		// Half the width and height give the bitmap centre, which is the pivot for every rotation.
		imageHeight = baseBitmap.getHeight()/2;
		imageWidth = baseBitmap.getWidth()/2;
	}

	public Bitmap getRotatedBitmap(float currentRotation)
	{
		matrix.setRotate(currentRotation, imageWidth, imageHeight);
		Bitmap rotatedBitmap = Bitmap.createBitmap(baseBitmap, 0, 0,
				baseBitmap.getWidth(), baseBitmap.getHeight(), matrix, true);

		// Recorded so the next task run can compare its angle with the one shown now.
		lastRotation = (int) currentRotation;

		return rotatedBitmap;
	}

	/**
	 * The isSetup flag makes marker creation and addMapObject happen only once, and every call
	 * ends with a redraw. positionManager must already have a last location.
	 */
	public void setupForView()
	{
		if (!isSetup)
		{
			indicator = MapFactory.createMapMarker();
			indicatorImage = MapFactory.createImage();
			indicator.setCoordinate(positionManager.getLastLocation().getCoordinate());
			indicatorImage.setBitmap(baseBitmap);
			indicator.setVisible(true);
			indicator.setIcon(indicatorImage);
			isSetup = true;
			map.addMapObject(indicator);
		}
		
		forceUpdate();
	}

	private void updateHeading()
	{
		try
		{
			switch (updateHeadingTask.getStatus())
			{
				case PENDING:
					updateHeadingTask.execute(new Void[] { null, null });
					break;
	
				// An update that arrives while a task runs is dropped; a later position or
				// rotation event draws the current angle.
				case RUNNING:
					break;
					
				// Falls through into the empty default branch, so nothing else happens.
				case FINISHED:
					updateHeadingTask = new UpdateHeadingTask();
					updateHeadingTask.execute(new Void[] { null, null });
		
				default:
			}
		}
		catch (IllegalStateException e)
		{
			//task could not be started
		}
	}

	/**
	 * Reduces any angle to the range 0 to under 360, for example -450 gives numCircles -1, then
	 * -90, then 270, and 725 gives numCircles 2 and then 5.
	 */
	private int normalizeHeading(double degrees)
	{
		double newDegrees = degrees;
		int numCircles = (int) (newDegrees / 360.0);
		newDegrees -= numCircles * 360;

		if (newDegrees < 0)
		{
			newDegrees += 360;
		}
		if (newDegrees > 360)
		{
			newDegrees -= 360;
		}

		return (int) newDegrees;
	}

	@Override
	public boolean onTilt(float pitch)
	{
		return false;
	}

	/**
	 * Turning the map changes the angle the arrow must show, even when the heading stays the same.
	 */
	@Override
	public boolean onRotate(float bearing)
	{
		updateHeading();
		return false;
	}
	
	public void forceUpdate()
	{
		updateHeading();
	}

	public MapMarker getIndicator()
	{
		return indicator;
	}

	public GeoCoordinate getIndicatorLocation()
	{
		return indicator.getCoordinate();
	}

	public Image getIndicatorImage()
	{
		return indicatorImage;
	}

	@Override
	public void onPositionFixChanged(LocationMethod locationMethod, LocationStatus locationStatus)
	{
		
	}
}
