/*
 * Lets the user preview the sounds of one sound theme, which is chosen by the integer "themeid"
 * extra of the starting intent. onCreate looks the id up through SoundThemeManager and finishes at
 * once if the extra is missing, is -1 or names no known theme. Otherwise updateUI wires each play
 * button so it sends SoundManager a Trap of a fixed type together with that theme.
 */
package com.dranobex.android.controller;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.dranobex.android.R;
import com.dranobex.android.app.SoundManager;
import com.dranobex.android.app.SoundThemeManager;
import com.dranobex.android.model.SoundTheme;
import com.dranobex.android.model.Trap;

public class SoundThemePlaybackController extends Controller{


	private String LOGNAME = "SoundThemePlaybackController";
	private SoundThemeManager sm;
	private SoundTheme theme;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.sound_themes_play);
		Intent i = getIntent();
		// Each exit returns straight after finish(), so updateUI never runs without a resolved
		// theme.
		if(!i.hasExtra("themeid")){
			finish();
			return;
		}
		int id = i.getExtras().getInt("themeid");
		if(id == -1){
			finish();
			return;
		}
		
		sm = SoundThemeManager.getInstance(this);
		theme = sm.getTheme(id);
		
		if(theme == null){
			finish();
			return;
		}
		
		updateUI(theme);
		

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	
	/**
	 * Each button builds a fresh Trap and sets only its type code. SoundManager is given that Trap
	 * and this theme to play the matching sound.
	 */
	private void updateUI(final SoundTheme theme) {
		ImageButton lp = (ImageButton)findViewById(R.id.btnPlayLP);
		lp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Trap t = new Trap();
				t.setType(0);
				SoundManager.getInstance().playTrapSound(getBaseContext(), t, theme);
			}
		});
		ImageButton cc = (ImageButton)findViewById(R.id.btnPlayCC);
		cc.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Trap t = new Trap();
				t.setType(4);
				SoundManager.getInstance().playTrapSound(getBaseContext(), t, theme);
			}
		});

		ImageButton chk = (ImageButton)findViewById(R.id.btnPlayCHK);
		chk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Trap t = new Trap();
				t.setType(6);
				SoundManager.getInstance().playTrapSound(getBaseContext(), t, theme);
			}
		});

		ImageButton hp = (ImageButton)findViewById(R.id.btnPlayHP);
		hp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Trap t = new Trap();
				t.setType(3);
				SoundManager.getInstance().playTrapSound(getBaseContext(), t, theme);
			}
		});

		ImageButton rlc = (ImageButton)findViewById(R.id.btnPlayRLC);
		rlc.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Trap t = new Trap();
				t.setType(1);
				SoundManager.getInstance().playTrapSound(getBaseContext(), t, theme);
			}
		});

		ImageButton sc = (ImageButton)findViewById(R.id.btnPlaySC);
		sc.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Trap t = new Trap();
				t.setType(2);
				SoundManager.getInstance().playTrapSound(getBaseContext(), t, theme);
			}
		});

		ImageButton msc = (ImageButton)findViewById(R.id.btnPlayMSC);
		msc.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Trap t = new Trap();
				t.setType(5);
				SoundManager.getInstance().playTrapSound(getBaseContext(), t, theme);
			}
		});


	}
	
}
