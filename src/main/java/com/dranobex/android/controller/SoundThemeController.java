/*
 * Lists the sound themes held by SoundThemeManager and lets the user select, download, delete or
 * preview each one. The activity registers as the manager's data listener. When a load completes,
 * showThemes is posted to the UI thread, inflates one entry per theme and records each entry in
 * views under its theme id. updateUI then starts a thread that, every 250 ms until it is
 * interrupted, posts a pass redrawing every recorded entry from the manager's current state. This
 * is how download progress and selection changes appear on screen. onDestroy stops that thread and
 * unregisters the listener.
 */
package com.dranobex.android.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dranobex.android.R;
import com.dranobex.android.app.DataLoadedListener;
import com.dranobex.android.app.SoundThemeManager;
import com.dranobex.android.model.SoundTheme;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class SoundThemeController extends Controller implements DataLoadedListener{


	private String LOGNAME = "SoundThemeController";
	private SoundThemeManager sm;

	private LinearLayout wrapper;
	/**
	 * Maps theme id to its inflated entry. It is the only set of entries the refresh pass touches.
	 * If two themes share an id, the later one replaces the earlier one here, while both entries
	 * stay in the layout.
	 */
	private HashMap<Integer, View> views;
	/**
	 * The refresh thread. It is started by updateUI and interrupted in onDestroy.
	 */
	private Thread updater;
	
	
	private final Handler mHandler = new Handler();

	final Runnable mShowThemes = new Runnable() {
		public void run() {
			showThemes();
		}
	};

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.sound_themes_page);
		views = new HashMap<Integer,View>();
		sm = SoundThemeManager.getInstance(this);
		sm.setLoadedListener(this);

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {

		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Interrupting ends the refresh loop, so no further passes are posted against this
		// activity's views.
		if (updater != null) updater.interrupt();
		// A later load would otherwise show the themes again on this finished screen.
		sm.setLoadedListener(null);
		super.onDestroy();
	}

	
	/**
	 * Runs on the UI thread because onDataLoadComplete posts it through mHandler.
	 */
	private void showThemes() {
		ArrayList<SoundTheme> themes = sm.getSoundThemes();

		Log.i(LOGNAME, "Showing Themes:" + themes.size());
		wrapper = (LinearLayout)findViewById(R.id.layoutWrapper);

		LinearLayout defaultTheme = (LinearLayout)findViewById(R.id.layoutDefaultThemeDetail);
		defaultTheme.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// A null current theme stands for the default theme, which the refresh pass marks
				// with imgActiveDefaultTheme.
				sm.setCurrentTheme(null);
			}
		});
		
		
		for(final SoundTheme theme : themes){
			View view = createEntry(theme);
			wrapper.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			views.put(theme.getId(), view);
		}
		updateUI();
		
	}
	
	private void updateUI(){
		// This runs from showThemes on the UI thread, so the handler is bound to that thread. The
		// passes posted to it may therefore touch views.
		final Handler handler = new Handler();
		updater = new Thread(){
			@Override
			public void run() {
				// Thread.sleep clears the interrupt flag when it throws. The catch block sets the
				// flag again so that this condition sees it and the loop ends.
				while(!Thread.currentThread().isInterrupted()){
					handler.post(new Runnable(){
						public void run() {
							
							//Update default theme UI active
							ImageView dfActive = (ImageView)findViewById(R.id.imgActiveDefaultTheme);
							if(sm.getCurrentTheme() == null){
								dfActive.setVisibility(View.VISIBLE);
							}
							else{
								dfActive.setVisibility(View.GONE);							
							}
							
							// Update theme ui
							Set<Integer> keys = views.keySet();
							// Each pass fetches the theme again by id, so name, state and the
							// active mark follow changes made in the manager.
							for(final Integer key : keys){
								final SoundTheme theme = sm.getTheme(key);
								View view = views.get(key);
								TextView name = (TextView)view.findViewById(R.id.txtThemeName);
								name.setText(theme.getName());
								
								ImageView active = (ImageView)view.findViewById(R.id.imgActiveTheme);
								if(sm.getCurrentTheme() != null && sm.getCurrentTheme().getId() == theme.getId()){
									active.setVisibility(View.VISIBLE);
								}
								else{
									active.setVisibility(View.GONE);
								}
								LinearLayout label = (LinearLayout)view.findViewById(R.id.layoutTheme);
								// The listeners are replaced on every pass, and each one captures
								// the theme object fetched in that pass.
								label.setOnClickListener(new View.OnClickListener() {
									public void onClick(View v) {
										// Tapping the label only selects a theme whose files are
										// loaded. Themes that are empty or loading ignore the tap.
										if(theme.getState() == SoundTheme.State.loaded){
											sm.setCurrentTheme(theme);
										}
										
									}
								});
								
								ImageView process = (ImageView)view.findViewById(R.id.btnThemeDetail);
								
								process.setOnClickListener(new View.OnClickListener() {
	
									public void onClick(View v) {
										if(theme.getState() == SoundTheme.State.empty){
											downloadTheme(theme);
										}
										else if(theme.getState() == SoundTheme.State.loaded){
											sm.setCurrentTheme(theme);
											showThemePlaybackPage(theme);
										}
									}
									
								});
								
								ImageView delete = (ImageView)view.findViewById(R.id.btnThemeDelete);
								delete.setOnClickListener(new View.OnClickListener() {
									public void onClick(View v) {
										sm.deleteLocalFiles(theme);
									}
								});
								
								ProgressBar progressBar = (ProgressBar)view.findViewById(R.id.progressBar);
								// State decides which controls show. Empty shows the button with
								// the "more" icon for download. Loading shows only the progress
								// bar. Loaded shows delete and the button with the play icon. In
								// the loading state, the delete button keeps whatever visibility
								// it had before.
								switch(theme.getState()){
									case empty:
										delete.setVisibility(View.GONE);
										process.setVisibility(View.VISIBLE);
										process.setImageResource(R.drawable.ic_menu_more);
										progressBar.setVisibility(View.GONE);
										break;
									case loading:
										progressBar.setVisibility(View.VISIBLE);
										process.setVisibility(View.GONE);
										break;
									case loaded:
										delete.setVisibility(View.VISIBLE);
										process.setVisibility(View.VISIBLE);
										process.setImageResource(R.drawable.ic_menu_play_clip);
										progressBar.setVisibility(View.GONE);
										break;
								}
								view.invalidate();
							}
						}
					});
					try{
						Thread.sleep(250);
					}
					catch(InterruptedException e){
						Thread.currentThread().interrupt();
					}
				}
			}
		};
		updater.start();
	
	}
	
	private View createEntry(final SoundTheme theme){
		LayoutInflater inflater = 
			(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View singleEntry = inflater.inflate(R.layout.sound_theme_detail, null);
		
		LinearLayout singleEntryImage =
			(LinearLayout)singleEntry.findViewById(R.id.layoutThemeDetail);
		TextView name = (TextView)singleEntryImage.findViewById(R.id.txtThemeName);
		name.setText(theme.getName());
		TextView description = (TextView)singleEntryImage.findViewById(R.id.txtThemeDescription);
		description.setText(theme.getDescription());
		
		ImageView process = (ImageView)singleEntryImage.findViewById(R.id.btnThemeDetail);
		// This listener lasts only until the first refresh pass replaces it with one that also
		// makes the theme current before opening playback.
		process.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if(theme.getState() == SoundTheme.State.empty){
					downloadTheme(theme);
				}
				else if(theme.getState() == SoundTheme.State.loaded){
					showThemePlaybackPage(theme);
				}
			}
			
		});
		return singleEntry;
		
		
	}

	public void onDataLoadComplete() {
		mHandler.post(mShowThemes);
	}

	public void onDataLoadError() {
	}
	
	private void downloadTheme(SoundTheme theme){
		sm.downloadTheme(theme, false);
	}
	
	/**
	 * The activity does not open the playback screen itself. It returns the theme id and the
	 * screen numbers to its caller as an OK result and then finishes.
	 */
	private void showThemePlaybackPage(SoundTheme theme){
		Intent mIntent = new Intent();
		mIntent.putExtra("NextScreen", 20);
		mIntent.putExtra("PreviousScreen", 19);
		mIntent.putExtra("themeid", theme.getId());
        setResult(Activity.RESULT_OK, mIntent);
        finish();
	}


	

}
