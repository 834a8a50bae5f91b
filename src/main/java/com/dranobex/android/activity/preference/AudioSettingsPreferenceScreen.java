/*
 * Lets the user pick a sound theme from a radio list. The list holds a built-in English theme plus
 * those the theme manager supplies, grouped by author under Language or Themes. Tapping a row asks
 * for confirmation. Confirming downloads the theme unless it is the built-in one, makes it
 * current, stores its id in shared preferences and closes the screen. Tapping a row's icon plays a
 * preview. Selection is held as flags in a list kept parallel to allThemes. Saved state records
 * theme ids, so a recreated screen can restore the choice and reopen the dialog.
 */
package com.dranobex.android.activity.preference;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.dranobex.android.R;
import com.dranobex.android.activity.preference.component.RadioButtonPreference;
import com.dranobex.android.app.DataLoadedListener;
import com.dranobex.android.app.SoundThemeManager;
import com.dranobex.android.manager.SoundManager;
import com.dranobex.android.manager.TrapManager;
import com.dranobex.android.model.SoundTheme;

import java.util.ArrayList;
import java.util.List;

public class AudioSettingsPreferenceScreen extends PreferenceScreen implements DataLoadedListener 
{
	private static final String CLASS_NAME ="AudioSettings";
	/**
	 * This trap type's alert audio is the sample played as a theme preview.
	 */
	private static final int REDLIGHT_CAMERA_TRAP_TYPE = 1;
	
	//Default soundtheme ID.
	private static final int DEFAULT_SOUNDTHEME_ID = 0;
	
	private static final String SOUNDTHEME_CATEGORY_LANGUAGE = "Language";
	private static final String SOUNDTHEME_CATEGORY_THEME = "Themes";

	private static final String KEY_ADDON = "Key";
	
	@Inject
	SoundManager soundManager;
	@Inject
	TrapManager trapManager;
	@Inject SoundThemeManager soundThemeManager;

	/**
	 * True while the confirmation dialog is open, so the dialog can be reopened after a restore.
	 */
	private boolean dialogShowing;
	/**
	 * Both values are positions in allThemes, not theme ids. One is the confirmed choice, the
	 * other the last row tapped.
	 */
	private int currentThemeChosen;
	private int tempThemeChosen;
	private ArrayList<SoundTheme> allThemes;
	
	/**
	 * This list is parallel to allThemes: entry f holds the radio row and selection flag for theme
	 * f.
	 */
	private List<SoundThemePrefs> soundThemePrefsList;
	private RadioButtonPreference radioButtonPreference;
	
	@Override
	protected void setupXMLResources() 
	{
		addPreferencesFromResource(R.xml.settings_soundthemes_preference);
	}

	
	
	@Override
	protected void init() 
	{
		/* we don't want to see or deal with the bottom bar */
		LinearLayout layout = (LinearLayout) findViewById(R.id.preferenceBottomBar);
		layout.setVisibility(View.GONE);
		
		// Create dummy default theme.
		SoundTheme defaultTheme = new SoundTheme();
		defaultTheme.setName("Default (English)");
		defaultTheme.setDescription("English");
		defaultTheme.setAuthor("dranobex");
		defaultTheme.setId(DEFAULT_SOUNDTHEME_ID);
		// The built-in theme goes first, so index 0 matches DEFAULT_SOUNDTHEME_ID. Positions index
		// both allThemes and soundThemePrefsList; the chosen theme's id is what gets stored.
		allThemes = new ArrayList<SoundTheme>();
		allThemes.add(defaultTheme);
		
		// Populate the list of available themes.
		ArrayList<SoundTheme> tempThemes = soundThemeManager.getSoundThemes();
		for (SoundTheme tempTheme : tempThemes)
		{
			allThemes.add(tempTheme);
		}
		
		// Populate the actual preference and layout screen with picked up themes.
		soundThemeManager.setLoadedListener(this);	
		soundThemePrefsList = new ArrayList<SoundThemePrefs>();
		for(int f = 0; f < allThemes.size(); f++)
		{
			SoundTheme theme = allThemes.get(f);
			// Themes by the dranobex or unspecified author are listed under Language. All others
			// go under Themes.
			if(theme.getAuthor().equalsIgnoreCase(getString(R.string.setting_soundthemes_author_dranobex)) ||
			   theme.getAuthor().equalsIgnoreCase(getString(R.string.setting_soundthemes_author_unspecified)))
			{
				addPreference( 	theme.getName(), null, getResources().getDrawable(R.drawable.play), 
								getKeyName(theme.getName()), SOUNDTHEME_CATEGORY_LANGUAGE , PREFERENCE_TYPE.RADIO_BUTTON);
			}
			else
			{
				addPreference( 	theme.getName(), null, getResources().getDrawable(R.drawable.play), 
						getKeyName(theme.getName()) , SOUNDTHEME_CATEGORY_THEME, PREFERENCE_TYPE.RADIO_BUTTON);
			}
			
			final int position = f;
			
			// Keys are the theme name plus a suffix. Each name must be unique for this lookup to
			// return the row just added.
			radioButtonPreference = (RadioButtonPreference) findPreference(getKeyName(theme.getName()));
			soundThemePrefsList.add(new SoundThemePrefs(radioButtonPreference,false,f));
			setupKeyReference(getKeyName(theme.getName()), new View.OnClickListener()
			{
		         @Override
		         public void onClick(View view) 
		         {
		        	 // The stored flags are reapplied before asking, so the confirmed theme stays
		        	 // checked until the dialog is accepted.
		        	 setupButtons();
		        	 showDialogMessage(position, false);
		        	 // Recorded so that saved state can reopen the dialog for this row.
		        	 tempThemeChosen = position;
		         }	
			});
			radioButtonPreference.setIconClickListener(new View.OnClickListener()
			{
		         @Override
		         public void onClick(View view) 
		         {
		        	playSound(position);
		         }	
			});
		}
		// A stored theme that is no longer listed leaves the default chosen.
		currentThemeChosen = positionOf(sharedPreferences.getInt("preferencesoundthemechosen", DEFAULT_SOUNDTHEME_ID));
		// This marks the stored choice. With no stored value, the built-in theme at index 0 is
		// marked.
		soundThemePrefsList.get(currentThemeChosen).isSelected = true;
		setupButtons();
	}
	
	private void playSound(int themePosition)
	{
		// Plays the red-light camera alert using the given theme, as a preview.
		soundManager.playSound(trapManager.getTrapType(REDLIGHT_CAMERA_TRAP_TYPE).getAudioid(), allThemes.get(themePosition));
	}
	
	private int positionOf(int themeId)
	{
		// A linear scan by id, in which the first theme with a matching id wins.
		for (int f = 0; f < allThemes.size(); f++)
		{
			if (allThemes.get(f).getId() == themeId)
			{
				return f;
			}
		}
		// Falls back to index 0, which init fills with the built-in theme.
		return DEFAULT_SOUNDTHEME_ID;
	}

	private String getKeyName(String prefString)
	{
		return prefString + KEY_ADDON;
	}

	
	/**
	 * This only clears the flags. setupButtons must follow to update the radios.
	 */
	private void clearSelection()
	{
		for(SoundThemePrefs themePrefs: soundThemePrefsList)
		{
			themePrefs.isSelected = false;
		}
	}
	
	private void setupButtons()
	{
		for(SoundThemePrefs themePrefs: soundThemePrefsList)
		{
			if(themePrefs.isSelected){
				themePrefs.radioButtonPreference.getRadioButton().setChecked(true);
			} else {
				themePrefs.radioButtonPreference.getRadioButton().setChecked(false);
			}
		}

	}
	
	
	@Override
	protected void setupBottomBar() 
	{
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) 
	{
		super.onSaveInstanceState(savedInstanceState);

		// Ids rather than positions are saved, and restore maps them back through positionOf.
		savedInstanceState.putInt("preferencesoundthemechosen", allThemes.get(currentThemeChosen).getId());
		savedInstanceState.putInt("preferencesoundthemetemp", allThemes.get(tempThemeChosen).getId());
		savedInstanceState.putBoolean("preferencessounddialogshowing", dialogShowing);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) 
	{
		super.onRestoreInstanceState(savedInstanceState);
	
		currentThemeChosen = positionOf(savedInstanceState.getInt("preferencesoundthemechosen", DEFAULT_SOUNDTHEME_ID));
		tempThemeChosen = positionOf(savedInstanceState.getInt("preferencesoundthemetemp", DEFAULT_SOUNDTHEME_ID));
		// Needs soundThemePrefsList, which init builds.
		clearSelection();
		soundThemePrefsList.get(currentThemeChosen).isSelected = true;
		setupButtons();
		
		dialogShowing = savedInstanceState.getBoolean("preferencessounddialogshowing", false);
		if(dialogShowing){
			// force reopens the dialog even when the pending theme equals the current one, which a
			// normal tap would skip.
			showDialogMessage(tempThemeChosen, true);
		}

	}
	
	
	@Override
	protected void onOrientationChanged()
	{
	}

	@Override
	protected String getClassName() 
	{
		return CLASS_NAME;
	}

	public void onDataLoad() 
	{
		//do nothing
	}

	@Override
	public void onDataLoadComplete() 
	{
		//do nothing
	}

	@Override
	public void onDataLoadError() 
	{
		//do nothing
	}

	@Override
	public void onBackPressed() 
	{
		super.onBackPressed();
	}
	
	protected void showDialogMessage(final int position, boolean force)
	{
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.dialog_layout, (ViewGroup) findViewById(R.id.dialog_layout_root));
        		
        TextView text = (TextView) layout.findViewById(R.id.dialogText);
        text.setText(getString(R.string.soundtheme_dialog_confirmation, allThemes.get(position).getName()));

    	// A tap on the already confirmed theme returns here after building the layout. No dialog
    	// opens and dialogShowing is left unchanged.
    	if (position == currentThemeChosen && !force)
    	{
    		return;
    	}
    	
        
    	final AlertDialog alertDialog = new AlertDialog.Builder(this)
        .setView(layout)
        .setOnCancelListener(new DialogInterface.OnCancelListener() 
       {            
            public void onCancel(DialogInterface dialog)
            {
            	dialogShowing = false;
            }
        })
        .show();
        
        // The flag is set after show(). The cancel listener clears it, and both buttons end by
        // cancelling the dialog.
        dialogShowing = true;
        
        Button buttonYes = (Button)layout.findViewById(R.id.dialogYes);
        buttonYes.setOnClickListener(new View.OnClickListener() 
        {
			public void onClick(View v) 
			{
				SoundTheme theme = allThemes.get(position);

				// Position 0 is the built-in theme, so only other themes are downloaded.
				if (position != DEFAULT_SOUNDTHEME_ID)
				{
					soundThemeManager.downloadTheme(theme ,false);
				}
				
				soundThemeManager.setCurrentTheme(theme);
				
				clearSelection();
				// Flags change first and setupButtons then redraws the radios, so exactly one row
				// is checked.
				soundThemePrefsList.get(position).isSelected = true;
				setupButtons();
				currentThemeChosen = position;
				alertDialog.cancel();
				
				dialogShowing = false;
				
				SharedPreferences.Editor editor = sharedPreferences.edit();
            	editor.putInt("preferencesoundthemechosen", theme.getId());
            	// commit writes synchronously, so the stored id is saved before finish closes the
            	// screen.
            	editor.commit();
    			
    			finish();
			}
		});
        
        Button buttonNo = (Button)layout.findViewById(R.id.dialogNo);
        buttonNo.setOnClickListener(new View.OnClickListener() 
        {
			public void onClick(View v) 
			{
				alertDialog.cancel();
			}
		});
	}
	
	/**
	 * Pairs a radio row with its selection flag. index repeats the entry's position in allThemes.
	 */
	private class SoundThemePrefs
	{
		public RadioButtonPreference radioButtonPreference;
		public Boolean isSelected;
		public int index;

		SoundThemePrefs(RadioButtonPreference radioButtonPreference, Boolean isSelected, int position){
			this.radioButtonPreference = radioButtonPreference;
			this.isSelected = isSelected;
			this.index = position;
		}
	}
}
