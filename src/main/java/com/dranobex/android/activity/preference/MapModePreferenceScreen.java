/*
 * Lets the user pick one of three map modes from radio-button rows, holding the choice in
 * selectedMapMode until Save stores it under "preferencemapmode". Each row's listener unchecks the
 * other two rows and records its own mode number, so the separate preferences behave as a
 * single-choice group. init reads the stored mode, and onOrientationChanged checks the matching
 * button through setupStartRadioButton. The pending choice survives recreation in the
 * instance-state bundle; Cancel leaves without writing.
 */
package com.dranobex.android.activity.preference;

import android.os.Bundle;
import android.view.View;

import com.dranobex.android.R;
import com.dranobex.android.activity.preference.component.RadioButtonPreference;

public class MapModePreferenceScreen extends PreferenceScreen
{
    private static final String CLASS_NAME = "MapMode";
    
    /* 1 = auto, 2 = day, 3 = night */
    private int selectedMapMode;
    
    /**
     * Bundle key under which the pending mode number is kept across recreation.
     */
    private String BUNDLE_KEY = "mapModePreferenceScreenBundleKey";
    
    @Override
    protected void setupXMLResources()
    {
        this.addPreferencesFromResource(R.xml.settings_mapmode_preference);
    }

    @Override
    protected void init()
    {   
        // The three rows are looked up once and held in final locals so each anonymous listener
        // can capture the two rows it has to uncheck.
        final RadioButtonPreference autoPref = (RadioButtonPreference) findPreference(getString(R.string.preference_key_mapmode_auto));
        final RadioButtonPreference dayPref = (RadioButtonPreference) findPreference(getString(R.string.preference_key_mapmode_day));
        final RadioButtonPreference nightPref = (RadioButtonPreference) findPreference(getString(R.string.preference_key_mapmode_night));

        setupKeyReference(R.string.preference_key_mapmode_auto,
            new View.OnClickListener() 
            {
                @Override
                public void onClick(View view)
                {
                    // Only the two other buttons are changed here; the mode number is what Save
                    // stores.
                    dayPref.getRadioButton().setChecked(false);
                    nightPref.getRadioButton().setChecked(false);
                    selectedMapMode = 1;
                }
            });

        setupKeyReference(R.string.preference_key_mapmode_day, 
            new View.OnClickListener()
        {
                 @Override
                 public void onClick(View view)
                 {
                     autoPref.getRadioButton().setChecked(false);
                     nightPref.getRadioButton().setChecked(false);
                     selectedMapMode = 2;
                 }
             });

        setupKeyReference(R.string.preference_key_mapmode_night,
             new View.OnClickListener()
         {
                 @Override
                 public void onClick(View view)
                 {
                     autoPref.getRadioButton().setChecked(false);
                     dayPref.getRadioButton().setChecked(false);
                     selectedMapMode = 3;
                 }
             });
        
       // Read after the listeners are bound; a missing key gives 1, which is auto.
       selectedMapMode = sharedPreferences.getInt("preferencemapmode", 1);
       
    }
    
    /**
     * Checks the button for the current mode without unchecking the others; any value outside 1 to
     * 3, such as 0, falls to the default branch and checks auto.
     */
    private void setupStartRadioButton()
    {        
        /* Select the appropriate radio button */
        switch(selectedMapMode)
        {
        case 1:
        {
            RadioButtonPreference pref = (RadioButtonPreference) findPreference(getString(R.string.preference_key_mapmode_auto));
            pref.getRadioButton().setChecked(true);
            break;
        }
        case 2:
        {
            RadioButtonPreference pref = (RadioButtonPreference) findPreference(getString(R.string.preference_key_mapmode_day));
            pref.getRadioButton().setChecked(true);
            break;
        }
        case 3:
        {
            RadioButtonPreference pref = (RadioButtonPreference) findPreference(getString(R.string.preference_key_mapmode_night));
            pref.getRadioButton().setChecked(true);
            break;
        }
        default: /* Default to AUTO */
        {
            RadioButtonPreference pref = (RadioButtonPreference) findPreference(getString(R.string.preference_key_mapmode_auto));
            pref.getRadioButton().setChecked(true); 
            break;
        }
        }
    }

    @Override
    protected void setupBottomBar()
    {        
        setNegativeAction(getString(R.string.preference_cancel),
                          new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onBackPressed();
            }
        });

        setPositiveAction(getString(R.string.preference_save),
                          new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Stores the raw mode number under the same key that init reads it back from, then
                // leaves the screen.
                sharedPreferences.edit()
                    .putInt("preferencemapmode", selectedMapMode).commit();
                returnToMapScreen();
            }
        }); 
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        outState.putInt(BUNDLE_KEY, selectedMapMode);
    }
    
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // getInt returns 0 when the key is absent, and setupStartRadioButton treats 0 as auto.
        this.selectedMapMode = savedInstanceState.getInt(BUNDLE_KEY);
    }
    
    @Override
    protected void onOrientationChanged()
    {
        setupStartRadioButton();
    }  
    
    @Override
    protected String getClassName()
    {
        return CLASS_NAME;
    }
}
