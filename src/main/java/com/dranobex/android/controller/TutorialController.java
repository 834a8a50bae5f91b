/*
 * Runs a six-page tutorial, showing one titled image per page, with a landscape or portrait image
 * chosen to match the current orientation. The static imageId holds the page number. Next and
 * previous move it and wrap around between 1 and 6, and getImage maps it to a title and a
 * drawable. onCreate resets the tutorial to page 1, and onResume reloads the image for the current
 * page and orientation.
 */
package com.dranobex.android.controller;

import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranobex.android.R;

public class TutorialController extends Controller {
	
	private ImageButton next;
	private ImageButton previous;
	private ImageView image;
	private ImageView exit;
	
	/**
	 * Static, so all instances share it. onCreate sets it back to 1, so each new instance starts
	 * on the first page.
	 */
	private static int imageId = 1;
	
	private int orientation;
	
	/**
	 * The most recently loaded page drawable, held in a static field.
	 */
	private static Drawable currentImage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.tutorial_page);
	    
	    imageId = 1;

	    
	    next = (ImageButton)findViewById(R.id.buttonNext);
	    next.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {

				// getNextImage advances imageId and updates the title before the drawable is
				// loaded.
				currentImage = getBaseContext().getResources().getDrawable(getNextImage());
				image.setImageDrawable(currentImage);
					
				image.setAnimation(AnimationUtils.loadAnimation(getBaseContext(), R.anim.dropfromright));
			}
		});
	    
	    previous = (ImageButton)findViewById(R.id.buttonPrevious);
	    previous.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				currentImage = getBaseContext().getResources().getDrawable(getPrevImage());
				image.setImageDrawable(currentImage);
					

				image.setAnimation(AnimationUtils.loadAnimation(getBaseContext(), R.anim.dropfromright));
				
			}
		});
	    
	    // Assigned before any click can reach the listeners above, so they always find image set.
	    image = (ImageView)findViewById(R.id.imageWalkthrough);
	    currentImage = getResources().getDrawable(getImage());
	    image.setImageDrawable(currentImage);
	    
	    exit = (ImageView)findViewById(R.id.buttonExit);
	    exit.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				finish();
				
			}
		});
	}
	
	private int getImage() {
		
		// Read on every call, so each page uses the image for the orientation at that moment.
		orientation  = getResources().getConfiguration().orientation;
		
		int imageToGet;
		// getImage also sets this title as a side effect.
		TextView text = (TextView)findViewById(R.id.textGettingStartedTitle);
		
		switch(imageId) {
		
		case 1:
			text.setText("How Does Dranobex Work?");
			if(orientation == Configuration.ORIENTATION_LANDSCAPE) 
				imageToGet = R.drawable.land_1;
			else
				imageToGet = R.drawable.portrait_1;
			break;
		case 2:
			text.setText("Enforcement Types");
			if(orientation == Configuration.ORIENTATION_LANDSCAPE) 
				imageToGet = R.drawable.land_2;
			else
				imageToGet = R.drawable.portrait_2;
			break; 
		case 3:
			text.setText("Vote On Traps Near You");
			if(orientation == Configuration.ORIENTATION_LANDSCAPE) 
				imageToGet = R.drawable.land_3;
			else
				imageToGet = R.drawable.portrait_3;
			break;
		case 4:
			text.setText("Record Your Trip From Your Phone");
			if(orientation == Configuration.ORIENTATION_LANDSCAPE) 
				imageToGet = R.drawable.land_4;
			else
				imageToGet = R.drawable.portrait_4;
			break;
			
		case 5:
			text.setText("Filter Alerts By Type");
			if(orientation == Configuration.ORIENTATION_LANDSCAPE) 
				imageToGet = R.drawable.land_5;
			else
				imageToGet = R.drawable.portrait_5;
			break;
		case 6:
			text.setText("Patrol Shows You The Safest Route");
			if(orientation == Configuration.ORIENTATION_LANDSCAPE) 
				imageToGet = R.drawable.land_6;
			else
				imageToGet = R.drawable.portrait_6;
			break;
		// Any id outside 1 to 6 shows the first page.
		default:
			text.setText("How Does Dranobex Work?");
			if(orientation == Configuration.ORIENTATION_LANDSCAPE) 
				imageToGet = R.drawable.land_1;
			else
				imageToGet = R.drawable.portrait_1;
			break;
		
		}
		
		
		return imageToGet;
	}
	
	private int getPrevImage() {
		
		// For example, going back from page 1 makes imageId 0, which wraps to 6.
		imageId--;
		if(imageId < 1)
			imageId = 6;
		
		return getImage();
	
	}
	
	private int getNextImage() {
		
		// For example, going forward from page 6 makes imageId 7, which wraps to 1.
		imageId++;
		if(imageId > 6)
			imageId = 1;
		
		return getImage();
		
	}
	
	@Override
	protected void onResume() {
		
		super.onResume();
		// Also runs right after onCreate, so the first page's image is loaded twice on start.
		currentImage = getResources().getDrawable(getImage());
		image.setImageDrawable(currentImage);
		
	}
	
}
