package com.dranobex.android.app;

import android.content.Context;

import com.dranobex.android.R;
import com.dranobex.android.model.ResourceNotLoadedException;
import com.dranobex.android.model.SoundTheme;
import com.dranobex.android.model.Trap;
import com.dranobex.android.util.Sound;
import com.dranobex.android.util.SoundException;

/**
 * Plays sounds on demand
 */
public class SoundManager {

	private String LOGNAME="SoundManager";
	private static SoundManager instance;
	private AsyncWorker worker; 
	
	
	/**
	 * Private constructor
	 */
	private SoundManager() {
		worker = new AsyncWorker(1);
	}
	
	/**
	 * Instance of the Sound Manager
	 * @return
	 */
	public static SoundManager getInstance() {
		if(instance == null) { 
			instance = new SoundManager();
		}
		return instance;
	}
	
	/**
	 * Destroy internal instance, release any resources.
	 */
	public void stop() {
		worker.dispose();
		instance = null;
	}

	
	/**
	 * Play A Trap Sound
	 * @param context
	 * @param nearest
	 * @param theme
	 */
	public void playTrapSound(final Context context, final Trap nearest, final SoundTheme theme) {
		worker.enqueueJob(new Runnable() {
			@Override
			public void run() {
				//User has selected a sound theme
				if(theme != null) {
					
					try {
						playSoundByResource(context, nearest, theme);
					} 
					catch (ResourceNotLoadedException ex) {
						Log.e(LOGNAME, "Unable to load sound theme file:" + ex.getMessage());
						playSoundByReference(context, nearest);
					}
				}
				else {
					playSoundByReference(context, nearest);
				}
			}
		});
	}
	
	/**
	 * Play a Trap Sound using the theme currently selected 
	 * through SoundThemeManager based on user preference.
	 * @param context
	 * @param nearest
	 */
	public void playTrapSound(final Context context, final Trap nearest) {
		worker.enqueueJob(new Runnable() {
			@Override
			public void run() {			
				SoundTheme theme = SoundThemeManager.getInstance(context).getCurrentTheme();
				//User has selected a sound theme
				if(theme != null) {
					
					try {
						playSoundByResource(context, nearest, theme);
					} 
					catch (ResourceNotLoadedException ex) {
						Log.e(LOGNAME, "Unable to load sound theme file:" + ex.getMessage());
						playSoundByReference(context, nearest);
					}
				}
				else {
					playSoundByReference(context, nearest);
				}
			}
		});
	}
	
	
	/**
	 * Play Sound From Sound Theme
	 * @param context
	 * @param nearest
	 * @param theme
	 * @throws ResourceNotLoadedException
	 */
	private void playSoundByResource(Context context, Trap nearest, SoundTheme theme) throws ResourceNotLoadedException {
		Sound s = new Sound();
		try {
			String res = theme.getSoundResource(nearest);
			s.initializeSound(context, res);
			s.start();
		} 
		catch (SoundException ex) {
			Log.e(LOGNAME, "Unable to play sound " + ex.getMessage());
		}
	}
	
	/**
	 * Play internal sound for trap
	 * @param context
	 * @param nearest
	 */
	private void playSoundByReference(Context context, Trap nearest) {
		int refId = getSoundReference(nearest);	
		Sound s = new Sound();
		try {
			s.initializeSound(context, refId);
			s.start();
		} catch (SoundException ex) {
			Log.e(LOGNAME, "Unable to play sound>" + ex.getMessage());
		}
	}
	
	
	/**
	 * Retrieve Android Resource Id.  This will refer to 
	 * a resource that is compiled into the Android package rather than 
	 * a file retrieved from a sound theme.
	 * @param trap
	 * @return
	 */
	private int getSoundReference(Trap trap) {
		int id;
		
		// maps the trap type code to its built-in sound
		switch(trap.getType()) {
			case 0:
				id = R.raw.lp;
			break;
			case 1:
				id = R.raw.rlc;
			break;
			case 2:
				id = R.raw.sc;
			break;
			case 3:
				id = R.raw.hp;
			break;
			case 4:
				id = R.raw.cc;
			break;
			case 5:
				id = R.raw.msc;
			break;
			case 6:
				id = R.raw.cp;
			break;
			default:
				id = R.raw.hp;
			break;	
		}
		
		return id;
	}
	
}
