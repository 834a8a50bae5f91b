/*
 * A layout that shows a map snapshot centred on a trap, with the trap's icon drawn over the middle
 * and a spinner shown until the snapshot arrives. setTrap and the first global layout pass each
 * call loadImage. loadImage only sends the request once both width and height are non-zero, so
 * whichever of the two comes last starts the load. The cache manager's callback stores the bitmap
 * and posts COMPLETE to imageLoadedHandler. That handler then swaps the spinner for the map and
 * icon.
 */
package com.dranobex.android.activity.fragment.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.inject.Inject;
import com.dranobex.android.manager.BitmapCacheManager;
import com.dranobex.android.manager.TrapManager;
import com.dranobex.android.model.Trap;
import com.dranobex.android.model.TrapType;

import roboguice.RoboGuice;

public class TrapMapImageView extends RelativeLayout
{
	private static final String LOGNAME = "TrapMapImageView";

	@Inject
	BitmapCacheManager bitmapCacheManager;

	@Inject
	TrapManager trapManager;

	private Context mContext;

	private Trap	 trap;
	private TrapType trapType;

	private Bitmap mapBitmap;

	private static final int COMPLETE = 0;
	private static final int FAILED   = 1;

	private int	    width;
	private int	    height;
	private boolean sizeKnown;

	private ImageView mImage;
	private ImageView mTrapIconImage;
	private ProgressBar mSpinner;

	/**
	 * Each request carries the trap id that was current when it was made. A result that arrives
	 * after setTrap has switched to another trap is dropped, so a slow earlier request cannot
	 * overwrite the current map.
	 */
	private class MapLoaderListener implements BitmapCacheManager.BitmapLoadedListener
	{
		private int trapId;

		public MapLoaderListener(int id)
		{
			this.trapId = id;
		}

		@Override
		public void onBitmapLoaded(Bitmap bitmap)
		{
			if (this.trapId == trap.getId())
			{
				mapBitmap = bitmap;
				// The view is not touched here. The bitmap is parked in mapBitmap and the handler
				// picks it up and applies it.
				imageLoadedHandler.sendEmptyMessage(COMPLETE);
			}
		}
	}

	public TrapMapImageView(Context context)
	{
		super(context);
		initialize(context);
	}

	public TrapMapImageView(Context context, AttributeSet attrSet)
	{
		super(context, attrSet);
		initialize(context);
	}

	private void initialize(Context context)
	{
		RoboGuice.injectMembers(context, this);

		this.mContext = context;

		this.setGravity(Gravity.CENTER);

		this.mImage = new ImageView(mContext);
		mImage.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));

		this.mTrapIconImage = new ImageView(mContext);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Centres the icon over the map image, which the layout's CENTER gravity also centres.
		params.addRule(RelativeLayout.CENTER_IN_PARENT, 1);

		mTrapIconImage.setLayoutParams(params);

		this.mSpinner = new ProgressBar(this.mContext);
		mSpinner.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		mSpinner.setIndeterminate(true);

		// Order of addView sets drawing order: the spinner is at the bottom, then the map, with
		// the icon on top.
		addView(mSpinner);
		addView(mImage);
		addView(mTrapIconImage);

		// When screen/views change, wait for the sizing to change
		getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener()
				{
					// Only the first layout pass records the size and starts a load. Later
					// layouts, such as a resize, do not request a new snapshot.
					private boolean sizeKnown;

					public void onGlobalLayout()
					{
						if (!sizeKnown)
						{
							TrapMapImageView.this.width  = getWidth();
							TrapMapImageView.this.height = getHeight();
							sizeKnown = true;
							loadImage();
						}
					}
				});

	}

	private void loadImage()
	{
		// Width and height stay 0 until the first layout. A setTrap before that point leaves the
		// request to the layout listener.
		if (this.width != 0 && this.height != 0)
		{
			// The snapshot is requested at exactly this view's measured pixel size.
			this.bitmapCacheManager.getMapImageSnapshot(trap.getLatitude(), trap.getLongitude(), 14,
					this.width, this.height, new MapLoaderListener(trap.getId()));
		}
	}

	public void setTrap(Trap trap)
	{
		this.trap	  = trap;
		this.trapType = this.trapManager.getTrapType(trap.getTypeid());
		// Resets to the loading state so the previous trap's map is hidden until the new one
		// arrives.
		mSpinner.setVisibility(View.VISIBLE);
		mImage.setVisibility(View.GONE);
		mTrapIconImage.setVisibility(View.GONE);
		loadImage();
	}

	private final Handler imageLoadedHandler = new Handler(new Handler.Callback()
	{
		public boolean handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case TrapMapImageView.COMPLETE:
					mImage.setImageBitmap(mapBitmap);
					mImage.setVisibility(View.VISIBLE);
					mTrapIconImage.setImageBitmap(trapManager.getMapIconForTrap(trap));
					// Bottom padding of half the icon's height grows the centred view below the
					// icon, which lifts the icon above centre. A 40px icon gets 20px padding,
					// making a 60px view, so the icon is raised 10px.
					mTrapIconImage.setPadding(0, 0, 0, mTrapIconImage.getDrawable().getIntrinsicHeight() / 2);
					mTrapIconImage.setVisibility(View.VISIBLE);
					mSpinner.setVisibility(View.GONE);
					break;
				case TrapMapImageView.FAILED:
					break;
			}
			return true;
		}
	});

}
